/*
 * Builds a new printer from the add-printer form and stores it. onCreateView first lets the base
 * class inflate the view and bind the shared widget fields, then hides the fields that don't apply
 * to a new printer, fills the model spinner and starts at one roll. On save, the spinner's model
 * code and the host text go to PrinterFactory. Name, roll count and fold state are then applied,
 * and the printer is handed to PrintSettings, saved and reported to analytics.
 */
package com.pelsatia.publishermobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Switch;

import com.pelsatia.publishermobile.AllModelsAdapter;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.AnalyticsHelper;
import com.pelsatia.publishermobile.helpers.PrinterModel;
import com.pelsatia.publishermobile.models.PrinterFactory;
import com.pelsatia.publishermobile.printermanager.PrintSettings;

public class AddPrinterDialog extends PrinterDialogAbstract {
    // Save button click listener
    private View.OnClickListener saveClick = new View.OnClickListener() {

        @Override
        public void onClick(View view){
            // If validation fails, nothing is created and the dialog stays open.
            if (validateFields()){

                // add the printer name if the user entered any
                String printerNameString = _printerConfigNameEdit.getText().toString();
                // The switch is looked up again from _thisView, so its checked state is read from
                // the view on screen.
                _printerConfigFolderToggleButton = (Switch)_thisView.findViewById(R.id.printerConfigFolderToggleButton);
                // The chosen model's code goes to PrinterFactory, and the same code to analytics.
                String model = ((PrinterModel) _modelSpinner.getSelectedItem()).getCode();
                String address = _printerConfigHostEdit.getText().toString();
                // The factory gets only the model code and address, so name, rolls and fold must
                // be applied to the returned object afterwards.
                _selectedPrinter = PrinterFactory.getPrinter(model, address);
                // Typed text wins. If the field is empty, the hint is used instead, for example
                // text "" with hint "Model X" gives the name "Model X". If both are empty, the
                // factory's name is kept.
                if(!printerNameString.isEmpty()){
                    _selectedPrinter.updateName(printerNameString);
                }
                else
                {
                    String hintPrinterName = _printerConfigNameEdit.getHint().toString();
                    if (!hintPrinterName.isEmpty())
                    {
                        _selectedPrinter.updateName(hintPrinterName);
                    }
                }

                _selectedPrinter.updateRollCount(_rollCount);
                _selectedPrinter.updateCanFold(_printerConfigFolderToggleButton.isChecked());
                // The printer is stored at index 0 with the fold flag before savePrinters runs.
                PrintSettings.getInstance().setPrinter(_selectedPrinter, 0, _printerConfigFolderToggleButton.isChecked());

                // save the printers
                PrintSettings.getInstance().savePrinters();
                // Reports the model code, roll count and fold state of the new printer.
                AnalyticsHelper.trackUpdatePrinter(model, false, _rollCount, _printerConfigFolderToggleButton.isChecked());

                // Dismissal happens only on the success path inside the validation check.
                dismiss();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A printer that doesn't exist yet has no model image to show.
        _thisView.findViewById(R.id.printerConfigModelImage).setVisibility(View.GONE);

        // set description on buttons;
        _thisView.findViewById(R.id.printerSaveButton).setContentDescription(getString(R.string.VoiceOver_hint_Add));

        // The root view itself takes no focus, in either normal or touch mode.
        _thisView.setFocusable(false);
        _thisView.setFocusableInTouchMode(false);

        // hide the model text field
        _modelEdit.setVisibility(View.GONE);

        // add onClicks to the rolls count here
        _rolls1.setOnClickListener(rollsClick);
        _rolls2.setOnClickListener(rollsClick);
        _rolls3.setOnClickListener(rollsClick);
        _rolls4.setOnClickListener(rollsClick);
        _rolls5.setOnClickListener(rollsClick);
        _rolls6.setOnClickListener(rollsClick);

        // make a spinner adapter filled with all of the printer models
        AllModelsAdapter itemAdapter = new AllModelsAdapter(_context, R.layout.printer_list_item);
        // The adapter is set before the listener. Android spinners report their initial selection
        // after layout, so the listener also sees the first model.
        _modelSpinner.setAdapter(itemAdapter);
        _modelSpinner.setOnItemSelectedListener(getItemClickListner());

        // title, buttons etc
        _selectedPrinter = null;
        _printerConfigTitle.setText(R.string.add_printer);
        // A new printer has nothing to remove, so the button is disabled, emptied of text and
        // description, and hidden.
        _removeButton.setEnabled(false);
        _removeButton.setText("");
        _removeButton.setContentDescription("");
        _removeButton.setVisibility(View.GONE);

        // roll count
        setRollCount(1);
        return _thisView;
    }

    @Override
    void setEnabledRollCount(int rollCount) {
        // The base class updates the buttons first, and the descriptions are layered on top.
        super.setEnabledRollCount(rollCount);
        // Button i gets a description only when rollCount is at least i; the rest get
        // empty_content_description. The hint text has "%@" replaced by i, then the first
        // occurrence of i replaced by the rolls string. For example, rollCount 3 gives
        // descriptions on buttons 1 to 3 and empty ones on 4 to 6.
        _rolls1.setContentDescription(rollCount > 0 ? _context.getString(R.string.VoiceOver_hint_ChangeSetting).replace("%@", "1").replaceFirst("1", _context.getString(R.string.rolls)) : _context.getString(R.string.empty_content_description));
        _rolls2.setContentDescription(rollCount > 1 ? _context.getString(R.string.VoiceOver_hint_ChangeSetting).replace("%@", "2").replaceFirst("2", _context.getString(R.string.rolls)) : _context.getString(R.string.empty_content_description));
        _rolls3.setContentDescription(rollCount > 2 ? _context.getString(R.string.VoiceOver_hint_ChangeSetting).replace("%@", "3").replaceFirst("3", _context.getString(R.string.rolls)) : _context.getString(R.string.empty_content_description));
        _rolls4.setContentDescription(rollCount > 3 ? _context.getString(R.string.VoiceOver_hint_ChangeSetting).replace("%@", "4").replaceFirst("4", _context.getString(R.string.rolls)) : _context.getString(R.string.empty_content_description));
        _rolls5.setContentDescription(rollCount > 4 ? _context.getString(R.string.VoiceOver_hint_ChangeSetting).replace("%@", "5").replaceFirst("5", _context.getString(R.string.rolls)) : _context.getString(R.string.empty_content_description));
        _rolls6.setContentDescription(rollCount > 5 ? _context.getString(R.string.VoiceOver_hint_ChangeSetting).replace("%@", "6").replaceFirst("6", _context.getString(R.string.rolls)) : _context.getString(R.string.empty_content_description));
    }

    @Override
    View.OnClickListener getSaveClickListner() {
        return saveClick;
    }

    @Override
    AdapterView.OnItemSelectedListener getItemClickListner() {
        // itemListener is inherited, so this dialog reuses the base class's selection handling.
        return itemListener;
    }
}
