/*
 * Drives GeofenceTransitionHandler with hand-built ENTER events and checks what follows: events
 * posted on the EventBus, rows in LocationDAO, bodies received by RecordingServer at the
 * configured url, and release of the task's wake lock. Each test starts with url pointing at a
 * fresh RecordingServer, a "home" geofence at 45.5,-73.6 with radius 200 that notifies on entry,
 * and a subscriber that records TSLocation and GeofenceEvent posts in order. transition builds an
 * event at home's centre for the given ids and gives the handler a BackgroundTaskManager task,
 * which the handler is expected to stop. Asynchronous results are polled with a 5 s limit.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceTransitionHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import server.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Subscriber subscriber = new Subscriber();
    private RecordingServer server;

    public static class Subscriber {
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onLocation(TSLocation location) {
            events.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new RecordingServer();
        // Every test syncs to this server unless it changes url.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.url("/locations")));
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(45.5).setLongitude(-73.6).setRadius(200)
                .setNotifyOnEntry(true).build());
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        // Unregistering keeps a later test's posts from reaching this subscriber.
        EventBus.getDefault().unregister(subscriber);
        server.close();
    }

    private void transition(String... geofenceIds) {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setTime(System.currentTimeMillis());
        List<Geofence> geofences = new ArrayList<>();
        for (String geofenceId : geofenceIds) {
            // Each geofence is a lambda that reports only its id.
            geofences.add(() -> geofenceId);
        }
        // The handler gets its own wake-lock task, and the tests check that the lock is released
        // once the handler is done.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceTransitionHandler(context, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER,
                geofences, location), taskId);
    }

    @Test
    public void enterPostsEventsStoresSyncsAndEndsTheTask() throws Exception {
        transition("home");

        // The TSLocation is posted before the GeofenceEvent.
        assertTrue(subscriber.events.get(0) instanceof TSLocation);
        GeofenceEvent event = (GeofenceEvent) subscriber.events.get(1);
        JSONObject geofence = event.getLocation().toJson().getJSONObject("geofence");
        assertEquals("home", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));

        // awaitBodies waits up to 5000 ms for one POST. The synced record must carry the same uuid
        // and geofence as the posted event.
        JSONObject body = new JSONObject(server.awaitBodies(1, 5000).get(0));
        JSONObject synced = body.getJSONArray("location").getJSONObject(0);
        assertEquals(event.getLocation().getUUID(), synced.getString("uuid"));
        assertEquals("home", synced.getJSONObject("geofence").getString("identifier"));

        // The most recent lock is the one that transition took.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        long end = System.currentTimeMillis() + 5000;
        while (wakeLock.isHeld() && System.currentTimeMillis() < end) {
            // Advancing the main looper a second at a time lets delayed main-thread work that
            // stops the task run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        assertFalse(wakeLock.isHeld());
        // A successful sync deletes the synced row.
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
    }

    @Test
    public void simultaneousTransitionsPostEachLocationOnce() throws Exception {
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("work").setLatitude(45.5).setLongitude(-73.6).setRadius(200)
                .setNotifyOnEntry(true).build());
        // Ten transitions of two geofences each make 20 locations; every one must be sent, and
        // none sent twice.
        for (int i = 0; i < 10; i++) {
            transition("home", "work");
        }
        long end = System.currentTimeMillis() + 5000;
        // Waits until every row has been synced and deleted before counting.
        while (!LocationDAO.getInstance(context).all().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        List<String> uuids = new ArrayList<>();
        // Collects every body that arrives within 300 ms; one body may batch several records.
        for (String body : server.awaitBodies(Integer.MAX_VALUE, 300)) {
            JSONArray records = new JSONObject(body).getJSONArray("location");
            for (int i = 0; i < records.length(); i++) {
                uuids.add(records.getJSONObject(i).getString("uuid"));
            }
        }
        assertEquals(20, uuids.size());
        // Twenty distinct uuids means there were no duplicate posts.
        assertEquals(20, new HashSet<>(uuids).size());
    }

    private static void assertTaskEnded() {
        // Two seconds of main-looper time let any delayed stop of the task run before the lock is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void unknownGeofenceOrPersistOffStoresNothing() throws Exception {
        // An id with no stored geofence still posts one event but stores nothing.
        transition("nowhere");
        assertEquals(1, subscriber.events.size());
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        assertTaskEnded();

        // With persist false, events 1 and 2 come from this transition and index 2 is the
        // GeofenceEvent, yet nothing is stored or sent.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("persist", false));
        transition("home");
        assertTrue(subscriber.events.get(2) instanceof GeofenceEvent);
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        // No body within 300 ms counts as no sync.
        assertTrue(server.awaitBodies(1, 300).isEmpty());
    }

    @Test
    public void withoutAutoSyncOrRecordsToPersistTheTaskStillEnds() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        // With autoSync off, the row stays stored and the task still ends.
        config.updateWithJSONObject(new JSONObject().put("autoSync", false));
        transition("home");
        assertEquals(1, LocationDAO.getInstance(context).all().size());
        assertTaskEnded();

        // autoSync is still off and the count stays 1, so with maxRecordsToPersist 0 this
        // transition adds no row, and the task still ends.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        transition("home");
        assertEquals(1, LocationDAO.getInstance(context).all().size());
        assertTaskEnded();
    }

    @Test
    public void geofencesNeedAnIdentifierAndAreReplacedByIdentifier() throws Exception {
        try {
            // build throws TSGeofence.Exception when there is no identifier.
            new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100).build();
            fail("built a geofence without identifier");
        } catch (TSGeofence.Exception expected) {
        }
        // Adding "home" again replaces the geofence from setUp: find returns the new radius 50,
        // not 200.
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(1).setLongitude(2).setRadius(50).build());
        assertEquals(50f, GeofenceDAO.getInstance(context).find("home").getRadius(), 0);
        assertNull(GeofenceDAO.getInstance(context).find("nowhere"));
    }
}
