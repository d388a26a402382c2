/*
 * Tests the advertise/report page activity: each test starts it with an intent built from given
 * extras and then works its WebView through Robolectric's shadow. Posted requests are read back
 * from ShadowPostingWebView's static fields, while the camera bridge, alerts and link handling are
 * exercised by calling the page's client, chrome client and its "Mobile" JavaScript interface
 * directly.
 */
package com.milenex.hurom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milenex.hurom.webviews.AdvertisePageActivity;
import com.milenex.hurom.webviews.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/** The advertise/report page: loading, its buttons, its JavaScript bridge, alerts and links. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
    }

    private static AdvertisePageActivity page(Intent extras) {
        // Copies every extra from the given intent onto an intent aimed at the page activity and
        // returns the started activity.
        Intent intent = new Intent(AppDriver.app(), AdvertisePageActivity.class).putExtras(extras);
        return AppDriver.start(AdvertisePageActivity.class, intent).get();
    }

    private static WebView webOf(Activity a) {
        return (WebView) a.findViewById(R.id.webview);
    }

    @Test
    public void pageLoadsUrlOrPostsDataAndReportStartPostsParams() {
        AdvertisePageActivity loaded = page(new Intent().putExtra("url", "http://www.report.example/check.rep")
                .putExtra("param", "type=9&g=9@9").putExtra("check_landing", "check_landing"));
        assertEquals("http://www.report.example/check.rep", shadowOf(webOf(loaded)).getLastLoadedUrl());
        WebViewClient client = shadowOf(webOf(loaded)).getWebViewClient();
        // A report_start link is handled by the app, which posts the param extra to a different
        // host instead of loading the link.
        assertTrue(client.shouldOverrideUrlLoading(webOf(loaded), "http://www.report.example/report_start.rep"));
        assertEquals("http://www.reports.example/report_start.rep", ShadowPostingWebView.lastPostUrl);
        assertEquals("type=9&g=9@9", ShadowPostingWebView.lastPostData);

        // A post extra makes the page post that data to its url; the post only happens once the
        // looper is idled.
        page(new Intent().putExtra("url", "http://www.scanservice.example/report_start.rep").putExtra("post", "type=9"));
        AppDriver.idle();
        assertEquals("http://www.scanservice.example/report_start.rep", ShadowPostingWebView.lastPostUrl);
        assertEquals("type=9", ShadowPostingWebView.lastPostData);
    }

    @Test
    public void backGoesBackInPageOrClosesAndCloseCloses() {
        AdvertisePageActivity a = page(new Intent().putExtra("url", "http://a.example/"));
        // The back button steps back in the page while it can; once it cannot, back finishes the
        // activity.
        shadowOf(webOf(a)).setCanGoBack(true);
        a.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(webOf(a)).getGoBackInvocations());
        shadowOf(webOf(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());

        AdvertisePageActivity b = page(new Intent().putExtra("url", "http://a.example/"));
        b.findViewById(R.id.btn_close).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void cameraBridgeAsksPermissionsTakesPictureAndHandsBase64ImageToPage() throws Exception {
        AdvertisePageActivity a = page(new Intent().putExtra("url", "http://a.example/"));
        WebAppInterface mobile = (WebAppInterface) shadowOf(webOf(a)).getJavascriptInterface("Mobile");
        mobile.callCamera();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // On the SDK these tests run on, the bridge asks for image reading and the camera.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA}, asked);

        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        // Registers a back camera with id 0 so that a camera is present when the capture starts.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        shadowOf(AppDriver.app()).grantPermissions(asked);
        a.onRequestPermissionsResult(a.PERMISSION_REQUEST_CODE, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture output is a content URI from the app's file provider.
        assertEquals("com.milenex.hurom.provider", ((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        // The page stores the capture file path under file_path; writing a 40×30 JPEG there gives
        // the result handler a real picture to read.
        String path = AppDriver.prefs().getString("file_path", "");
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        // The image is handed over asynchronously, so the test polls for up to 5 s until the page
        // has been told to load it.
        assertTrue(AppDriver.waitUntil(() -> String.valueOf(shadowOf(webOf(a)).getLastLoadedUrl()).startsWith("javascript:LoadItemImage('"), 5000));
        String url = shadowOf(webOf(a)).getLastLoadedUrl();
        // 26 is the length of "javascript:LoadItemImage('" and the last 2 characters are "')";
        // escaped newlines are taken out before the Base64 is decoded.
        byte[] jpeg = Base64.decode(url.substring(26, url.length() - 2).replace("\\n", ""), Base64.DEFAULT);
        // FF D8 is the start-of-image marker that every JPEG begins with.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // before Android 13 the camera is the third permission asked
        AdvertisePageActivity b = page(new Intent().putExtra("url", "http://a.example/"));
        // Cleared so that the null check below sees only what b starts.
        shadowOf(b).clearNextStartedActivities();
        b.onRequestPermissionsResult(b.PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A denied camera stops the capture: no activity is started, the denied toast shows and
        // the page finishes.
        assertEquals(null, shadowOf(b).getNextStartedActivity());
        assertEquals(b.getString(R.string.denied), ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
    }

    @Test
    public void bridgeOpensAnotherPage() {
        AdvertisePageActivity a = page(new Intent().putExtra("url", "http://a.example/"));
        WebAppInterface mobile = (WebAppInterface) shadowOf(webOf(a)).getJavascriptInterface("Mobile");
        // The bridge takes the title image first and the page URL second and opens a new page
        // activity with both.
        mobile.loadUrlWithTitleImag("http://a.example/t.png", "http://a.example/next.html");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AdvertisePageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://a.example/next.html", next.getStringExtra("url"));
        assertEquals("http://a.example/t.png", next.getStringExtra("imgUrl"));
    }

    @Test
    public void alertsLandOrShowDialogs() throws Exception {
        AdvertisePageActivity a = page(new Intent().putExtra("url", "http://a.example/"));
        WebChromeClient chrome = shadowOf(webOf(a)).getWebChromeClient();
        // A message wrapped in LANDING tags is loaded as a URL in the page, with &app=sh added to
        // it.
        chrome.onJsAlert(webOf(a), "", "<LANDING>http://a.example/land?x=1</LANDING>", AppDriver.jsResult());
        assertEquals("http://a.example/land?x=1&app=sh", shadowOf(webOf(a)).getLastLoadedUrl());

        // A plain message is shown in an alert dialog as it is.
        chrome.onJsAlert(webOf(a), "", "Saved", AppDriver.jsResult());
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        chrome.onJsAlert(webOf(a), "", "<APP>Install the app</APP>", AppDriver.jsResult());
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("<APP>Install the app</APP>", shadowOf(download).getMessage().toString());
        // For an APP message the dialog keeps the tags, and its positive button opens the download
        // URL.
        download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(a.getString(R.string.download_url), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageLinksBecomeTheirIntents() {
        AdvertisePageActivity a = page(new Intent().putExtra("url", "http://a.example/"));
        WebViewClient client = shadowOf(webOf(a)).getWebViewClient();
        // tel links are turned into a dial intent.
        assertTrue(client.shouldOverrideUrlLoading(webOf(a), "tel:0101234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webOf(a), "smsto:0101234:hello:"));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:0101234", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        // Each row holds the link, the expected data and the expected body: the number goes into
        // smsto data, and any body after ':' (smsto) or ';' (sms) goes into sms_body, which is an
        // empty string when there is none.
        String[][] smsLinks = {{"smsto:0101234", "smsto:0101234", ""}, {"smsto:0101234:hello", "smsto:0101234", "hello"},
                {"sms:0105555", "smsto:0105555", ""}, {"sms:0105555;hi there", "smsto:0105555", "hi there"}};
        for (String[] link : smsLinks) {
            assertTrue(client.shouldOverrideUrlLoading(webOf(a), link[0]));
            Intent send = shadowOf(a).getNextStartedActivity();
            assertEquals(link[1], send.getDataString());
            assertEquals(link[2], send.getStringExtra("sms_body"));
        }
        // A PDF link is handed to another app through an intent carrying its URL.
        assertTrue(client.shouldOverrideUrlLoading(webOf(a), "http://a.example/doc.pdf"));
        assertEquals("http://a.example/doc.pdf", shadowOf(a).getNextStartedActivity().getDataString());

        shadowOf(AppDriver.app()).checkActivities(true); // no viewer on this device
        client.onLoadResource(webOf(a), "http://a.example/doc.pdf");
        assertTrue(client.shouldOverrideUrlLoading(webOf(a), "http://a.example/doc.pdf"));
        // With no viewer to resolve, the link is still reported as handled but nothing is started.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
