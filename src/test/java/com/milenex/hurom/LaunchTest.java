/*
 * Drives a cold start under Robolectric and checks the hand-over from the launcher to scanning.
 * Scan permissions are granted first. The launcher must then be the intro screen with its title
 * text, and within five seconds it must start ScanActivity and finish itself. The scan screen
 * built from that same intent must hold the camera surface, the flash button and the history and
 * report buttons.
 */
package com.milenex.hurom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;

import com.milenex.hurom.intro.IntroActivity;
import com.milenex.hurom.scan.ScanActivity;
import com.milenex.hurom.scan.ScanSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsSplashThenHandsOverToScanScreen() throws Exception {
        AppDriver.grantScanPermissions();
        Activity intro = AppDriver.startLauncher();
        assertTrue(intro instanceof IntroActivity);
        assertTrue(AppDriver.visibleTexts(intro.getWindow().getDecorView()).contains("Tag Scanner"));

        // The intro hands over on its own after a delay, so the test waits up to five seconds for
        // the next started intent rather than triggering anything.
        Intent next = AppDriver.nextStarted(intro, 5000);
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppDriver.waitUntil(intro::isFinishing, 5000));

        // The captured intent is replayed into a new ScanActivity, so the screen is built exactly
        // as the intro asked for it.
        ScanActivity scan = AppDriver.start(ScanActivity.class, next).get();
        assertTrue(scan.findViewById(R.id.surfaceview) instanceof ScanSurfaceView);
        assertTrue(scan.findViewById(R.id.btn_flash) instanceof ImageButton);
        assertNotNull(scan.findViewById(R.id.history_btn));
        assertNotNull(scan.findViewById(R.id.reportBtn));
    }
}
