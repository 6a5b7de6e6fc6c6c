package com.pridadex.summit;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "mobileapp";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // The delegate builds a gesture-handler-enabled root view and shows the splash screen
        // before the JS bundle loads.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                 // If the gesture-handler root view cannot be built, the plain React root view is
                 // used so the app still starts.
                 try {
                     return new RNGestureHandlerEnabledRootView(MainActivity.this);
                 } catch (Exception e) {
                     return super.createRootView();
                 }
            }

            @Override
            protected void loadApp(String appKey) {
                // The splash is shown before super.loadApp so it covers the screen while the
                // bundle loads. It is hidden from the JS side later.
                SplashScreen.show(MainActivity.this);
                super.loadApp(appKey);
            }
        };
    }
}
