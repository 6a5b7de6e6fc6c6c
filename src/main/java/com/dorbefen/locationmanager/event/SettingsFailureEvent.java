/*
 * Immutable event carrying a title and a message to subscribers; both are set once in the
 * constructor and only read back after that.
 */
package com.dorbefen.locationmanager.event;

/**
 * Tells subscribers that the settings' key check failed.
 */
public class SettingsFailureEvent {
    private final String title;
    private final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
