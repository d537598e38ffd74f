/*
 * Watches saved printers while the app is not awake and posts a notification for each one with an
 * error or warning, removing it once the issue clears. Each run is started by the alarm that
 * PrinterMonitorScheduleReceiver sets. onHandleIntent either subscribes this service to printers
 * loaded from shared preferences or, when the app is awake, cancels that alarm and tears
 * everything down. onPropertiesChanged then decides per printer whether to notify or cancel,
 * keying notifications by notificationIdFor. Both static collections keep their contents between
 * runs in the same process.
 */
package com.pelsatia.publishermobile.helpers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.util.Log;

import com.pelsatia.publishermobile.MainActivity;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.models.ModelItem;
import com.pelsatia.publishermobile.models.ModelListener;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterFactory;
import com.pelsatia.publishermobile.models.PrinterIssue;
import com.pelsatia.publishermobile.models.WFTWithJobManagement;
import com.pelsatia.publishermobile.models.WavePrinter;
import com.pelsatia.publishermobile.printermanager.PrintSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrinterWatchNotifier extends IntentService implements ModelListener {
    /**
     * Printers that currently have a posted notification; static, so the list outlives each
     * service instance.
     */
    private static List<Printer> _printersWithNotifications = new ArrayList<>();

    private static Set<String> savedPrintersStrings = new HashSet<>();

	public PrinterWatchNotifier() {
		super(PrinterWatchNotifier.class.toString());
	}

	@Override
	public void onHandleIntent(Intent intent) {
        if (PrintSettings.getInstance().appAwake()) {
            // App is awake, cancel monitoring service
            AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

            // Rebuilt to equal the PendingIntent the receiver scheduled (same component, extra and
            // request code 0), so cancel matches it.
            Intent i = new Intent(getApplicationContext(), PrinterWatchNotifier.class);
            i.putExtra(PrinterMonitorScheduleReceiver.COMMAND, PrinterMonitorScheduleReceiver.START);

            PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            alarm.cancel(pending);

            // Every notified printer is detached and stopped. Wave printers also get a
            // WFTWithJobManagement task queued on the shared executor.
            for (Printer printer : _printersWithNotifications) {
                printer.removeOnPropertiesChangedListener(this);
                printer.stopMonitoring();

                if (printer instanceof WavePrinter) {
                    WFTWithJobManagement wfT = new WFTWithJobManagement((WavePrinter) printer, true);
                    ResHelper.getTaskExecutor().execute(wfT);
                }
            }

            _printersWithNotifications.clear();

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancelAll();
        } else {
            Log.e("PrinterWatchNotifier", "startService:" + savedPrintersStrings.size());

            // App is not awake, start monitoring service
            savedPrintersStrings.clear();
            // Cleared first so that printers removed from preferences are not processed again.
            savedPrintersStrings.addAll(getSharedPreferences("com.pelsatia.publishermobile", Context.MODE_PRIVATE).getStringSet("SavedPrinters", new HashSet<String>()));

            for(String savedPrinterString : savedPrintersStrings) {
                Printer printer = PrinterFactory.fromString(savedPrinterString);

                if (printer != null) {
                    if (printer instanceof WavePrinter) {
                        WavePrinter wavePrinter = (WavePrinter) printer;

                        // The listener is registered before the capability update, so changes
                        // caused by that update can reach onPropertiesChanged.
                        if (wavePrinter.getBackgroundMonitor()) {
                            printer.addOnPropertiesChangedListener(this);
                            printer.updatePrinterCapabilities();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPropertiesChanged(ModelItem item) {
        if (item instanceof Printer) {
            Printer printer = (Printer)item;

            // Monitor while app is in the background
            if (PrintSettings.getInstance().appAwake()) {
                // App is awake, detach this listener, cancel notifications and clear printers array
                printer.removeOnPropertiesChangedListener(this);

                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancelAll();

                _printersWithNotifications.clear();

                return;
            }

            // No issue left counts as resolved, like any issue that is not an error or a warning.
            PrinterIssue issue = printer.getIssue();
            if (issue != null && (issue.issueType == PrinterIssue.IssueType.Error ||
                issue.issueType == PrinterIssue.IssueType.Warning)) {

                // A printer already in the list keeps its first notification while any error or
                // warning persists, so repeated callbacks do not notify again. Membership is
                // tested with the printer's equals.
                if (_printersWithNotifications.contains(printer))
                    return;

                sendNotificationFor(printer);

                _printersWithNotifications.add(printer);
            } else {
                // Also runs for printers that have no notification; cancel and remove then have
                // nothing to act on.
                cancelNotificationFor(printer);
                _printersWithNotifications.remove(printer);
            }
        }
    }

    /**
     * The printer's address without its dots, as a number; 0 when that is not a number.
     */
    private static int notificationIdFor(Printer printer) {
        try {
            // The dots are dropped, the digits parsed as a long and then cast to int, so "12.34"
            // gives 1234. More than ten digits can exceed int, in which case only the low 32 bits
            // remain and the id may be negative. Addresses with the same digits, like "1.23" and
            // "12.3", share an id.
            return (int) Long.parseLong(printer.getAddress().replace(".", ""));
        } catch (NumberFormatException exc) {
            // Addresses that are not numeric all map to id 0 and share one notification.
            return 0;
        }
    }

    private void cancelNotificationFor(Printer printer) {
        int notificationId = notificationIdFor(printer);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    private void sendNotificationFor(Printer printer) {
        String title = "";
        String description = "";

        // Only reached with an error or warning from onPropertiesChanged. Errors read "has …" and
        // warnings read "is …".
        if (printer.getIssue().issueType == PrinterIssue.IssueType.Error) {
            title = "Printer " + printer.getName();
            description = "Address: " + printer.getAddress() + " has " + printer.getIssue().description;
        } else if (printer.getIssue().issueType == PrinterIssue.IssueType.Warning) {
            title = "Printer " + printer.getName();
            description = "Address: " + printer.getAddress() + " is " + printer.getIssue().description;
        }

        int notificationId = notificationIdFor(printer);

        // Using the notification id as the request code gives each printer its own PendingIntent
        // that opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(PrinterWatchNotifier.this, notificationId,
                                                                new Intent(PrinterWatchNotifier.this, MainActivity.class), 0);

        // Posting under an existing id replaces that printer's earlier notification, and
        // auto-cancel dismisses it when tapped.
        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.drawable.pubmob)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .getNotification();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
