/*
 * Handles the account dialog's skip button: it closes the dialog without validating any input,
 * then prints the selected document with no account data attached.
 */
package com.pelsatia.publishermobile;

import android.view.View;

import com.pelsatia.publishermobile.ui.OPMAccountDialog;

class PrintWithoutAccountClickListener implements View.OnClickListener {

    private final MainActivity activity;

    PrintWithoutAccountClickListener(MainActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(View v) {
        OPMAccountDialog.getInstance().dismiss();
        OPMAccountDialog.getInstance().doOnCloseDialog();
        activity.printDocument(false);
    }
}
