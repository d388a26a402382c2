package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    public static boolean hasPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return androidx.core.content.a_2.a(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
