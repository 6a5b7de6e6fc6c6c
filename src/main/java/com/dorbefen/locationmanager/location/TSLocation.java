/*
 * Pairs an Android Location with the moving flag and odometer read from TSConfig when the record
 * is made, plus an activity name, an optional provider state and optional geofence data, and
 * renders them all as one JSON record. LocationDAO stores the text from toString along with the
 * uuid. GeofenceEvent fills in the geofence field through setGeofence.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location record: the device's fix with the library's state at the time it was taken.
 */
public class TSLocation {
    /**
     * Each instance gets a new random uuid, which stays the same however many times the record is
     * serialized.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final boolean isMoving;
    private final float odometer;
    private final String activity;
    private final JSONObject provider;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, String activity, JSONObject provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        // These values are read once, at construction, so later changePace calls do not alter this
        // record.
        this.isMoving = config.getIsMoving();
        this.odometer = config.getOdometer();
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, String activity) {
        this(context, location, activity, null);
    }

    public String getUUID() {
        return uuid;
    }

    public void setGeofence(JSONObject geofence) {
        this.geofence = geofence;
    }

    public JSONObject toJson() {
        // Times are rendered in UTC with milliseconds; for example a time of 0 ms renders as
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("uuid", uuid);
            json.put("timestamp", format.format(new Date(location.getTime())));
            json.put("coords", coords);
            json.put("is_moving", isMoving);
            json.put("odometer", odometer);
            json.put("activity", new JSONObject().put("type", activity));
            // putOpt leaves out provider and geofence when they are null, so those keys appear
            // only when set.
            json.putOpt("provider", provider);
            json.putOpt("geofence", geofence);
        } catch (JSONException e) {
            // put rejects NaN or infinite numbers, so such a coordinate value ends up here as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
