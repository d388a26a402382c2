/*
 * Checks how ResultWebChromActivity's WebViewClient routes links followed from the result page.
 * setUp points ScanActivity's static result addresses at the local service and fills ResultState
 * with a scanned code. It then waits until the activity has made its first result post, so each
 * test starts from a loaded page. follow asserts that the client claimed a URL and returns the
 * intent it started. The cases cover vcard, tel, mail and SMS links, store and file links, result
 * URLs kept in the WebView, a messenger intent with a store fallback, and the SSL error popup.
 */
package com.milenex.hurom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milenex.hurom.result.ResultState;
import com.milenex.hurom.result.ResultWebChromActivity;
import com.milenex.hurom.scan.ScanActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tagservice.TagService;

/** Links followed from the result page, routed by ResultWebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class ResultLinksTest {
    @Rule
    public final ServiceRule services = new ServiceRule();
    private TagService service;
    private String base;
    private ResultWebChromActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.grantScanPermissions();
        service = services.service;
        base = services.base;
        // The statics are set before the activity starts, so its first post goes to the local
        // service; all three point there.
        ScanActivity.resultFirstKey = base;
        ScanActivity.resultFirst = base + "/mobile_result.asp";
        ScanActivity.resultSecond = base + "/mobile_result.asp";
        ResultState.scannedText = "srno=HT42";
        ResultState.scanType = 2;
        activity = AppDriver.start(ResultWebChromActivity.class, new Intent()).get();
        webView = (WebView) activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        // The wait's result is not asserted; it only lets the initial post land before the client
        // is exercised.
        AppDriver.waitUntil(() -> ShadowPostingWebView.lastPostUrl != null, 5000);
    }

    private Intent follow(String url) {
        // true means the client handled the URL itself. getNextStartedActivity then returns what
        // it launched, or null if nothing was started.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void vcardLinkAsksThenSavesContact() {
        // A vcard: link is handled by asking first; only the positive button leads to an
        // insert-contact intent, whose fields AppDriver.assertKimContact checks.
        assertTrue(client.shouldOverrideUrlLoading(webView, "vcard:N:Kim;TEL:021234;EMAIL:kim@acme.example;NOTE:hi;H:0101234"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.history_detail_save_address), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the main looper, so work posted by the button handler finishes before the
        // started intent is read.
        AppDriver.idle();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        AppDriver.assertKimContact(insert);
    }

    @Test
    public void telMailAndSmsLinksBecomeTheirIntents() {
        assertEquals("tel:0101234", follow("tel:0101234").getDataString());
        assertEquals("mailto:kim@acme.example", follow("mailto:kim@acme.example").getDataString());
        // smsto:number:body is split at the second colon into the data smsto:number and the extra
        // sms_body. An sms:number;body link uses a semicolon instead and is rewritten to the smsto
        // scheme.
        Intent smsto = follow("smsto:0101234:hello");
        assertEquals(Intent.ACTION_SENDTO, smsto.getAction());
        assertEquals("smsto:0101234", smsto.getDataString());
        assertEquals("hello", smsto.getStringExtra("sms_body"));
        Intent sms = follow("sms:0105555;hi there");
        assertEquals("smsto:0105555", sms.getDataString());
        assertEquals("hi there", sms.getStringExtra("sms_body"));
    }

    @Test
    public void storeAndFileLinksGoToViewer() {
        // Market links and links ending in .PDF or .apk, in either case, open as ACTION_VIEW with
        // the URL unchanged.
        for (String url : new String[]{"market://details?id=x.y", "http://f.example/manual.PDF", "http://f.example/app.apk"}) {
            Intent view = follow(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        shadowOf(AppDriver.app()).checkActivities(true); // no store and no viewer on this device
        // With nothing able to resolve them, a PDF resource load must not throw and a market link
        // still counts as handled, yet no activity is recorded as started.
        client.onLoadResource(webView, "http://f.example/manual.pdf");
        assertEquals(null, follow("market://details?id=x.y"));
    }

    @Test
    public void resultPagesLoadInWebViewAndQrDoReloadsResult() throws Exception {
        // Result pages, including ones with percent escapes, are loaded into the WebView exactly
        // as given, not decoded.
        for (String url : new String[]{base + "/otherQR.jsp?x=100%", base + "/otherQR.do?y=2",
                base + "/mobile_result.asp?code=a%26b%3D1%2B2"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        }
        // Cleared so the wait below only sees the post that the qr.do link triggers.
        ShadowPostingWebView.lastPostUrl = null;
        // A qr.do link is not loaded directly; it is re-posted to the same URL with its escapes
        // kept.
        assertTrue(client.shouldOverrideUrlLoading(webView, base + "/qr.do?code=1%262"));
        assertTrue(AppDriver.waitUntil(() -> ShadowPostingWebView.lastPostUrl != null, 5000));
        assertEquals(base + "/qr.do?code=1%262", ShadowPostingWebView.lastPostUrl);
        // Any other http page returns false, leaving the WebView to load it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://plain.example/page.html"));
    }

    @Test
    public void messengerLinkFallsBackToStoreWhenAppIsMissing() {
        shadowOf(AppDriver.app()).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
        shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals("market://details?id=com.kakao.talk", follow("intent://plusfriend/friend/x").getDataString());
    }

    @Test
    public void sslErrorPopupCancelsTheLoadOnEitherButton() {
        final String[] answer = new String[1];
        // The subclass only records which answer the popup gave, so the test can read it back.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://bad.example/");
        client.onReceivedSslError(webView, handler, error);
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup uses its own layout with fixed text, not the error's URL.
        assertEquals("SSL certificate\nverification failed.\n\nThe page can't be opened.",
                ((android.widget.TextView) popup.findViewById(R.id.ssl_text)).getText().toString());
        // The ok button cancels the load and dismisses the popup.
        popup.findViewById(R.id.ssl_btn_ok).performClick();
        assertEquals("cancel", answer[0]);
        assertFalse(popup.isShowing());

        answer[0] = null;
        client.onReceivedSslError(webView, handler, error);
        ShadowDialog.getLatestDialog().findViewById(R.id.ssl_btn_cance).performClick();
        // The cancel button also ends in cancel, so neither button lets the load proceed.
        assertEquals("cancel", answer[0]);
    }
}
