/*
 * Launches the app as from the launcher and reports what appears, for inspecting the UI rather
 * than asserting on it. The screen comes from the screen system property, defaulting to tablet,
 * and the run waits until discovery in PrintSettings lists as many printers as Host started. The
 * window, and any dialog still showing, are drawn into PNG files under target/ and their visible
 * texts printed.
 */
package com.pelsatia.publishermobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import com.pelsatia.publishermobile.printermanager.PrintSettings;

import standin.StandInPrinter;

/**
 * Starts the app as Android does from its launcher icon, with Robolectric as the host:
 * mvn test -Dtest=StartApp -Dscreen=phone|tablet
 * with the stand-in printers of stubs/ on 127.0.0.2 and 127.0.0.3, found by discovery.
 * It writes a PNG of the window to target/ and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Any value other than phone selects the tablet screen.
        String screen = System.getProperty("screen", "tablet");
        Host.screen(screen.equals("phone") ? Host.PHONE : Host.TABLET);
        Host.wifi(true);
        Host.services();
        List<StandInPrinter> printers = Host.printers();
        MainActivity activity = Host.launch().get();
        Host.startServices();
        Host.waitUntil("discovery", () -> PrintSettings.getInstance().getPrinters().size() == printers.size());

        File png = new File("target/start-" + screen + ".png");
        save(activity.getWindow().getDecorView(), png);
        System.out.println("Window: " + png.getAbsolutePath());
        printTexts(activity.getWindow().getDecorView());
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            File dialogPng = new File("target/start-" + screen + "-dialog.png");
            save(dialog, dialogPng);
            System.out.println("Dialog: " + dialogPng.getAbsolutePath());
            printTexts(dialog);
        }
    }

    private static void save(View view, File file) throws Exception {
        // Sizes are clamped to at least 1 because createBitmap rejects a zero width or height, as
        // for a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ if it is missing before the file is written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped with their whole subtree, so only what is shown gets
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
