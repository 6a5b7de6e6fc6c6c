/*
 * Immutable geofence value that can only be built through Builder, which checks the required
 * fields before creating it. GeofenceDAO stores each field in its own column and rebuilds
 * geofences through the same Builder, so the same checks run again on every read. The nested
 * Exception is what build throws for a missing or invalid field.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular geofence and the transitions it reports.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Copies every builder field once; latitude and longitude are unboxed here, and build has
     * already rejected null for both.
     */
    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public boolean getNotifyOnDwell() {
        return notifyOnDwell;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    public JSONObject getExtras() {
        return extras;
    }

    /**
     * This nested name shadows java.lang.Exception inside TSGeofence, so a plain Exception in this
     * class, as in the throws clause of build, means this type.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so that null can mean never set; a primitive would default to 0 and pass as a real
         * coordinate.
         */
        private Double latitude;
        private Double longitude;
        /**
         * Stays 0 until set, so a builder without setRadius fails the positive-radius check.
         */
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        /**
         * loiteringDelay and the notify flags are not checked and default to 0 and false.
         */
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        /**
         * The checks run in order and only the first failure is thrown. Example: identifier home,
         * both coordinates set and radius unset give "geofence home requires a positive radius".
         */
        public TSGeofence build() throws Exception {
            if (identifier == null) {
                throw new Exception("geofence requires an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("geofence " + identifier + " requires a latitude and a longitude");
            }
            if (radius <= 0) {
                throw new Exception("geofence " + identifier + " requires a positive radius");
            }
            return new TSGeofence(this);
        }
    }
}
