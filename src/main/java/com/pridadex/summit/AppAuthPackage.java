/*
 * Gives React Native a single native module, a new AppAuthManager bound to the React context it is
 * building.
 */
package com.pridadex.summit;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the AppAuthManager native module with React Native.
 */
public class AppAuthPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new AppAuthManager(reactContext));
    }
}
