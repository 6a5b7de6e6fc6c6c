/*
 * Each startBackgroundTask acquires a new partial wake lock and returns a fresh id starting at 1;
 * stopBackgroundTask with that id releases the lock and forgets it. Both methods are synchronized
 * on the shared instance, so ids stay unique across threads. Stopping an unknown or already
 * stopped id does nothing.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake, with a partial wake lock, while a background task runs.
 */
public class BackgroundTaskManager {
    private static BackgroundTaskManager instance;

    private final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    /**
     * The last id handed out; 0 means none has been handed out yet.
     */
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task");
        wakeLock.acquire();
        lastTaskId++;
        wakeLocks.put(lastTaskId, wakeLock);
        return lastTaskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = wakeLocks.remove(taskId);
        // The isHeld check avoids releasing a lock that is not held, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
