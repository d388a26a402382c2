/*
 * Seeds history_table directly through HistoryDbHelper.insertRecord, then opens HistoryActivity or
 * HistoryDetailActivity and compares list rows, detail texts, started intents and dialogs. setUp
 * resets state with AppDriver.freshApp, grants permissions and sets save_lang to en before any
 * screen opens. Detail screens get the same g_* extras that a tap on a list row produces, so they
 * can be opened without the list. Contents use the stored record formats: R-prefixed key:value
 * records and NVcard JSON for types 2 and 3, and &&-separated records for type -1.
 */
package com.milenex.hurom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milenex.hurom.history.HistoryActivity;
import com.milenex.hurom.history.HistoryDetailActivity;
import com.milenex.hurom.webviews.AdvertisePageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.history.HistoryDbHelper;
import app.history.model.HistoryItem;
import app.util.AnalyticsManager;
import app.util.Utils;

/** The history list and its detail screen, on rows stored as the result screen stores them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    /**
     * In this card H is the mobile number and T the telephone; assertKimContact expects them as
     * PHONE and SECONDARY_PHONE, with N as name, M as email and NOTE as notes, while O, F, A and U
     * are not checked.
     */
    static final String CARD = "Rcard:N:Kim;O:Acme;T:021234;F:025678;H:0101234;M:kim@acme.example;A:Seoul;"
            + "U:http://acme.example;NOTE:hi;code:cknb_pub;";
    /**
     * en and ko are 1 and cn and jp are 0; nvcardLanguageButtonsSwitchFields expects the jp button
     * hidden and the ko button shown.
     */
    static final String NVCARD = "NVcard{\"en\":1,\"ko\":1,\"cn\":0,\"jp\":0,\"company\":\"Acme\","
            + "\"enname\":\"Lee\",\"enpart\":\"Sales\",\"enposition\":\"Head\",\"enduty\":\"Team A\",\"enaddress\":\"Seoul\","
            + "\"enemail\":\"lee@acme.example\",\"entel\":\"021234\",\"enfax\":\"025678\",\"enmobile\":\"0105555\","
            + "\"koname\":\"이\",\"kopart\":\"영업\",\"koposition\":\"팀장\",\"koduty\":\"A팀\",\"koaddress\":\"서울\","
            + "\"koemail\":\"lee@acme.example\",\"kotel\":\"021234\",\"kofax\":\"025678\",\"komobile\":\"0105555\"}";

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.grantScanPermissions();
        AppDriver.prefs().edit().putString("save_lang", "en").commit();
    }

    private static void store(int codeType, String time, String contents) {
        HistoryItem item = new HistoryItem();
        item.codeType = codeType;
        item.resultType = "";
        // Every row gets a small blank bitmap; only codeType, saveTime and saveContents differ
        // between rows.
        item.image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        item.saveTime = time;
        item.saveContents = contents;
        HistoryDbHelper.insertRecord(HistoryDbHelper.getInstance(AppDriver.app()).getWritableDatabase(), item);
    }

    private static HistoryActivity openHistory() {
        return AppDriver.start(HistoryActivity.class, null).get();
    }

    /** Each row as the list shows it: type | content | date. */
    private static List<String> rows(HistoryActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.txt3)).getText() + "|" + ((TextView) row.findViewById(R.id.txt1)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.txt2)).getText());
        }
        return out;
    }

    private static HistoryDetailActivity detail(int codeType, String contents) {
        // g_image holds JPEG bytes from Utils.compressToJpeg; the other extras mirror what a list
        // tap sends, as tappingRowOpensItsDetailAndScreensAreTracked checks.
        Intent intent = new Intent(AppDriver.app(), HistoryDetailActivity.class)
                .putExtra("g_image", Utils.compressToJpeg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
                .putExtra("g_uniqtime", "2026.12.16-09:30:00").putExtra("g_contents", contents).putExtra("g_codetype", codeType);
        return AppDriver.start(HistoryDetailActivity.class, intent).get();
    }

    private static Intent action(HistoryDetailActivity activity) {
        // bottom_btn_area2 is the detail screen's action button; the intent it starts is taken
        // from the shadow, or null if none.
        activity.findViewById(R.id.bottom_btn_area2).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the click's effects, such as a list refresh or a started activity, run
        // before the caller checks.
        AppDriver.idle();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachTypeNewestFirst() {
        // Nine rows are stored oldest first, one of each record kind.
        store(2, "2026.12.16-09:00:01", "Rurl:http://t.example/tag.asp?srno=HT42;code:cknb_pub;");
        store(3, "2026.12.16-09:00:02", "Rtel:T:0101234;code:cknb_pub;");
        store(3, "2026.12.16-09:00:03", "Remail:M:kim@acme.example;code:cknb_pub;");
        store(3, "2026.12.16-09:00:04", "Rgps:37.5,127.25code:cknb_pub;");
        store(3, "2026.12.16-09:00:05", "Rsms:0101234;hello;code:cknb_pub;");
        store(3, "2026.12.16-09:00:06", "Rmsg:hello worldcode:cknb_pub;");
        store(3, "2026.12.16-09:00:07", CARD);
        store(3, "2026.12.16-09:00:08", NVCARD);
        // The seventh &&-field of the vcard= record is the name shown in the list; its saveTime is
        // epoch millis, which the list formats like the other times.
        store(-1, "1765846800000", "vcard=Acme&&025678&&021234&&http://acme.example/?a=b&&kim@acme.example&&Seoul&&Kim&&hi&&0101234");
        // Rows come in reverse order of insertion, not of their time text: the -1 row was stored
        // last and leads the list although its time is the oldest. Contents show the srno
        // parameter for a tag URL, the coordinates with a space instead of the comma, and the
        // English name for the NVcard.
        assertEquals(List.of("Contact|Kim|2025.12.16 10:00:00",
                "Contact|Lee|2026.12.16 09:00:08", "Contact|Kim|2026.12.16 09:00:07",
                "Message|hello world|2026.12.16 09:00:06", "SMS|0101234|2026.12.16 09:00:05",
                "Location|37.5 127.25|2026.12.16 09:00:04", "Email|kim@acme.example|2026.12.16 09:00:03",
                "Phone|0101234|2026.12.16 09:00:02", "HiddenTag|HT42|2026.12.16 09:00:01"), rows(openHistory()));
        ListView list = (ListView) openHistory().findViewById(R.id.listview);
        TextView date = (TextView) list.getChildAt(0).findViewById(R.id.txt2);
        // A laid-out date cell at least one line high shows that the date is not cut off.
        assertTrue(date.getHeight() >= date.getLineHeight());
    }

    @Test
    public void listKeepsFifteenNewestAndDeletesOlderRows() {
        // 17 rows are stored; opening the list keeps 15, the newest from 17 down to 3, and the
        // table itself loses rows 1 and 2.
        for (int i = 1; i <= 17; i++) {
            store(3, String.format("2026.12.16-09:00:%02d", i), "Rtel:T:" + i + ";code:cknb_pub;");
        }
        List<String> rows = rows(openHistory());
        assertEquals(15, rows.size());
        assertEquals("Phone|17|2026.12.16 09:00:17", rows.get(0));
        assertEquals("Phone|3|2026.12.16 09:00:03", rows.get(14));
        assertEquals(15, AppDriver.historyRows().size());
    }

    @Test
    public void longPressDeletesOneRowAfterConfirmAndDeleteAllEmptiesTable() {
        store(3, "2026.12.16-09:00:01", "Rtel:T:111;code:cknb_pub;");
        store(3, "2026.12.16-09:00:02", "Rtel:T:222;code:cknb_pub;");
        HistoryActivity activity = openHistory();
        ListView list = (ListView) activity.findViewById(R.id.listview);

        // Position 0 is the newest row, 222; the negative button keeps both rows, and the same
        // long press confirmed with the positive button deletes only that row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, rows(activity).size());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Phone|111|2026.12.16 09:00:01"), rows(activity));
        assertEquals(List.of("3|Rtel:T:111;code:cknb_pub;"), AppDriver.historyRows());

        // del_btn asks once and clears both the adapter and the table; a row stored afterwards
        // shows in a newly opened list.
        activity.findViewById(R.id.del_btn).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(AppDriver.historyRows().isEmpty());

        store(3, "2026.12.16-09:10:00", "Rtel:T:333;code:cknb_pub;");
        assertEquals(List.of("Phone|333|2026.12.16 09:10:00"), rows(openHistory()));
    }

    @Test
    public void rowsAfterAnUnsyncedServerRowStayHiddenUntilADeleteAndTapsFollowTheShownRows() {
        store(3, "2026.12.16-09:00:01", "Rtel:T:111;code:cknb_pub;");
        // The -1 row has empty contents; the rows stored after it, 222 to 444, are missing from
        // the first list, and the progress view is already gone.
        store(-1, "1765846800000", "");
        for (int i = 2; i <= 4; i++) {
            store(3, "2026.12.16-09:00:0" + i, "Rtel:T:" + i + i + i + ";code:cknb_pub;");
        }
        HistoryActivity activity = openHistory();
        assertEquals(List.of("Phone|111|2026.12.16 09:00:01"), rows(activity));
        assertEquals(View.GONE, activity.historyProgress.getVisibility());

        ListView list = (ListView) activity.findViewById(R.id.listview);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Deleting the shown row 111 brings the later rows in, newest 444 first, and a tap at
        // position 0 opens 444's contents, so taps follow the rows now shown.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppDriver.historyRows().contains("3|Rtel:T:111;code:cknb_pub;"));
        assertEquals("Phone|444|2026.12.16 09:00:04", rows(activity).get(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Rtel:T:444;code:cknb_pub;", shadowOf(activity).getNextStartedActivity().getStringExtra("g_contents"));
    }

    @Test
    public void tappingRowOpensItsDetailAndScreensAreTracked() throws Exception {
        store(3, "2026.12.16-09:00:01", "Rtel:T:0101234;code:cknb_pub;");
        HistoryActivity activity = openHistory();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("2026.12.16-09:00:01", intent.getStringExtra("g_uniqtime"));
        assertEquals("Rtel:T:0101234;code:cknb_pub;", intent.getStringExtra("g_contents"));
        assertEquals(3, intent.getIntExtra("g_codetype", 0));

        HistoryDetailActivity detail = AppDriver.start(HistoryDetailActivity.class, intent).get();
        assertEquals("Phone", text(detail, R.id.type_text));
        assertEquals("Tel: 0101234", text(detail, R.id.contents2_text_title_01));
        // The Tel record's action is a dial intent, not a call.
        assertEquals(Intent.ACTION_DIAL, action(detail).getAction());

        List<String> screens = new ArrayList<String>();
        // Hits may reach the tracker after the screens start, so this polls for up to 5 s; the
        // assertion below, not the result of waitUntil, decides the outcome. Both screens share
        // one AnalyticsManager, and &cd and &t carry the screen name and the hit type.
        AppDriver.waitUntil(() -> AnalyticsManager.getInstance(detail).getTracker().getHits().size() == 2, 5000);
        for (java.util.Map<String, String> hit : AnalyticsManager.getInstance(detail).getTracker().getHits()) {
            screens.add(hit.get("&cd") + ":" + hit.get("&t"));
        }
        assertEquals(List.of("History Screen:screenview", "HistoryDetail Screen:screenview"), screens);
    }

    @Test
    public void detailActionsForMailMapDialAndSms() {
        // Each record kind yields its own intent: mailto for email, a maps query for gps, and
        // smsto with sms_body for sms.
        HistoryDetailActivity mail = detail(3, "Remail:M:kim@acme.example;code:cknb_pub;");
        assertEquals("mailto:kim@acme.example", action(mail).getDataString());
        HistoryDetailActivity map = detail(3, "Rgps:37.5,127.25code:cknb_pub;");
        assertEquals("Location : 37.5 127.25", text(map, R.id.contents2_text_title_01));
        // The map query keeps the stored comma, while the shown text uses a space.
        assertEquals("http://maps.google.com/maps?q=37.5,127.25", action(map).getDataString());
        HistoryDetailActivity sms = detail(3, "Rsms:0101234;hello;code:cknb_pub;");
        Intent send = action(sms);
        assertEquals("smsto:0101234", send.getDataString());
        assertEquals("hello", send.getStringExtra("sms_body"));
        HistoryDetailActivity message = detail(3, "Rmsg:hello worldcode:cknb_pub;");
        assertEquals("Message : hello world", text(message, R.id.contents2_text_title_01));
        HistoryDetailActivity url = detail(2, "Rurl:http://t.example/page.html;code:cknb_pub;");
        // A plain page URL starts nothing, while the URL that carries srno opens
        // AdvertisePageActivity.
        url.findViewById(R.id.bottom_btn_area_layout).performClick();
        assertEquals(null, shadowOf(url).getNextStartedActivity());
        HistoryDetailActivity tag = detail(2, "Rurl:http://t.example/tag.asp?srno=HT42;code:cknb_pub;");
        tag.findViewById(R.id.bottom_btn_area_layout).performClick();
        assertEquals(AdvertisePageActivity.class.getName(), shadowOf(tag).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vcardDetailSavesContactWithParsedFields() {
        HistoryDetailActivity card = detail(3, CARD);
        assertEquals("Name:Kim", text(card, R.id.contents2_text_title_01));
        card.findViewById(R.id.bottom_btn_area2).performClick();
        // The contact insert starts after the confirm dialog's positive button is pressed.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent insert = shadowOf(card).getNextStartedActivity();
        AppDriver.assertKimContact(insert);
    }

    @Test
    public void nvcardLanguageButtonsSwitchFields() {
        HistoryDetailActivity card = detail(3, NVCARD);
        assertEquals("Lee", text(card, R.id.contents_text_contents_01));
        assertEquals(View.GONE, card.findViewById(R.id.jp_btn_con).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.ko_btn_con).getVisibility());
        // The ko button switches both titles and values to the ko fields; the seventh value row
        // shows kopart.
        card.findViewById(R.id.ko_btn).performClick();
        assertEquals("이름", text(card, R.id.contents_text_title_01));
        assertEquals("이", text(card, R.id.contents_text_contents_01));
        assertEquals("영업", text(card, R.id.contents_text_contents_07));
    }

    @Test
    public void appEncodedTagOpensReportPageOnlineAndNetworkDialogOffline() {
        // The &&-fields of a -1 record are the iqr flag, the code or URL, the coordinates, the
        // scan count and a company; iqr=1 with a plain code is titled Warning, and the count 3 is
        // shown as "Total scans: 3scans".
        HistoryDetailActivity tag = detail(-1, "iqr=1&&HT42&&37.5,127.25&&3&&Acme");
        assertEquals("Warning", text(tag, R.id.type_text));
        assertEquals("Total scans: 3scans", text(tag, R.id.contents2_text_title_03));
        tag.findViewById(R.id.bottom_btn_area_layout).performClick();
        Intent report = shadowOf(tag).getNextStartedActivity();
        assertEquals(AdvertisePageActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("http://www.verify-service.example/info/inquiry/tag_report_en.jsp", report.getStringExtra("url"));

        ConnectivityManager cm = (ConnectivityManager) tag.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline; the same button then shows the network
        // dialog, whose positive button finishes the screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        tag.findViewById(R.id.bottom_btn_area_layout).performClick();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tag.getString(R.string.please_chek_network), shadowOf(offline).getMessage().toString());
        press(offline, AlertDialog.BUTTON_POSITIVE);
        assertTrue(tag.isFinishing());

        // When the second field is a URL, the type becomes URL and the first line shows the scan
        // address label with the coordinates as stored.
        HistoryDetailActivity link = detail(-1, "iqr=1&&http://t.example/tag.asp?srno=HT42&&37.5,127.25&&3&&Acme");
        assertEquals("URL", text(link, R.id.type_text));
        assertEquals(link.getString(R.string.txt_scan_address) + " 37.5,127.25", text(link, R.id.contents2_text_title_01));

        // With iqr=0 the button is not clickable at all.
        HistoryDetailActivity genuine = detail(-1, "iqr=0&&HT42&&37.5,127.25&&3&&Acme");
        assertFalse(genuine.findViewById(R.id.bottom_btn_area_layout).isClickable());
    }
}
