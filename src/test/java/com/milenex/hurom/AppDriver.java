/*
 * Static helpers that reset process-wide state, route the app's network to a local TagService,
 * fake permissions, GPS and the camera through Robolectric shadows, and drive the app from its
 * launcher to the result screen. Most steps idle the main looper so that queued handler work and
 * activity starts run before the caller checks. nextStarted and waitUntil poll with 20 ms sleeps
 * because decoding and network answers come from other threads. scanToResult shows the order that
 * is needed: permissions, location agreement and GPS before the launcher, and the surface before
 * any frame.
 */
package com.milenex.hurom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milenex.hurom.scan.ScanActivity;
import com.milenex.hurom.scan.ScanSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Drives the app the way Android and a user would: the launcher intent, granted permissions, a
 * location fix, the camera surface and its preview frames.
 */
public final class AppDriver {
    /**
     * Used both as the surface size given to surfaceChanged and as the dimensions of the NV21
     * buffers that qrFrame builds.
     */
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;

    private AppDriver() {
    }

    /** Clears the app's singletons and last scan, which outlive one test's application. */
    public static void freshApp() throws Exception {
        // Uses reflection on private static fields named instance; renaming one in those classes
        // makes this throw NoSuchFieldException, and every setup that calls it then fails.
        for (Class<?> c : new Class<?>[]{app.util.DeviceHelper.class, app.history.HistoryDbHelper.class,
                app.util.AnalyticsManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field id = app.util.DeviceHelper.class.getDeclaredField("androidId");
        id.setAccessible(true);
        id.set(null, "");
        // The static last post of ShadowPostingWebView is cleared so a check never sees the
        // previous test's request.
        ShadowPostingWebView.lastPostUrl = null;
        ShadowPostingWebView.lastPostData = null;
        // A fixed Android id makes DeviceHelper's ids repeatable; DeviceAndCollectionsTest
        // decrypts the device key back to ANDROID_ID.
        android.provider.Settings.Secure.putString(app().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** This device's Android id. */
    public static final String ANDROID_ID = "a1b2c3d4e5f60789";

    /** Starts the tag service stand-in, which the app reaches directly and, for its fixed hosts, as proxy. */
    public static tagservice.TagService startService() throws Exception {
        // Port 0 is passed, and port() then supplies the port used in every URL below.
        tagservice.TagService service = new tagservice.TagService(0);
        String base = "http://127.0.0.1:" + service.port();
        // Both properties get the same base, so nothing here depends on which of the two the app
        // uses.
        System.setProperty("detndk.server", base);
        System.setProperty("detndk.backup", base);
        // These are the standard JVM proxy properties that HttpURLConnection honours, so
        // plain-http requests to any host are sent to the service.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
        return service;
    }

    /** Sends a post as the WebView would and returns the page's alert() text, or null. */
    public static String postForAlert(String url, String data) throws Exception {
        // Only the first match counts; the greedy group runs to the last closing quote and
        // parenthesis on that line, since . stops at line breaks.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(data.getBytes("UTF-8"));
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("alert\\(\"(.*)\"\\)").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    /** Waits, idling the main looper, until the condition holds or the time is up. */
    public static boolean waitUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // The final check is returned instead of an exception, so a timeout shows up only in the
        // caller's assertion.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantScanPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    public static void agreeToLocationService() {
        // packageName + "_preferences" is the default SharedPreferences file, the same one prefs()
        // opens; commit writes the value before the launcher starts.
        app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("gps_service_agreement", "true").commit();
    }

    /** GPS on, with a fix at the given place (null: searching, no fix yet). */
    public static void gps(boolean enabled, Location fix) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        // Only the last known location is set; LocationHelper.getCurrentLocation picks it up
        // through getLastKnownLocation, and with a null fix isSearching reports true once updates
        // are requested.
        if (fix != null) {
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
    }

    public static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Starts the package's launcher activity from the intent that Android's launcher uses. */
    @SuppressWarnings("unchecked")
    public static Activity startLauncher() throws Exception {
        // Resolved from the manifest's launcher entry; a package without one gives null here and a
        // NullPointerException on the next line.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(c, launch).setup().get();
    }

    /** Idles the main looper until the activity starts another one, for at most the given time. */
    public static Intent nextStarted(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each start can be taken only
        // once.
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return next;
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> c, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The scan screen, handed over by the launcher's splash. */
    public static ScanActivity startScanFromLauncher() throws Exception {
        Intent next = nextStarted(startLauncher(), 5000);
        return start(ScanActivity.class, next).get();
    }

    /** Android's callbacks when the camera surface is created and sized, on a device with a back camera. */
    public static ScanSurfaceView surfaceReady(Activity activity) {
        // The shadow camera list gets one back-facing camera with id 0 and orientation 90, and the
        // surface callbacks are called directly because no real surface exists.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        ScanSurfaceView view = (ScanSurfaceView) activity.findViewById(R.id.surfaceview);
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, FRAME_WIDTH, FRAME_HEIGHT);
        idle();
        return view;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** An NV21 preview frame: white, with the QR code of the text in its middle. */
    public static byte[] qrFrame(String text) throws Exception {
        // NV21 is the Y plane of w*h bytes followed by w*h/2 bytes of interleaved chroma: 640*480
        // gives 307200 + 153600 = 460800 bytes. Y is filled white and chroma with the neutral 128.
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        java.util.Arrays.fill(frame, FRAME_WIDTH * FRAME_HEIGHT, frame.length, (byte) 128);
        if (text != null) {
            // For a 180 by 180 matrix the offsets are x0 = (640 - 180) / 2 = 230 and y0 = (480 -
            // 180) / 2 = 150, which centres it; only Y bytes are written, 0 for a dark module.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 180, 180);
            int x0 = (FRAME_WIDTH - m.getWidth()) / 2, y0 = (FRAME_HEIGHT - m.getHeight()) / 2;
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    frame[(y0 + y) * FRAME_WIDTH + x0 + x] = (byte) (m.get(x, y) ? 0 : 255);
                }
            }
        }
        return frame;
    }

    /** Hands one preview frame to the camera's callback and waits for the decode thread's answer. */
    public static Intent scanFrame(ScanActivity activity, ScanSurfaceView view, String text) throws Exception {
        // view.camera must be open, so surfaceReady comes first; the frame goes straight to the
        // preview callback.
        shadowOf(view.camera).invokePreviewCallback(qrFrame(text));
        return nextStarted(activity, 5000);
    }

    /** A scan of the text from the launcher on, with GPS at 37.5, 127.25: the intent of the result screen. */
    public static Intent scanToResult(String text) throws Exception {
        grantScanPermissions();
        agreeToLocationService();
        gps(true, fix(37.5, 127.25));
        ScanActivity scan = startScanFromLauncher();
        return scanFrame(scan, surfaceReady(scan), text);
    }

    /** The result a page's alert() waits on, as the WebView hands it to its WebChromeClient. */
    public static android.webkit.JsResult jsResult() throws Exception {
        // A proxy whose methods all return null implements the hidden JsResult.ResultReceiver
        // interface, so confirm and cancel on the result do nothing.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object r = java.lang.reflect.Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver},
                (proxy, method, args) -> null);
        return (android.webkit.JsResult) android.webkit.JsResult.class.getConstructor(receiver).newInstance(r);
    }

    /** The rows of the history table: save_contents by code_type. */
    public static java.util.List<String> historyRows() {
        android.database.sqlite.SQLiteDatabase db = app.history.HistoryDbHelper.getInstance(app()).getReadableDatabase();
        java.util.List<String> rows = new ArrayList<String>();
        // code_type is read as text, so each row looks like "3|Rtel:T:111;code:cknb_pub;", the
        // form that HistoryScreensTest compares.
        android.database.Cursor c = db.rawQuery("SELECT code_type, save_contents FROM history_table ORDER BY _id", null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "|" + c.getString(1));
        }
        c.close();
        db.close();
        return rows;
    }

    /** The contacts insert for Kim, the card that the history and result tests scan. */
    public static void assertKimContact(Intent insert) {
        org.junit.Assert.assertEquals(android.provider.ContactsContract.Intents.Insert.ACTION, insert.getAction());
        StringBuilder fields = new StringBuilder();
        for (String key : new String[]{android.provider.ContactsContract.Intents.Insert.NAME,
                android.provider.ContactsContract.Intents.Insert.PHONE,
                android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE,
                android.provider.ContactsContract.Intents.Insert.EMAIL,
                android.provider.ContactsContract.Intents.Insert.NOTES}) {
            fields.append(insert.getStringExtra(key)).append('|');
        }
        // Each of the five extras is followed by '|', and a missing extra appears as "null".
        org.junit.Assert.assertEquals("Kim|0101234|021234|kim@acme.example|hi|", fields.toString());
    }

    public static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The texts that a person sees under the view. */
    public static ArrayList<String> visibleTexts(View root) {
        ArrayList<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, ArrayList<String> out) {
        // A view that is not VISIBLE, including an INVISIBLE one, hides its whole subtree;
        // TextViews with empty text are skipped.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
