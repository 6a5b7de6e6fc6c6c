/*
 * Checks that a failed sync reports why and keeps the stored rows, and that the store keeps only
 * maxRecordsToPersist rows. persist stores a fresh TSLocation through LocationDAO. syncFailure
 * runs BackgroundGeolocation.sync and turns either callback into a string.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class LocationSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private TSLocation persist() {
        TSLocation location = new TSLocation(context, new Location("gps"), "still");
        LocationDAO.getInstance(context).persist(location);
        return location;
    }

    private String syncFailure() throws Exception {
        // The callback may arrive on another thread; get blocks until it does and throws
        // TimeoutException after 5 s.
        CompletableFuture<String> result = new CompletableFuture<>();
        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
            @Override
            public void onSuccess(List<LocationModel> locations) {
                result.complete("synced " + locations.size());
            }

            @Override
            public void onFailure(String error) {
                result.complete(error);
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void failedSyncKeepsTheRows() throws Exception {
        persist();
        // No url is configured yet, so sync fails without sending a request.
        assertEquals("no url", syncFailure());

        try (RecordingServer server = new RecordingServer()) {
            // The server answers 500, so the sync fails with that status.
            server.setStatus(500);
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.url("/locations")));
            assertEquals("HTTP status 500", syncFailure());
            // A wait of 0 ms still finds one body, showing the request was made before the
            // callback fired.
            assertEquals(1, server.awaitBodies(1, 0).size());
        }
        // Neither failure deleted the row.
        assertEquals(1, LocationDAO.getInstance(context).all().size());
    }

    @Test
    public void keepsAtMostMaxRecordsToPersistNewestFirst() throws Exception {
        // With a cap of 2, the third persist drops the first row. all returns the remaining rows
        // as second, then third.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 2));
        persist();
        TSLocation second = persist();
        TSLocation third = persist();

        List<LocationModel> stored = LocationDAO.getInstance(context).all();
        assertEquals(2, stored.size());
        assertEquals(second.getUUID(), stored.get(0).getJson().getString("uuid"));
        assertEquals(third.getUUID(), stored.get(1).getJson().getString("uuid"));
    }
}
