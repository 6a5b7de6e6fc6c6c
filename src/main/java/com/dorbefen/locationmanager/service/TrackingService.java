/*
 * Marks tracking enabled in TSConfig, first setting the tracking mode if one is given, then
 * answers at once with the newest cached fix among all providers. That fix is wrapped in a
 * TSLocation together with the last motion activity and TSLocationManager's current provider. No
 * new fix is requested; if no provider has a cached location, the callback gets
 * LOCATION_ERROR_UNKNOWN.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;

/**
 * Starts tracking and answers with the device's newest known location.
 */
public class TrackingService {
    public static final int LOCATION_ERROR_UNKNOWN = 0;

    public static void start(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    public static void start(Context context, TSLocationCallback callback) {
        TSConfig.getInstance(context).setEnabled(true);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Fixes are compared by getTime, so a newer fix from any provider wins. On a tie the first
        // one found is kept.
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null) {
            callback.onError(LOCATION_ERROR_UNKNOWN);
            return;
        }
        callback.onLocation(new TSLocation(context, newest, ActivityRecognitionService.getLastActivity(),
                TSLocationManager.getInstance(context).getCurrentLocationProvider()));
    }
}
