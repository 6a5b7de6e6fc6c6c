/*
 * Reacts to a geofencing event as soon as the handler is constructed. It names the transition,
 * logs the triggering fences, adds odometer, battery, charging and motion extras to the triggering
 * location, and posts that location on the EventBus. Each triggering fence found in the local
 * geofence store becomes a GeofenceEvent: its location goes through persistLocation, and the event
 * is posted. The taskId given is the background task that these paths end with a one-second
 * delayed stop on the main thread, either directly or once an automatic sync reports back.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginManager;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceTransitionHandler {

    public static String logPrefix = Application.yuCjounw("");

    /**
     * Background task kept open while this transition is handled; it is released only through
     * stopTaskAfterDelay.
     */
    private int taskId;
    private Context context;

    /**
     * All work runs inside the constructor, so creating an instance handles the event on the
     * caller's thread, apart from the delayed task stops.
     */
    public GeofenceTransitionHandler(Context context, GeofencingEvent event, int taskId) {
        // Both fields must be set before handleTransition, because it and every method it calls
        // read context and taskId.
        this.taskId     = taskId;
        this.context    = context;
        handleTransition(event);
    }


    /**
     * The main looper's Handler runs the stop on the main thread after delay milliseconds,
     * whatever thread scheduled it. Each call schedules its own stop, so several persisted fences
     * lead to several stop requests for the same taskId.
     */
    private void stopTaskAfterDelay(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logPrefix + Application.yuCjounw(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }
    /**
     * Reuses the location's existing Bundle when there is one, so earlier extras are kept.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.yuCjounw("")     , Application.yuCjounw(""));
        float odometer = config.getOdometer();
        extras.putFloat(Application.yuCjounw("")          , odometer);


        IntentFilter iFilter = new IntentFilter(Application.yuCjounw(""));
        // Registering a null receiver only returns the latest sticky broadcast that matches the
        // filter, and leaves no registration behind.
        Intent batteryStatus = context.registerReceiver(null, iFilter);
        if (batteryStatus != null) {
            int level   = batteryStatus.getIntExtra(Application.yuCjounw("")    , -1);
            int scale   = batteryStatus.getIntExtra(Application.yuCjounw("")      , -1);
            // Casting before dividing keeps the fraction: level 45 with scale 100 gives 0.45
            // rather than the integer result 0.
            float batteryPct = ((float) level / scale);
            extras.putFloat(Application.yuCjounw("")    , batteryPct);

            int status  = batteryStatus.getIntExtra(Application.yuCjounw("")    , -1);
            // Counts a full battery as charging as well.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                  status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.yuCjounw("") , isCharging);
        }

        // This is needed when the Bundle was newly created; afterwards handleTransition can rely
        // on getExtras returning this Bundle.
        location.setExtras(extras);
    }

    private void handleTransition(GeofencingEvent event) {
        String action;
        String transition   = Application.yuCjounw("");
        int geofenceTransition = event.getGeofenceTransition();
        // An unrecognised transition code leaves action empty and transition at its initial value,
        // and processing still continues.
        switch(geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action      = Application.yuCjounw("");
                transition  = Application.yuCjounw("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action      = Application.yuCjounw("");
                transition  = Application.yuCjounw("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action      = Application.yuCjounw("");
                transition  = Application.yuCjounw("");
                break;
            default:
                action      = "";
        }

        TSMediaPlayer.getInstance().debug(context, action);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.yuCjounw("") + transition));
        // Each triggering fence's request id becomes one row of the boxed log entry, and the
        // footer appended after the loop closes it.
        for (Geofence fence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(fence.getRequestId()));
        }
        sb.append(Application.yuCjounw(""));
        TSLog.logger.info(sb.toString());

        Location triggeringLocation = event.getTriggeringLocation();
        addLocationExtras(triggeringLocation);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // addLocationExtras has just installed a Bundle, so extras is non-null here; the current
        // motion flag and odometer are added to it.
        Bundle extras = triggeringLocation.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.yuCjounw(""), isMoving);
        float odometer = config.getOdometer();
        extras.putFloat(Application.yuCjounw(""), odometer);

        // This location is posted once per event, before and regardless of how many fences are
        // persisted afterwards.
        EventBus.getDefault().post(new TSLocation(context, triggeringLocation, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        boolean persisting = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // A zero record limit skips every fence, which leaves persisting false, so the task is
            // stopped below.
            if (config.getMaxRecordsToPersist() == 0) {
                continue;
            }
            TSGeofence tsGeofence = geofenceDAO.find(geofence.getRequestId());
            // Fences reported by the system but absent from the local store are logged and
            // skipped.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.yuCjounw("") + geofence.getRequestId());
                continue;
            }

            // Each fence gets its own TSLocation instance built from the same triggering location.
            TSLocation tsLocation   = new TSLocation(context, triggeringLocation, ActivityRecognitionService.getLastActivity());
            GeofenceEvent tsEvent   = new GeofenceEvent(event, tsGeofence, tsLocation);

            // Once any fence reaches persistLocation, stopping the task is left to that method.
            persisting = true;
            persistLocation(tsEvent.getLocation());
            EventBus.getDefault().post(tsEvent);
        }
        if (!persisting) {
            stopTaskAfterDelay(1000L);
        }
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // Locations that the configuration rejects end the task without storing anything.
        if (!config.shouldPersist(tsLocation)) {
            stopTaskAfterDelay(1000L);
            return;
        }

        // When something subscribes to PersistEvent, storing is handed off to it (only if the
        // plugin is enabled) and the local database is skipped. Either way, control falls through
        // to the stop at the end.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PluginManager.getInstance().isPluginEnabled(context)) {
                PersistEvent event = new PersistEvent(context, tsLocation, config.getParams());
                EventBus.getDefault().post(event);
            } else {
                TSLog.logger.warn(TSLog.warn(Application.yuCjounw("")));
            }
        } else if ((config.getMaxDaysToPersist() == 0) || (!config.getPersist())) {
            stopTaskAfterDelay(1000L);
            return;
        } else {
            // Insert the location immediately.  We'll see if we should proceed with post.
            LocationDAO locationDAO = LocationDAO.getInstance(context);

            // A false result from persist is logged, and control then falls through to the final
            // stop.
            if (locationDAO.persist(tsLocation)) {
                // Attempt proceed to post location to server.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // With auto sync on, the stop is deferred to the sync callback, where success
                    // and failure both stop the task. The return keeps the final stop from firing
                    // before the sync finishes.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopTaskAfterDelay(1000L);
                        }
                        @Override
                        public void onFailure(String error) {
                            stopTaskAfterDelay(1000L);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.yuCjounw("") + tsLocation));
            }
        }
        // Reached after the plugin hand-off or its warning, after a failed insert, or after a
        // successful insert without auto sync.
        stopTaskAfterDelay(1000L);

    }
}
