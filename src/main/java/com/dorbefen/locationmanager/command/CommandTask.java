/*
 * Queues JSON commands of the form [action, data] and runs them one at a time on the
 * BackgroundGeolocation thread pool. Each command's action string picks an adapter, config,
 * tracking-service or log operation. enqueue appends to the shared static pending list under its
 * lock and, if the running flag was false, starts the chain. processNext pops the head task and
 * starts it with a callback that calls processNext again on success or on failure. The running
 * flag is cleared only when processNext finds the list empty, so a task must end in a callback
 * call for later commands to run.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    public static final String TAG = Application.yuCjounw("");

    private static final String LABEL = Application.yuCjounw("");

    /**
     * Tasks waiting to run, oldest first; the list is also the lock held by enqueue (and so by
     * addToQueue) and by processNext.
     */
    private static final List<CommandTask> pending = new ArrayList<>();
    /**
     * True from the moment an enqueue call wins compareAndSet until processNext finds pending
     * empty; while it is true, enqueue only adds tasks and returns.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    // Hold a weak reference to context.
    private WeakReference<Context> contextRef;
    private String action;
    /**
     * Second element of the command array, or null when the array has only one element; handlers
     * check its runtime class with checkDataType.
     */
    private Object data = null;
    // Callback for next "task" to continue processing jobs.
    private Callback callback;

    /**
     * Carries the failure text handed to the queue callback; toString prefixes it with a fixed
     * label, and that string is what processNext logs.
     */
    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        public String toString() {
            return Application.yuCjounw("") + message;
        }
    }

    /**
     * Completion hook supplied by processNext; both methods go on to the next queued task, so a
     * task that calls neither leaves running true and the queue stalled.
     */
    interface Callback {
        void onSuccess();
        void onFailure(CommandException error);
    }

    /**
     * Private constructor
     * @param jsonArray [action, (data)?]
     * @throws CommandException
     */
    private CommandTask(JSONArray jsonArray) throws CommandException {
        // A missing or unreadable first element becomes a CommandException, which addToQueue logs
        // and drops, so that command never reaches pending.
        try {
            this.action = jsonArray.getString(0);
            // Elements past index 1 are ignored.
            if (jsonArray.length() > 1) {
                this.data = jsonArray.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.yuCjounw(""));
        }
    }

    /**
     * Copies each key present in config onto the builder and leaves builder defaults for absent
     * keys; build() may still reject the result with TSGeofence.Exception. Number fields go
     * through getDouble, but the three flags and the delay are cast straight from get, so a value
     * of another JSON type raises ClassCastException instead of JSONException.
     */
    private static TSGeofence buildGeofence(JSONObject config) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (config.has(Application.yuCjounw(""))) {
            builder.setIdentifier(config.getString(Application.yuCjounw("")));
        }
        if (config.has(Application.yuCjounw(""))) {
            builder.setLatitude(config.getDouble(Application.yuCjounw("")));
        }
        if (config.has(Application.yuCjounw(""))) {
            builder.setLongitude(config.getDouble(Application.yuCjounw("")));
        }
        if (config.has(Application.yuCjounw(""))) {
            // Radius is read as a double and narrowed to float.
            builder.setRadius((float) config.getDouble(Application.yuCjounw("")));
        }
        if (config.has(Application.yuCjounw(""))) {
            builder.setNotifyOnEntry((Boolean) config.get(Application.yuCjounw("")));
        }
        if (config.has(Application.yuCjounw(""))) {
            builder.setNotifyOnExit((Boolean) config.get(Application.yuCjounw("")));
        }
        if (config.has(Application.yuCjounw(""))) {
            builder.setNotifyOnDwell((Boolean) config.get(Application.yuCjounw("")));
        }
        if (config.has(Application.yuCjounw(""))) {
            builder.setLoiteringDelay((Integer) config.get(Application.yuCjounw("")));
        }
        if (config.has(Application.yuCjounw(""))) {
            builder.setExtras(config.getJSONObject(Application.yuCjounw("")));
        }
        return builder.build();
    }

    /**
     * Start this task, giving it a callback to execute upon completion.
     * @param context
     * @param callback
     */
    private void start(Context context, Callback callback) {
        // The weak reference lets the context be collected while the task waits in the pool;
        // getContext turns that case into a failure.
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        // run executes on a pool thread, so the callback, and with it processNext for the next
        // task, runs on that thread or on whichever thread an adapter callback uses.
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * The compareAndSet after the lock lets only the caller that flips running from false to true
     * start processNext. That caller's context is then reused for every task until the queue
     * drains, and contexts passed by later enqueue calls are not used.
     */
    public static void enqueue(Context context, JSONArray taskList) {
        synchronized (pending) {
            try {
                // We support enqueue-ing either a list of tasks or a single task.
                if (taskList.get(0).getClass() == JSONArray.class) {
                    int n = taskList.length();
                    for (int i = 0; i < n; i++) {
                        addToQueue(taskList.getJSONArray(i));
                    }
                } else {
                    addToQueue(taskList);
                }
            } catch (JSONException e) {
                // A JSON error partway through a list keeps the tasks already added from earlier
                // elements.
                TSLog.logger.error(TSLog.error(Application.yuCjounw("") + e.getMessage()));
            }
        }

        // If we're processing tasks -- exit early.
        if (!running.compareAndSet(false, true)) { return; }
        // If nothing is running -- start processing.
        CommandTask.processNext(context);
    }

    /**
     * Start processing the next task on the queue.
     */
    private static void processNext(final Context context) {
        // Checking for emptiness and clearing running under the same lock means an enqueue that
        // adds a task lands either before this check, so the task is taken here, or after it, so
        // its compareAndSet sees false and restarts the chain.
        synchronized (pending) {
            if (pending.isEmpty()) {
                running.set(false);
                return;
            }
            // Removing from the head gives first-in, first-out order.
            CommandTask task = pending.remove(0);
            task.start(context, new CommandTask.Callback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }
                @Override
                public void onFailure(CommandException error) {
                    // A failure is logged and does not stop the queue; the next task still starts.
                    TSLog.logger.error(TSLog.error(error.toString() + Application.yuCjounw("")), error);
                    processNext(context);
                }
            });
        }
    }

    /**
     * Called only from enqueue, inside the pending lock.
     */
    private static void addToQueue(JSONArray jsonArray) {
        try {
            pending.add(new CommandTask(jsonArray));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.yuCjounw("") + action + Application.yuCjounw("") + data + Application.yuCjounw(""));

        try {
            // Action names are matched ignoring case; each handler either throws CommandException,
            // caught below, or reports through callback itself.
            if (action.equalsIgnoreCase(Application.yuCjounw(""))) { stop();
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { changeTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { changeTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { changePace();
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { updateConfig();
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { addGeofence();
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { addGeofences();
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { removeGeofence();
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { removeGeofences();
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { uploadLog();
            } else if (action.equalsIgnoreCase(Application.yuCjounw(""))) { destroyLog();
            } else {
                // An unrecognised action fails with its name appended to the message.
                callback.onFailure(new CommandException(Application.yuCjounw("") + action));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        }
    }

    /**
     * Fails once the weak reference has been cleared; the catch in run turns that into onFailure,
     * so the queue moves on.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.yuCjounw(""));
        }
        return context;
    }

    /**
     * Ensure data element of command matches expected type.
     * @param expectedType The type we expect of data argument.
     * @throws CommandException will throw error if types don't match.
     */
    private void checkDataType(Class<?> expectedType) throws CommandException {
        // The check is exact class equality, so subclasses fail too, and null data fails with its
        // own message. For example, changePace given the number 1 (an Integer) fails rather than
        // being read as true.
        if (data != null) {
            if (data.getClass() != expectedType) {
                throw new CommandException(action + Application.yuCjounw("") + expectedType + Application.yuCjounw("") + data.getClass().toString());
            }
        } else {
            throw new CommandException(action  +  Application.yuCjounw("") + expectedType + Application.yuCjounw(""));
        }
    }

    private void addGeofence() throws CommandException {
        // The adapter's addGeofence here takes no callback, so success is reported as soon as that
        // call returns.
        checkDataType(JSONObject.class);
        try {
            TSGeofence geofence = buildGeofence((JSONObject) data);
            BackgroundGeolocation.getInstance(getContext()).addGeofence(geofence);
            callback.onSuccess();
            return;
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkDataType(JSONArray.class);

        JSONArray geofenceArray = (JSONArray) data;
        List<TSGeofence> geofences = new ArrayList<>();
        // Build TSGeofence instances from array of JSONObjects sent from client app.
        try {
            // Any bad entry aborts the whole batch before the adapter is called, so no geofence
            // from this command is added.
            for (int i = 0; i < geofenceArray.length(); i++) {
                TSGeofence geofence = buildGeofence(geofenceArray.getJSONObject(i));
                geofences.add(geofence);
            }
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
            return;
        }

        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Takes no data; any second element is ignored.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void changePace() throws CommandException {
        checkDataType(Boolean.class);

        Context context = getContext();
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);

        TSConfig config = TSConfig.getInstance(context);
        boolean newIsMoving = (Boolean) data;
        // When the stored moving state already matches, success is reported without calling the
        // adapter; for example, data true with getIsMoving() true goes straight to onSuccess.
        if (config.getIsMoving() != newIsMoving) {
            adapter.changePace(newIsMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onFailure(new CommandException(error));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void removeGeofence() throws CommandException {
        checkDataType(String.class);
        Context context = getContext();
        String identifier = String.valueOf(data);

        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // A missing argument is replaced by an empty array so that checkDataType passes, and the
        // adapter then receives an empty identifier list.
        if (data == null) {
            data = new JSONArray();
        }
        checkDataType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray jsonArray = (JSONArray) data;
            for (int i=0, len=jsonArray.length(); i<len; i++) {
                // Each element is converted with toString, so a numeric id 7 becomes "7".
                identifiers.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void updateConfig() throws CommandException {
        checkDataType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());
        JSONObject jsonObject = (JSONObject) data;

        // Success is reported as soon as updateWithJSONObject returns; no adapter call is made
        // here.
        config.updateWithJSONObject(jsonObject);
        callback.onSuccess();
    }

    private void changeTrackingMode(final int newTrackingMode) throws CommandException {
        final Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        // Both flags are read before setTrackingMode, so isChanged compares the requested mode
        // against the stored mode as it was before this command.
        boolean isEnabled = config.getEnabled();
        boolean isChanged = config.getTrackingMode() != newTrackingMode;

        config.setTrackingMode(newTrackingMode);

        // The service reports through this callback: an error code becomes a failure whose message
        // is the code's digits, and any location counts as success.
        TSLocationCallback onResult = new TSLocationCallback() {
            @Override
            public void onError(Integer errorCode) {
                callback.onFailure(new CommandException(errorCode.toString()));
            }

            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
        };
        if (isChanged && isEnabled) {
            // Mode changed while enabled: hand the new mode to the tracking service.
            TrackingService.start(context, newTrackingMode, onResult);
        } else {
            // Otherwise the service is started without a mode argument.
            TrackingService.start(context, onResult);
        }
    }

    /**
     * Takes no data; completion comes from the adapter's stop callback.
     */
    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }
    private void uploadLog() throws CommandException {
        checkDataType(String.class);
        // The string data and a freshly created SQLQuery are passed together to TSLog.uploadLog,
        // whose callback completes this task.
        String queryString = String.valueOf(data);

        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), queryString, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }
}
