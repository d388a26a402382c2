/*
 * Intercepts JavaScript alerts from the result WebView. An alert whose text contains
 * "code:cknb_pub;" is not shown; it is routed by activity.qrType to one of two recorders, which
 * build a HistoryItem and insert it into the history database. Any other alert is shown as a
 * native dialog unless activity.alertsDisabled is set. Every path confirms the JsResult and
 * returns true, so the page's alert call returns and the WebView never shows its own dialog.
 */
package com.milenex.hurom.result;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.history.HistoryDbHelper;
import app.history.model.HistoryItem;
import app.util.TimeUtils;
import app.util.Utils;

public class ResultWebChromeClient extends WebChromeClient {
    private ResultWebChromActivity activity;
    private WebView webView;

    public ResultWebChromeClient(ResultWebChromActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * resultType comes from typeFromPrefix, so it is empty when the text does not start with a
     * known prefix, for example when the marker itself is at index 0.
     */
    private void saveScanRecord(String data) {
        if (data.indexOf("code:cknb_pub;") != -1) {
            HistoryItem scanItem =
                    new HistoryItem();
            scanItem.codeType = activity.qrType;
            scanItem.resultType = QrContentType.typeFromPrefix(data);
            scanItem.image = Utils.decodeBytes(activity.resultData);
            scanItem.saveTime = TimeUtils.currentDate() + "-" + TimeUtils.currentTime();
            scanItem.saveContents = data;

            // A database handle is opened for each record and closed right after the single
            // insert.
            SQLiteDatabase db = HistoryDbHelper.getInstance(activity).getWritableDatabase();
            HistoryDbHelper.insertRecord(db, scanItem);

            db.close();
        }
    }

    // Types 2, 3 and 4 are always recorded; types 1 and 5 only when the history flag is set.
    private void handleCodeMessage(final String data) {
        // A qrType outside 1 to 5 matches no branch, so nothing is saved.
        if (activity.qrType == 2) {
            recordScan(data);
        } else if (activity.qrType == 3) {
            recordScan(data);
        } else if (activity.qrType == 1) {
            if (activity.historyFlag == 1)
                saveScanRecord(data);
        } else if (activity.qrType == 5) {
            if (activity.historyFlag == 1)
                saveScanRecord(data);
        } else if (activity.qrType == 4) {
            recordScan(data);
        }
    }

    /**
     * Builds and inserts the record exactly as saveScanRecord does; the two differ only in which
     * qrType values reach them.
     */
    private void recordScan(String data) {
        if (data.indexOf("code:cknb_pub;") != -1) {
            HistoryItem scanItem =
                    new HistoryItem();
            scanItem.codeType = activity.qrType;
            scanItem.resultType = QrContentType.typeFromPrefix(data);
            scanItem.image = Utils.decodeBytes(activity.resultData);
            scanItem.saveTime = TimeUtils.currentDate() + "-" + TimeUtils.currentTime();
            scanItem.saveContents = data;

            SQLiteDatabase db = HistoryDbHelper.getInstance(activity).getWritableDatabase();
            HistoryDbHelper.insertRecord(db, scanItem);

            db.close();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // This check comes first, so while alerts are disabled even marker alerts are dropped and
        // nothing is recorded.
        if (activity.alertsDisabled) {
            result.confirm();
            return true;
        } else if (message.contains("code:cknb_pub;")) {
            handleCodeMessage(message);
            result.confirm();
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this.activity);
            builder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });

            builder.setMessage(message);
            builder.show();
            // The result is confirmed as soon as the dialog is shown, not when its button is
            // pressed, so the page script resumes while the dialog is still up.
            result.confirm();
            return true;
        }
    }
}
