/*
 * Entry point that turns caller requests into changes in the shared stores. Geofence calls go to
 * GeofenceDAO, pace and stop set flags in TSConfig, and sync reads LocationDAO, sends the rows
 * with post and deletes them after a 2xx answer. Each method that takes a callback, other than
 * sync, does its work on the caller's thread and calls the callback before returning. sync hands
 * its work to the static cached thread pool and reports from a pool thread. The instance is a
 * singleton per application context and keeps no state beyond that context.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: geofences, pace, stop, the log and the sync of stored locations.
 */
public class BackgroundGeolocation {
    /**
     * Cached pool used for every sync run; getThreadPool exposes this same pool, so other tasks
     * share its threads, and idle threads are reclaimed by the pool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Static lock held for the whole of each sync run, so two runs never read and upload the same
     * rows at once, even across instances.
     */
    private static final Object syncLock = new Object();
    private static BackgroundGeolocation instance;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Because the context is unwrapped to its application context first, passing an Activity
        // still reuses the instance; a new one is built only when a different application context
        // arrives.
        if (instance == null || instance.context != appContext) {
            instance = new BackgroundGeolocation(appContext);
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).persist(geofence);
    }

    /**
     * Each geofence is stored in list order, replacing any stored geofence with the same
     * identifier, and onSuccess follows the loop without any per-item result.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // destroy reports whether any row matched, so an unknown identifier goes to onFailure with
        // that identifier in the message.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("no such geofence: " + identifier);
        }
    }

    /**
     * An empty list removes every geofence.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        if (identifiers.isEmpty()) {
            geofenceDAO.destroyAll();
        }
        // With a non-empty list each identifier is deleted on its own; unknown identifiers are
        // passed over, unlike in removeGeofence, and success is reported either way.
        for (String identifier : identifiers) {
            geofenceDAO.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        // Only the stored flag changes; TSLocation reads it when each record is built, so records
        // created after this call carry the new is_moving value.
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /**
     * Posts the stored locations, with the config's params, to the config's url on the thread pool.
     * They are deleted only once the server answers 2xx; one sync runs at a time.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Everything from reading the rows to deleting them runs under syncLock, so a
                // second sync queued meanwhile waits and then sees only the rows the first one
                // left.
                synchronized (syncLock) {
                    LocationDAO locationDAO = LocationDAO.getInstance(context);
                    List<LocationModel> locations = locationDAO.all();
                    // No rows means no request is made: success is reported with the empty list.
                    if (locations.isEmpty()) {
                        callback.onSuccess(locations);
                        return;
                    }
                    TSConfig config = TSConfig.getInstance(context);
                    String url = config.getUrl();
                    // An unset url reads back as the empty default, so nothing is sent and the
                    // rows are kept.
                    if (url.isEmpty()) {
                        callback.onFailure("no url");
                        return;
                    }
                    try {
                        // getParams parses a fresh object on each call, so adding the location
                        // array leaves the stored params unchanged. Example: params {"user":"a"}
                        // and two rows give {"user":"a","location":[row1,row2]}.
                        JSONObject body = config.getParams();
                        JSONArray records = new JSONArray();
                        for (LocationModel location : locations) {
                            records.put(location.getJson());
                        }
                        body.put("location", records);
                        int status = post(url, "application/json", body.toString());
                        if (status >= 200 && status < 300) {
                            // Deleting by the ids read above means rows persisted while the
                            // request was in flight stay for the next sync.
                            locationDAO.delete(locations);
                            callback.onSuccess(locations);
                        } else {
                            TSLog.logger.warn(TSLog.warn("sync: HTTP status " + status));
                            // A non-2xx answer leaves every row in place, so the next sync sends
                            // them again.
                            callback.onFailure("HTTP status " + status);
                        }
                    } catch (IOException | JSONException e) {
                        TSLog.logger.error(TSLog.error("sync: " + e), e);
                        callback.onFailure(e.toString());
                    }
                }
            }
        });
    }

    /**
     * POSTs body to url and answers the HTTP status.
     */
    public static int post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A new connection is opened for each call and released in finally, even when writing the
        // body or reading the status throws.
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Example: contentType application/json becomes the header value application/json;
            // charset=utf-8, which matches the UTF-8 bytes written below.
            connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx the stream comes from getErrorStream, which can be null. The body is
            // never read, only closed, and only the status is returned.
            InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }
}
