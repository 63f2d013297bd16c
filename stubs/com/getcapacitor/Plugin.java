/*
 * Stand-in for the Capacitor host's plugin base class: the host hands the plugin the activity it
 * runs in, and the plugin reads its context and activity from it.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    private Activity activity;

    /** The host's part: the activity that the web layer runs in. */
    public void load(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
