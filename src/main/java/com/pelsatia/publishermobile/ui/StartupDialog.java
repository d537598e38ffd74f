/*
 * Shows a startup notice that can be closed only with its OK button. Closing it, by any path,
 * calls back into MainActivity to show the initial view.
 */
package com.pelsatia.publishermobile.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatia.publishermobile.MainActivity;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.ResHelper;

public class StartupDialog extends OPMDialogFragmentAbstract {

    SharedPreferences _preferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Back and outside taps are ignored, so the OK button is the only way to close the notice.
        setCancelable(false);

        // get preferences
        _preferences = this.getActivity().getSharedPreferences("com.pelsatia.publishermobile", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup noticeView = null;

        // With no inflater, the method returns null and no content is shown.
        if (inflater != null)
        {
            // set dialog content
            noticeView = (ViewGroup) inflater.inflate(R.layout.startup_notification, container, false);
        }

        if (noticeView != null)
        {
            // attach clicks
            noticeView.findViewById(R.id.okButton).setOnClickListener(acceptButtonClicked);
            noticeView.findViewById(R.id.okButton).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

            // clear the message's movement method
            TextView tv = (TextView) noticeView.findViewById(R.id.infoMessage);
            // Clearing the movement method stops the message from scrolling or acting on link
            // taps.
            tv.setMovementMethod(null);

            noticeView.setVisibility(View.VISIBLE);
        }

        return noticeView;
    }

    View.OnClickListener acceptButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StartupDialog.this.dismiss();
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The superclass handles its own dismiss work first. MainActivity is told only when the
        // fragment still has an activity.
        super.onDismiss(dialog);
        // The cast assumes the host is MainActivity.
        MainActivity activity = (MainActivity)this.getActivity();
        if (activity != null)
            activity.showInitialView();
    }

}
