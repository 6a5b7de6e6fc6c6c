/*
 * Keeps location records in the locations table. persist inserts a TSLocation's JSON and then
 * trims by the age and count limits read from TSConfig; all returns every row, oldest first;
 * delete removes the given rows by id. BackgroundGeolocation.sync calls all and then delete, so
 * rows added between the two calls survive. All three methods are synchronized on the instance, so
 * a trim never interleaves with a read or a delete made through it.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, oldest first, within the config's maxRecordsToPersist and
 * maxDaysToPersist.
 */
public class LocationDAO {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static LocationDAO instance;

    private final Context context;
    private final DatabaseHelper dbHelper;

    private LocationDAO(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    public static synchronized LocationDAO getInstance(Context context) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        if (instance == null || instance.dbHelper != dbHelper) {
            instance = new LocationDAO(context.getApplicationContext(), dbHelper);
        }
        return instance;
    }

    /**
     * Stores the location, then drops the rows past the config's limits. True when it is stored.
     */
    public synchronized boolean persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", location.getUUID());
        // created is the insert time, not the fix time, and it is the value the age trim compares.
        values.put("created", System.currentTimeMillis());
        values.put("json", location.toString());
        long id = db.insert(DatabaseHelper.LOCATIONS, null, values);
        // insert answers -1 on failure; in that case nothing is trimmed and false is returned.
        if (id == -1) {
            return false;
        }
        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // Example: maxDays 1 gives now minus 86,400,000 ms, and every row created before that
            // is deleted, whether or not it was ever synced.
            long oldest = System.currentTimeMillis() - maxDays * DAY_MILLIS;
            db.delete(DatabaseHelper.LOCATIONS, "created < ?", new String[]{String.valueOf(oldest)});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords > 0) {
            // Keeps the maxRecords highest ids and deletes the rest. Example: ids 1 to 5 with
            // maxRecords 3 keep 5, 4 and 3 and delete 1 and 2, so the row just inserted is kept.
            db.delete(DatabaseHelper.LOCATIONS, "id NOT IN (SELECT id FROM " + DatabaseHelper.LOCATIONS
                    + " ORDER BY id DESC LIMIT ?)", new String[]{String.valueOf(maxRecords)});
        }
        return true;
    }

    public synchronized List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().query(DatabaseHelper.LOCATIONS,
                new String[]{"id", "json"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    // Columns come back in the order requested, id then json, hence indexes 0 and
                    // 1.
                    locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    // A row whose json does not parse is logged and left out of the list, so sync
                    // never passes it to delete and it stays in the table.
                    TSLog.logger.error(TSLog.error("location " + cursor.getLong(0) + ": " + e.getMessage()), e);
                }
            }
        }
        return locations;
    }

    public synchronized void delete(List<LocationModel> locations) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (LocationModel location : locations) {
            // One DELETE runs per id; an id that is no longer present deletes nothing.
            db.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[]{String.valueOf(location.getId())});
        }
    }
}
