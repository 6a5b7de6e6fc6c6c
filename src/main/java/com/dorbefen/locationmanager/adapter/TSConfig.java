/*
 * Reads and writes the library's settings as keys in one private SharedPreferences file, with one
 * typed getter per key that supplies a default when the key is missing. Single setters write one
 * key each, while updateWithJSONObject writes many keys through one editor. LocationDAO,
 * TSLocation and BackgroundGeolocation fetch the instance and call a getter each time they need a
 * value, so a change is seen the next time they read it.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept in SharedPreferences so that they outlive the instance.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PLUGIN_PREFIX = "plugin:";

    // 1 tracks locations, 0 only geofences.
    private static final int TRACKING_MODE_LOCATION = 1;

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file to this app; every getter and setter below goes through this
        // one prefs object.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new TSConfig(appContext);
        }
        return instance;
    }

    public boolean getEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        // apply updates the in-memory values at once and writes to disk later, so a getter called
        // right afterwards already sees the new value.
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        prefs.edit().putBoolean("isMoving", isMoving).apply();
    }

    public int getTrackingMode() {
        return prefs.getInt("trackingMode", TRACKING_MODE_LOCATION);
    }

    public void setTrackingMode(int trackingMode) {
        prefs.edit().putInt("trackingMode", trackingMode).apply();
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", 0);
    }

    public int getMaxRecordsToPersist() {
        // The default -1 means no record cap: LocationDAO trims only when this is above 0, and a
        // value of 0 makes shouldPersist false.
        return prefs.getInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        // Rows older than this many days are dropped each time a location is persisted; 0 or less
        // turns that trim off.
        return prefs.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", true);
    }

    public String getUrl() {
        return prefs.getString("url", "");
    }

    public boolean getDebug() {
        return prefs.getBoolean("debug", false);
    }

    public JSONObject getParams() {
        try {
            // The params are kept as JSON text; text that no longer parses is logged and replaced
            // by an empty object rather than thrown.
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("params: " + e.getMessage()));
            return new JSONObject();
        }
    }

    public boolean shouldPersist(TSLocation location) {
        // Storing needs both the persist flag and a record cap other than 0; with the defaults,
        // true and -1, this answers true.
        return getPersist() && getMaxRecordsToPersist() != 0;
    }

    /**
     * Merges the given keys, named as the getters without "get".
     */
    public void updateWithJSONObject(JSONObject json) {
        // One editor collects every accepted key, and the single apply at the end writes them
        // together.
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                switch (key) {
                    case "enabled":
                    case "isMoving":
                    case "persist":
                    case "autoSync":
                    case "debug":
                        editor.putBoolean(key, json.getBoolean(key));
                        break;
                    case "trackingMode":
                    case "maxRecordsToPersist":
                    case "maxDaysToPersist":
                        editor.putInt(key, json.getInt(key));
                        break;
                    case "odometer":
                        editor.putFloat(key, (float) json.getDouble(key));
                        break;
                    case "url":
                        editor.putString(key, json.getString(key));
                        break;
                    case "params":
                        // params must be a JSON object; it is stored as its text and parsed again
                        // by getParams.
                        editor.putString(key, json.getJSONObject(key).toString());
                        break;
                    default:
                        // Unknown keys are logged as warnings and not stored.
                        TSLog.logger.warn(TSLog.warn("unknown config key: " + key));
                }
            } catch (JSONException e) {
                // A value of the wrong type makes its getter throw; that key is logged and skipped
                // while the other keys still apply.
                TSLog.logger.error(TSLog.error(key + ": " + e.getMessage()));
            }
        }
        editor.apply();
    }

    public void setPluginForEvent(int event, String plugin) {
        // The event is stored under the plugin name with the plugin: prefix, so it never collides
        // with a setting key; getPluginForEvent answers 0 when none was set.
        prefs.edit().putInt(PLUGIN_PREFIX + plugin, event).apply();
    }

    public int getPluginForEvent(String plugin) {
        return prefs.getInt(PLUGIN_PREFIX + plugin, 0);
    }
}
