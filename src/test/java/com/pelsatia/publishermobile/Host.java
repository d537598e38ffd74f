package com.pelsatia.publishermobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;


import com.pelsatia.publishermobile.friends.FriendDiscoverer;
import com.pelsatia.publishermobile.friends.FriendTransferListener;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.PDFPreviewProviderService;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.printermanager.PrinterDiscoverService;
import com.pelsatia.publishermobile.ui.OPMDialogFragmentAbstract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import standin.StandInPrinter;

/**
 * Plays Android's part for the app under Robolectric: screen, Wi-Fi, the services the app binds,
 * and the launch of the launcher activity.
 */
public class Host {
    public static final String PHONE = "w411dp-h891dp-normal-port-xxhdpi";
    public static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

    /** Screen qualifiers; the app's own per-process state is cleared, as in a new process. */
    public static void screen(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // Android has its graphics loaded before the app starts; Robolectric's native graphics
        // must be loaded on the main thread, before the app's worker threads decode bitmaps.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        setStatic(LayoutFactory.class, "diagonal", 0.0);
        setStatic(PrintSettings.class, "_instance", null);
        Semaphore openDialog = (Semaphore) getStatic(OPMDialogFragmentAbstract.class, "_openDialogSemaphore");
        openDialog.drainPermits();
        openDialog.release();
        ((java.util.Map<?, ?>) getStatic(android.support.v4.content.FileProvider.class, "sCache")).clear();
        end();
    }

    /** The app's process ends: its friend sharing stops and its sockets close. */
    public static void end() {
        // Twice, so that a listener still starting up when the test ended is closed too.
        for (int i = 0; i < 2; i++) {
            FriendDiscoverer.stop();
            new FriendTransferListener(null, null).stop();
            try {
                Thread.sleep(i == 0 ? 300 : 0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ((List<?>) getStatic(FriendDiscoverer.class, "_friends")).clear();
        try {
            setStatic(Class.forName("com.pelsatia.publishermobile.friends.FriendsAdapter"), "_instance", null);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The startup notice and the consent were answered on an earlier run. */
    public static void firstRunDone() {
        app().getSharedPreferences("com.pelsatia.publishermobile", 0).edit()
                .putLong("LastNotificationTime", System.currentTimeMillis())
                .putBoolean("Analytics.Set", true).putBoolean("First.Run", true).commit();
    }

    /** Wi-Fi on a loopback address of this machine, so that friend sharing stays on it. */
    public static void wifiAddress(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    public static void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(wifi);
    }

    private static ServiceController<PrinterDiscoverService> discovery;

    /** Creates the discovery service and hands its binder to whoever binds it. */
    public static PrinterDiscoverService services() {
        discovery = Robolectric.buildService(PrinterDiscoverService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PrinterDiscoverService.class), discovery.get().onBind(new Intent()));
        return discovery.get();
    }

    /** Hands the service starts that the app asked for to the discovery and PDF services. */
    public static void startServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(PrinterDiscoverService.class.getName())) {
                discovery.withIntent(intent).startCommand(0, 1);
            } else if (intent.getComponent().getClassName().equals(PDFPreviewProviderService.class.getName())) {
                Robolectric.buildService(PDFPreviewProviderService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The stand-in printers on 127.0.0.2 (LPR) and 127.0.0.3 (Wave), found by discovery. */
    public static List<StandInPrinter> printers() throws Exception {
        app().getSharedPreferences("com.pelsatia.publishermobile", 0).edit()
                .putString("Discovery.Address", "127.0.0.2").commit();
        return StandInPrinter.startTwo();
    }

    /** The launcher activity from its launcher intent, taken through create, start and resume. */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        controller.setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
