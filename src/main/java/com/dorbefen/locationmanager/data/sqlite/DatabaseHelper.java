/*
 * Opens the library's single SQLite file and creates its two tables the first time the file is
 * made. GeofenceDAO and LocationDAO get their database from the shared instance and reach the
 * tables through the GEOFENCES and LOCATIONS names.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one SQLite database of the geofences and the stored locations.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    static final String GEOFENCES = "geofences";
    static final String LOCATIONS = "locations";

    private static final String DATABASE_NAME = "location_manager.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // identifier is UNIQUE, which lets GeofenceDAO replace a geofence by identifier; the
        // notify flags are stored as 0 or 1 and extras as JSON text.
        db.execSQL("CREATE TABLE " + GEOFENCES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL UNIQUE, "
                + "latitude REAL, longitude REAL, radius REAL, notifyOnEntry INTEGER, notifyOnExit INTEGER, "
                + "notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
        // AUTOINCREMENT ids rise with each insert, so ordering by id gives insertion order;
        // created holds milliseconds since the epoch.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, created INTEGER, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
