package com.dorbefen.locationmanager.data;

/**
 * Selects the log records to upload: those recorded from start to end, oldest first.
 */
public class SQLQuery {
    /**
     * The defaults cover every time from 0 to Long.MAX_VALUE.
     */
    private long start = 0;
    private long end = Long.MAX_VALUE;

    public static SQLQuery create() {
        return new SQLQuery();
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
