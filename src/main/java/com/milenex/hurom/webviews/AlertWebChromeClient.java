/*
 * Replaces JavaScript alert boxes in a web view with native dialogs. A message starting with
 * <LANDING> loads the URL it wraps. Any other message with angle brackets asks OK or Cancel, where
 * OK opens the download URL in an outside app, and plain text gets a single OK. setWebView must be
 * called before any landing alert, since the URL is loaded into that view.
 */
package com.milenex.hurom.webviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.milenex.hurom.R;

/**
 * This class is for WebChromeClient
 */
public class AlertWebChromeClient extends WebChromeClient {

	/** the context of current */
	Context context;

	/** the instance of webview */
	WebView webView;

	/**
	 * Constructor
	 * @param context the context of current
	 */
	public AlertWebChromeClient(Context context) {
		super();
		this.context = context;
	}

	/**
	 * This is for process landing
	 * @param message message to confirm
	 */
	private void loadLandingUrl(String message) {
		int start = message.indexOf("<LANDING>");
		int end = message.indexOf("</LANDING>");

		if (start >= 0) {
			start = start + 9;
		} else {
			start = 0;
		}
		if (start >= 0 && end > 0) {
			String url = message.substring(start, end);
			url += "&app=sh";
			this.webView.loadUrl(url);
		}
	}

	/**
	 * Setter for webview
	 * @param webView WebView
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// Only a message holding both '<' and '>' can reach the landing or download paths;
		// anything else gets the plain OK dialog.
		boolean hasOpen = message.contains("<"); 
		boolean hasClose = message.contains(">");
		
		if (hasOpen && hasClose) {
			if (message.startsWith("<LANDING>")) { 
				this.loadLandingUrl(message); 
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
				alert.setPositiveButton(this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
		        	  
						Intent intent = new Intent(Intent.ACTION_VIEW);
		            	intent.setData(Uri.parse(context.getString(R.string.download_url)));
		            	context.startActivity(intent);
		            }
				});
				
				alert.setNegativeButton(this.context.getString(R.string.scan_activity_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.setMessage(message);
				alert.show();
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
			alert.setPositiveButton(this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.setMessage(message);
			alert.show();
		}
		
		// The alert is confirmed at once, before any button is tapped, so the page's script
		// resumes without waiting. Returning true tells the WebView this client handled the alert.
		result.confirm();
		
		return true;
	}
}
