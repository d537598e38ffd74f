/*
 * Starts or stops the repeating alarm that runs PrinterWatchNotifier, chosen by the COMMAND extra
 * of the broadcast; a missing command does nothing.
 */
package com.pelsatia.publishermobile.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class PrinterMonitorScheduleReceiver extends BroadcastReceiver {
    // Restart service every 30 seconds
    private static final long REPEAT_TIME = 30 * 1000;

    public static final String COMMAND = "COMMAND";

    public static final String START = "START";
    public static final String STOP = "STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String command = bundle.getString(COMMAND);

        if (command == null)
            return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // This intent, request code 0 and flag match what PrinterWatchNotifier rebuilds to cancel
        // the alarm. The service always receives START.
        Intent i = new Intent(context, PrinterWatchNotifier.class);
        i.putExtra(COMMAND, START);

        PendingIntent pending = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar cal = Calendar.getInstance();

        if (command.equalsIgnoreCase(START)) {
            cal.add(Calendar.SECOND, 30);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_TIME, pending);
        } else if (command.equalsIgnoreCase(STOP)) {
            // AlarmManager replaces an existing alarm for an equal intent, so the repeating
            // schedule becomes one run now.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
        }
    }
}
