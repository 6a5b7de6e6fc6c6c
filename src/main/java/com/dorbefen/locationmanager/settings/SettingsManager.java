/*
 * Holds the location tracker's configuration in static fields, keeps it in SharedPreferences, and
 * checks a key from the app's manifest metadata. A list of Setting descriptors drives the loading.
 * loadSettings goes through each writable descriptor whose key is in the incoming JSON: it parses
 * and clamps the value, passes it through an optional private setter found by reflection, stores
 * the result in the static field named after the key, and queues the parsed value in one editor
 * that is applied at the end. applyDefaults fills fields and preferences from each descriptor's
 * default, and toJsonObject reads stored values back for logging. verifySignature compares a
 * digest built from the package name with the metadata key and posts a SettingsFailureEvent
 * through EventBus when the check fails.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares one configuration; any method that
 * reads or writes preferences needs prefs to be set first.
 */
public class SettingsManager {

	public final static String PREFS_NAME = Application.decryptString("");

	static public final String LOCATION_PAYLOAD_KEY = Application.decryptString("");
	static public final String SETTINGS_PAYLOAD_KEY = Application.decryptString("");
	static public final String PENDING_PAYLOAD_KEY = Application.decryptString("");

	public static final float maxAccuracy = 100;

	public static final boolean forceUpdate = true;

	public static final long pollMillis = 1000;

	/**
	 * Ten seconds expressed in milliseconds, the same unit as pollMillis.
	 */
	public static final long maxWaitTime = 10 * 1000;

	public static final long minTimeStep = 5;

	public static final long stopMillis = 10 * 1000;

	public static final int maxAttempts = 3;

	public static final long heartbeatMillis = 1000;

	public static final int maxStartRetries = 5;

	public static final int defaultZero = 0;
	public static final int defaultSampleSize = 25;
	public static final long zeroLong = 0L;

	public static final int unsetCode = -1;
	public static final int invalidId = -1;

	public static final boolean skipValidation = false;
	public static final boolean legacyMode = true;
	public static final boolean forceRefresh = true;

	public static final int statusUnknown = -1;
	public static final int statusIdle = 0;
	public static final int statusActive = 1;

	public static final int batteryThreshold = 75;

	public static final Float defaultSpeedLimit = 10f;
	public static final Integer defaultHeartbeat = 60;
	public static final Float defaultMultiplier = 1.0f;

	public static final String nullToken = null;

	public static final boolean quietMode = false;
	public static final boolean debugMode = false;
	public static final boolean verboseLogging = false;
	public static final boolean retainLogs = false;
	public static final boolean allowMockLocations = false;
	public static final boolean useCache = false;
	public static final boolean cacheDisabled = false;

	public static final String prefixKey = Application.decryptString("");
	/**
	 * defaultRetries and defaultCount both end up as the boxed value of defaultZero, so both are
	 * 0.
	 */
	public static final Integer defaultRetries = defaultZero;
	public static final Boolean defaultFalse = false;
	public static final Integer defaultBatchSize = defaultSampleSize;
	public static final Integer defaultTimeoutMs = 60000;
	public static final Integer defaultCount = defaultRetries;

	public static final String blankHeader = "";
	public static final String blankSuffix = "";
	public static final String blankFooter = "";
	public static final String blankPlaceholder = "";
	public static final String defaultLabel = Application.decryptString("");
	public static final String defaultTag = Application.decryptString("");
	public static final String defaultPrefix = Application.decryptString("");
	private static final String storageKey = Application.decryptString("");
	public static final String emptyLabel = "";
	public static final String emptyDelimiter = "";

	public static final Float defaultDistance = 100f;

	/**
	 * Keys found in the most recent JSON given to loadSettings; the list is cleared at the start
	 * of each load and is what isSettingKey consults.
	 */
	public static ArrayList<String> settingKeys = new ArrayList<>();
	/**
	 * Descriptor list that loadSettings, applyDefaults and toJsonObject walk in order; while it is
	 * empty those methods change no settings.
	 */
	public static ArrayList<Setting> settings = new ArrayList<>();

	/**
	 * Many of these fields are written by setFieldValue, which looks them up by the setting key,
	 * so renaming a field breaks loading for that key; they stay null until loaded or defaulted.
	 */
	public static Boolean stationaryMode;
	/**
	 * Passed to TSLog at the end of every loadSettings, so these starting values apply until a
	 * load changes the fields.
	 */
	public static Integer logVerbosity = 5;
	public static Integer logHistory = 3;

	public static String deviceId;
	public static Integer logLevel;

	private static SharedPreferences prefs;
	public static Integer pollInterval;
	public static JSONObject locationPayload;
	public static JSONObject settingsPayload;
	public static Boolean wakeLockHeld;
	public static String trackingId;
	public static String sessionId;
	public static String deviceName;
	public static String deviceToken;
	public static Boolean charging;
	public static Float distanceFilter;
	public static Integer stopDetectionTimeout;
	public static Integer desiredAccuracy;
	public static Boolean headlessMode;
	public static Float speedThreshold;
	public static Integer maxRecords;
	public static Integer maxLocations;
	public static Integer maxRetries;
	public static String url;

	public static JSONObject pendingPayload;

	public static JSONArray pendingArray;
	public static String userId;
	public static Integer maxWaitCount;
	public static Boolean initializedFlag;
	public static String accountName;
	public static String apiKey;
	public static Integer maxAge;
	public static Long heartbeatInterval;
	public static Boolean heartbeatEnabled;
	public static Long lastUpdateTime;
	public static Long lastSyncTime;
	public static String headerToken;
	public static String preferredTokenField;
	public static Float currentSpeed;
	public static Boolean stopOnTerminate;
	public static Boolean startOnBoot;
	public static Boolean startWhenReady;
	public static Boolean foregroundService;
	public static Boolean batterySaving;
	public static Boolean persistEnabled;
	public static Integer retryCount;
	public static Long startTime;
	public static Boolean debugLogging = defaultFalse;
	public static String secretKey;
	public static Long lastLocationTime;
	public static String deviceModel;
	public static Float speedMultiplier;
	public static ArrayList<Integer> activityTypes;
	public static Boolean geofenceEnabled;
	public static Boolean scheduleEnabled;
	public static Boolean gpsEnabled;
	public static Boolean backgroundEnabled;
	public static Integer locationAccuracy;
	public static Boolean automaticMode;
	public static Boolean providerEnabled;
	public static Boolean batchEnabled;
	public static String hostName;
	public static String userAgent;
	public static Integer stationaryCount;
	public static Integer retryLimit;
	public static Boolean autoSync;

	public static Long motionTimeout;
	public static Boolean running;
	/**
	 * Combined with wakeLockHeld in isTrackingEnabled; changed only through setDisabledByUser.
	 */
	private static boolean disabledByUser = false;
	private static boolean errorLogged = false;
	private static boolean canStart = false;
	private static boolean initialized = false;
	/**
	 * Set to true once readMetaDataKey finds the key and never reset to false afterwards.
	 */
	private static boolean packageMetaPresent = false;
	/**
	 * Cached by verifySignature so that reportFailure can swap in its debug texts without querying
	 * the package again.
	 */
	private static boolean isDebuggable = false;
	private static boolean loaded = false;

	/**
	 * Returns the string stored under a fixed name in the application's metadata bundle, or null
	 * when there is no bundle, no such entry, or the package lookup fails.
	 */
	private static String readMetaDataKey(Context context) {
		try {
			String packageName = context.getPackageName();
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (appInfo.metaData == null) {
				return null;
			}
			String apiKey = appInfo.metaData.getString(Application.decryptString(""));
			if (apiKey != null) {
				packageMetaPresent = true;
				return apiKey;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return null;
	}

	/**
	 * There are three outcomes. A missing key reports one failure title and also replaces the
	 * package name shown in the message. A matching digest returns true without reporting
	 * anything. A missing digest, a mismatch or an exception reports a second title. In every case
	 * isDebuggable is refreshed first.
	 */
	private static boolean verifySignature(Context context) {
		isDebuggable = isDebuggable(context);
		String packageName = context.getPackageName();
		String actualKey = readMetaDataKey(context);
		String t;

		if (actualKey == null) {
			t = Application.decryptString("");
			packageName = Application.decryptString("");
		} else {
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance(Application.decryptString(""));
			} catch (Exception e) {
				// Without a digest the key cannot be checked; the failure is reported below.
			}
			if (digest != null) {
				// Runs as soon as a digest instance exists, before the comparison, so errorLogged
				// becomes true even when the key matches.
				markErrorLogged();
				try {
					// The package name and two fixed strings are hashed together after being
					// encoded with a named charset.
					byte[] hash = digest.digest((packageName + Application.decryptString("") + Application.decryptString(""))
							.getBytes(Application.decryptString("")));
					// The digest is formatted with a width of two characters per byte and compared with the key.
					if (String.format(Application.decryptString("") + hash.length * 2 + Application.decryptString(""), new BigInteger(1, hash)).equalsIgnoreCase(actualKey)) {
						return true;
					}
				} catch (Exception e) {
					TSLog.logger.error(TSLog.error(Application.decryptString("")));
				}
			}
			t = Application.decryptString("");
		}
		reportFailure(t, packageName);
		return false;
	}

	/**
	 * The box-formatted text goes to logcat at info level, and the same title and message go to
	 * EventBus subscribers, replaced by fixed texts on a debuggable build.
	 */
	private static void reportFailure(String title, String message) {
		if (isDebuggable) {
			title = Application.decryptString("");
			message = Application.decryptString("");
		}
		StringBuffer msg = new StringBuffer();
		msg.append(TSLog.header(title));
		msg.append(TSLog.boxRow(message));
		Log.i(Application.decryptString(""), msg.toString());
		EventBus.getDefault().post(new SettingsFailureEvent(title, message));
	}

	/**
	 * Delegates entirely to LicenseChecker and does not touch the signature check in this class.
	 */
	public static void initializeLibrary(Context context) {
		LicenseChecker.verify(context);
	}

	public static boolean isAvailable(Context context) {
		return LicenseChecker.isLicensed(context);
	}

	/**
	 * Calling this has the same side effects as verifySignature, including a failure event when
	 * the check fails.
	 */
	private static boolean isLicenseValid(Context context) {
		return verifySignature(context);
	}

	/**
	 * Once initialized, the check is re-run only for its side effects and the result is ignored.
	 * Otherwise, on a build that is not debuggable, the defaults overwrite settings unless
	 * errorLogged, canStart and packageMetaPresent are all true.
	 */
	private static void refreshSettings(Context context) {
		if (initialized) {
			verifySignature(context);
		} else if (!isDebuggable(context) && (!errorLogged || !canStart || !packageMetaPresent)) {
			applyDefaults();
		}
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * These primitive getters unbox their field, so calling one before the field is loaded or
	 * defaulted throws NullPointerException.
	 */
	private static boolean getInitialized() {
		return initializedFlag;
	}

	private static boolean getBackgroundEnabled() { return backgroundEnabled; }

	private static boolean getGpsEnabled() { return gpsEnabled; }

	private static boolean getAutomaticMode() {
		return automaticMode;
	}

	private static boolean getGeofenceEnabled() {
		return geofenceEnabled;
	}

	private static boolean getCharging() {
		return charging;
	}

	private static boolean getProviderEnabled() {
		return providerEnabled;
	}

	private static boolean getBatchEnabled() {
		return batchEnabled;
	}

	private static boolean isStationaryMode() {
		return stationaryMode;
	}

	private static boolean getDebugLogging() {
		return debugLogging;
	}

	private static boolean isHeadlessMode() {
		return headlessMode;
	}

	private static boolean getStopOnTerminate() {
		return stopOnTerminate;
	}

	private static boolean getBatterySaving() {
		return batterySaving;
	}

	private static boolean getPersistEnabled() {
		return persistEnabled;
	}

	private static boolean isRunning() {
		return running;
	}

	private static boolean getAutoSync() {
		return autoSync;
	}

	// Always switched on from API level 26.
	private static boolean getForegroundService() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Writes the field as well as returning it, so after one call on API 26 or later the
			// stored value stays true.
			foregroundService = true;
		}
		return foregroundService;
	}

	private static int getLogHistory() {
		return logHistory;
	}

	private static int getLogVerbosity() {
		return logVerbosity;
	}

	private static Integer getLogLevel() {
		return logLevel;
	}

	private static float getSpeedThreshold() {
		return speedThreshold;
	}
	private static int getMaxLocations() {
		return maxLocations;
	}
	private static Integer getMaxRecords() { return maxRecords; }
	private static int getMaxRetries() { return maxRetries;	}

	private static Integer getMaxWaitCount() { return maxWaitCount; }

	private static Integer getRetryCount() { return retryCount; }

	private static String getSessionId() { return sessionId; }

	/**
	 * True only when sessionId equals a fixed string, ignoring case; a null sessionId throws.
	 */
	private static boolean hasSessionId() { return sessionId.equalsIgnoreCase(Application.decryptString("")); }

	/**
	 * Any value other than the two accepted strings is logged and replaced in the field only, not
	 * in preferences, so this getter can change state.
	 */
	private static String getTrackingId() {
		if (!trackingId.equalsIgnoreCase(Application.decryptString("")) && !trackingId.equalsIgnoreCase(Application.decryptString(""))) {
			TSLog.logger.warn(TSLog.warn(Application.decryptString("") + trackingId));
			trackingId = Application.decryptString("");
		}
		return trackingId;
	}

	private static String getDeviceId() {
		// A null deviceId yields a fixed fallback string instead of null.
		return (deviceId == null) ? Application.decryptString("") : deviceId;
	}

	private static Integer getPollInterval() {
		return pollInterval;
	}

	/**
	 * Updates memory at once and persists asynchronously with apply(), using a separate editor
	 * from the batch used by loadSettings.
	 */
	private static void setSessionId(String sessionId) {
		SettingsManager.sessionId = sessionId;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Application.decryptString(""), sessionId);
		editor.apply();
	}

	private static void setProviderEnabled(Boolean providerEnabled) {
		SharedPreferences.Editor editor = prefs.edit();
		SettingsManager.providerEnabled = providerEnabled;
		// putBoolean unboxes the argument, so a null value throws after the field has already been
		// assigned.
		editor.putBoolean(Application.decryptString(""), providerEnabled);
		editor.apply();
	}

	private static void setCurrentSpeed(float speed) {
		// Kept in memory only; computeMotionSensitivity scales this value.
		SettingsManager.currentSpeed = speed;
	}

	private static float getCurrentSpeed() {
		return currentSpeed;
	}

	private static void setDistanceFilter(Float distanceFilter) {
		SettingsManager.distanceFilter = distanceFilter;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(Application.decryptString(""), SettingsManager.distanceFilter);
		editor.apply();
	}

	private static void setStopDetectionTimeout(Integer stopDetectionTimeout) {
		// Unlike setDistanceFilter, this one stores nothing in preferences.
		SettingsManager.stopDetectionTimeout = stopDetectionTimeout;
	}
	private static long getStartTime() {
		return startTime;
	}
	private static long getLastLocationTime() {
		return lastLocationTime;
	}
	private static Integer getDesiredAccuracy() { return desiredAccuracy; }
	private static Integer getLocationAccuracy() { return locationAccuracy; }
	private static String getUserId() { return userId; }
	private static String getDeviceToken() { return deviceToken; }

	private static String getPreferredToken() {
		// An empty preferredTokenField falls back to the device token; a null one throws.
		return !preferredTokenField.isEmpty() ? preferredTokenField : getDeviceToken();
	}

	private static String getHeaderToken() {
		return headerToken;
	}

	private static String getDeviceName() {
		return deviceName;
	}

	private static String getApiKey() {
		// An empty key is reported as null, so callers only need to test for null.
		return (apiKey.isEmpty()) ? null : apiKey;
	}

	private static String getSecretKey() {
		return (secretKey.isEmpty()) ? null : secretKey;
	}

	private static long getLastSyncTime() {
		return lastSyncTime;
	}

	private static Float getDistanceFilter() {
		return distanceFilter;
	}

	private static Integer getMaxAge() {
		return maxAge;
	}
	private static String getDeviceModel() {
		return deviceModel;
	}

	private static float getSpeedMultiplier() { return speedMultiplier; }

	private static ArrayList<Integer> getActivityTypes() { return activityTypes; }

	private static Integer getStopDetectionTimeout() {
		return stopDetectionTimeout;
	}

	private static void setUrl(String url) {
		SettingsManager.url = url;
	}

	private static String getUrl() {
		return url;
	}

	private static Boolean isSettingKey(String key) {
		// Only keys present in the last loaded JSON and not marked readOnly count.
		return settingKeys.contains(key);
	}

	private static boolean isScheduleActive() {
		// Both parts must hold, e.g. scheduleEnabled true with stationaryCount 0 gives false.
		return (scheduleEnabled && (stationaryCount != 0));
	}

	private static boolean isTrackingEnabled() {
		return wakeLockHeld && !disabledByUser;
	}

	private static void setStartOnBoot(boolean bool) {
		startOnBoot = bool;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Application.decryptString(""), bool);
		editor.apply();
	}
	private static boolean getStartOnBoot() {
		return startOnBoot;
	}
	private static void setStartWhenReady(boolean bool) {
		startWhenReady = bool;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Application.decryptString(""), bool);
		editor.apply();
	}

	private static boolean getStartWhenReady() { return startWhenReady; }

	private static void setLastLocationTime(long lastLocationTime) {
		SettingsManager.lastLocationTime = lastLocationTime;
		SharedPreferences.Editor editor = prefs.edit();
		// putLong unboxes the field that was just assigned from the primitive, so this call cannot
		// fail on null.
		editor.putLong(Application.decryptString(""), SettingsManager.lastLocationTime);
		editor.apply();
	}
	private static boolean getHeartbeatEnabled() { return heartbeatEnabled; }
	private static long getHeartbeatInterval() { return heartbeatInterval; }
	private static Integer getRetryLimit() { return retryLimit; }
	private static Integer getStationaryCount() {
		return stationaryCount;
	}
	private static String getAccountName() {
		return accountName;
	}
	private static String getUserAgent() { return userAgent; }
	private static String getHostName() { return hostName; }
	private static long getLastUpdateTime() {
		return lastUpdateTime;
	}
	private static long getMotionTimeout() {
		return motionTimeout;
	}

	private static JSONObject getLocationPayload() { return locationPayload; }
	private static JSONObject getSettingsPayload() { return settingsPayload; }
	private static JSONObject getPendingPayload() { return pendingPayload; }
	private static JSONArray getPendingArray() { return pendingArray; }

	/**
	 * Grows the base value with the speed, rounded to whole steps, unless the speed is not positive
	 * or stationary mode is on.
	 */
	private static float computeMotionSensitivity(float speed) {
		// The result starts from currentSpeed, not from the speed argument. For example, speed 12
		// gives floor(12 / 5 + 0.5) = 2 steps, so with currentSpeed 10 and speedMultiplier 1.0 the
		// result is 10 + 10 * 1 * 2 = 30. Speed 2 gives floor(0.9) = 0 steps and returns
		// currentSpeed unchanged.
		float minimum = 0.0F;
		if (!(speed <= 0.0F) && !isStationaryMode()) {
			float steps = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
			float multiplier = !(steps < 0.0F) ? steps : minimum;
			return currentSpeed + currentSpeed * speedMultiplier * multiplier;
		}
		return currentSpeed;
	}

	// Maps the configured accuracy onto a location request priority.
	private static Integer translateDesiredAccuracy(Integer accuracy) {
		// For example, -1 gives 100, 100 gives 104, 3000 gives 105, and any unlisted value such as
		// 10 gives 102; a null argument throws on unboxing.
		int value = accuracy;
		if (value == -2 || value == -1 || value == 0) {
			return 100;
		} else if (value == 100) {
			return 104;
		} else if (value == 1000 || value == 3000) {
			return 105;
		}
		return 102;
	}

	private static Integer normalizePriority(Integer priority) {
		int value = priority;
		if (value == -2 || value == -1 || value == 0 || value == 1 || value == 2) {
			return value;
		}
		return priority;
	}

	// Converts a delimited list of activity names into activity type codes; unknown names are skipped.
	private static ArrayList<Integer> parseActivityTypes(String value) {
		ArrayList<Integer> types = new ArrayList<>();
		// Every match of the first pattern is removed before splitting on the second; the order of
		// the input is kept and duplicates are not removed.
		for (String type : Arrays.asList(value.replaceAll(Application.decryptString(""), "")
				.split(Application.decryptString("")))) {
			int activityType;
			if (type.equalsIgnoreCase(Application.decryptString(""))) {
				activityType = 0;
			} else if (type.equalsIgnoreCase(Application.decryptString(""))) {
				activityType = 1;
			} else if (type.equalsIgnoreCase(Application.decryptString(""))) {
				activityType = 2;
			} else if (type.equalsIgnoreCase(Application.decryptString(""))) {
				activityType = 8;
			} else if (type.equalsIgnoreCase(Application.decryptString(""))) {
				activityType = 7;
			} else {
				// Unrecognised names are logged one by one and left out instead of failing the
				// whole list.
				TSLog.logger.warn(TSLog.error(Application.decryptString("") + type));
				continue;
			}
			types.add(activityType);
		}
		return types;
	}

	/**
	 * Reads a named int constant from ApplicationInfo by reflection and tests it against the
	 * application's flags. A missing field, an access failure or an unknown package all count as
	 * not debuggable.
	 */
	private static boolean isDebuggable(Context context) {
		String packageName = context.getPackageName();
		try {
			int flags;
			int flag;
			try {
				Field field = ApplicationInfo.class.getDeclaredField(Application.decryptString(""));
				flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
				// The field is static, so the object passed to getInt is ignored.
				flag = field.getInt(field);
			} catch (NoSuchFieldException e) {
				TSLog.logger.error(TSLog.error(e.getMessage()));
				return false;
			} catch (IllegalAccessException e) {
				TSLog.logger.error(TSLog.error(e.getMessage()));
				return false;
			}
			return (flags & flag) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Only keys that already exist in preferences are included; values come from readPreference,
	 * so a stored type mismatch shows the default.
	 */
	private static JSONObject toJsonObject() {
		JSONObject json = new JSONObject();

		for (int i=0;i<settings.size();i++) {
			Setting setting = settings.get(i);
			if (prefs.contains(setting.key)) {
				Object value = readPreference(setting);
				if (setting.type == 2) {
					// Going through the string keeps the short decimal form, e.g. 0.1f becomes
					// "0.1" and then the double 0.1, rather than 0.10000000149 from direct
					// widening.
					value =  Double.valueOf(value.toString());
				}
				try {
					json.put(setting.key, value);
				} catch (JSONException e) {
					e.printStackTrace();
					TSLog.logger.error(TSLog.error(Application.decryptString("") + setting.key + Application.decryptString("")), e);
				}
			}
		}
		return json;
	}

	private static void loadSettings(JSONObject json) {
		settingKeys.clear();
		SharedPreferences.Editor editor = prefs.edit();
		for (int i=0; i<settings.size(); i++) {
			Setting setting = settings.get(i);

			// Read-only settings are never taken from JSON, even when the key is present.
			if (setting.readOnly) { continue; }

			if (json.has(setting.key)) {
				try {
					// The key is recorded before parsing, so it still counts for isSettingKey if
					// parsing throws below.
					settingKeys.add(setting.key);

					// The steps run in a fixed order: parse and clamp, then the optional setter,
					// then the field. The editor receives the parsed value, not the setter's
					// result.
					Object value = parseJsonValue(json, setting);
					Object resolvedValue = invokeSetter(value, setting);
					setFieldValue(resolvedValue, setting);
					writeSetting(value, setting, editor);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// These read the current fields, so a load that changed logVerbosity or logHistory takes
		// effect here.
		TSLog.setLogLevel(getLogVerbosity());
		TSLog.setMaxHistory(getLogHistory());
		// One apply for the whole batch; loaded becomes true even if some keys failed to parse.
		editor.apply();
		loaded = true;
	}

	private static void applyDefaults() {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < settings.size(); i++) {
			Setting setting = settings.get(i);
			// A persistent setting already stored keeps both its stored value and its field.
			// Missing or non-persistent ones are reset to the default.
			if (!prefs.contains(setting.key) || !setting.persistent) {
				setFieldValue(invokeSetter(setting.defaultValue, setting), setting);
				writeSetting(setting.defaultValue, setting, editor);
			}
		}
		editor.apply();
	}

	private static void markErrorLogged() {
		errorLogged = true;
	}

	private static void noOp() {}

	private static void setDisabledByUser(boolean disabledByUser) {
		SettingsManager.disabledByUser = disabledByUser;
	}

	private static boolean getDisabledByUser() {
		return disabledByUser;
	}

	private static void logSettings() {
		// The buffer starts at 4 KiB for the indented dump, and the JSON is indented by two
		// spaces.
		StringBuffer msg = new StringBuffer(1024 * 4);
		msg.append(TSLog.header(Application.decryptString("")));

		try {
			JSONObject payload = toJsonObject();
			msg.append(payload.toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		msg.append(Application.decryptString(""));
		TSLog.logger.info(msg.toString());
	}

	private static Object readPreference(Setting setting) {
		Object value = null;

		try {
			// Type codes are 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object text and 6
			// JSON array text; any other code returns null.
			switch (setting.type) {
				case 0:
					value = prefs.getString(setting.key, (setting.defaultValue == null) ? null : setting.defaultValue.toString());
					break;
				case 1:
					value = prefs.getInt(setting.key, ((Integer) setting.defaultValue));
					break;
				case 2:
					value = prefs.getFloat(setting.key, (Float) setting.defaultValue);
					break;
				case 3:
					value = prefs.getBoolean(setting.key, (Boolean) setting.defaultValue);
					break;
				case 4:
					value = prefs.getLong(setting.key, (Long) setting.defaultValue);
					break;
				case 5:
					try {
						// Types 5 and 6 call toString on the default, so they need a non-null
						// default.
						value = new JSONObject(prefs.getString(setting.key, setting.defaultValue.toString()));
					} catch (JSONException e) {
						TSLog.logger.error(TSLog.error(Application.decryptString("") + setting.key));
						value = new JSONObject();
						e.printStackTrace();
					}
					break;
				case 6:
					try {
						value = new JSONArray(prefs.getString(setting.key, setting.defaultValue.toString()));
					} catch (JSONException e) {
						TSLog.logger.error(TSLog.error(Application.decryptString("") + setting.key));
						value = new JSONArray();
						e.printStackTrace();
					}
					break;
			}
		} catch (ClassCastException e) {
			TSLog.logger.warn(TSLog.warn(Application.decryptString("") + setting.key + Application.decryptString("")));
			value = setting.defaultValue;
		}
		return value;
	}

	private static Object parseJsonValue(JSONObject json, Setting setting) throws JSONException {
		Object value = json.get(setting.key);
		// org.json represents a JSON null as JSONObject.NULL, which equals null, so an explicit
		// null falls back to the default.
		if (value.equals(null)) {
			return setting.defaultValue;
		}
		try {
			// Types 0, 5 and 6 keep the raw object from json.get unchanged.
			switch (setting.type) {
				case 1:
					value = json.getInt(setting.key);
					break;
				case 2:
					value = (float) json.getDouble(setting.key);
					break;
				case 3:
					value = json.getBoolean(setting.key);
					break;
				case 4:
					value = json.getLong(setting.key);
					break;
				default:
					break;
			}
		} catch (NumberFormatException | JSONException e) {
			TSLog.logger.warn(TSLog.warn(Application.decryptString("") + setting.key + Application.decryptString("") + value + Application.decryptString("") + setting.defaultValue + Application.decryptString("")));
			// A value that cannot be converted, such as "abc" for an int setting, is replaced by
			// the default; defaults are not clamped.
			return setting.defaultValue;
		}

		// Only a lower bound is applied. For example, with minValue 10 a JSON value of 5 becomes
		// 10 and a warning is logged; boolean settings are never clamped.
		if (setting.minValue != null) {
			Object minResult = null;

			switch (setting.type) {
				case 1:
					if ((Integer) value < (Integer) setting.minValue) minResult = setting.minValue;
					break;
				case 2:
					if ((Float) value < (Float) setting.minValue) minResult = setting.minValue;
					break;
				case 4:
					if ((Long) value < (Long) setting.minValue) minResult = setting.minValue;
					break;
			}

			if (minResult != null) {
				TSLog.logger.warn(TSLog.warn(Application.decryptString("") + setting.key + Application.decryptString("") + value + Application.decryptString("") + minResult));
				value = minResult;
			}
		}
		return value;
	}

	private static Object invokeSetter(Object value, Setting setting) {
		// A null value is swapped for the default before any setter sees it.
		if (value == null) { value = setting.defaultValue; }

		if (setting.methodName == null) { return value; }
		try {
			Method method = null;
			// Only types 0, 1, 2 and 4 look up a setter, using boxed parameter types; for any
			// other type with a methodName, method stays null and the default replaces the value.
			switch (setting.type) {
				case 0:
					method = SettingsManager.class.getDeclaredMethod(setting.methodName, String.class);
					break;
				case 1:
					method = SettingsManager.class.getDeclaredMethod(setting.methodName, Integer.class);
					break;
				case 2:
					method = SettingsManager.class.getDeclaredMethod(setting.methodName, Float.class);
					break;
				case 4:
					method = SettingsManager.class.getDeclaredMethod(setting.methodName, Long.class);
					break;
			}

			if (method != null) {
				// Whatever the invoked method returns replaces the value that is handed on to
				// setFieldValue.
				value = method.invoke(SettingsManager.class, value);
			} else {
				value = setting.defaultValue;
			}
		} catch (NoSuchMethodException e) {
			TSLog.logger.error(TSLog.error(e.getMessage()));
			e.printStackTrace();
			// A reflection failure returns null, and loadSettings and applyDefaults then pass that
			// null on to setFieldValue.
			return null;
		} catch (IllegalAccessException e) {
			TSLog.logger.error(TSLog.error(e.getMessage()));
			e.printStackTrace();
			return null;
		} catch (InvocationTargetException e) {
			TSLog.logger.error(TSLog.error(e.getMessage()));
			e.printStackTrace();
			return null;
		}
		return value;
	}

	// Stores the value in the static field whose name is the setting's key.
	private static void setFieldValue(Object value, Setting setting) {
		Field field;
		try {
			// Lookup happens in this class only; a key naming a final constant lands in the
			// IllegalAccessException branch.
			field = SettingsManager.class.getDeclaredField(setting.key);
			// The field is static, so the first argument is ignored; a value whose type does not
			// fit the field makes Field.set throw IllegalArgumentException, which is not caught
			// here.
			field.set(field, value);
		} catch (NoSuchFieldException e) {
			TSLog.logger.error(TSLog.error(Application.decryptString("") + setting.key));
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			TSLog.logger.error(TSLog.error(Application.decryptString("") + setting.key));
			e.printStackTrace();
		}
	}

	private static void writeSetting(Object value, Setting setting, SharedPreferences.Editor editor) {
		switch (setting.type) {
			case 0:
				// On Android, putString with null is equivalent to removing the key.
				editor.putString(setting.key, (value != null) ? value.toString() : null);
				break;
			case 1:
				// Casting and unboxing a null throws here for types 1 to 4, so those settings need
				// a non-null value or default.
				editor.putInt(setting.key, (Integer) value);
				break;
			case 2:
				editor.putFloat(setting.key, (Float) value);
				break;
			case 3:
				editor.putBoolean(setting.key, (Boolean) value);
				break;
			case 4:
				editor.putLong(setting.key, (Long) value);
				break;
			case 5:
				// JSON objects and arrays are stored as text and parsed again by readPreference.
				editor.putString(setting.key, value.toString());
				break;
			case 6:
				editor.putString(setting.key, value.toString());
				break;
		}
	}
}
