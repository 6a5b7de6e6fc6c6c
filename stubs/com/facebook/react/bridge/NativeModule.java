// Stand-in for React Native's NativeModule (the app's host, which can't run here).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    void onCatalystInstanceDestroy();
}
