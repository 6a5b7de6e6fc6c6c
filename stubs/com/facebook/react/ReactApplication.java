// Stand-in for React Native's ReactApplication (the app's host, which can't run here).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
