// Stand-in for React Native's WritableMap (the app's host, which can't run here): a map handed back
// to JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putMap(String key, ReadableMap value);
}
