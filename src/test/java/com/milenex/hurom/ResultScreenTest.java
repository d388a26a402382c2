/*
 * Follows the result screen from a scan to stored history. AppDriver.scanToResult turns scanned
 * text into the intent for ResultWebChromActivity, and the activity posts the encoded scan to the
 * service. The alert the service returns is then handed to onJsAlert, which either stores it as a
 * history row or shows it in a dialog. resultOf waits until ShadowPostingWebView has captured the
 * post, and the tests replay lastPostUrl and lastPostData against the service with
 * AppDriver.postForAlert. Further cases cover fallback to the backup address, the qrType and
 * historyFlag rule for keeping records, and how close and back return to the scan screen.
 */
package com.milenex.hurom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.milenex.hurom.history.HistoryActivity;
import com.milenex.hurom.history.HistoryDetailActivity;
import com.milenex.hurom.result.ResultWebChromActivity;
import com.milenex.hurom.scan.ScanActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import app.util.DeviceHelper;
import tagservice.TagService;

@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
    @Rule
    public final ServiceRule services = new ServiceRule();
    private TagService service;
    private String base;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        service = services.service;
        base = services.base;
    }

    private ResultWebChromActivity resultOf(String text) throws Exception {
        Intent intent = AppDriver.scanToResult(text);
        ResultWebChromActivity activity = AppDriver.start(ResultWebChromActivity.class, intent).get();
        // The post may land after start returns, so the test waits for the shadow to capture it.
        assertTrue(AppDriver.waitUntil(() -> ShadowPostingWebView.lastPostUrl != null, 5000));
        return activity;
    }

    private WebChromeClient chromeOf(ResultWebChromActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getWebChromeClient();
    }

    @Test
    public void scanIsPostedToPrimaryServiceAndItsRecordIsStored() throws Exception {
        ResultWebChromActivity activity = resultOf("srno=HT0001234");

        assertEquals(base + "/mobile_result.asp", ShadowPostingWebView.lastPostUrl);
        String uniq = DeviceHelper.getInstance(activity).getPhoneStateId();
        // Inside the decoded body the code value stays percent-encoded, for example = as %3D.
        // code_type is 2 for this srno= text, and qr_type is empty.
        assertEquals("code=srno%3DHT0001234&code_type=2&qr_type=&g=62@4,872@74&uniq=" + uniq + "&app_gubun=8&lang=en",
                TagService.decode(ShadowPostingWebView.lastPostData));
        // Posting also sets save_db and stores the language that was sent.
        assertTrue(AppDriver.prefs().getBoolean("save_db", false));
        assertEquals("en", AppDriver.prefs().getString("save_lang", ""));

        // The WebView sends nothing under Robolectric, so the test replays the captured post to
        // create the record and get the alert.
        String alert = AppDriver.postForAlert(ShadowPostingWebView.lastPostUrl, ShadowPostingWebView.lastPostData);
        List<Map<String, String>> records = service.records(java.net.URLDecoder.decode(uniq, "UTF-8"));
        assertEquals(1, records.size());
        assertEquals("37.5", records.get(0).get("lat"));
        assertEquals("127.25", records.get(0).get("lon"));
        assertEquals("Rurl:" + base + "/tag.asp?srno=HT0001234;code:cknb_pub;", alert);

        chromeOf(activity).onJsAlert(null, ShadowPostingWebView.lastPostUrl, alert, AppDriver.jsResult());
        // Feeding the alert back as a page alert stores one history row, read as
        // codeType|contents. The 2 is the scan's code type.
        assertEquals(List.of("2|" + alert), AppDriver.historyRows());
    }

    @Test
    public void cardGoesToBackupWhenPrimaryDoesNotAnswerAndItsRecordOpensInHistory() throws Exception {
        // The detndk.server property becomes ScanActivity.resultFirst, as the asserts show. With
        // that address not answering, the post goes to base instead.
        System.setProperty("detndk.server", "http://127.0.0.1:1");
        ResultWebChromActivity activity = resultOf("BEGIN:VCARD\nN:Park&Lee\nTEL:0101234\nEND:VCARD");
        assertEquals(base + "/mobile_result.asp", ShadowPostingWebView.lastPostUrl);
        assertEquals("http://127.0.0.1:1/mobile_result.asp", ScanActivity.resultFirst);
        // A vCard is sent as code_type 3 with qr_type Vcard. Its newlines, colons and the & in the
        // name are percent-encoded.
        assertTrue(TagService.decode(ShadowPostingWebView.lastPostData)
                .startsWith("code=BEGIN%3AVCARD%0AN%3APark%26Lee%0ATEL%3A0101234%0AEND%3AVCARD&code_type=3&qr_type=Vcard&"));

        String alert = AppDriver.postForAlert(ShadowPostingWebView.lastPostUrl, ShadowPostingWebView.lastPostData);
        // In the Rcard alert, each empty field holds a single space.
        assertEquals("Rcard:N:Park&Lee;O: ;T:0101234;F: ;H: ;M: ;A: ;U: ;NOTE: ;code:cknb_pub;", alert);
        chromeOf(activity).onJsAlert(null, ShadowPostingWebView.lastPostUrl, alert, AppDriver.jsResult());
        HistoryActivity history = AppDriver.start(HistoryActivity.class, null).get();
        ListView list = (ListView) history.findViewById(R.id.listview);
        // Clicking the first row starts the detail screen. Its intent is replayed into
        // HistoryDetailActivity, which labels the name Name: and keeps the & intact.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        HistoryDetailActivity detail = AppDriver.start(HistoryDetailActivity.class, shadowOf(history).getNextStartedActivity()).get();
        assertEquals("Name:Park&Lee", ((TextView) detail.findViewById(R.id.contents2_text_title_01)).getText().toString());
    }

    @Test
    public void recordAlertsOfTypesOneAndFiveAreKeptOnlyWithHistoryFlag() throws Exception {
        ResultWebChromActivity activity = resultOf("srno=HT7");
        String alert = "Rtel:T:0101234;code:cknb_pub;";
        // With qrType 1 and historyFlag unset, the alert is swallowed without a row. After
        // historyFlag is set to 1, the same alert is stored with 1 as its type.
        activity.qrType = 1;
        chromeOf(activity).onJsAlert(null, "", alert, AppDriver.jsResult());
        assertTrue(AppDriver.historyRows().isEmpty());
        activity.historyFlag = 1;
        chromeOf(activity).onJsAlert(null, "", alert, AppDriver.jsResult());
        assertEquals(List.of("1|" + alert), AppDriver.historyRows());
    }

    @Test
    public void otherAlertsShowDialogUntilScreenLeaves() throws Exception {
        ResultWebChromActivity activity = resultOf("srno=HT8");
        // Text that is not a record alert is shown as the message of an AlertDialog.
        chromeOf(activity).onJsAlert(null, "", "Service busy", AppDriver.jsResult());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Service busy", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // reset clears the dialog record, so the null check below only sees dialogs raised after
        // close.
        ShadowAlertDialog.reset();
        // Once the screen has closed, alerts neither open a dialog nor store a row.
        chromeOf(activity).onJsAlert(null, "", "Late alert", AppDriver.jsResult());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppDriver.historyRows().isEmpty());
    }

    @Test
    public void backGoesBackInPageThenLeavesToScanScreen() throws Exception {
        ResultWebChromActivity activity = resultOf("srno=HT9");
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // While the page can go back, the back button steps back in the page and keeps the screen
        // open.
        shadowOf(webView).setCanGoBack(true);
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        // With no page history left, back finishes the screen, sets alertsDisabled and starts
        // ScanActivity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(activity.alertsDisabled);
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
