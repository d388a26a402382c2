/*
 * Writes debug messages to the error log under a prefixed tag, but only through logIfEnabled with
 * true; log and logTagged pass false and print nothing.
 */
package app.util;

import android.util.Log;

public class Logger {

    public static void log(String msg) {
        logTagged("", msg);
    }

    public static void logTagged(String tag, String msg) {
        logIfEnabled(false, tag, msg);
    }

    public static void logIfEnabled(boolean isEnabled, String tag, String msg) {
        if (isEnabled) {
            Log.e("ACME_DBG_" + tag, msg);
        }
    }
}
