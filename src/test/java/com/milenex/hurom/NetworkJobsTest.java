/*
 * Exercises the app's network jobs against a TagService that ServiceRule runs locally. The jobs
 * are history sync in HistoryActivity, HttpConnector under concurrent use, the info popup's
 * hand-off to AdvertisePageActivity, and the page bridge's httpConnect. Each test starts from
 * AppDriver.freshApp with scan permissions and takes the service and its base URL from the rule.
 * Records posted through AppDriver.postForAlert are therefore stored where the app's later
 * requests fetch them. The sync tests share one setup: a local history row, one matching record at
 * the service, and the save_db flag, with h_u and h_u2 pointing at whichever servers each case
 * wants to answer.
 */
package com.milenex.hurom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.milenex.hurom.history.HistoryActivity;
import com.milenex.hurom.popup.infoPopup;
import com.milenex.hurom.webviews.AdvertisePageActivity;
import com.milenex.hurom.webviews.WebAppInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.history.HistoryDbHelper;
import app.network.HttpConnector;
import app.history.model.HistoryItem;
import app.util.CharTable;
import app.util.DeviceHelper;
import tagservice.TagService;

/** The jobs that reach the tag service, with its stand-in running on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    @Rule
    public final ServiceRule services = new ServiceRule();
    private TagService service;
    private String base;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.grantScanPermissions();
        // Both come from the rule, so every request in a test reaches the same running service and
        // its record store.
        service = services.service;
        base = services.base;
    }

    /**
     * This is the device id the app sends as uniq, and the service keys records by it. Post bodies
     * use it as returned, but lookups through service.records URL-decode it first.
     */
    private String uniq() {
        return DeviceHelper.getInstance(AppDriver.app()).getPhoneStateId();
    }

    /** One local scan in the database, one record of it at the service, and save_db set. */
    private void historyToSync(String hu, String hu2) throws Exception {
        HistoryItem item = new HistoryItem();
        item.codeType = 2;
        item.resultType = "Url";
        item.image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        item.saveTime = "2026.12.16-09:30:00";
        // saveContents has the same shape as the alert the service returns for this code, so the
        // local row and the server record describe the same scan.
        item.saveContents = "Rurl:" + base + "/tag.asp?srno=HT42;code:cknb_pub;";
        HistoryDbHelper.insertRecord(HistoryDbHelper.getInstance(AppDriver.app()).getWritableDatabase(), item);
        // Posts the scan CharTable-encoded, the way the result screen does, so the service stores
        // one record under this device's uniq. The returned alert is not needed here.
        AppDriver.postForAlert(base + "/mobile_result.asp", CharTable.encode(AppDriver.app(),
                "code=srno=HT42&code_type=2&qr_type=&g=62@4,872@74&uniq=" + uniq() + "&app_gubun=8&lang=en"));
        // commit writes synchronously, so save_db, h_u and h_u2 are on disk before HistoryActivity
        // reads them.
        AppDriver.prefs().edit().putBoolean("save_db", true).putString("h_u", hu).putString("h_u2", hu2).commit();
    }

    private String firstRowContent(HistoryActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The row view is built straight from the adapter, so the check does not depend on the
        // ListView having laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.txt1)).getText().toString();
    }

    private HistoryActivity openHistoryAndSync() throws Exception {
        HistoryActivity activity = AppDriver.start(HistoryActivity.class, null).get();
        View progress = activity.findViewById(R.id.progress_down);
        // progress_down becomes GONE whether the sync succeeded or failed, as the failing case
        // below shows. Waiting on it is therefore the only sync-done signal these tests use.
        assertTrue(AppDriver.waitUntil(() -> progress.getVisibility() == View.GONE, 10000));
        return activity;
    }

    @Test
    public void historySyncFetchesPrimaryServiceAndClearsSaveDb() throws Exception {
        // h_u is the live service and h_u2 an address the tests treat as not answering, so a
        // successful result here must come from the first address.
        historyToSync(base, "http://127.0.0.1:1");
        HistoryActivity activity = openHistoryAndSync();

        // serverHistory holds the fetched records: one here, carrying the posted code as data and
        // the location the service stored as lat.
        assertEquals(1, activity.serverHistory.size());
        assertEquals("srno=HT42", activity.serverHistory.get(0).getdata());
        assertEquals("37.5", activity.serverHistory.get(0).getlat());
        assertTrue(activity.serverSynced);
        assertFalse(AppDriver.prefs().getBoolean("save_db", true));
        // The row shows HT42, not srno=HT42, so the list drops the srno= prefix before display.
        assertEquals("HT42", firstRowContent(activity));
    }

    @Test
    public void syncedListShowsTypeOfLocalRowDrawnIntoAUrlRowsView() throws Exception {
        historyToSync(base, "http://127.0.0.1:1");
        // A second record, whose code is a URL, becomes index 1 in the service's record list read
        // below.
        AppDriver.postForAlert(base + "/mobile_result.asp", CharTable.encode(AppDriver.app(),
                "code=srno=http://t.example/HT7&code_type=2&qr_type=&g=62@4,872@74&uniq=" + uniq() + "&app_gubun=8&lang=en"));
        HistoryItem item = new HistoryItem();
        item.codeType = -1;
        item.image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The local row's saveTime is copied from that record's uniqtime, so the codeType -1 row
        // and the URL record carry the same time.
        item.saveTime = service.records(java.net.URLDecoder.decode(uniq(), "UTF-8")).get(1).get("uniqtime");
        item.saveContents = "";
        HistoryDbHelper.insertRecord(HistoryDbHelper.getInstance(AppDriver.app()).getWritableDatabase(), item);
        HistoryActivity activity = openHistoryAndSync();

        ListView list = (ListView) activity.findViewById(R.id.listview);
        View url = list.getAdapter().getView(0, null, list);
        // Row 0 shows the type label URL, with txt3 hidden.
        assertEquals("URL", ((TextView) url.findViewById(R.id.txt1)).getText().toString());
        assertEquals(View.GONE, url.findViewById(R.id.txt3).getVisibility());
        // Row 1 is drawn into row 0's view as convertView. The check therefore proves that txt3 is
        // set VISIBLE again rather than left GONE from the URL row.
        View local = list.getAdapter().getView(1, url, list);
        assertEquals("HT42", ((TextView) local.findViewById(R.id.txt1)).getText().toString());
        assertEquals(View.VISIBLE, local.findViewById(R.id.txt3).getVisibility());
    }

    @Test
    public void historySyncFallsBackToSecondService() throws Exception {
        // The roles are reversed: h_u does not answer and h_u2 is the service, so the record and
        // the cleared save_db must come from the fallback.
        historyToSync("http://127.0.0.1:1", base);
        HistoryActivity activity = openHistoryAndSync();
        assertEquals("1", activity.serverHistory.get(0).getscancnt());
        assertFalse(AppDriver.prefs().getBoolean("save_db", true));
    }

    @Test
    public void failedHistorySyncLeavesListAsItWas() throws Exception {
        // Neither address answers. serverHistory stays null, serverSynced stays false and save_db
        // stays true, while the list still shows the local row.
        historyToSync("http://127.0.0.1:1", "http://127.0.0.1:1");
        HistoryActivity activity = openHistoryAndSync();
        assertNull(activity.serverHistory);
        assertFalse(activity.serverSynced);
        assertTrue(AppDriver.prefs().getBoolean("save_db", false));
        assertEquals("HT42", firstRowContent(activity));
    }

    @Test
    public void connectorKeepsEachThreadsRequestApart() throws Exception {
        HttpConnector connector = new HttpConnector(AppDriver.app());
        // Port 0 lets the OS choose a free port. This server reads the request one byte at a time
        // until it ends with the body uniq=U-7, signals received, and holds its reply until answer
        // is released.
        java.net.ServerSocket slow = new java.net.ServerSocket(0);
        CountDownLatch received = new CountDownLatch(1), answer = new CountDownLatch(1);
        new Thread(() -> {
            try (java.net.Socket s = slow.accept()) {
                StringBuilder request = new StringBuilder();
                while (!request.toString().endsWith("uniq=U-7")) {
                    request.append((char) s.getInputStream().read());
                }
                received.countDown();
                answer.await();
                // Content-Length 3 covers exactly the body "[]\n", and Connection: close ends the
                // exchange after it.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3\r\nConnection: close\r\n\r\n[]\n".getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        // The array slot carries the lambda's result back to this thread. The join below makes the
        // write visible.
        String[] history = new String[1];
        Thread sync = new Thread(() -> history[0] = connector.postForResponse("http://127.0.0.1:" + slow.getLocalPort()
                + "/history.asp", "uniq=U-7"));
        sync.start();
        assertTrue(received.await(5, TimeUnit.SECONDS));
        // While the first request is held open, the same connector completes a second request from
        // this thread. Only after that is the held request allowed to finish.
        assertTrue(connector.isReachable(base + "/check_connectivity.html"));
        answer.countDown();
        sync.join(5000);
        slow.close();
        // The held thread must get its own server's body, not the connectivity page, so the two
        // calls keep no response state in common.
        assertEquals("[]\n", history[0]);
    }

    private infoPopup infoPopupWithFix() {
        Intent intent = new Intent(AppDriver.app(), infoPopup.class);
        // A fixed location is passed in as extras, so the popup has a position to send without
        // waiting for one.
        intent.putExtra("gps_lat", 37.5);
        intent.putExtra("gps_lon", 127.25);
        return AppDriver.start(infoPopup.class, intent).get();
    }

    @Test
    public void infoPopupChecksServiceThenOpensAdvertisePageWithEncodedPost() throws Exception {
        infoPopup popup = infoPopupWithFix();
        popup.findViewById(R.id.scan_info_bottom).performClick();
        // Ten seconds covers the service check that runs after the click and before
        // AdvertisePageActivity is started.
        Intent next = AppDriver.nextStarted(popup, 10000);

        assertEquals(AdvertisePageActivity.class.getName(), next.getComponent().getClassName());
        // The page URL is a fixed address, not one built from base. The post is compared after
        // TagService.decode reverses the app's encoding.
        assertEquals("http://www.scanservice.example/report_start.rep", next.getStringExtra("url"));
        assertEquals("type=0&g=62@4,872@74&uniq=" + uniq() + "&app_gubun=8&lang=en&server_gubun=2&reg_gubun=1",
                TagService.decode(next.getStringExtra("post")));
    }

    @Test
    public void infoPopupOfflineShowsNetworkDialog() {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click must show the please_chek_network dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        infoPopup popup = infoPopupWithFix();
        popup.findViewById(R.id.scan_info_bottom).performClick();
        assertEquals(popup.getString(R.string.please_chek_network),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pageBridgeHttpConnectPostsEncodedParams() throws Exception {
        Intent intent = new Intent(AppDriver.app(), AdvertisePageActivity.class).putExtra("url", base + "/page.html");
        AdvertisePageActivity page = AppDriver.start(AdvertisePageActivity.class, intent).get();
        // The page exposes WebAppInterface to scripts under the name Mobile, and the test calls it
        // directly, as a script on the page would.
        WebAppInterface mobile = (WebAppInterface) shadowOf((WebView) page.findViewById(R.id.webview))
                .getJavascriptInterface("Mobile");

        // The URL carries Korean text and a space unencoded, and the service must store that text
        // unchanged. wmoption and lon are not in the URL, so they are added on the way to the
        // service.
        mobile.httpConnect(base + "/mobile_result.asp?code=상품 문의&g=62@4,872@74&uniq=U-7");

        assertTrue(AppDriver.waitUntil(() -> service.records("U-7").size() == 1, 5000));
        assertEquals("상품 문의", service.records("U-7").get(0).get("data"));
        assertEquals("7", service.records("U-7").get(0).get("wmoption"));
        assertEquals("127.25", service.records("U-7").get(0).get("lon"));
    }
}
