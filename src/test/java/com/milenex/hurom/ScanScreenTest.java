/*
 * Drives the scan screen through AppDriver the way a user meets it: each test starts from a fresh
 * app and launches the screen from the launcher, having first set permissions, the location
 * agreement and GPS. Most tests reach the live camera state through scanning(), which arranges all
 * three before the launch and only then readies the surface. Results are read back through
 * Robolectric shadows, SharedPreferences, the ResultState statics and, where nothing else exposes
 * them, private fields read by reflection.
 */
package com.milenex.hurom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.milenex.hurom.history.HistoryActivity;
import com.milenex.hurom.popup.infoPopup;
import com.milenex.hurom.result.ResultState;
import com.milenex.hurom.result.ResultWebChromActivity;
import com.milenex.hurom.scan.ScanActivity;
import com.milenex.hurom.scan.ScanSurfaceView;
import com.milenex.hurom.webviews.AdvertisePageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.util.CharTable;
import app.util.DeviceHelper;

/** The scan screen's jobs, each from the launcher on, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        // Points the server setting at port 1 on the local host; ScanToResultTest shows that this
        // property's value is what the app stores under the h_u preference.
        System.setProperty("detndk.server", "http://127.0.0.1:1");
    }

    /** Permissions granted, the agreement given, GPS on with a fix at 37.5, 127.25, the camera running. */
    private ScanActivity scanning() throws Exception {
        AppDriver.grantScanPermissions();
        AppDriver.agreeToLocationService();
        AppDriver.gps(true, AppDriver.fix(37.5, 127.25));
        ScanActivity scan = AppDriver.startScanFromLauncher();
        AppDriver.surfaceReady(scan);
        return scan;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so a name
        // that is declared higher up throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static Bitmap firstFrame(ImageView view) {
        // Throws ClassCastException unless the view's background is an AnimationDrawable whose
        // first frame is a BitmapDrawable.
        AnimationDrawable animation = (AnimationDrawable) view.getBackground();
        return ((BitmapDrawable) animation.getFrame(0)).getBitmap();
    }

    @Test
    public void deniedPermissionsCloseScreenAndGrantedOnesBuildIt() throws Exception {
        ScanActivity scan = AppDriver.startScanFromLauncher();
        // The screen asks for camera, fine location and phone state in one request, in that order.
        String[] asked = shadowOf(scan).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE}, asked);

        // A single denial among the three answers is enough to show the denied toast and finish
        // the screen.
        scan.onRequestPermissionsResult(scan.permissionRequestCode, asked, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(scan.getString(R.string.denied), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());

        ScanActivity again = AppDriver.startScanFromLauncher();
        AppDriver.grantScanPermissions();
        // new int[3] holds three zeros, and PERMISSION_GRANTED is 0, so this answers granted for
        // all three; the screen then toasts agree and builds its surface view.
        again.onRequestPermissionsResult(again.permissionRequestCode, asked, new int[3]);
        assertEquals(again.getString(R.string.agree), ShadowToast.getTextOfLatestToast());
        assertTrue(again.findViewById(R.id.surfaceview) instanceof ScanSurfaceView);
    }

    @Test
    public void agreementIsAskedUntilAgreedAndCancelEndsApp() throws Exception {
        // GPS has a fix but the agreement is not yet stored, so the agreement dialog is the latest
        // dialog on launch.
        AppDriver.grantScanPermissions();
        AppDriver.gps(true, AppDriver.fix(37.5, 127.25));
        ScanActivity scan = AppDriver.startScanFromLauncher();
        Dialog agreement = latestDialog();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.btn_agree).performClick();
        AppDriver.idle();
        // Agreeing stores the string "true" and starts GPS updates, which shows up as a registered
        // GPS listener.
        assertEquals("true", AppDriver.prefs().getString("gps_service_agreement", ""));
        assertFalse(agreement.isShowing());
        LocationManager lm = (LocationManager) scan.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // Removing the key makes the next launch ask again, even though the user agreed earlier.
        AppDriver.prefs().edit().remove("gps_service_agreement").commit();
        ScanActivity next = AppDriver.startScanFromLauncher();
        SecurityManager before = System.getSecurityManager();
        // System.exit cannot run inside the test JVM, so this manager turns it into a
        // SecurityException carrying the status; the empty checkPermission lets every other check
        // pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            latestDialog().findViewById(R.id.btn_cancel).performClick();
        } catch (SecurityException expected) {
            // Cancel exits with status 0; if no exception is thrown the assertion is skipped, but
            // the finishing check below still has to hold.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so that later tests get the original manager back even when the
            // click fails.
            System.setSecurityManager(before);
        }
        assertTrue(next.isFinishing());
    }

    @Test
    public void gpsOffShowsGpsPopupWithSettingsAndClose() throws Exception {
        AppDriver.grantScanPermissions();
        AppDriver.agreeToLocationService();
        AppDriver.gps(false, null);
        ScanActivity scan = AppDriver.startScanFromLauncher();
        Dialog popup = latestDialog();
        assertEquals(scan.getString(R.string.title_dis_gps), ((TextView) popup.findViewById(R.id.gps_title)).getText().toString());

        popup.findViewById(R.id.btn_setting).performClick();
        // Settings opens the system location source settings and closes the popup.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(scan).getNextStartedActivity().getAction());
        assertFalse(popup.isShowing());

        // The popup is shown again so that its close button can be clicked; close finishes the
        // screen.
        popup.show();
        popup.findViewById(R.id.btn_close_popup).performClick();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void searchingGpsShowsLoadingPopupThenFailsAfterFifteenSeconds() throws Exception {
        AppDriver.grantScanPermissions();
        AppDriver.agreeToLocationService();
        // GPS is on but has no fix, which keeps the screen in its searching state with the loading
        // popup.
        AppDriver.gps(true, null);
        ScanActivity scan = AppDriver.startScanFromLauncher();
        Dialog loading = latestDialog();
        assertEquals(scan.getString(R.string.txt_scan_gpsload_content),
                ((TextView) loading.findViewById(R.id.gps_content)).getText().toString());

        // the screen measures the 15 s on the wall clock, polling every 500 ms of its looper
        long end = System.currentTimeMillis() + 20000;
        // Each pass advances the looper by 500 ms and lets real time run on by 250 ms, giving up
        // after 20 s of wall time; the failure alert is expected only after 15 s.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            AppDriver.idleFor(500);
            Thread.sleep(250);
        }
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scan.getString(R.string.gps_failed), shadowOf(failed).getMessage().toString());
        // Confirming the failure alert finishes the screen.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void fixIsKeptAndQrButtonOpensInfoPopupWithBothCoordinates() throws Exception {
        ScanActivity scan = scanning();
        ScanSurfaceView surface = (ScanSurfaceView) scan.findViewById(R.id.surfaceview);
        // Autofocus requested on the surface's camera shows that scanning has started once the fix
        // is in.
        assertTrue(shadowOf(surface.camera).hasRequestedAutoFocus());

        scan.findViewById(R.id.qr_btn).performClick();
        Intent popup = shadowOf(scan).getNextStartedActivity();
        assertEquals(infoPopup.class.getName(), popup.getComponent().getClassName());
        // getDoubleExtra defaults to 0 and the delta is 0, so the coordinates must match exactly.
        assertEquals(37.5, popup.getDoubleExtra("gps_lat", 0), 0);
        assertEquals(127.25, popup.getDoubleExtra("gps_lon", 0), 0);
    }

    @Test
    public void scanWithDefaultsVibratesAndRings() throws Exception {
        ScanActivity scan = scanning();
        assertTrue(scan.findViewById(R.id.btn_ring).isSelected());
        assertTrue(AppDriver.prefs().getBoolean("set_vib", false));
        // Reads the private soundPlayer field and then its soundPool, so the test can ask the
        // SoundPool shadow which sounds were played.
        Object soundPool = field(field(scan, "soundPlayer"), "soundPool");

        Intent result = AppDriver.scanFrame(scan, (ScanSurfaceView) scan.findViewById(R.id.surfaceview), "geo:35.1796,129.0756");

        assertEquals(ResultWebChromActivity.class.getName(), result.getComponent().getClassName());
        // A geo text is expected to come through as scan type 3.
        assertEquals(3, ResultState.scanType);
        assertEquals("geo:35.1796,129.0756", ResultState.scannedText);
        // With the defaults the vibrator runs for 500 ms and the dingdong sound is played.
        assertEquals(500, shadowOf((Vibrator) scan.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(shadowOf((android.media.SoundPool) soundPool).wasResourcePlayed(R.raw.dingdong));
    }

    @Test
    public void wideModeSwitchesAnimationAndTurnsTagIntoTypeSix() throws Exception {
        ScanActivity scan = scanning();
        ImageView animation = (ImageView) scan.findViewById(R.id.img_amin);
        Bitmap frame = firstFrame(animation);
        // In normal mode the first frame's corner pixel is opaque with a fixed colour while its
        // centre is fully transparent (0).
        assertEquals(0xFF00C853, frame.getPixel(0, 0));
        assertEquals(0, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

        // Wide mode selects and disables its own button and enables the normal button, so each
        // mode can be chosen only when it is not already active.
        scan.findViewById(R.id.btn_wide).performClick();
        assertTrue(scan.findViewById(R.id.btn_wide).isSelected());
        assertFalse(scan.findViewById(R.id.btn_wide).isEnabled());
        assertTrue(scan.findViewById(R.id.btn_normal).isEnabled());
        assertEquals(0xFF2962FF, firstFrame(animation).getPixel(0, 0));

        // The same kind of srno tag that comes out as type 2 in ScanToResultTest comes out as type
        // 6 once wide mode is on.
        AppDriver.scanFrame(scan, (ScanSurfaceView) scan.findViewById(R.id.surfaceview), "srno=HT55");
        assertEquals(6, ResultState.scanType);
    }

    @Test
    public void togglesChangeStateAndRingAndVibrateAreStored() throws Exception {
        AppDriver.grantScanPermissions();
        ScanActivity opening = AppDriver.startScanFromLauncher();
        opening.findViewById(R.id.btn_flash).performClick(); // before the camera is open
        assertTrue(opening.findViewById(R.id.btn_flash).isSelected());

        // scanning() launches a second screen; this one is the one with an open camera.
        ScanActivity scan = scanning();
        ScanSurfaceView surface = (ScanSurfaceView) scan.findViewById(R.id.surfaceview);
        scan.findViewById(R.id.btn_flash).performClick();
        assertTrue(scan.findViewById(R.id.btn_flash).isSelected());
        // With the camera open, the flash button sets the camera's flash mode to torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, surface.camera.getParameters().getFlashMode());
        scan.findViewById(R.id.btn_ring).performClick();
        scan.findViewById(R.id.btn_vib).performClick();
        // Turning ring and vibrate off is stored straight away as false under set_ring and
        // set_vib.
        assertFalse(AppDriver.prefs().getBoolean("set_ring", true));
        assertFalse(AppDriver.prefs().getBoolean("set_vib", true));

        // With both off, a successful scan neither vibrates nor plays dingdong, yet still sets
        // first_vib to true.
        AppDriver.scanFrame(scan, surface, "tel:0101234");
        assertFalse(shadowOf((Vibrator) scan.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(shadowOf((android.media.SoundPool) field(field(scan, "soundPlayer"), "soundPool"))
                .wasResourcePlayed(R.raw.dingdong));
        assertTrue(AppDriver.prefs().getBoolean("first_vib", false));

        // A later launch reads the stored settings, so both buttons come up unselected.
        ScanActivity later = scanning();
        assertFalse(later.findViewById(R.id.btn_ring).isSelected());
        assertFalse(later.findViewById(R.id.btn_vib).isSelected());
    }

    @Test
    public void noResultWithinFifteenSecondsOpensInfoPopup() throws Exception {
        ScanActivity scan = scanning();
        // A frame with no code gives no result intent.
        assertEquals(null, AppDriver.scanFrame(scan, (ScanSurfaceView) scan.findViewById(R.id.surfaceview), null));
        // 15100 ms of looper time is just past the 15 s limit, after which the screen opens the
        // info popup with the current fix.
        AppDriver.idleFor(15100);
        Intent popup = shadowOf(scan).getNextStartedActivity();
        assertEquals(infoPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(127.25, popup.getDoubleExtra("gps_lon", 0), 0);
    }

    @Test
    public void historyButtonStopsPreviewAndOpensHistory() throws Exception {
        ScanActivity scan = scanning();
        ScanSurfaceView surface = (ScanSurfaceView) scan.findViewById(R.id.surfaceview);
        scan.findViewById(R.id.history_btn).performClick();
        // The history button stops the camera preview before it opens the history screen.
        assertFalse(shadowOf(surface.camera).isPreviewing());
        assertEquals(HistoryActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportButtonOpensCheckPageOnlineAndNetworkDialogOffline() throws Exception {
        ScanActivity scan = scanning();
        scan.findViewById(R.id.reportBtn).performClick();
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertEquals(AdvertisePageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(scan.getString(R.string.hiddentag_check_url), page.getStringExtra("url"));
        assertEquals("check_landing", page.getStringExtra("check_landing"));
        // The param extra is passed through CharTable.encode and must come out as this readable
        // query, whose uniq value is the device's phone state id.
        assertEquals("type=0&g=62@4,872@74&uniq=" + DeviceHelper.getInstance(scan).getPhoneStateId()
                + "&app_gubun=8&lang=en&server_gubun=2&reg_gubun=1", CharTable.encode(scan, page.getStringExtra("param")));

        ConnectivityManager cm = (ConnectivityManager) scan.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the same button show the network check alert instead
        // of opening a page.
        shadowOf(cm).setActiveNetworkInfo(null);
        scan.findViewById(R.id.reportBtn).performClick();
        assertEquals(scan.getString(R.string.please_chek_network),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void brandButtonsOpenTheirSites() throws Exception {
        ScanActivity scan = scanning();
        scan.findViewById(R.id.hurom_kr_btn).performClick();
        // The Korean brand button and the global brand button each start a view intent for their
        // own site.
        assertEquals("http://www.brand-kr.example", shadowOf(scan).getNextStartedActivity().getDataString());
        scan.findViewById(R.id.hurom_global_btn).performClick();
        Intent global = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, global.getAction());
        assertEquals("http://www.brand-global.example/", global.getDataString());
    }

    @Test
    public void backShowsExitDialogAndCancelKeepsScanning() throws Exception {
        ScanActivity scan = scanning();
        // The back key opens the exit alert; choosing negative dismisses it and the screen stays
        // open.
        scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scan.getString(R.string.scan_activity_exit), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertFalse(exit.isShowing());
        assertFalse(scan.isFinishing());

        // onBackPressed leads to the same exit alert, not to finishing.
        scan.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(scan.isFinishing());
    }

    /** Keeps the camera that the app opens, so a test can see whether it was released. */
    @Implements(Camera.class)
    public static class ShadowKeptCamera extends ShadowCamera {
        /**
         * Static, so it keeps the camera from the most recent open() call in this JVM until the
         * next open replaces it.
         */
        static Camera opened;

        @Implementation
        protected static Camera open() {
            // Calls the stock shadow's open so that the camera behaves as usual and is only
            // recorded here.
            opened = ShadowCamera.open();
            return opened;
        }
    }

    @Test
    @Config(shadows = ShadowKeptCamera.class)
    public void cameraIsReleasedWhenItsSetupFails() throws Exception {
        AppDriver.grantScanPermissions();
        ScanActivity scan = AppDriver.startScanFromLauncher();
        ShadowCamera.clearCameraInfo(); // no back camera: its orientation can't be read
        ScanSurfaceView surface = (ScanSurfaceView) scan.findViewById(R.id.surfaceview);
        // Calling surfaceCreated directly runs the camera setup, which cannot read the back
        // camera's orientation once the info is cleared.
        surface.surfaceCreated(surface.getHolder());
        // The failed setup leaves the field null and releases the camera that was opened.
        assertEquals(null, surface.camera);
        assertTrue(shadowOf(ShadowKeptCamera.opened).isReleased());
    }

    @Test
    public void exitCancelledWhileGpsSearchesStillStartsScanningOnTheFix() throws Exception {
        AppDriver.grantScanPermissions();
        AppDriver.agreeToLocationService();
        AppDriver.gps(true, null);
        ScanActivity scan = AppDriver.startScanFromLauncher();
        ScanSurfaceView surface = AppDriver.surfaceReady(scan);
        Dialog searching = latestDialog();
        // Cancelling the exit alert while the search popup is up must not stop the screen from
        // going on when a fix comes in.
        scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.gps(true, AppDriver.fix(37.5, 127.25));
        // 600 ms is enough looper time for the new fix to close the search popup and start
        // autofocus.
        AppDriver.idleFor(600);
        assertFalse(searching.isShowing());
        assertTrue(shadowOf(surface.camera).hasRequestedAutoFocus());
    }

    @Test
    public void tipTextCyclesThroughThreeTips() throws Exception {
        ScanActivity scan = scanning();
        TextView tip = (TextView) scan.findViewById(R.id.txt_scan_tip);
        String[] seen = new String[4];
        for (int i = 0; i < 4; i++) {
            // The reads fall at 3.1, 9.2, 15.3 and 21.4 s: the first tip shows by 3 s and the tip
            // changes every 6 s after that, so the fourth read is back at tip 1.
            AppDriver.idleFor(i == 0 ? 3100 : 6100);
            seen[i] = tip.getText().toString();
        }
        assertArrayEquals(new String[]{scan.getString(R.string.txt_scan_tip1), scan.getString(R.string.txt_scan_tip2),
                scan.getString(R.string.txt_scan_tip3), scan.getString(R.string.txt_scan_tip1)}, seen);
    }
}
