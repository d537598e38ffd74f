/*
 * Robolectric tests of how MainActivity starts: which views the phone and tablet layouts show,
 * that a start with null Wi-Fi network info still builds the documents box, and the order of the
 * first-start dialogs. The start helper sets the screen kind, Wi-Fi and services on Host before it
 * launches, and dialog finds a DialogFragment by its tag in the support fragment manager. The
 * consent tests click the notice's OK button and then answer the analytics dialog, calling
 * Host.idle() after each click before the next lookup, and read the answer back from shared
 * preferences. Two tests finish the activity and launch again within the same test, to check that
 * what the first start settled is not shown a second time.
 */
package com.pelsatia.publishermobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.pelsatia.publishermobile.ui.AnalyticsDialog;
import com.pelsatia.publishermobile.ui.HelpDetailsDialog;
import com.pelsatia.publishermobile.ui.StartupDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostedTest {

    /**
     * All host setup runs before Host.launch(), because the activity is created by that call.
     */
    private static MainActivity start(String screen) {
        Host.screen(screen);
        Host.wifi(true);
        Host.services();
        return Host.launch().get();
    }

    /**
     * Gives null when no fragment has the tag; the cast expects any fragment found under these
     * tags to be a DialogFragment.
     */
    private static DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void phoneStartsToMainScreen() {
        MainActivity activity = start(Host.PHONE);
        assertNotNull(activity.findViewById(R.id.scrollView));
        assertEquals("Add printer", ((TextView) activity.findViewById(R.id.selectedPrinterItemModelText)).getText().toString());
        assertFalse(activity.findViewById(R.id.printLargeButtonContainer).isEnabled());
    }

    @Test
    public void tabletStartsToMainScreen() {
        MainActivity activity = start(Host.TABLET);
        // The tablet layout has no scrollView, so findViewById gives null, while the print
        // settings panel is visible from the start.
        assertNull(activity.findViewById(R.id.scrollView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.printSettingsContainer).getVisibility());
    }

    @Test
    public void deviceWithoutWifiStarts() {
        Host.screen(Host.PHONE);
        Host.services();
        // Wi-Fi is not switched on here; the Wi-Fi network info on the shadow connectivity manager
        // is set to null instead, and the test passes if the documents box is still built.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        MainActivity activity = Host.launch().get();
        assertNotNull(activity.findViewById(R.id.documentsBox));
    }

    /** Reads the startup notice, then declines the consent. */
    private static void noticeThenDecline(MainActivity activity) {
        // Both lookups expect their dialog to be showing; a null from dialog() would end the test
        // with a NullPointerException rather than an assertion failure.
        dialog(activity, MainActivity.STARTUP_TAG).getView().findViewById(R.id.okButton).performClick();
        Host.idle();
        dialog(activity, MainActivity.ANALYTICS_TAG).getView().findViewById(R.id.analytics_decline_button).performClick();
        Host.idle();
    }

    @Test
    public void tabletShowsHelpOnceAfterTheConsent() {
        MainActivity activity = start(Host.TABLET);
        noticeThenDecline(activity);
        assertTrue(dialog(activity, MainActivity.HELP_TAG) instanceof HelpDetailsDialog);

        // After the first activity finishes, a new tablet start is expected to show no help
        // dialog, so the once-only rule is checked across two launches.
        activity.finish();
        assertNull(dialog(start(Host.TABLET), MainActivity.HELP_TAG));
    }

    @Test
    public void firstStartShowsNoticeThenConsentAndKeepsAccept() {
        MainActivity activity = start(Host.PHONE);
        DialogFragment notice = dialog(activity, MainActivity.STARTUP_TAG);
        assertTrue(notice instanceof StartupDialog);
        // The consent dialog is not shown alongside the notice; it is expected only after OK is
        // pressed.
        assertNull(dialog(activity, MainActivity.ANALYTICS_TAG));

        notice.getView().findViewById(R.id.okButton).performClick();
        Host.idle();
        DialogFragment consent = dialog(activity, MainActivity.ANALYTICS_TAG);
        assertTrue(consent instanceof AnalyticsDialog);

        consent.getView().findViewById(R.id.analytics_accept_button).performClick();
        Host.idle();
        // Mode 0 is Context.MODE_PRIVATE. Analytics.Enabled holds the answer, and Analytics.Set
        // holds that an answer was given, so accepting must write both.
        SharedPreferences preferences = activity.getSharedPreferences("com.pelsatia.publishermobile", 0);
        assertTrue(preferences.getBoolean("Analytics.Enabled", false));
        assertTrue(preferences.getBoolean("Analytics.Set", false));
        assertNull(dialog(activity, MainActivity.ANALYTICS_TAG));
    }

    @Test
    public void declineIsKeptAndConsentNotAskedAgain() {
        MainActivity activity = start(Host.PHONE);
        noticeThenDecline(activity);
        SharedPreferences preferences = activity.getSharedPreferences("com.pelsatia.publishermobile", 0);
        // The default of true makes this check fail if the key was never written, so a missing key
        // cannot pass as a decline.
        assertFalse(preferences.getBoolean("Analytics.Enabled", true));
        assertTrue(preferences.getBoolean("Analytics.Set", false));

        activity.finish();
        // With the decline stored, a second start is expected to show neither the notice nor the
        // consent.
        MainActivity again = start(Host.PHONE);
        assertNull(dialog(again, MainActivity.STARTUP_TAG));
        assertNull(dialog(again, MainActivity.ANALYTICS_TAG));
    }
}
