/*
 * Edits a printer already stored in _selectedPrinter, which must be set before onCreateView
 * because it is used there without a null check. onCreateView lets the base class inflate and bind
 * the widgets, then fills them from the printer. Model, address and fold are locked, and the name
 * stays editable. On save, name, roll count and fold are written back to the same printer object.
 * It is then stored at index 0 in PrintSettings and saved.
 */
package com.pelsatia.publishermobile.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Switch;

import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.printermanager.PrinterHelper;

/**
 * Dialog used to edit an existing printer
 */
public class ConfigureAutoPrinterDialog extends PrinterDialogAbstract {
    /**
     * Sets the name hint to the spinner's displayed text and drives the fold switch from that
     * model's fold capability. For example, a model without a folder leaves the switch off and
     * disabled.
     */
    private AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View itemView, int pos, long id) {
            // set the printer hint based on the model
            _printerConfigNameEdit.setHint(_modelSpinner.getSelectedItem().toString());
            // The display string is mapped back to a model first, and the fold capability is
            // looked up from that model.
            boolean canFold = ResHelper.getFolder(ResHelper.getModelbyName(_modelSpinner.getSelectedItem().toString()));
            _printerConfigFolderToggleButton.setEnabled(canFold);
            _printerConfigFolderToggleButton.setChecked(canFold);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    // Save button click listener
    private View.OnClickListener saveClick = new View.OnClickListener() {

        @Override
        public void onClick(View view){
            // If validation fails, the printer is left unchanged and the dialog stays open.
            if (validateFields()){

                // add the printer name if the user entered any
                String printerNameString = _printerConfigNameEdit.getText().toString();
                // The switch is fetched from the view again before its checked state is read.
                _printerConfigFolderToggleButton = (Switch)_thisView.findViewById(R.id.printerConfigFolderToggleButton);

                // onCreateView set both text and hint to the current name, so clearing the field
                // keeps the existing name.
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
                // The fold switch is disabled in onCreateView, so its state is the printer's own
                // canFold unless the item listener changed it.
                _selectedPrinter.updateRollCount(_rollCount);
                _selectedPrinter.updateCanFold(_printerConfigFolderToggleButton.isChecked());
                // Index 0 and the fold flag are passed to PrintSettings before savePrinters runs.
                PrintSettings.getInstance().setPrinter(_selectedPrinter, 0, _printerConfigFolderToggleButton.isChecked());

                // save the printers
                PrintSettings.getInstance().savePrinters();

                // dismiss the dialog
                dismiss();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class must inflate and bind the fields before anything below touches them.
        super.onCreateView(inflater, container, savedInstanceState);
        ImageView printerModelImage = (ImageView)_thisView.findViewById(R.id.printerConfigModelImage);
        // The icon is chosen from the printer itself, so _selectedPrinter must already be set.
        printerModelImage.setImageResource(PrinterHelper.getPrinterIcon(_selectedPrinter));
        _thisView.findViewById(R.id.printerSaveButton).setOnClickListener(saveClick);

        // set description on buttons;
        _thisView.findViewById(R.id.printerSaveButton).setContentDescription(getString(R.string.VoiceOver_hint_Save));

        // model stuff
        _modelSpinner.setVisibility(View.GONE);
        // The spinner is hidden, but the listener is still attached; the model is shown in
        // _modelEdit instead.
        _modelSpinner.setOnItemSelectedListener(getItemClickListner());

        // title, buttons etc
        _printerConfigTitle.setText(_context.getString(R.string.configure_printer).replace("%@",_selectedPrinter.getName()));

        // Capabilities are refreshed before the fields below read name, fold and feeder count from
        // the printer.
        _selectedPrinter.updatePrinterCapabilities();

        // set initial printer name and hint to the printer name
        _printerConfigNameEdit.setText(_selectedPrinter.getName());
        _printerConfigNameEdit.setHint(_selectedPrinter.getName());

        // Model and host are shown read-only. The host is greyed to show it can't be changed here.
        _modelEdit.setEnabled(false);
        _modelEdit.setText(ResHelper.getFriendlyPrinterName(_selectedPrinter.getModel()));
        _printerConfigHostEdit.setEnabled(false);
        _printerConfigHostEdit.setTextColor(Color.GRAY);
        _printerConfigHostEdit.setText(_selectedPrinter.getAddress());

        // folder is not editable; on/off based on the printer
        _printerConfigFolderToggleButton.setEnabled(false);
        _printerConfigFolderToggleButton.setChecked(_selectedPrinter.canFold());

        // set roll count
        setEnabledRollCount(ResHelper.getRolls(_selectedPrinter.getModel()));
        setRollCount(_selectedPrinter.getFeederCount());

        return _thisView;
    }

    @Override
    void setEnabledRollCount(int rollCount) {
        super.setEnabledRollCount(rollCount);
        // Every button gets the same description. A rollCount below 2 uses the single-roll string;
        // otherwise "{0}" in the plural string becomes the count, for example "4" when rollCount
        // is 4.
        _rolls1.setContentDescription(rollCount < 2 ? _context.getString(R.string.VoiceOver_roll_used) : _context.getString(R.string.VoiceOver_rolls_used).replace("{0}", String.valueOf(rollCount)));
        _rolls2.setContentDescription(rollCount < 2 ? _context.getString(R.string.VoiceOver_roll_used) : _context.getString(R.string.VoiceOver_rolls_used).replace("{0}", String.valueOf(rollCount)));
        _rolls3.setContentDescription(rollCount < 2 ? _context.getString(R.string.VoiceOver_roll_used) : _context.getString(R.string.VoiceOver_rolls_used).replace("{0}", String.valueOf(rollCount)));
        _rolls4.setContentDescription(rollCount < 2 ? _context.getString(R.string.VoiceOver_roll_used) : _context.getString(R.string.VoiceOver_rolls_used).replace("{0}", String.valueOf(rollCount)));
        _rolls5.setContentDescription(rollCount < 2 ? _context.getString(R.string.VoiceOver_roll_used) : _context.getString(R.string.VoiceOver_rolls_used).replace("{0}", String.valueOf(rollCount)));
        _rolls6.setContentDescription(rollCount < 2 ? _context.getString(R.string.VoiceOver_roll_used) : _context.getString(R.string.VoiceOver_rolls_used).replace("{0}", String.valueOf(rollCount)));
    }

    @Override
    View.OnClickListener getSaveClickListner() {
        // Exposes this dialog's own save listener, which onCreateView also attaches directly.
        return saveClick;
    }

    @Override
    AdapterView.OnItemSelectedListener getItemClickListner() {
        // Returns the listener declared in this class, which hides the base class's one of the
        // same name.
        return itemListener;
    }
}
