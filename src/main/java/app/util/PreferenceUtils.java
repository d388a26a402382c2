/*
 * Reads and writes boolean and string values in the app's default SharedPreferences. A missing key
 * reads as false or as the empty string, and each write is committed before the method returns.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {
    public static boolean getBooleanPref(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(key, false);
    }

    public static String getStringPref(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(key, "");
    }

    public static void putBooleanPref(Context context, String key, boolean val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, val);
        // commit writes synchronously on the calling thread, and its success result is not
        // returned to the caller.
        editor.commit();
    }

    public static void putStringPref(Context context, String key, String val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, val);
        editor.commit();
    }
}
