/*
 * The scan arrives through static ResultState fields and the LAT and LON extras. onCreate wires
 * the WebView and then calls loadResult, which builds the form body and hands it to
 * HttpConnector.checkAndSendReport. That call's message 2 comes back on the handler, which makes
 * the WebView post the body to one of two URLs. The back key, the back button and the close button
 * all end in goBack or leave.
 */
package com.milenex.hurom.result;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.network.HttpConnector;
import app.util.CharTable;
import app.util.DeviceHelper;
import app.util.PreferenceUtils;

import com.milenex.hurom.R;
import com.milenex.hurom.scan.ScanActivity;

/**
 * The result screen. It sends the scanned code to the tag service and shows the page that comes
 * back; page alerts that carry a record are stored as history by ResultWebChromeClient.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ResultWebChromActivity extends Activity {
    /**
     * Static and reassigned in every onCreate, so it refers to the bar of the most recently
     * created screen.
     */
    public static ProgressBar progressBar;

    public int qrType;
    public byte[] resultData;
    public String resultUrl;
    public int historyFlag;
    /**
     * Only leave sets it, and nothing in this class reads it.
     */
    public boolean alertsDisabled;

    private WebView webView;
    private double latitude;
    private double longitude;

    /**
     * Message 2 comes from HttpConnector.checkAndSendReport: arg1 1 means the primary service
     * answered, so the request goes there, else to the backup.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                // The backup URL is read from ScanActivity when the message arrives, while the
                // primary one was copied in onCreate.
                String url = msg.arg1 == 1 ? resultUrl : ScanActivity.resultSecond;
                PreferenceUtils.putStringPref(ResultWebChromActivity.this, "save_lang",
                        DeviceHelper.getInstance(ResultWebChromActivity.this).getLanguageCode());
                PreferenceUtils.putBooleanPref(ResultWebChromActivity.this, "save_db", true);
                webView.postUrl(url, ((String) msg.obj).getBytes());
            }
        }
    };

    private final View.OnClickListener leaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_back) {
                goBack();
            } else {
                leave();
            }
        }
    };

    public void loadResult() {
        String text = ResultState.scannedText;
        String qrContentType = (qrType == 3 || qrType == 7) ? QrContentType.detectQrType(text) : "";
        // Double.toString gives the text: 37.5 and 127.25 become "37.5,127.25", which maps to
        // "62@4,872@74"; without the extras both are 0, and "0.0,0.0" becomes "9@9,9@9".
        String g = CharTable.encode(this, latitude + "," + longitude);
        String request = "code=" + Uri.encode(text) + "&code_type=" + qrType + "&qr_type=" + qrContentType
                + "&g=" + g + "&uniq=" + DeviceHelper.getInstance(this).getPhoneStateId()
                + "&app_gubun=8&lang=" + getString(R.string.lang);
        // '=', '&', ',' and '%' are not in the table, so the pairs stay parseable, but digits
        // change everywhere, even inside Uri.encode's percent escapes, so "%20" becomes "%79".
        request = CharTable.encode(this, request);
        progressBar.setVisibility(View.VISIBLE);
        new HttpConnector(this, handler).checkAndSendReport(request);
    }

    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            leave();
        }
    }

    /**
     * ScanActivity finished itself when it showed this screen, so it is started again.
     */
    private void leave() {
        alertsDisabled = true;
        startActivity(new Intent(this, ScanActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the key keeps Activity's default back handling from finishing the screen
        // without starting ScanActivity again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        qrType = ResultState.scanType;
        resultData = ResultState.scanData;
        resultUrl = ScanActivity.resultFirst;
        latitude = getIntent().getDoubleExtra("LAT", 0);
        longitude = getIntent().getDoubleExtra("LON", 0);

        progressBar = findViewById(R.id.loading_progress);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ResultWebViewClient(this, webView));
        webView.setWebChromeClient(new ResultWebChromeClient(this, webView));
        findViewById(R.id.btn_back).setOnClickListener(leaveListener);
        findViewById(R.id.btn_close).setOnClickListener(leaveListener);

        // Runs last because the handler's answer posts into webView, which must exist by then.
        loadResult();
    }
}
