/*
 * Holds the SharedPreferences file names and key strings the app reads and writes, so every caller
 * uses the same text; the main file and the accounting file are separate namespaces.
 */
package com.pelsatia.publishermobile.helpers;

public class PreferenceConstants {
	public final static String PREFERENCES_NAMESPACE = "com.pelsatia.publishermobile";

	public final static String PREFERENCES_ACCOUNTING_NAMESPACE = "com.pelsatia.publishermobile.accounting";
	public static final String SAVED_PRINTERS = "SavedPrinters";
	public static final String PRINTER = "Printer";
	public static final String SELECTED_PRINTER = "SelectedPrinter";

	public final static String FIRST_RUN = "First.Run";
    public final static String LAST_NOTIFICATION_TIME = "LastNotificationTime";
	public final static String LAST_FRIEND_ADDRESS = "Friends.LastFriendAddress";
    public static final String PRINTER_SCALING = "Printer.Scaling";
    public static final String PRINTER_NR_COPIES = "Printer.Nr.Copies";
    public static final String PRINTER_FOLDING = "Printer.Folding";
    public static final String PRINTER_SELECTEDROLL = "Printer.SelectedRoll";

    public static final String SELECTED_DOCUMENT = "SelectedDocument";
    public static final String DOCUMENT_LIST = "DocumentList";

    public static final String RUN_PRINTER_MONITOR_IN_BACKGROUND = "PrinterMonitorScheduleReceiver.runInBackground";
    public static final String CURRENT_BROWSING_PATH = "currentPath";
    public static final String SELECTED_FILES = "selectedFiles";
    public static final String LARGE_PREVIEW_FOR_ANIMATION = "LargePreviewForAnimation";
    public static final String LARGE_PREVIEW_ON = "LargePreviewOn";
    public static final String LARGE_PREVIEW_PDF_PAGE_NUMBER = "LargePreviewPDFPageNumber";
    /**
     * AnalyticsHelper reads this key from the main namespace with a default of false, so analytics
     * stays off until the key is stored as true.
     */
    public final static String ANALYTICS_ENABLED = "Analytics.Enabled";
    public final static String ANALYTICS_SET = "Analytics.Set";
    /**
     * Where printer discovery sends its datagram; the broadcast address when not set.
     */
    public final static String DISCOVERY_ADDRESS = "Discovery.Address";

}
