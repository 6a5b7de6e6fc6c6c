package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * One stored location: its row id and its JSON.
 */
public class LocationModel {
    /**
     * Row id in the locations table, which LocationDAO.delete matches on.
     */
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }
}
