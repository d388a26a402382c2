/*
 * Web view client that routes navigation. Links for chat apps, app stores, phone, mail, SMS and
 * PDF or APK files open outside apps through intents, a fixed report URL triggers postReport on
 * the host ReportWebActivity, and all other URLs load in the web view. It also passes page
 * progress as visibility values to the host's handler and hands SSL errors to a popup. Checks in
 * shouldOverrideUrlLoading run in order and the first match returns, so a URL that fits two
 * branches takes the earlier one.
 */
package com.milenex.hurom.webviews;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.milenex.hurom.R;
import com.milenex.hurom.popup.SslErrorPopup;

import java.util.Locale;

public class UrlWebViewClient extends WebViewClient {
	Context context;
	WebView webView;
	public UrlWebViewClient(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	/**
	 * Posts a what-1 message whose arg1 is a visibility constant: VISIBLE on page start, GONE on
	 * finish or error. It sends only when the context is an AdvertisePageActivity, so other hosts
	 * get no progress messages.
	 */
	void sendProgress(int progress) {
		if (context instanceof AdvertisePageActivity) {
			ReportWebActivity ac = (ReportWebActivity) context;
			Handler handler = ac.getHandler();
			Message message = new Message();
			message.what = 1;
			message.arg1 = progress;
			handler.sendMessage(message);
		}
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		// Locale.ENGLISH keeps lower-casing stable in every locale. A PDF or APK resource is
		// passed to an outside viewer while the web view's own handling still goes on.
		String lowerUrl = url.toLowerCase(Locale.ENGLISH);
		if (lowerUrl.endsWith(".pdf") || lowerUrl.endsWith(".apk")) {
			try {
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				this.context.startActivity(browser);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		super.onLoadResource(view, url);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		sendProgress(WebView.GONE);
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The initial scale is reset for every page that starts loading.
		view.setInitialScale(1);
		sendProgress(WebView.VISIBLE);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		try {
			sendProgress(WebView.GONE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		
		// The popup receives the SslErrorHandler, so whether the load proceeds or is cancelled is
		// left to it; this method makes no choice itself.
		SslErrorPopup popup = new SslErrorPopup(handler, this.context, error);
		popup.show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		String lowerUrl = url.toLowerCase(Locale.ENGLISH);
		// Each app branch tries the app first and, if it can't be started, opens its store page
		// instead. Returning true keeps the web view from loading the URL itself.
		if (url.startsWith("intent://plusfriend/")) {
			// Kakao talk
			try {
				Intent kakaoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaoplus://plusfriend/friend/@examplechannel"));
				context.startActivity(kakaoIntent);
			} catch (android.content.ActivityNotFoundException e) {
				e.printStackTrace();
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
				this.context.startActivity(marketIntent);
			}
			return true;
		} else if (url.startsWith("intent://ti/p/")) {
			// Line
			try {
				Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://ti/p/@examplechannel"));
				context.startActivity(appIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
				this.context.startActivity(marketIntent);
			}
			return true;
		} else if (url.startsWith("weixin://")) {
			// WeChat
			try {
				Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
				context.startActivity(appIntent);
			} catch (android.content.ActivityNotFoundException e) {
				e.printStackTrace();
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mm"));
				this.context.startActivity(marketIntent);
			}
			return true;
		} else if (url.contains("mqqopensdkapi")) {
			// QQ
			try {
				// getLaunchIntentForPackage returns null when the app isn't installed; the
				// resulting exception on setAction leads to the store page.
				Intent appIntent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
				appIntent.setAction(Intent.ACTION_MAIN);
				context.startActivity(appIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mobileqq"));
				this.context.startActivity(marketIntent);
			}
			return true;
		} else if (url.startsWith("market://") ||
			url.startsWith("tstore://") ||
			url.startsWith("onestore://") ||
			lowerUrl.endsWith(".pdf") ||
			lowerUrl.endsWith(".apk") ||
			(url.contains(this.context.getString(R.string.download_url)))) {
			
			// Store schemes, PDF or APK links and any URL containing the download URL all go to
			// whatever app handles ACTION_VIEW; with no such app, the link is dropped.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				this.context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			
			return true;
		} else if (url.startsWith("tel:")) {
			// ACTION_DIAL opens the dialer with the number filled in but doesn't place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			this.context.startActivity(intent);
			
			return true;
		} else if (url.startsWith("mailto:")) { 
			try {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				this.context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				// Shown when no app can handle the mail link.
				Toast.makeText(context, context.getString(R.string.txt_no_mail), Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if (url.startsWith("smsto:")) {
			// smsto:NUMBER:BODY; a part with no colon after it runs to the end, and a link with
			// only a number has an empty body.
			int from = url.indexOf("smsto:") + 6;
			int to = url.indexOf(":", from);
			if (to == -1) to = url.length();
			to = to + 1;
			int start = to;
			to = url.indexOf(":", to);
			if (to == -1) to = url.length();
			
			// Example: smsto:0101234:hello gives from 6, a first colon at 13, start 14 and end 19,
			// so the phone is 0101234 and the body is hello. For smsto:0101234, start is 14 and
			// end is 13, so Math.min keeps the body substring empty instead of failing.
			String phone = url.substring(from, start - 1);	
			String content = url.substring(Math.min(start, to), to);
			
			Uri uri = Uri.parse("smsto:" + phone);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", content);
			this.context.startActivity(intent);
		    
			return true;
		} else if (url.startsWith("sms:")) {
			// sms:NUMBER;BODY; read as smsto: above, with ';' as the separator.
			int from = url.indexOf("sms:") + 4;
			int to = url.indexOf(";", from);
			if (to == -1) to = url.length();
			to = to + 1;
			int start = to;
			to = url.indexOf(";", to);
			if (to == -1) to = url.length();

			// Same trace with ';': sms:0101234;hi gives phone 0101234 and body hi, and the number
			// is always sent on as an smsto: URI.
			String phone = url.substring(from, start - 1);	
			String content = url.substring(Math.min(start, to), to);
			
			Uri uri = Uri.parse("smsto:" + phone);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", content);
			this.context.startActivity(intent);
		    
			return true;
		} else if (url.equals("http://www.report.example/report_start.rep")) {
			((ReportWebActivity) this.context).postReport();
			
			// The report URL never loads; postReport runs on the host, which must be a
			// ReportWebActivity.
			return true;
		}

		// Unmatched URLs fall to the default, which leaves loading to the web view.
		return super.shouldOverrideUrlLoading(view, url);
	}
}
