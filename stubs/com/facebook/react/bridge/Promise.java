// Stand-in for React Native's Promise (the app's host, which can't run here): how a native method
// answers JS.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
