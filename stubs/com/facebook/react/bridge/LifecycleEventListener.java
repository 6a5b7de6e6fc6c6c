// Stand-in for React Native's LifecycleEventListener (the app's host, which can't run here).
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
