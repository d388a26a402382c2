/*
 * Process-wide static settings and counters: an LG brand flag, send, hit and fail counts, layout
 * dimensions, and a 20-second timeout.
 */
package app.util;

import android.os.Build;

import java.util.Locale;

public class DeviceConfig {
    /**
     * The brand is lowercased and its spaces removed first, so "LG Electronics" becomes
     * "lgelectronics" and matches.
     */
    public final static boolean isLgDevice = (Build.BRAND.toLowerCase(Locale.US).replace(" ", "").contains("lg"));

    public static int sendCount = 0;
    public static int hitCount = 0;
    public static int failCount = 0;
    public static int layoutHeight;
    public static int layoutWidth;

    public static int timeoutMillis = 20000;
}
