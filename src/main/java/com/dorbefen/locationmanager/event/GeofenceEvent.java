/*
 * Attaches a geofence transition to a location record. The constructor maps the platform
 * transition code to a name and writes the geofence's identifier, that name and the geofence's
 * extras onto the given TSLocation, which toJson then emits under geofence.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transition on a stored geofence; its location carries the geofence's identifier and the
 * transition.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        String action;
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = "DWELL";
                break;
            // A transition code other than enter, exit or dwell becomes UNKNOWN rather than
            // failing.
            default:
                action = "UNKNOWN";
        }
        try {
            // This changes the caller's TSLocation itself, and putOpt leaves out extras when they
            // are null.
            location.setGeofence(new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", action)
                    .putOpt("extras", geofence.getExtras()));
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so callers need no handling.
            throw new IllegalStateException(e);
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
