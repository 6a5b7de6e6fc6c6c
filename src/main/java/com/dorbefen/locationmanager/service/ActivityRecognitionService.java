package com.dorbefen.locationmanager.service;

/**
 * The device's motion activity, as last reported; "unknown" until the device reports one.
 */
public class ActivityRecognitionService {
    private static String lastActivity = "unknown";

    /**
     * TrackingService passes this into each TSLocation it builds.
     */
    public static String getLastActivity() {
        return lastActivity;
    }
}
