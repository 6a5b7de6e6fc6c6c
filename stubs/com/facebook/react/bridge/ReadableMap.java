// Stand-in for React Native's ReadableMap (the app's host, which can't run here): a map handed over
// from JS.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    ReadableMap getMap(String name);
}
