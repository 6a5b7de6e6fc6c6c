/*
 * Reports whether the GPS and network location providers are enabled, as a small JSON object of
 * the kind a TSLocation takes as its provider. The singleton is kept per application context, in
 * the same way as the library's other singletons.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of Android's location providers.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;

    private TSLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new TSLocationManager(appContext);
        }
        return instance;
    }

    public JSONObject getCurrentLocationProvider() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        JSONObject provider = new JSONObject();
        try {
            // enabled is true if either provider is on. Example: GPS off and network on give
            // {"enabled":true,"gps":false,"network":true}.
            provider.put("enabled", gps || network);
            provider.put("gps", gps);
            provider.put("network", network);
        } catch (JSONException e) {
            // The keys and boolean values here are fixed, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return provider;
    }
}
