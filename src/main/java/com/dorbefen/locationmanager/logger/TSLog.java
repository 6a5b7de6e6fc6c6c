/*
 * Logs the library's messages at five levels. Each message at or below the set level goes to
 * android.util.Log under TAG and also into an in-memory list of timestamped records, which
 * uploadLog posts to a URL as plain text. The nested Logger passes every call to the private log
 * method with its level, so all callers share one filter and one list. Every read and write of the
 * records list, including prune's use of maxHistory, happens while holding the list's own lock.
 * header, boxRow, error and warn only build strings and log nothing themselves.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The library's log: writes to android.util.Log and keeps the records that pass the log level in
 * memory, for at most maxHistory days, so that they can be uploaded.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";

    // 0 logs nothing.
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    /**
     * One day in milliseconds. It is a long so that maxHistory * DAY_MILLIS is computed in long
     * arithmetic; 3 days gives 259,200,000.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String BOX_LINE = "═══════════════════════════════════════════════";

    /**
     * Records that passed the level filter, appended as they are made, so the list runs oldest
     * first.
     */
    private static final List<Record> records = new ArrayList<>();
    /**
     * A message is kept only if its level is at most this value. The default VERBOSE keeps every
     * level, and 0 keeps none.
     */
    private static int logLevel = LOG_LEVEL_VERBOSE;
    /**
     * Records older than this many days before now are dropped by prune.
     */
    private static int maxHistory = 3;

    /**
     * The shared entry point for the library's code; for example, logger.warn("x") logs x at
     * WARNING.
     */
    public static final Logger logger = new Logger();

    private static class Record {
        final long time;
        final int level;
        final String text;

        Record(long time, int level, String text) {
            this.time = time;
            this.level = level;
            this.text = text;
        }

        @Override
        public String toString() {
            // The trailing Z is a literal in the pattern, so the time zone must be set to UTC for
            // the printed time to match it.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Indexed by level, so index 0 lines up with the off level.
            String[] names = {"OFF", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE"};
            return format.format(new Date(time)) + " " + names[level] + " " + text;
        }
    }

    public static class Logger {
        public void info(String message) {
            log(LOG_LEVEL_INFO, message, null);
        }

        public void debug(String message) {
            log(LOG_LEVEL_DEBUG, message, null);
        }

        public void debug(String message, Throwable error) {
            log(LOG_LEVEL_DEBUG, message, error);
        }

        public void warn(String message) {
            log(LOG_LEVEL_WARNING, message, null);
        }

        public void error(String message) {
            log(LOG_LEVEL_ERROR, message, null);
        }

        public void error(String message, Throwable error) {
            log(LOG_LEVEL_ERROR, message, error);
        }
    }

    private static void log(int level, String message, Throwable error) {
        // The filter runs before any formatting, so dropped messages cost nothing. For example,
        // with logLevel INFO (3), a debug (4) call returns here.
        if (level > logLevel) {
            return;
        }
        // The stack trace becomes part of the text that is both printed and stored.
        String text = (error == null) ? message : message + "\n" + Log.getStackTraceString(error);
        switch (level) {
            case LOG_LEVEL_ERROR:
                Log.e(TAG, text);
                break;
            case LOG_LEVEL_WARNING:
                Log.w(TAG, text);
                break;
            case LOG_LEVEL_INFO:
                Log.i(TAG, text);
                break;
            // DEBUG and any other unmatched level go to Log.d.
            default:
                Log.d(TAG, text);
        }
        // Pruning on every append keeps the list bounded by age rather than by count.
        synchronized (records) {
            records.add(new Record(System.currentTimeMillis(), level, text));
            prune();
        }
    }

    private static void prune() {
        // The cutoff is now minus maxHistory days; with 3 days it is 259,200,000 ms before now.
        long oldest = System.currentTimeMillis() - maxHistory * DAY_MILLIS;
        // Because the list is oldest first, stopping at the first record young enough keeps all
        // later, newer records.
        while (!records.isEmpty() && records.get(0).time < oldest) {
            records.remove(0);
        }
    }

    /**
     * The new level applies to the next message; records already stored are not filtered again.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        synchronized (records) {
            // Lowering the window prunes at once instead of waiting for the next message.
            maxHistory = days;
            prune();
        }
    }

    /**
     * Builds the top of a box: a blank line, the top border, the title row and a divider, each
     * ending in a newline.
     */
    public static String header(String title) {
        return "\n╔" + BOX_LINE + "\n║ " + title + "\n╠" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /**
     * Only adds a prefix; pass the result to logger to record it.
     */
    public static String error(String message) {
        return "‼️  " + message;
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    /**
     * Empties the stored records only; output already sent to android.util.Log is unaffected.
     */
    public static void destroyLog() {
        synchronized (records) {
            records.clear();
        }
    }

    /**
     * Posts the records that the query selects to url as text, one record a line, off the
     * caller's thread.
     */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // The body is built on the caller's thread under the lock, so the upload sends a snapshot
        // and later messages cannot change it.
        final StringBuilder body = new StringBuilder();
        synchronized (records) {
            for (Record record : records) {
                // Both ends of the query range are inclusive.
                if (record.time >= query.getStart() && record.time <= query.getEnd()) {
                    body.append(record).append('\n');
                }
            }
        }
        // The network work runs on the library's thread pool, so the callback is invoked from a
        // pool thread, not the caller's.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // A missing url is reported through the callback, like the HTTP failures below,
                // rather than thrown.
                if (url == null || url.isEmpty()) {
                    callback.onFailure("no url");
                    return;
                }
                try {
                    int status = BackgroundGeolocation.post(url, "text/plain", body.toString());
                    // Any 2xx status counts as success; a 500, for example, reports "HTTP status
                    // 500".
                    if (status >= 200 && status < 300) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("HTTP status " + status);
                    }
                } catch (IOException e) {
                    callback.onFailure(e.toString());
                }
            }
        });
    }
}
