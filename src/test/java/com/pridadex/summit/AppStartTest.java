/*
 * Drives one full Robolectric launch of MainActivity and checks three results together: a splash
 * dialog is up, the activity's content holds a gesture-handler root view running the "mobileapp"
 * component, and the app's React context holds an AppAuthManager module with this activity as its
 * current one.
 */
package com.pridadex.summit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Launches the app as Android does: MainActivity in MainApplication, through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsSplashRunsMobileappAndRegistersAppAuthManager() {
        // setup() runs create, start, postCreate, resume and visible, so the activity ends in the
        // resumed state that the later checks rely on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Gives the last dialog created in this test, or null if none was, so a splash that setup
        // already hid fails the isShowing check.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertNotNull(splash);
        assertTrue(splash.isShowing());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cast throws ClassCastException if the first child is a plain ReactRootView rather
        // than the gesture-handler subclass.
        RNGestureHandlerEnabledRootView rootView = (RNGestureHandlerEnabledRootView) content.getChildAt(0);
        assertEquals("mobileapp", rootView.getJSModuleName());

        // Null here means no React context was created while the app loaded, and the module lookup
        // then throws NullPointerException.
        ReactApplicationContext reactContext = ((ReactApplication) activity.getApplication())
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        AppAuthManager module = reactContext.getNativeModule(AppAuthManager.class);
        assertEquals("AppAuthManager", module.getName());
        // The current activity is recorded on host resume, which setup reaches.
        assertEquals(activity, reactContext.getCurrentActivity());
    }
}
