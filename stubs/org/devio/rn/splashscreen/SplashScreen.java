// Stand-in for react-native-splash-screen's SplashScreen (its package needs appcompat's resources,
// which can't be had here): a full-screen dialog of one plain colour over the activity.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;

import java.lang.ref.WeakReference;

public class SplashScreen {
    private static final int SPLASH_COLOR = 0xFF1565C0;
    private static Dialog mSplashDialog;
    private static WeakReference<Activity> mActivity;

    public static void show(final Activity activity) {
        if (activity == null) {
            return;
        }
        mActivity = new WeakReference<>(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                mSplashDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
                mSplashDialog.getWindow().setBackgroundDrawable(new ColorDrawable(SPLASH_COLOR));
                mSplashDialog.setCancelable(false);
                mSplashDialog.show();
            }
        });
    }

    public static void hide(Activity activity) {
        if (activity == null) {
            activity = (mActivity == null) ? null : mActivity.get();
        }
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // react-native-splash-screen skips the dismiss when the activity is finishing or
                // destroyed; this stub dismisses regardless.
                if (mSplashDialog != null && mSplashDialog.isShowing()) {
                    mSplashDialog.dismiss();
                }
                mSplashDialog = null;
            }
        });
    }
}
