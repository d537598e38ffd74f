package com.pelsatia.publishermobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelsatia.publishermobile.helpers.PrinterWatchNotifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest extends HostedTest {
    private List<StandInPrinter> printers;

    @After
    public void stopPrinters() {
        for (StandInPrinter printer : printers) printer.stop();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The alarms Android still holds: one whose PendingIntent was cancelled is dropped. */
    private static List<ShadowAlarmManager.ScheduledAlarm> liveAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> live = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (!shadowOf(alarm.operation).isCanceled()) live.add(alarm);
        }
        return live;
    }

    /** The host fires the alarm, and the notifier handles the service start it sends. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        Intent intent;
        do {
            intent = shadowOf(Host.app()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(PrinterWatchNotifier.class.getName()));
        PrinterWatchNotifier notifier = Robolectric.buildService(PrinterWatchNotifier.class, intent).create().get();
        notifier.onHandleIntent(intent);
    }

    @Test
    public void backgroundWatchNotifiesAndClearsAndStopsWhenAwake() throws Exception {
        printers = Host.printers();
        StandInPrinter wave = PrintingTest.printer(printers, "127.0.0.3");
        wave.stateReasons.add("MediaJam");
        PrintersTest.preferences().edit().putStringSet("SavedPrinters",
                Collections.singleton("Plotter;colorwave650;127.0.0.3;2;0;1;1;1")).commit();
        ActivityController<MainActivity> controller = PrintersTest.start(Host.PHONE);
        // The start itself asks for one run, which finds the app awake and schedules nothing.
        fire(liveAlarms().get(0));
        assertTrue(liveAlarms().isEmpty());

        controller.pause();
        Host.idle();
        assertEquals(1, liveAlarms().size());
        ShadowAlarmManager.ScheduledAlarm watch = liveAlarms().get(0);
        assertEquals(30000, watch.getIntervalMs());
        fire(watch);
        Host.waitUntil("the notification", () -> shadowOf(notifications()).size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Printer Plotter", shadowOf(notification).getContentTitle().toString());
        assertEquals("Address: 127.0.0.3 is MediaJam", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        wave.stateReasons.clear();
        fire(liveAlarms().get(0));
        Host.waitUntil("the notification gone", () -> shadowOf(notifications()).size() == 0);

        wave.stateReasons.add("DoorOpen");
        fire(liveAlarms().get(0));
        Host.waitUntil("the notification again", () -> shadowOf(notifications()).size() == 1);

        controller.resume();
        Host.idle();
        assertEquals(1, liveAlarms().size());
        ShadowAlarmManager.ScheduledAlarm once = liveAlarms().get(0);
        assertEquals(0, once.getIntervalMs());
        fire(once);
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(liveAlarms().isEmpty());
    }
}
