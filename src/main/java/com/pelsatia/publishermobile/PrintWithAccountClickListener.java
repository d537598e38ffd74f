/*
 * Handles the account dialog's print button: it moves focus off the inputs and validates the
 * entered values, and only when they are valid closes the dialog and prints with account data.
 */
package com.pelsatia.publishermobile;

import android.view.View;

import com.pelsatia.publishermobile.ui.OPMAccountDialog;

class PrintWithAccountClickListener implements View.OnClickListener {

    private final MainActivity activity;

    PrintWithAccountClickListener(MainActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(View v) {
        v.requestFocus();
        if ( OPMAccountDialog.getInstance().isInputValid(null)) {
            OPMAccountDialog.getInstance().dismiss();
            OPMAccountDialog.getInstance().doOnCloseDialog();
            activity.printDocument(true);
        }
    }
}
