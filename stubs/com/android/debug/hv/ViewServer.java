// Stand-in for the view-debugging server (not rebuilt): it serves nothing and only keeps which
// windows were added and which one has the focus.
package com.android.debug.hv;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ViewServer {
    private static final ViewServer INSTANCE = new ViewServer();
    private final List<Activity> windows = new ArrayList<Activity>();
    private Activity focusedWindow;

    public static ViewServer get(Context context) {
        return INSTANCE;
    }

    public synchronized void addWindow(Activity activity) {
        windows.add(activity);
    }

    public synchronized void removeWindow(Activity activity) {
        windows.remove(activity);
        if (focusedWindow == activity) {
            focusedWindow = null;
        }
    }

    public synchronized void setFocusedWindow(Activity activity) {
        focusedWindow = activity;
    }
}
