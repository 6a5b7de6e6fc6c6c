/*
 * Stores, reads and deletes geofences in the geofences table, one row per identifier, converting
 * between TSGeofence and column values. BackgroundGeolocation calls persist and destroy. find
 * rebuilds a TSGeofence through its Builder, so a row that fails the builder's checks reads back
 * as null. The instance is tied to the DatabaseHelper singleton and is rebuilt whenever that
 * helper is.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences, one row each, by identifier.
 */
public class GeofenceDAO {
    private static GeofenceDAO instance;

    private final DatabaseHelper dbHelper;

    private GeofenceDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        // Comparing helpers by identity keeps this DAO bound to the current DatabaseHelper
        // instance.
        if (instance == null || instance.dbHelper != dbHelper) {
            instance = new GeofenceDAO(dbHelper);
        }
        return instance;
    }

    /**
     * Stores the geofence, replacing one with the same identifier.
     */
    public void persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // Booleans are written as 1 or 0, and find turns them back into booleans by testing for 1.
        values.put("notifyOnEntry", geofence.getNotifyOnEntry() ? 1 : 0);
        values.put("notifyOnExit", geofence.getNotifyOnExit() ? 1 : 0);
        values.put("notifyOnDwell", geofence.getNotifyOnDwell() ? 1 : 0);
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        // Missing extras become SQL NULL, which find reads back as null instead of parsing.
        values.put("extras", (geofence.getExtras() == null) ? null : geofence.getExtras().toString());
        // CONFLICT_REPLACE deletes the row that holds the same identifier and inserts a new one,
        // so the geofence keeps its identifier but gets a new id.
        dbHelper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = dbHelper.getReadableDatabase().query(DatabaseHelper.GEOFENCES, null,
                "identifier = ?", new String[]{identifier}, null, null, null)) {
            // No row with that identifier gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            String extras = cursor.getString(cursor.getColumnIndexOrThrow("extras"));
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")))
                    .setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")))
                    .setRadius(cursor.getFloat(cursor.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnEntry")) == 1)
                    .setNotifyOnExit(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnExit")) == 1)
                    .setNotifyOnDwell(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnDwell")) == 1)
                    .setLoiteringDelay(cursor.getInt(cursor.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras((extras == null) ? null : new JSONObject(extras))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // Extras text that does not parse, or a row the builder rejects, such as one with a
            // radius of 0, is logged and reported as null rather than thrown.
            TSLog.logger.error(TSLog.error("geofence " + identifier + ": " + e.getMessage()), e);
            return null;
        }
    }

    public boolean destroy(String identifier) {
        // identifier is unique, so at most one row is deleted; true means the geofence existed.
        return dbHelper.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        // A null where clause deletes every row.
        dbHelper.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, null, null);
    }
}
