/*
 * Decides whether the plugin feature is enabled for the running app and runs plugin classes
 * through reflection. isPluginEnabled reads a mode from TSConfig; for mode PLUGIN_EVENT_ID it
 * checks a hash stored in the app's manifest meta-data against a digest built from the plugin key
 * and the package name, and if that fails it falls back to whether the app is debuggable. Once
 * pluginActive becomes true it is never checked again, and the debuggable result is cached after
 * its first computation. handleEvent records the plugin in TSConfig and then re-runs the check,
 * while processPlugins maps JSON event ids to class names and invokes them.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {
    public static final int PLUGIN_EVENT_ID = 1;
    /**
     * Maps an event id to the class name that invokePlugin loads; the static block fills in the
     * only entry, PLUGIN_EVENT_ID.
     */
    private static final Map<Integer, String> pluginClassByEvent = new HashMap<>();
    private static final String PLUGIN_PACKAGE_KEY = Application.yuCjounw("");
    private static final String PLUGIN_CLASS_KEY = Application.yuCjounw("");
    private static final String PLUGIN_VERSION_KEY = Application.yuCjounw("");

    /**
     * A package name whose last segment is one of these gets a second checksum attempt with that
     * segment removed.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.yuCjounw(""),
            Application.yuCjounw(""),
            Application.yuCjounw(""),
            Application.yuCjounw(""),
            Application.yuCjounw(""),
            Application.yuCjounw(""),
            Application.yuCjounw("")
    );

    static {
        pluginClassByEvent.put(PLUGIN_EVENT_ID, Application.yuCjounw(""));
    }

    /**
     * Volatile so that the lock-free read in getInstance sees an instance that createInstance has
     * fully built.
     */
    private static volatile PluginManager instance;

    /**
     * The outer null check avoids the lock once the instance exists; createInstance checks again
     * under the lock so two racing callers get the same object.
     */
    public static PluginManager getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private Boolean pluginActive = false;
    private Boolean debuggable = null;

    /**
     * Only PLUGIN_EVENT_ID is handled and other values do nothing; isPluginEnabled is called only
     * to refresh pluginActive, and its return value is dropped.
     */
    public void handleEvent(Context context, int event) {
        switch (event) {
            case PLUGIN_EVENT_ID:
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT_ID, Application.yuCjounw(""));
                isPluginEnabled(context);
                break;
        }
    }

    /**
     * Returns null if the package lookup fails, the app has no meta-data bundle, or the key is
     * absent or not a String.
     */
    private String getMetaDataString(Context context, String key) {
        Bundle b;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            b = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (b == null) {
            return null;
        }
        String val = b.getString(key);
        if (val == null) {
            return null;
        }
        return val;
    }

    /**
     * Places delim only between items, so ["a","b","c"] with "-" gives "a-b-c" and an empty list
     * gives "".
     */
    private static String join(List<String> arr, String delim) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String s : arr) {
            if (first)
                first = false;
            else
                builder.append(delim);
            builder.append(s);
        }
        return builder.toString();
    }

    private void logError(String className, String strings) {
        TSLog.logger.error(TSLog.error(className + Application.yuCjounw("") + strings));
    }

    /**
     * Returns false whenever the digest cannot be created or any step throws, so a checksum error
     * counts as a mismatch.
     */
    private boolean verifyChecksum(String packageName, String plugin, String hash) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.yuCjounw(""));
        } catch (Exception e) {
            logError(Application.yuCjounw("") + plugin, packageName);
            return false;
        }
        try {
            String input = plugin + Application.yuCjounw("") + packageName + Application.yuCjounw("") + Application.yuCjounw("");
            byte[] checksum = md.digest(input.getBytes(Application.yuCjounw("")));
            // Signum 1 makes the digest non-negative, so the formatted hex has no minus sign.
            BigInteger bigInt = new BigInteger(1, checksum);
            // The width is two hex characters per byte; a 32-byte digest gives 64.
            String hex = String.format(Application.yuCjounw("") + (checksum.length * 2) + Application.yuCjounw(""), bigInt);
            if (hex.equalsIgnoreCase(hash)) {
                return true;
            }
        } catch (Exception warn) {
            TSLog.logger.error(TSLog.error(Application.yuCjounw("")));
        }
        return false;
    }

    private static synchronized PluginManager createInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /**
     * The Context method is invoked with the Class object as receiver, which Method.invoke ignores
     * only for static methods, and the object it returns receives the no-argument call; every
     * failure is logged and not rethrown, including the exception from a null class name.
     */
    private void invokePlugin(Context context, String pluginClassName) {
        try {
            Class<?> pluginClass = Class.forName(pluginClassName);
            Method m = pluginClass.getMethod(Application.yuCjounw(""), new Class[]{Context.class});
            Method run = pluginClass.getMethod(Application.yuCjounw(""));
            Object plugin = m.invoke(pluginClass, context);
            run.invoke(plugin);
        } catch (ClassNotFoundException e) {
            String msg = e.toString();
            Log.e(Application.yuCjounw(""), msg);
        } catch (NoSuchMethodException e) {
            String msg = e.toString();
            Log.e(Application.yuCjounw(""), msg);
        } catch (IllegalAccessException e) {
            String msg = e.toString();
            Log.e(Application.yuCjounw(""), msg);
        } catch (InvocationTargetException e) {
            String msg = e.toString();
            Log.e(Application.yuCjounw(""), msg);
        } catch (Exception e) {
            String msg = e.toString();
            Log.e(Application.yuCjounw(""), msg);
        }
    }

    /**
     * The flag constant is a static field read by reflection, so the argument to getInt is
     * ignored; if any lookup fails the result is false and is still cached.
     */
    private boolean isDebuggable(Context context) {
        if (debuggable != null) { return debuggable; }

        boolean isDebuggable = false;
        String pn = context.getPackageName();
        try {
            Field f = ApplicationInfo.class.getDeclaredField(Application.yuCjounw(""));
            int flags = context.getPackageManager().getApplicationInfo(pn, 0).flags;
            int debugFlag = f.getInt(f);
            isDebuggable = ((flags & debugFlag) != 0);
        } catch (NoSuchFieldException ex) {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
        } catch (IllegalAccessException ex) {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
        } catch (PackageManager.NameNotFoundException ex) {}

        debuggable = isDebuggable;

        return debuggable;
    }

    /**
     * Returns false at once when the meta-data has no hash under pluginKey.
     */
    private boolean isPluginInstalled(Context context, String pluginKey) {
        String packageName = context.getPackageName();
        String hash = getMetaDataString(context, pluginKey);
        if (hash == null) {
            logError(Application.yuCjounw("") + pluginKey, Application.yuCjounw("") + pluginKey + Application.yuCjounw(""));
            return false;
        }

        try {
            if (verifyChecksum(packageName, pluginKey, hash)) {
                return true;
            }

            // A package name with no separator gives one part, which becomes the suffix; if it is
            // known, stripping leaves an empty array that joins to "".
            String[] parts = packageName.split(Application.yuCjounw(""));
            String suffix = parts[parts.length-1];
            if (knownSuffixes.contains(suffix)) {
                // For parts [p, q, r] with r a known suffix, the retry uses p and q joined.
                String[] strippedParts = Arrays.copyOf(parts, parts.length-1);
                packageName = join(Arrays.asList(strippedParts), Application.yuCjounw(""));
                if (verifyChecksum(packageName, pluginKey, hash)) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.yuCjounw("")));
        }
        // Logs the stripped name if the second attempt ran, otherwise the full package name.
        logError(Application.yuCjounw("") + pluginKey, packageName);
        return false;
    }

    /**
     * The keys are ignored and each value is read as an event id; a non-integer value is logged
     * and skipped, and an unknown id passes a null class name to invokePlugin.
     */
    public void processPlugins(Context context, JSONObject event) {
        Iterator<String> it = event.keys();
        while(it.hasNext()) {
            String key = it.next();
            try {
                Integer eventId = event.getInt(key);
                invokePlugin(context, pluginClassByEvent.get(eventId));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPluginEnabled(Context context) {
        // Enabled when the plugin's checksum in the app's meta-data matches.
        if (! pluginActive) {
            // Mode 0 or any value other than PLUGIN_EVENT_ID leaves pluginName null, so only the
            // debuggable check can enable the plugin.
            int mode = TSConfig.getInstance(context).getPluginForEvent(Application.yuCjounw(""));
            String pluginName = null;
            if (mode > 0) {
                switch(mode) {
                    case PLUGIN_EVENT_ID:
                        pluginName = Application.yuCjounw("");
                        break;
                }
                if (pluginName != null) {
                    pluginActive = isPluginInstalled(context, pluginName);
                }
            }
            // or if the app is in Debug mode.
            if (! pluginActive) {
                pluginActive = isDebuggable(context);
            }
        }
        return pluginActive;
    }
}
