/*
 * Methods exposed to page JavaScript: start the host's camera flow, post a request in the
 * background, and open a page in AdvertisePageActivity. The context must be a ReportWebActivity
 * for callCamera.
 */
package com.milenex.hurom.webviews;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import app.network.HttpConnector;
import app.util.CharTable;

/**
 * This class is for processing webapp
 */
public class WebAppInterface {
	
	public final int type = 3;
	
	/** the instance of context */
	Context context;

	/**
	 * Constructor
	 */
	public WebAppInterface(Context context) {
		this.context = context;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void callCamera() {
		ReportWebActivity activity = (ReportWebActivity) this.context;
		activity.requestPermissionsAndCapture();
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void httpConnect(String parameter) {
		String[] parameters = parameter.trim().split("\\?"); 
		HttpConnector connector;
		String param = null;
		
		connector = new HttpConnector(this.context); 

		if (parameters.length >= 2) {
			param = CharTable.encode(this.context, parameters[1]);
		}

		connector.postInBackground(parameters[0], param);
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void loadUrlWithTitleImag(String imgUrl, String url) {
		// No post extra is set, so AdvertisePageActivity loads through loadUrlFromBridge.
		Intent intent = new Intent(this.context, AdvertisePageActivity.class);
		intent.putExtra("imgUrl", imgUrl);
		intent.putExtra("url", url);
		this.context.startActivity(intent);
	}
	
	@Override
	@SuppressWarnings("unused")
	@JavascriptInterface
	public String toString() {
		// Also exposed to scripts, so page code calling toString on this object gets "Mobile".
		return "Mobile";
	}

}
