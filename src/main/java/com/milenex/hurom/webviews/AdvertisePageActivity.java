/*
 * Web screen opened with an image URL and a page URL in its intent. It loads the page by POST when
 * a post extra is given, otherwise through loadUrlFromBridge, and installs an alert client bound
 * to its web view. Back steps through web history before closing, and the close button finishes at
 * once.
 */
package com.milenex.hurom.webviews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * This class is the advertise activity 
 */
@SuppressLint("SetJavaScriptEnabled")
public class AdvertisePageActivity extends ReportWebActivity {

	/** the image url passed in the intent */
	String imageUrl;
	
	/** the url to load */
	String url2;
	
	/** the check of landing */
	String landingCheck;
	
	/** the param to send by post */
	String param;
	
	/** the webview to display  */
	WebView webView2;
	
	/** the post data to send to the url */
	String postData2;
	
	/** the AlertWebChromeClient instance */
	AlertWebChromeClient chromeClient;
	
	/* (non-Javadoc)
	 * @see com.milenex.hurom.webviews.ReportWebActivity#handleBack()
	 */
	@Override
	protected void handleBack() {
		// Back goes one page back while history has one, and only closes the screen from the first
		// page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.milenex.hurom.webviews.ReportWebActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent input = getIntent();
		imageUrl = input.getStringExtra("imgUrl");
		url2 = input.getStringExtra("url");
		landingCheck = input.getStringExtra("check_landing");
		param = input.getStringExtra("param");
        // Any check_landing extra, whatever its value, sets FLAG_SECURE, which keeps the window
        // out of screenshots and non-secure displays.
        if(null != landingCheck){
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
		webView2 = getWebView();
        // The param extra goes to setPostData before either load below starts.
        if (param != null) { 
        	setPostData(param);
        } 
        postData2 = input.getStringExtra("post");
        
		if (postData2 != null) { 
			postUrl(url2, postData2);
		} else {
			loadUrlFromBridge(imageUrl, url2);
		}		
		
		// The alert client gets this screen's web view, so landing alerts load their URL into it.
		chromeClient = new AlertWebChromeClient(this);
		chromeClient.setWebView(webView2);
		setWebChromeClient(chromeClient);
		
		setCloseClickListener(new OnClickListener() {			

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
