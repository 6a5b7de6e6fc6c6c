// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView, part of React Native's
// views (the app's host, which can't run here): a ReactRootView.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
