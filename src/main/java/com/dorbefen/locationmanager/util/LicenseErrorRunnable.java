/*
 * When run, shows a long toast reading the feature, a colon and the message. Toast needs a thread
 * with a Looper, so run it on the main thread.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a licence error to the user.
 */
public class LicenseErrorRunnable implements Runnable {
    private final Context context;
    private final String feature;
    private final String message;

    public LicenseErrorRunnable(Context context, String feature, String message) {
        this.context = context;
        this.feature = feature;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, feature + ": " + message, Toast.LENGTH_LONG).show();
    }
}
