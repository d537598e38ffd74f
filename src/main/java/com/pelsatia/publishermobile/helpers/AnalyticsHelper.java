/*
 * Sends Google Analytics events for new jobs, print jobs, printer updates, failed submissions and
 * opened dialogs through EasyTracker, each as a category, action and label. startTracking stores
 * the application context in a static field only when analytics is allowed. Every track method
 * checks that field through isEnabled(), so tracking calls send nothing before a successful
 * startTracking or after stopTracking clears it. Several settings are packed into one label,
 * separated by semicolons.
 */
package com.pelsatia.publishermobile.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.models.Document;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Sends analytics events. Tracking only happens when the resource flag, the
 * user preference and the device language all allow it.
 */
public class AnalyticsHelper {

	/**
	 * When true, log() writes each helper message at error level; when false the helper stays
	 * silent.
	 */
	private static boolean DEBUG_ANALYTICS = false;
    private static void log(String where, String message) {
    	if (DEBUG_ANALYTICS){
    		Log.e(where, message);
    	}
    }

    public enum SOURCE {
		Camera, Gallery, OpenIn
	};
	public enum CONFIG_TYPE {
		ManualConfig, AutoDetectedConfig
	};
	public enum CATEGORY {NewJob, PrintJob, PrintTenMinutes, OpenDialog, UpdatePrinter, SubmitFailed, PrinterInfoEWT};

    /**
     * Language codes of the default locale for which tracking may run: en, de, fr, it and es.
     */
    static ArrayList<String> acceptedLanguages = new ArrayList<String>();
    
    static {
        acceptedLanguages.add(Locale.ENGLISH.getLanguage());
        acceptedLanguages.add(Locale.GERMAN.getLanguage());
        acceptedLanguages.add(Locale.FRENCH.getLanguage());
        acceptedLanguages.add(Locale.ITALIAN.getLanguage());
        acceptedLanguages.add(new Locale("es").getLanguage());
    }
    /**
     * Application context shared by all track methods; null means tracking is off.
     */
    private static Context _context;

    public static void startTracking(Activity activity){
    	// When any condition fails, stopTracking still runs, so a context kept from an earlier
    	// start is cleared and later track calls send nothing.
    	if (!isEnabled(activity)) {
			stopTracking(activity);
			return;
		}
		EasyTracker.getInstance(activity).activityStart(activity);
        _context = activity.getApplicationContext();
        log("AnalyticsHelper", "startTracking");
    }

    public static void stopTracking(Activity activity) {
        EasyTracker.getInstance(activity).activityStop(activity);
        _context = null;
        log("AnalyticsHelper", "stopTracking");
    }
    
    public static void trackNewJob(SOURCE source, Document.FileType mediatype){
        if (!isEnabled())
            return;
        EasyTracker.getInstance(_context).send(MapBuilder.createEvent(CATEGORY.NewJob.toString(), // Event category (don't change)
                source.toString(), 					// Event action (don't change)
                mediatype.toString(),			// Event label
                null).build());           			// Event value
    	log("AnalyticsHelper", "trackNewJob");
    }
    
    public static void trackPrintJob(String printerName,  Document.FileType filetype, String roll, int scaling, boolean folding, int copies){
        if (!isEnabled())
            return;
        // The label packs type, roll, scaling, folding and copies. For example, roll "R1", scaling
        // 1, folding false and copies 3 give "<type>;R1;To media;NOFOLD;3", and any scaling other
        // than 1 reads "100%". Only this method lowercases the printer name, using English rules.
        EasyTracker.getInstance(_context).send(MapBuilder.createEvent(CATEGORY.PrintJob.toString(),				// Event category (don't change)
                printerName.toLowerCase(Locale.ENGLISH),		// Event action
                filetype.toString()+";"+roll+";"+(scaling==1? "To media" : "100%")+";"+(folding ? "FOLD" : "NOFOLD") + ";"+copies, 		// Event label
                null).build());           			// Event value
    	log("AnalyticsHelper", "trackPrintJob");
    }
    
    public static void trackPrintTenMin(String printerName,  Document.FileType filetype, String roll, int scaling, boolean folding, int copies){
        if (!isEnabled())
            return;
        // Same label as trackPrintJob, but the printer name is sent unchanged and copies also go
        // out as the numeric event value.
        EasyTracker.getInstance(_context).send(MapBuilder.createEvent(CATEGORY.PrintTenMinutes.toString(),	// Event category (don't change)
                printerName,						// Event action
                filetype.toString()+";"+roll+";"+(scaling==1? "To media" : "100%")+";"+(folding ? "FOLD" : "NOFOLD") + ";"+copies, 			// Event label
                (long)copies).build());           	// Event value: number of copies
    	log("AnalyticsHelper", "trackPrintTenMin");
    }
    
    public static void trackUpdatePrinter(String printerName, boolean rollAuto, int scaling, boolean folding){
        if (!isEnabled())
            return;
        // Scaling goes into this label as its raw number, e.g. rollAuto true, scaling 2 and
        // folding true give "AUTO;2;FOLD".
        EasyTracker.getInstance(_context).send(MapBuilder.createEvent(CATEGORY.UpdatePrinter.toString(), 	// Event category (don't change)
                printerName,						// Event action
                (rollAuto ? "AUTO" : "MANUAL") +";"+ scaling+";"+(folding ? "FOLD" : "NOFOLD"), 		// Event label
                null).build());           			// Event value
    	log("AnalyticsHelper", "trackUpdatePrinter");
    }
    
    public static void trackSubmitFailed(String printerName,  Document.FileType filetype, String roll, int scaling, boolean folding, int copies){
        if (!isEnabled())
            return;
        EasyTracker.getInstance(_context).send(MapBuilder.createEvent(CATEGORY.SubmitFailed.toString(), 	// Event category (don't change)
                printerName, 						// Event action
                filetype.toString()+";"+roll+";"+(scaling==1? "To media" : "100%")+";"+(folding ? "FOLD" : "NOFOLD") + ";"+copies, 			// Event label
                null).build());           			// event value
    	log("AnalyticsHelper", "trackSubmitFailed");
    }
    
    public static void trackDialog(String dialog){
        if (!isEnabled())
            return;
        EasyTracker.getInstance(_context).send(MapBuilder.createEvent(CATEGORY.OpenDialog.toString(),
                dialog,
                "",
                null).build());
    	log("AnalyticsHelper", "trackDialog");
    }

    public static boolean isEnabled() {
        return isEnabled(_context);
    }

    /**
     * Reads the default locale on every call, so a language change counts at the next check.
     */
    public static boolean isAcceptedLanguage() {
        String languageToLoad = Locale.getDefault().getLanguage();
        return AnalyticsHelper.acceptedLanguages.contains(languageToLoad);
    }

    /**
     * All four conditions must hold: a non-null context, the ga_autoActivityTracking resource
     * flag, the stored Analytics.Enabled preference (false when never stored) and an accepted
     * language; && stops at the first false, so a null context never reaches getResources().
     */
    public static boolean isEnabled(Context context) {
		return context != null
				&& context.getResources().getBoolean(R.bool.ga_autoActivityTracking)
				&& context.getSharedPreferences(PreferenceConstants.PREFERENCES_NAMESPACE, Context.MODE_PRIVATE).getBoolean(PreferenceConstants.ANALYTICS_ENABLED, false)
				&& isAcceptedLanguage();
	}

	/**
	 * These are process-wide properties, so the same host and port apply to both http and https
	 * for every later connection that reads them.
	 */
	public static void setProxyHostField(String host, String port) {
		System.setProperty("java.net.useSystemProxies", "true");
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", port);
	}
}
