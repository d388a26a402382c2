/*
 * Prints, rather than asserts, what the launcher screen, the splash's next activity, the scan
 * screen and its dialog show; main runs it through JUnitCore and prints only failure traces. It
 * needs the splash to start another activity within 5 s and the scan screen to have requested
 * permissions while starting.
 */
package com.milenex.hurom;

import android.app.Activity;
import android.content.Intent;

import com.milenex.hurom.scan.ScanActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts the app under Robolectric as Android does, from its launcher intent, and prints what each
 * screen shows: the splash, then the scan screen once the permissions it asks for are granted.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        for (Failure f : JUnitCore.runClasses(AppStart.class).getFailures()) {
            System.out.println(f.getTrace());
        }
        // The exit code is 0 whether or not the run failed.
        System.exit(0);
    }

    @Test
    public void start() throws Exception {
        Activity intro = AppDriver.startLauncher();
        System.out.println("launcher: " + intro.getClass().getSimpleName() + " shows "
                + AppDriver.visibleTexts(intro.getWindow().getDecorView()));
        Intent next = AppDriver.nextStarted(intro, 5000);
        System.out.println("after the splash: " + next.getComponent().getShortClassName());

        ScanActivity scan = AppDriver.start(ScanActivity.class, next).get();
        System.out.println("scan screen asks for: " + Arrays.toString(
                org.robolectric.Shadows.shadowOf(scan).getLastRequestedPermission().requestedPermissions));
        AppDriver.grantScanPermissions();
        // Permissions are granted in the shadow first; the zero-filled int array reads as
        // PERMISSION_GRANTED, which is 0, for every entry.
        scan.onRequestPermissionsResult(scan.permissionRequestCode, new String[3], new int[3]);
        AppDriver.idle();
        System.out.println("scan screen shows " + AppDriver.visibleTexts(scan.getWindow().getDecorView()));
        // getLatestDialog returns null when no dialog was shown, and the next line would then
        // fail.
        android.app.Dialog popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("popup shows " + AppDriver.visibleTexts(popup.getWindow().getDecorView()));
    }
}
