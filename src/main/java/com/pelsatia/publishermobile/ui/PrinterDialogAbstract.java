/*
 * Provides the shared base for printer-configuration dialogs and leaves the save action and the
 * model-selection listener to subclasses. onCreate picks the window style and restores a saved
 * roll count. It must run before onCreateView, which uses _context while inflating and wiring the
 * form. Choosing a model sets the roll images and the folder switch through setEnabledRollCount
 * and setRollCount, and the last count set is written to the saved state so a recreated dialog can
 * select it again. Each edit of the name or host field reruns validateFields.
 */
package com.pelsatia.publishermobile.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.PrinterModel;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.printermanager.PrintSettings;

public abstract class PrinterDialogAbstract extends OPMDialogFragmentAbstract {
	Context _context;
	TextView _modelEdit;
	EditText _printerConfigNameEdit;
	EditText _printerConfigHostEdit;
	Switch _printerConfigFolderToggleButton;
	ImageView _rolls1;
	ImageView _rolls2;
	ImageView _rolls3;
	ImageView _rolls4;
	ImageView _rolls5;
	ImageView _rolls6;
	TextView _printerConfigTitle;
	Spinner _modelSpinner;
	Button _removeButton;
	boolean _fullScreen;
	View _thisView;
	/**
	 * Number of rolls currently selected; both setRollCount and setEnabledRollCount write it, and
	 * onSaveInstanceState stores it as "reloadRolls".
	 */
	int _rollCount;
	/**
	 * Roll count restored from saved state; 0 means none was saved, and itemListener ignores any
	 * value larger than the selected model's roll count.
	 */
	int _reloadRolls = 0;
	Printer _selectedPrinter;

	/**
	 * Maps a tapped roll image to a count, so the third image selects three rolls.
	 */
	View.OnClickListener rollsClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.printerConfigRolls1:
					setRollCount(1);
					break;
				case R.id.printerConfigRolls2:
					setRollCount(2);
					break;
				case R.id.printerConfigRolls3:
					setRollCount(3);
					break;
				case R.id.printerConfigRolls4:
					setRollCount(4);
					break;
				case R.id.printerConfigRolls5:
					setRollCount(5);
					break;
				case R.id.printerConfigRolls6:
					setRollCount(6);
					break;
			}
		}
	};

	abstract AdapterView.OnItemSelectedListener getItemClickListner();

	/**
	 * On a model change, shows the model's friendly name as the name hint and enables as many roll
	 * images as ResHelper.getRolls gives for the model code. It enables and checks the folder
	 * switch only when ResHelper.getFolder is true for that code.
	 */
	android.widget.AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			_printerConfigNameEdit.setHint(((PrinterModel) _modelSpinner.getSelectedItem()).getFriendlyName());
			final String modelCode = ((PrinterModel) _modelSpinner.getSelectedItem()).getCode();

			final int rolls = ResHelper.getRolls(modelCode);
			// setEnabledRollCount also overwrites _rollCount, so one of the setRollCount calls
			// below must follow it to set the displayed selection.
			setEnabledRollCount(rolls);
			// A restored count takes precedence over the model default. This keeps the user's
			// choice across recreation of the dialog, as long as the model has that many rolls.
			if (_reloadRolls > 0 && _reloadRolls <= rolls) {
				setRollCount(_reloadRolls);
			} else {
				// Example: a restored 2 on a four-roll model keeps 2, while a restored 5 falls
				// back to all 4 rolls.
				setRollCount(rolls);
			}

			final boolean folder = ResHelper.getFolder(modelCode);
			_printerConfigFolderToggleButton.setEnabled(folder);
			_printerConfigFolderToggleButton.setChecked(folder);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
	/**
	 * Runs validateFields after every edit of the name or host field, so the host marker stays
	 * current while the user types.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			validateFields();
		}
	};
	private View.OnClickListener closeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	private View.OnClickListener removeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PrintSettings.getInstance().removePrinter();
			dismiss();
		}
	};

	abstract View.OnClickListener getSaveClickListner();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen uses the light device-default theme; theme 0 leaves the dialog theme to the
		// style.
		_fullScreen = LayoutFactory.shouldBeFullScreen(getActivity());
		if (_fullScreen) {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light);
		} else {
			setStyle(STYLE_NO_TITLE, 0);
		}

		// savedInstanceState is null on a first creation, which leaves _reloadRolls at 0.
		if (savedInstanceState != null) {
			_reloadRolls = savedInstanceState.getInt("reloadRolls", 0);
		}

		// Read once here; nothing in this class reads the printer again.
		_selectedPrinter = PrintSettings.getInstance().getPrinter();
		_context = getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saves the last count set, which is the model's roll count if the user never changed it.
		state.putInt("reloadRolls", _rollCount);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Relies on _context set in onCreate, since the folder switch hint below reads a string
		// through it.
		_thisView = inflater.inflate(R.layout.activity_printer_config, container, false);
		_thisView.setFocusable(true);
		_thisView.setFocusableInTouchMode(true);
		_modelEdit = (TextView) _thisView.findViewById(R.id.printerConfigModelTextView);
		_removeButton = (Button) _thisView.findViewById(R.id.printerRemoveButton);
		_printerConfigNameEdit = (EditText) _thisView.findViewById(R.id.printerConfigNameEdit);
		_printerConfigHostEdit = (EditText) _thisView.findViewById(R.id.printerConfigHostEdit);
		_printerConfigFolderToggleButton = (Switch) _thisView.findViewById(R.id.printerConfigFolderToggleButton);
		_printerConfigFolderToggleButton.setHint(_context.getString(R.string.empty_content_description));
		_rolls1 = (ImageView) _thisView.findViewById(R.id.printerConfigRolls1);
		_rolls2 = (ImageView) _thisView.findViewById(R.id.printerConfigRolls2);
		_rolls3 = (ImageView) _thisView.findViewById(R.id.printerConfigRolls3);
		_rolls4 = (ImageView) _thisView.findViewById(R.id.printerConfigRolls4);
		_rolls5 = (ImageView) _thisView.findViewById(R.id.printerConfigRolls5);
		_rolls6 = (ImageView) _thisView.findViewById(R.id.printerConfigRolls6);
		_modelSpinner = (Spinner) _thisView.findViewById(R.id.printerConfigModelSpinner);
		_printerConfigNameEdit.addTextChangedListener(textWatcher);
		_printerConfigHostEdit.addTextChangedListener(textWatcher);
		_removeButton.setOnClickListener(removeClick);
		_thisView.findViewById(R.id.printerConfigX).setOnClickListener(closeClick);
		_thisView.findViewById(R.id.printerConfigX).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
		_thisView.findViewById(R.id.printerSaveButton).setOnClickListener(getSaveClickListner());
		_printerConfigTitle = (TextView) _thisView.findViewById(R.id.printerConfigTitle);
		// getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
		// outside-touch setting applies only in the dialog case.
		if (getDialog() != null) {
			getDialog().setCanceledOnTouchOutside(false);
		}

		return _thisView;
	}

	/**
	 * Returns whether the host field has any text and sets the marker to match. An empty host gets
	 * the attention sphere and error border; any other text gets the normal sphere and mandatory
	 * border. Only length is checked, so a host of spaces passes.
	 */
	boolean validateFields() {
		if (_printerConfigHostEdit.getText().toString().length() == 0) {
			((ImageView) _thisView.findViewById(R.id.sphere1)).setImageDrawable(_context.getResources().getDrawable(R.drawable.sphere_attention));
			((TextView) _thisView.findViewById(R.id.printerConfigHostEdit)).setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.border_error));
			return false;
		} else {
			((ImageView) _thisView.findViewById(R.id.sphere1)).setImageDrawable(_context.getResources().getDrawable(R.drawable.sphere));
			((TextView) _thisView.findViewById(R.id.printerConfigHostEdit)).setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.border_mandatory));
			return true;
		}
	}

	/**
	 * Draws the first rollCount images with sea_roll drawables and the rest with spo_roll ones.
	 * For 3, images one to three show sea_roll_1 to sea_roll_3 and four to six show spo_roll_4 to
	 * spo_roll_6.
	 */
	void setRollCount(int rollCount) {
		_rollCount = rollCount;
		_rolls1.setImageResource(rollCount > 0 ? R.drawable.sea_roll_1 : R.drawable.spo_roll_1);
		_rolls2.setImageResource(rollCount > 1 ? R.drawable.sea_roll_2 : R.drawable.spo_roll_2);
		_rolls3.setImageResource(rollCount > 2 ? R.drawable.sea_roll_3 : R.drawable.spo_roll_3);
		_rolls4.setImageResource(rollCount > 3 ? R.drawable.sea_roll_4 : R.drawable.spo_roll_4);
		_rolls5.setImageResource(rollCount > 4 ? R.drawable.sea_roll_5 : R.drawable.spo_roll_5);
		_rolls6.setImageResource(rollCount > 5 ? R.drawable.sea_roll_6 : R.drawable.spo_roll_6);
	}

	/**
	 * Enables only the first rollCount images; 4 enables one to four and disables five and six.
	 * The drawables are left unchanged.
	 */
	void setEnabledRollCount(int rollCount) {
		_rollCount = rollCount;
		_rolls1.setEnabled(rollCount > 0);
		_rolls2.setEnabled(rollCount > 1);
		_rolls3.setEnabled(rollCount > 2);
		_rolls4.setEnabled(rollCount > 3);
		_rolls5.setEnabled(rollCount > 4);
		_rolls6.setEnabled(rollCount > 5);
	}

}
