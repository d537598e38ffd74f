/*
 * Builds one list row per account form field, drawing its caption, a status bullet and an input
 * box whose behaviour depends on the field type. Text fields take their starting value from the
 * shared map exposed by OPMAccountDialog and write every edit back into it under the field id.
 * Enum fields are not typed into; tapping them opens a detail choice screen through the dialog
 * instance. A row view is reused only when its tag matches the field id, and that tag is set at
 * the end of each render.
 */
package com.pelsatia.publishermobile;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.accounting.AccountField;
import com.pelsatia.publishermobile.ui.OPMAccountDialog;

import java.util.HashMap;
import java.util.List;

/**
 * Custom adapter is responsible for presenting fields of the account form.
 * 
 */
public class AccountAdapter extends ArrayAdapter<AccountField> {

	private Context _context = null;
	/**
	 * Row count fixed at construction; the list handed to the superclass is empty, so getCount
	 * reports this value instead.
	 */
	private int _count = 0;
	private List<AccountField> _fields = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param textViewResourceId
	 * @param objects
	 */
	public AccountAdapter(Context context, int textViewResourceId,
			List<AccountField> objects,
			HashMap<String, String> currentAccountvalues) {
		// Only the resource id goes to ArrayAdapter, so its own item list stays empty and
		// rendering reads _fields directly.
		super(context, textViewResourceId);
		_context = context;
		_fields = objects;
		_count = objects.size();
	}

	@Override
	public int getCount() {
		return _count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Render the row depending on the type of field. Some fields render as a
	 * text area while others trigger additional views.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup container) {

		final AccountField field = _fields.get(position);
		final HashMap<String, String> values = OPMAccountDialog
				.getCurrentAccountValues();
		final View rowView;

		// Reuse is limited to a view last rendered for the same field id (see the tag set before
		// returning), so a recycled row never carries another field's input setup or listeners.
		if (convertView == null
				|| !convertView.getTag().equals(field.getId())) {
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.account_item, container, false);
		} else {
			// re-use
			rowView = convertView;
		}

		TextView fieldName = (TextView) rowView
				.findViewById(R.id.accounting_field_name);
		ImageView fieldBullet = (ImageView) rowView
				.findViewById(R.id.accounting_sphere);
		final EditText fieldValue = (EditText) rowView
				.findViewById(R.id.accounting_edit_field);
		ImageView fieldRightArrow = (ImageView) rowView
				.findViewById(R.id.accounting_right_arrow);

		fieldName.setText(field.getCaption());

		// Reset to the default border first, so a recycled row does not keep the error border once
		// the field is no longer flagged.
		fieldValue.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.border_default));
		// Red flag wins over required: a flagged required field shows the attention bullet and
		// error border, not the plain bullet.
		if (field.shouldRedFlagField()) {
			fieldBullet.setVisibility(View.VISIBLE);
			fieldBullet.setImageDrawable(_context.getResources().getDrawable(
					R.drawable.sphere_attention));
			fieldValue.setBackgroundDrawable(_context.getResources()
					.getDrawable(R.drawable.border_error));
		} else if (field.isRequired()) {
			fieldBullet.setVisibility(View.VISIBLE);
			fieldBullet.setImageDrawable(_context.getResources().getDrawable(
					R.drawable.sphere));
		} else {
			fieldBullet.setVisibility(View.INVISIBLE);
		}

		if (field.getFieldType().equals(AccountField.FieldType.PASSWORD)) {
			fieldValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			fieldValue.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		} else {
			fieldValue.setInputType(InputType.TYPE_CLASS_TEXT);
			// Clearing the transformation undoes password masking left on a reused view.
			fieldValue.setTransformationMethod(null);
		}

		// Enum values are picked from a list, not typed: the box takes no focus, and both the box
		// and the row open the choice screen.
		if (field.getFieldType().equals(AccountField.FieldType.ENUM)) {
			fieldValue.setFocusable(false);
			fieldValue.setClickable(true);
			fieldValue.setCursorVisible(false);
			fieldValue.setOnClickListener(new DetailsClickListner(field));
			rowView.setOnClickListener(new DetailsClickListner(field));
			if (field.getSelectedChild() != null) {
				fieldValue.setText(field.getSelectedChild().caption);
				// The tag keeps the chosen child's id alongside its visible caption.
				fieldValue.setTag(field.getSelectedChild().id);
			}
			fieldValue.setHint(_context.getString(R.string.accounting_choose));
			fieldRightArrow.setVisibility(View.VISIBLE);
		} else {
			fieldValue
					.setHint(_context.getString(R.string.accounting_tap_to_edit));
			fieldRightArrow.setVisibility(View.INVISIBLE);
			// Prefill only when the shared map exists and holds a value for this field id;
			// otherwise the hint shows.
			if (values != null && values.get(field.getId()) != null) {
				fieldValue.setText(values.get(field.getId()));
			}
			fieldValue.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Each keystroke stores the full current text under the field id, so the
					// shared map holds the latest typed value.
					values.put(field.getId(), s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// Tapping anywhere on the row moves focus to the box and asks for the soft keyboard.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fieldValue.requestFocus();

					InputMethodManager imm = (InputMethodManager) _context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(fieldValue,
							InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
		// Stored here and compared at the top of the next call to decide reuse.
		rowView.setTag(field.getId());
		return rowView;
	}

	/**
	 * On tap of an enum, open a secondary detailed view with additional choices
	 * available.
	 */
	class DetailsClickListner implements View.OnClickListener {

		AccountField _field = null;

		public DetailsClickListner(AccountField field) {
			_field = field;
		}

		@Override
		public void onClick(View v) {
			if (OPMAccountDialog.getInstance() != null) {
				// A top-level field always opens; a field with a parent opens only once that
				// parent has a selected child.
				if (_field.parent() == null) {
					OPMAccountDialog.getInstance().switchToDialog(_field);
				} else if (_field.parent().getSelectedChild() != null) {
					OPMAccountDialog.getInstance().switchToDialog(_field);
				}
				// The keyboard is hidden whether or not the choice screen opened, as long as the
				// dialog instance exists.
				InputMethodManager imm = (InputMethodManager) OPMAccountDialog
						.getInstance().getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

		}
	}

	public List<AccountField> getFields() {
		return _fields;
	}
}
