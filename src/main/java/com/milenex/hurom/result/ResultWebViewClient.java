/*
 * Steers navigation in the result WebView. shouldOverrideUrlLoading decodes each URL, passes app
 * and store schemes, downloads, phone, mail and SMS links to other apps through intents, loads
 * known result pages itself, and parses "vcard:" links into contact fields that a confirm dialog
 * hands to the system contact-insert screen. The page callbacks show and hide the activity's
 * static progressBar, onLoadResource opens .pdf and .apk resources outside the WebView, and SSL
 * errors go to SslErrorPopup. currentUrl and the contact fields persist between calls, so values
 * from an earlier vCard stay until a later one overwrites them.
 */
package com.milenex.hurom.result;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.milenex.hurom.R;
import com.milenex.hurom.popup.SslErrorPopup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class ResultWebViewClient extends WebViewClient {
    private ResultWebChromActivity activity;
    private WebView webView;

    /**
     * Decoded form of the URL most recently passed to shouldOverrideUrlLoading.
     */
    private String currentUrl;

    /**
     * These contact fields are filled by parseVcard and read by saveContact; each is overwritten
     * only when a later vCard contains its key.
     */
    private String contactName = "";
    private String contactOrg = "";
    private String contactTelephone = "";
    private String contactFax = "";
    private String contactMobile = "";
    private String contactEmail = "";
    private String contactNote = "";

    /**
     * Kept so the cancel listener can dismiss the same dialog it belongs to.
     */
    private AlertDialog saveAddressDialog;

    /**
     * Set by the routing branches of shouldOverrideUrlLoading: true only after a mobile_result.asp
     * match, false after the other routed branches.
     */
    boolean isMobileResult = false;
    String pendingUrl = "";

    public ResultWebViewClient(ResultWebChromActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    private DialogInterface.OnClickListener saveContactListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveContact();
                }
            };

    /**
     * The dialog is not cancelable, so this button and Save are the only ways to close it.
     */
    private DialogInterface.OnClickListener cancelDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != saveAddressDialog && saveAddressDialog.isShowing()) {
                        saveAddressDialog.dismiss();
                    }
                }
            };

    /**
     * Maps the contact fields onto the system insert intent: contactMobile as the mobile phone,
     * contactTelephone as the work phone, contactFax as the work fax and contactEmail as the work
     * email.
     */
    private void saveContact() {
        Intent addContactintent =
                new Intent(Intents.Insert.ACTION);
        addContactintent.setType("vnd.android.cursor.dir/contact");
        addContactintent.putExtra(Intents.Insert.NAME, this.contactName);
        addContactintent.putExtra(
                Intents.Insert.PHONE,
                this.contactMobile);
        addContactintent.putExtra(
                Intents.Insert.PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        addContactintent.putExtra(
                Intents.Insert.SECONDARY_PHONE,
                this.contactTelephone);
        addContactintent.putExtra(
                Intents.Insert.SECONDARY_PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        addContactintent.putExtra(
                Intents.Insert.TERTIARY_PHONE, this.contactFax);
        addContactintent.putExtra(
                Intents.Insert.TERTIARY_PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        addContactintent.putExtra(
                ContactsContract.Intents.Insert.EMAIL, this.contactEmail);
        addContactintent.putExtra(
                ContactsContract.Intents.Insert.EMAIL_TYPE,
                ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        addContactintent.putExtra(
                ContactsContract.Intents.Insert.NOTES, this.contactNote);

        activity.startActivity(addContactintent);
    }

    /**
     * Each key is located by its first indexOf over the whole text, and its value runs to the next
     * ";". For "vcard:N:Kim;TEL:0101;", "N:" is at 6 and the next ";" at 11, so the name is "Kim";
     * "TEL:" is at 12, so the telephone is substring(16, 20), "0101". The later "T:" and "M:"
     * searches run after "TEL:" and "EMAIL:", so when both forms are present, their values win.
     */
    private void parseVcard(String data) {
        int startN = data.indexOf("N:");
        if (startN != -1) {
            int endN = fieldEnd(data, ";", startN);
            this.contactName = data.substring(startN + 2, endN);
        }

        int startTEL = data.indexOf("TEL:");
        if (startTEL != -1) {
            int endTEL = fieldEnd(data, ";", startTEL);
            this.contactTelephone = data.substring(startTEL + 4, endTEL);
        }

        int startEMAIL = data.indexOf("EMAIL:");
        if (startEMAIL != -1) {
            int endEMAIL = fieldEnd(data, ";", startEMAIL);
            this.contactEmail = data.substring(startEMAIL + 6, endEMAIL);
        }

        int startNOTE = data.indexOf("NOTE:");
        if (startNOTE != -1) {
            int endNOTE = fieldEnd(data, ";", startNOTE);
            this.contactNote = data.substring(startNOTE + 5, endNOTE);
        }

        int startURL = data.indexOf("URL:");
        if (startURL != -1) {
            int endURL = fieldEnd(data, ";", startURL);
            String tempUrl = data.substring(startURL + 4, endURL);
        }

        int startADR = data.indexOf("ADR:");
        if (startADR != -1) {
            int endADR = fieldEnd(data, ";", startADR);
            String tempAdr = data.substring(startADR + 4, endADR);
        }

        int startO = data.indexOf("O:");
        if (startO != -1) {
            int endO = fieldEnd(data, ";", startO);
            this.contactOrg = data.substring(startO + 2, endO);
        }

        int startH = data.indexOf("H:");
        if (startH != -1) {
            int endH = fieldEnd(data, ";", startH);
            this.contactMobile = data.substring(startH + 2, endH);
        }

        int startT = data.indexOf("T:");
        if (startT != -1) {
            int endT = fieldEnd(data, ";", startT);
            this.contactTelephone = data.substring(startT + 2, endT);
        }

        int startF = data.indexOf("F:");
        if (startF != -1) {
            int endF = fieldEnd(data, ";", startF);
            this.contactFax = data.substring(startF + 2, endF);
        }

        int startM = data.indexOf("M:");
        if (startM != -1) {
            int endM = fieldEnd(data, ";", startM);
            this.contactEmail = data.substring(startM + 2, endM);
        }

        int startU = data.indexOf("U:");
        if (startU != -1) {
            int endU = fieldEnd(data, ";", startU);
            String tempUrl = data.substring(startU + 2, endU);
        }

        int startA = data.indexOf("A:");
        if (startA != -1) {
            int endA = fieldEnd(data, ";", startA);
            String tempAdr = data.substring(startA + 2, endA);
        }

        // The dialog is shown even when no key matched; saving would then use whatever the fields
        // already held, empty on first use.
        showSaveAddressDialog();
    }

    /**
     * Returns the index of the next separator at or after from, or data.length() when there is
     * none, so a last field with no trailing separator runs to the end: fieldEnd("N:Kim", ";", 0)
     * is 5.
     */
    private static int fieldEnd(String data, String separator, int from) {
        int end = data.indexOf(separator, from);
        return end == -1 ? data.length() : end;
    }

    private void showSaveAddressDialog() {
        AlertDialog.Builder builder;
        // From API level M the light device-default alert theme is used, from ICE_CREAM_SANDWICH
        // up to M the dark device-default theme, and on older levels the plain builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            }
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        // Back presses and outside touches do not close the dialog; only its buttons do.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.history_detail_save_address);
        builder.setPositiveButton(R.string.history_detail_save,
                saveContactListener);
        builder.setNegativeButton(R.string.history_detail_cancel,
                cancelDialogListener);
        saveAddressDialog = builder.create();
        saveAddressDialog.setTitle(R.string.history_detail_address_save);
        saveAddressDialog.show();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        String lowerStr = url.toLowerCase(Locale.ENGLISH);

        // Only the ending of the lowercased URL is tested, so ".PDF" matches but "a.pdf?x=1" does
        // not.
        if ((lowerStr.endsWith(".pdf")) || (lowerStr.endsWith(".apk"))) {
            // super runs either way, so the resource still loads in the WebView after the external
            // viewer is launched; a missing viewer app is only logged.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                this.activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // progressBar is a static field on the activity, shared by every instance of this client.
        ResultWebChromActivity.progressBar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url,
                              Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Resets the initial zoom to 1 percent at each page start, before the progress bar is
        // shown.
        view.setInitialScale(1);
        ResultWebChromActivity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // Any failure while hiding the progress bar is only logged, so error reporting continues
        // through super.
        try {
            ResultWebChromActivity.progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        // The load stays paused until the popup cancels it.
        SslErrorPopup popupSslError =
                new SslErrorPopup(handler, activity, error);
        popupSslError.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // currentUrl holds the decoded form, where "+" turns into a space. A url that can't be
        // decoded, such as one with a "%" not followed by two hex digits, is routed as it is. The
        // prefix checks below use the raw url; the routing further down matches on currentUrl.
        try {
            currentUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            currentUrl = url;
        }

        // These raw-URL checks run before the decoded routing further down, and each returns true,
        // so the WebView never loads such URLs itself. This one opens a fixed deep link and, on
        // ActivityNotFoundException, the store page for the app.
        if (url.startsWith("intent://plusfriend/")) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaoplus://plusfriend/friend/@%ED%9E%88%EB%93%A0%ED%83%9C%EA%B7%B8"));
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
                activity.startActivity(i);
            }

            return true;
        }

        // Raw tel: and mailto: links open with ACTION_VIEW here; the ACTION_DIAL and ACTION_SENDTO
        // branches below only see URLs that start so after decoding, as "tel%3A010" decodes to
        // "tel:010".
        if (url.startsWith("tel:")) {
            Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(tel);
            return true;
        }

        if (url.startsWith("mailto:")) {
            Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(mail);
            return true;
        }

        // A missing store app is only logged; the navigation is still consumed.
        if (url.startsWith("market://")) {
            try {
                Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(market);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        // Unlike the neighbouring branches, this one catches any Exception before falling back to
        // the store page.
        if (url.startsWith("intent://ti/p/")) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("line://ti/p/@hiddentag"));
                activity.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
                activity.startActivity(i);
            }

            return true;

        }

        if (url.startsWith("weixin://")) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mm"));
                activity.startActivity(i);
            }

            return true;
        }

        // Matched anywhere in the URL, not only as a prefix. getLaunchIntentForPackage returns
        // null when the package is not installed, and the NullPointerException from setAction is
        // what sends control to the store fallback.
        if (url.contains("mqqopensdkapi")) {
            try {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
                intent.setAction(Intent.ACTION_MAIN);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mobileqq"));
                activity.startActivity(i);
            }

            return true;
        }

        String lowerStr = url.toLowerCase(Locale.ENGLISH);
        // Store schemes, .pdf or .apk endings and any URL containing the download_url string
        // resource go to an external viewer; a missing viewer is only logged.
        if (url.startsWith("market://") || url.startsWith("tstore://")
                || url.startsWith("onestore://") || (lowerStr.endsWith(".pdf"))
                || (lowerStr.endsWith(".apk"))
                || (url.contains(activity.getString(R.string.download_url)))) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        } else {
            // Case-sensitive substring checks on the decoded URL, where the first match wins. Pages
            // are loaded from the url as the page gave it, so its encoded query stays encoded. The
            // "qr.do" branch goes through activity.loadResult rather than loading the URL
            // directly.
            if (currentUrl.indexOf("qr.do") != -1) {
                isMobileResult = false;
                // resultUrl gets the raw url, not the decoded currentUrl.
                activity.resultUrl = url;
                activity.loadResult();
            } else if (this.currentUrl
                    .indexOf("otherQR.jsp") != -1) {
                isMobileResult = false;
                webView.loadUrl(url);
            } else if (this.currentUrl
                    .indexOf("otherQR.do") != -1) {
                isMobileResult = false;
                webView.loadUrl(url);
            } else if (this.currentUrl
                    .indexOf("mobile_result.asp") != -1) {
                isMobileResult = true;
                webView.loadUrl(url);
            } else if (this.currentUrl.startsWith("vcard:")) {
                isMobileResult = false;
                // The decoded text is parsed, so percent escapes and "+" are already turned into
                // characters before the key search.
                parseVcard(currentUrl);

            } else if (this.currentUrl.startsWith("tel:")) {
                isMobileResult = false;

                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                        .parse(this.currentUrl));
                activity.startActivity(intent);

            } else if (this.currentUrl.startsWith("mailto:")) {
                isMobileResult = false;
                try {
                    // 메일 사용가능한 앱만 선택하기 위해 파라미터 설정
                    Uri emailUri = Uri.parse(this.currentUrl);
                    Intent data = new Intent(Intent.ACTION_SENDTO, emailUri);
                    activity.startActivity(data);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(activity,
                            activity.getString(R.string.txt_no_mail),
                            Toast.LENGTH_SHORT).show();
                }

            } else if (this.currentUrl.startsWith("smsto:")) {
                isMobileResult = false;
                // Layout is smsto:NUMBER:MESSAGE. "smsto:010:hi" gives smsPhoneEnd 9 and
                // smsMessageEnd 12, so the number is "010" and the message "hi". For "smsto:010"
                // both ends are 9, and Math.min keeps the message substring at (9, 9), which is "".
                int smsToStart = this.currentUrl.indexOf("smsto:");
                int smsPhoneEnd = fieldEnd(this.currentUrl, ":",
                        smsToStart + 6);
                int smsMessageEnd = fieldEnd(this.currentUrl, ":", smsPhoneEnd + 1);
                String smsPhoneNum = this.currentUrl.substring(
                        smsToStart + 6, smsPhoneEnd);
                String smsMessage = this.currentUrl.substring(
                        Math.min(smsPhoneEnd + 1, smsMessageEnd), smsMessageEnd);
                Uri smsUri = Uri.parse("smsto:" + smsPhoneNum);
                Intent sendSmsIntent = new Intent(Intent.ACTION_SENDTO,
                        smsUri);
                sendSmsIntent.putExtra("sms_body", smsMessage);
                activity.startActivity(sendSmsIntent);

            } else if (this.currentUrl.startsWith("sms:")) {
                isMobileResult = false;
                // Same split as smsto: but with ";" as separator: "sms:010;hi" gives smsPhoneEnd 7
                // and smsMessageEnd 10, so the number is "010" and the message "hi". The intent is
                // built with the smsto: scheme in both branches.
                int smsToStart = this.currentUrl.indexOf("sms:");
                int smsPhoneEnd = fieldEnd(this.currentUrl, ";",
                        smsToStart + 4);
                int smsMessageEnd = fieldEnd(this.currentUrl, ";", smsPhoneEnd + 1);
                String smsPhoneNum = this.currentUrl.substring(
                        smsToStart + 4, smsPhoneEnd);
                String smsMessage = this.currentUrl.substring(
                        Math.min(smsPhoneEnd + 1, smsMessageEnd), smsMessageEnd);
                Uri smsUri = Uri.parse("smsto:" + smsPhoneNum);
                Intent sendSmsIntent = new Intent(Intent.ACTION_SENDTO,
                        smsUri);
                sendSmsIntent.putExtra("sms_body", smsMessage);
                activity.startActivity(sendSmsIntent);
            } else {
                // Unmatched URLs go to the default handling, which returns false so the WebView
                // loads them itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Every routed branch above consumes the navigation, so the WebView does not load the
            // URL itself.
            return true;
        }
    }
}
