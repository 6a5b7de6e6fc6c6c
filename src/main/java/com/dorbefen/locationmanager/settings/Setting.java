package com.dorbefen.locationmanager.settings;

/**
 * One setting that SettingsManager reads, writes and stores in the static field named by key.
 * type: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class Setting {
    public String key;
    public int type;
    public boolean readOnly;
    public Object defaultValue;
    public boolean persistent;
    public String methodName;
    public Object minValue;
}
