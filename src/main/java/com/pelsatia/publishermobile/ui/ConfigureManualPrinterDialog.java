package com.pelsatia.publishermobile.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Switch;

import com.pelsatia.publishermobile.AllModelsAdapter;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.AnalyticsHelper;
import com.pelsatia.publishermobile.helpers.PrinterModel;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterFactory;
import com.pelsatia.publishermobile.printermanager.PrintSettings;

/**
 * Dialog for editing a printer whose address and model the user can change. A model change
 * replaces the printer object with a new one from PrinterFactory.
 */
public class ConfigureManualPrinterDialog extends PrinterDialogAbstract {

    // Save button click listener
    private View.OnClickListener saveClick = new View.OnClickListener() {

        @Override
        public void onClick(View view){
            if (validateFields()){

                // add the printer name if the user entered any
                String printerNameString = _printerConfigNameEdit.getText().toString();
                // The switch is looked up again from the view before its state is read below.
                _printerConfigFolderToggleButton = (Switch)_thisView.findViewById(R.id.printerConfigFolderToggleButton);

                // update the address if necessary
                String address = _printerConfigHostEdit.getText().toString();
                // An empty host keeps the current address. The printer is updated only when the
                // text differs.
                if(!address.isEmpty() && !address.equals(_selectedPrinter.getAddress())){

                    _selectedPrinter.updateAddress(address);
                }

                // update the model
                String model = ((PrinterModel) _modelSpinner.getSelectedItem()).getCode();
                // The chosen model's code is compared with the stored model. On a change, a
                // fresh printer is built at the current address, so the address update above must
                // come first. Name, rolls and fold are then set on the new object below.
                if(!model.equals(_selectedPrinter.getModel())){
                    Printer newPrinter = PrinterFactory.getPrinter(model, _selectedPrinter.getAddress());
                    _selectedPrinter = newPrinter;
                }

                // remove the old printer from the printers list
                PrintSettings.getInstance().removePrinter();

                // A typed name wins. An empty field falls back to the hint, which is the name the
                // printer had when the dialog opened.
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

                Log.d("DCU", "Roll Count:"+_rollCount);
                _selectedPrinter.updateRollCount(_rollCount);
                Log.d("DCU", "Folder ON: "+_printerConfigFolderToggleButton.isChecked());
                _selectedPrinter.updateCanFold(_printerConfigFolderToggleButton.isChecked());
                // The printer is stored at slot 0, with the fold flag also passed separately.
                PrintSettings.getInstance().setPrinter(_selectedPrinter, 0, _printerConfigFolderToggleButton.isChecked());

                // save the printers
                PrintSettings.getInstance().savePrinters();
                // Analytics gets the chosen model even when it didn't change.
                AnalyticsHelper.trackUpdatePrinter(model, false, _rollCount, _printerConfigFolderToggleButton.isChecked());

                dismiss();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must run first to provide _thisView and the widgets. _selectedPrinter must already
        // be set: only the spinner selection is guarded, while the title and fields below
        // dereference it.
        super.onCreateView(inflater, container, savedInstanceState);
        ImageView printerModelImage = (ImageView)_thisView.findViewById(R.id.printerConfigModelImage);
        printerModelImage.setVisibility(View.GONE);
        _thisView.findViewById(R.id.printerSaveButton).setOnClickListener(saveClick);

        // set description on buttons;
        _thisView.findViewById(R.id.printerSaveButton).setContentDescription(getString(R.string.VoiceOver_hint_Save));

        // add onClicks to the rolls count here
        _rolls1.setOnClickListener(rollsClick);
        _rolls2.setOnClickListener(rollsClick);
        _rolls3.setOnClickListener(rollsClick);
        _rolls4.setOnClickListener(rollsClick);
        _rolls5.setOnClickListener(rollsClick);
        _rolls6.setOnClickListener(rollsClick);

        // set up the spinner
        AllModelsAdapter itemAdapter = new AllModelsAdapter(_context, R.layout.printer_list_item);
        _modelSpinner.setAdapter(itemAdapter);

        // set the printer model
        if(_selectedPrinter != null){
            // The spinner holds the models, looked up by their code.
            int pos = itemAdapter.getPosition(_selectedPrinter.getModel());
            _modelSpinner.setSelection(pos, true);
        }

        // The listener is attached only after the initial selection is set.
        _modelSpinner.setOnItemSelectedListener(getItemClickListner());

        // hide the model text field
        _modelEdit.setVisibility(View.GONE);

        // title, buttons etc
        _printerConfigTitle.setText(_context.getString(R.string.configure_printer).replace("%@",_selectedPrinter.getName()));

        _selectedPrinter.updatePrinterCapabilities();

        // set initial printer name and hint to the printer name
        _printerConfigNameEdit.setText(_selectedPrinter.getName());
        _printerConfigNameEdit.setHint(_selectedPrinter.getName());
        _printerConfigHostEdit.setText(_selectedPrinter.getAddress());

        // set folder enabled and on/off based on the printer
        _printerConfigFolderToggleButton.setEnabled(true);
        // Unlike the auto dialog, folding can be toggled here. It starts from the printer's own
        // flag.
        _printerConfigFolderToggleButton.setChecked(_selectedPrinter.canFold());

        // set roll count
        setEnabledRollCount(ResHelper.getRolls(_selectedPrinter.getModel()));
        // The enabled range comes from the model first, then the selected count from the printer's
        // feeder count.
        setRollCount(_selectedPrinter.getFeederCount());

        return _thisView;
    }

    @Override
    void setEnabledRollCount(int rollCount) {
        // Buttons up to rollCount get the change-setting hint with their number, and the rest get
        // the empty description. With rollCount 2, only buttons 1 and 2 are described.
        super.setEnabledRollCount(rollCount);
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
        return itemListener;
    }
}
