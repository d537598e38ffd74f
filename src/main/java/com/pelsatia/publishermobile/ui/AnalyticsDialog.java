/*
 * Shows a consent screen that cannot be cancelled and records the answer in private shared
 * preferences. onCreate opens the preferences that both button listeners write to, so it must run
 * before any click. Either button writes its flags and dismisses. onDismiss then posts a check on
 * the UI thread that may open the help dialog. Only the accept path calls
 * AnalyticsHelper.startTracking.
 */
package com.pelsatia.publishermobile.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.AnalyticsHelper;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.ResHelper;

/**
 * Analytics consent dialog. Both buttons store Analytics.Set as true. Only accept enables
 * analytics and starts tracking. First.Run is left to the help dialog that follows on tablets.
 */
public class AnalyticsDialog extends OPMDialogFragmentAbstract {
    /**
     * Null until onCreate runs; both click listeners and onDismiss read it.
     */
    SharedPreferences _preferences;

    View.OnClickListener acceptButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each edit is committed synchronously, so Enabled is on disk before Set, and both are
            // written before tracking starts.
            _preferences.edit().putBoolean("Analytics.Enabled", true).commit();
            _preferences.edit().putBoolean("Analytics.Set", true).commit();
            AnalyticsHelper.startTracking(getActivity());
            dismiss();
        }
    };

    View.OnClickListener declineButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Declining still sets Analytics.Set, so the choice counts as made either way.
            _preferences.edit().putBoolean("Analytics.Enabled", false).commit();
            _preferences.edit().putBoolean("Analytics.Set", true).commit();
            dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back or an outside tap can't close the dialog without a button
        // choice.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);

        Context context = getActivity();
        // The same preferences file that holds the analytics flags and First.Run.
        _preferences = context.getSharedPreferences("com.pelsatia.publishermobile", Context.MODE_PRIVATE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only delegates; nothing extra is saved, since _preferences is fetched again in onCreate.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null inflater, root stays null and is returned as-is with no listeners attached.
        ViewGroup root = (inflater != null) ? (ViewGroup) inflater.inflate(R.layout.analytics_disclamer, container, false) : null;

        if (root != null) {
            // button listeners
            root.findViewById(R.id.analytics_decline_button).setOnClickListener(declineButtonClicked);
            // Both buttons share one touch listener that darkens them while pressed.
            root.findViewById(R.id.analytics_decline_button).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
            root.findViewById(R.id.analytics_accept_button).setOnClickListener(acceptButtonClicked);
            root.findViewById(R.id.analytics_accept_button).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

            // clear the movement method of the info text
            TextView linkTextView = (TextView)root.findViewById(R.id.printerInfo);
            // With the movement method cleared, the info text no longer scrolls or handles link
            // taps through one.
            linkTextView.setMovementMethod(null);

            root.setVisibility(View.VISIBLE);
        }
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The dialog may be dismissed after the fragment has left its activity, so the runnable is
        // posted only while an activity exists.
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Help shows only on non-phone layouts while First.Run is false; the help
                    // dialog sets it when it opens.
                    if(!LayoutFactory.isPhone(getActivity()) && !_preferences.getBoolean("First.Run", false)) {
                        // The help dialog is shown with the tag "help_printer_dialog" on the
                        // activity's support fragment manager.
                        OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.HelpDetails)
                                .show(getActivity().getSupportFragmentManager(), "help_printer_dialog");
                    }
                }
            });
        }
    }
}
