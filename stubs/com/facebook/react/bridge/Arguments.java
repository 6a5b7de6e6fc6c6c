// Stand-in for React Native's Arguments (the app's host, which can't run here).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
