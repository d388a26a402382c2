/*
 * Runs one scan from launch to result: with permissions, agreement and a GPS fix in place, a frame
 * holding a srno tag must open the result screen. The result intent carries the latitude,
 * ResultState holds the scanned text, type 2 and the scan data, and the server URL set as a system
 * property ends up in the h_u preference.
 */
package com.milenex.hurom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.milenex.hurom.result.ResultState;
import com.milenex.hurom.result.ResultWebChromActivity;
import com.milenex.hurom.scan.ScanActivity;
import com.milenex.hurom.scan.ScanSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanToResultTest {
    @Test
    public void tagInFrameReachesResultScreen() throws Exception {
        // Set before the launch, so that the value is in place when the app stores it under h_u.
        System.setProperty("detndk.server", "http://127.0.0.1:18091");
        AppDriver.grantScanPermissions();
        AppDriver.agreeToLocationService();
        AppDriver.gps(true, AppDriver.fix(37.5, 127.25));
        ScanActivity scan = AppDriver.startScanFromLauncher();
        ScanSurfaceView surface = AppDriver.surfaceReady(scan);

        Intent result = AppDriver.scanFrame(scan, surface, "srno=HT0001234");

        assertEquals(ResultWebChromActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(37.5, result.getDoubleExtra("LAT", 0), 0);
        assertEquals("srno=HT0001234", ResultState.scannedText);
        // A srno tag scanned in the default mode is expected as type 2.
        assertEquals(2, ResultState.scanType);
        assertNotNull(ResultState.scanData);
        assertEquals("http://127.0.0.1:18091",
                PreferenceManager.getDefaultSharedPreferences(scan).getString("h_u", ""));
    }
}
