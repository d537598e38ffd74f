// Stand-in for the analytics service's tracker (not rebuilt): it keeps no account, sends nothing and
// only logs what it is given.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
        Log.d("EasyTracker", "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("EasyTracker", "activityStop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> fields) {
        Log.d("EasyTracker", "send " + fields);
    }
}
