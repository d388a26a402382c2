/*
 * Shows the intro layout full screen, then after a fixed delay opens ScanActivity and closes
 * itself. onCreate starts a one-shot Timer whose task performs the switch, and onDestroy cancels
 * that timer, so leaving the screen early stops the pending switch.
 */
package com.milenex.hurom.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.milenex.hurom.R;
import com.milenex.hurom.scan.ScanActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 앱 로딩창
 */
public class IntroActivity extends Activity {
    /**
     * Delay in milliseconds before the scan screen opens; 1000 gives one second.
     */
    private final int splashDelay = 1000;
    private Timer timer = null;
    private TimerTask timerTask = null;

    private void scheduleScanStart() {
        this.timer = new Timer();
        this.timerTask = new TimerTask() {
            public void run() {
                Intent mainIntent = new Intent(IntroActivity.this, ScanActivity.class);
                IntroActivity.this.startActivity(mainIntent);
                // Zero animation resources turn off the transition between the two screens.
                IntroActivity.this.overridePendingTransition(0, 0);
                IntroActivity.this.finish();
            }
        };
        this.timer.schedule(this.timerTask, this.splashDelay);
    }

    public void onBackPressed() {
        finish();
        // Back ends the whole process rather than only this screen, so the scheduled switch never
        // runs.
        System.exit(0);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.intro_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        scheduleScanStart();
    }

    @Override
    protected void onDestroy() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timerTask != null) {
            this.timerTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
