/*
 * Supplies device information from one instance bound to the application context: an encrypted
 * ANDROID_ID cached in a static field, keys built from it, network and Google Play Services
 * checks, a locale-to-path code, and a network error dialog. getPhoneStateId returns the encrypted
 * id only when READ_PHONE_STATE is granted, while getDeviceKey joins that id with the serial
 * placeholder whatever the permission state.
 */
package app.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.milenex.hurom.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

public class DeviceHelper {

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private volatile static DeviceHelper instance = null;

    private Context context;
    /**
     * Static caches shared by every caller; for androidId an empty string means the value has not
     * been computed yet.
     */
    private static String serialNumber = "";
    private static String androidId = "";

    private DeviceHelper(Context context) {
        this.context = context;
    }

    /**
     * Reads ANDROID_ID, encrypts it with AesCrypto using the aes256key string resource, and keeps
     * the result in androidId, so later calls return it without reading again. If encryption
     * throws, "NULL" is stored instead and is also returned on later calls.
     */
    private String getEncryptedAndroidId(Context c) {
        if (androidId.equals("")) {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

            String tmp_androidId = "";
            if (tm != null) {
                tmp_androidId = Secure.getString(c.getContentResolver(), Secure.ANDROID_ID);

                // An id that is empty or begins with thirteen zeros is read from Secure once more.
                if (tmp_androidId.equals(null) || tmp_androidId.startsWith("0000000000000")
                        || tmp_androidId.equals("")) {
                    tmp_androidId = Secure.getString(c.getContentResolver(), Secure.ANDROID_ID);
                }
            } else {
                tmp_androidId = Secure.getString(c.getContentResolver(), Secure.ANDROID_ID);
            }

            try {
                androidId = AesCrypto.encrypt(tmp_androidId, c.getString(R.string.aes256key));
            } catch (Exception e) {
                e.printStackTrace();
                androidId = "NULL";
            }
        }
        return androidId;
    }

    public static DeviceHelper getInstance(Context context) {
        if (DeviceHelper.instance == null) {
            synchronized (DeviceHelper.class) {
                if (DeviceHelper.instance == null) {
                    // The application context is stored so that the singleton does not keep an
                    // activity alive.
                    DeviceHelper.instance = new DeviceHelper(context.getApplicationContext());
                }
            }
        }
        return DeviceHelper.instance;
    }

    /**
     * True only when the active network is mobile or Wi-Fi; other network types, such as Ethernet,
     * give false.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        boolean isMobileAvailable;
        // With no active network, info is null, getType throws, and the catch turns that into
        // false.
        try {
            isMobileAvailable = info.getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (Exception e) {
            isMobileAvailable = false;
        }
        // to cope with event of network failure
        boolean isWifiAvailable;
        try {
            isWifiAvailable = info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            isWifiAvailable = false;
        }
        return isMobileAvailable || isWifiAvailable;
    }

    public boolean isGooglePlayAvailable() {
        // Any status other than SUCCESS, including one the user could resolve by updating, counts
        // as unavailable.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    public String getSerialNumber(Context c) {
        // Always returns "NULL", so every device key ends in "_NULL".
        serialNumber = "NULL";
        return serialNumber;
    }

    /**
     * Maps the default locale to a path code, e.g. "ja_JP" gives "jp", "en_US" gives "en",
     * "zh_CN_#Hans" and "zh_CN" give "cn", "zh_TW_#Hant" and "zh_TW" give "tw". The script is
     * checked before the country.
     */
    public String getLanguageCode() {
        String languagePath = null;
        String tmp_languageCode = Locale.getDefault().toString();

        if (tmp_languageCode.contains("_")) {
            String[] tmp_local = tmp_languageCode.split("_");

            boolean isChineseHans = tmp_languageCode.toLowerCase(Locale.US).contains("hans");
            boolean isChineseHant = tmp_languageCode.toLowerCase(Locale.US).contains("hant");

            // The check runs on the whole locale string, not only on its language part.
            if (tmp_languageCode.contains("ja")) {
                languagePath = "jp";
            } else if (tmp_languageCode.contains("zh")) {
                if (isChineseHans) {
                    languagePath = "cn";
                } else if (isChineseHant) {
                    languagePath = "tw";
                } else if (tmp_languageCode.toLowerCase(Locale.US).contains("cn")) {
                    languagePath = "cn";
                } else if (tmp_languageCode.toLowerCase(Locale.US).contains("tw")) {
                    languagePath = "tw";
                } else {
                    // A Chinese locale with no script and neither cn nor tw, such as "zh_HK",
                    // falls back to "zh".
                    languagePath = "zh";
                }
            } else {
                // Any other locale keeps only its language, so "fr_FR" gives "fr".
                languagePath = tmp_local[0].toLowerCase(Locale.US);
            }
        } else {
            // A bare language code is used as it is, except for zh and ja, so "ko" gives "ko".
            if (tmp_languageCode.equals("zh")) languagePath = "cn";
            else if (tmp_languageCode.equals("ja")) languagePath = "jp";
            else languagePath = tmp_languageCode;
        }
        return languagePath;
    }

    public String getPhoneStateId() {
        return PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE) ?
                getEncryptedAndroidId(context) : "1_NULL_NULL";
    }

    /**
     * The key has the form "1_" plus the encrypted id plus "_NULL".
     */
    public String getDeviceKey() {
        return "1_" + getEncryptedAndroidId(context) + "_" + getSerialNumber(context);
    }

    /**
     * Builds the dialog on the context passed in, not on the stored application context, so the
     * caller must pass one that can host a dialog.
     */
    public void showNetworkErrorDialog(final Context context) {
        AlertDialog.Builder builder;
        // If Android 4.0 and above, use a device default theme for AlertDialog
        // Else use default theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API 23 and above gets the light device-default alert theme, and API 14 to 22 gets
            // the dark one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            }
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setMessage(R.string.please_chek_network);
        builder.setTitle(R.string.network_connect_check);
        // Because the dialog is not cancelable, neither back press nor an outside touch closes it;
        // only OK does.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });

        // A failure to show the dialog is only logged
        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
