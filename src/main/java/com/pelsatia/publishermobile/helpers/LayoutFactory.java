/*
 * Picks layout resources and full-screen behaviour from the physical screen size. getDiagonal
 * computes the screen diagonal in inches from pixel counts and dpi and caches it for the process.
 * isPhone treats up to 8 inches as a phone, and getMainLayout and shouldBeFullScreen build on
 * that. debug only logs the configured screen size bucket.
 */
package com.pelsatia.publishermobile.helpers;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.pelsatia.publishermobile.R;

/**
 * This class sets the correct layout file depending on whether the target
 * device is a phone or a tablet.
 */
public class LayoutFactory {

    public static int getMainLayout(Activity activity) {
        debug(activity);
        if (isPhone(activity))
            // smaller, portrait-only layout
            return R.layout.activity_main_phone;
        else
            // tablet layout
            return R.layout.activity_main;
    }

    public static int getConfigureLayout(Activity activity) {
        debug(activity);
            return R.layout.activity_printer_config;
    }

    /**
     * Returns true if the screen diagonal is at most 8 inch.
     */
    public static boolean isPhone(Activity activity) {
        return (getDiagonal(activity) <= 8);
    }

    /**
     * Cached diagonal in inches; 0 means not yet computed, so the first call to getDiagonal fixes
     * the value for the rest of the process.
     */
    private static double diagonal = 0;

    public static double getDiagonal(Activity activity) {
        if (diagonal == 0) {

            DisplayMetrics metrics = getMetrics(activity);

            // Example: 1080 by 1920 pixels at 480 dpi gives 2.25 and 4 inches, so sqrt(5.0625 +
            // 16) ≈ 4.59 inches, which counts as a phone.
            double x = metrics.widthPixels / metrics.xdpi;
            double y = metrics.heightPixels / metrics.ydpi;
            diagonal = Math.sqrt(x * x + y * y);
            Log.d("DVA", "" + metrics);
        }
        return diagonal;
    }

    public static DisplayMetrics getMetrics(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    private static void debug(Activity activity) {

        switch (activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Log.d("DVA", "XLARGE");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.d("DVA", "LARGE");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Log.d("DVA", "NORMAL");
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Log.d("DVA", "SMALL");
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                Log.d("DVA", "UNDEFINED");
                break;
        }
    }

    public static boolean shouldBeFullScreen(Activity activity) {
        // The single & evaluates both sides; full screen applies only to a phone whose screen size
        // bucket is NORMAL.
        return isPhone(activity)
                & ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL);
    }
}
