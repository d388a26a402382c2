/*
 * Dimmed, full-screen activity that offers a GPS-based advice page for the latitude and longitude
 * passed as extras. A tap on the bottom image starts an asynchronous connectivity check through
 * HttpConnector, whose result comes back to the Handler built in onCreate. A response message
 * carries the server_gubun and page URL; from these it builds an encoded POST body with the
 * coordinates, device id and language, then opens AdvertisePageActivity. A network-error message,
 * or no network at tap time, shows an alert instead. The top image and the back key close the
 * activity.
 */
package com.milenex.hurom.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.network.HttpConnector;
import app.util.CharTable;
import app.util.DeviceHelper;
import app.util.Logger;

import com.milenex.hurom.R;
import com.milenex.hurom.webviews.AdvertisePageActivity;

/**
 * 애드비스 팝업
 * <br><br>
 * GPS 위치정보로 api 호출 및 응답결과 후 처리
 */
public class infoPopup extends Activity {
	
	ImageView topImage;
	ImageView bottomImage;
	RelativeLayout rootLayout;
	ProgressBar loadingProgress;

	/**
	 * Message what codes the Handler expects from HttpConnector; any other code only resets the
	 * progress bar and click state.
	 */
	public final int msgConnectivityResponse = 2;
	public final int msgNetworkError = 3;

	String gpsLat = null;
	String gpsLon = null;
	
	Handler handler;

	/**
	 * Maps each character through the parallel CharTable.sourceChars and targetChars arrays,
	 * appending the entry at the matching index. A character missing from sourceChars is dropped,
	 * so an empty or fully unmatched input yields an empty string.
	 */
	private String encodeCoordinate(String coordinate) {
		String encoded = "";
		for (int i = 0; i < coordinate.length(); i++) {
			String sChar = coordinate.substring(i, i + 1);
			for (int j = 0; j < CharTable.sourceChars.length; j++) {
				if (sChar.equals(CharTable.sourceChars[j])) {
					encoded += CharTable.targetChars[j];
					break;
				}
			}
		}
		return encoded;
	}
	
	private void openAdvertisePage(String serverGubun, String advertiseUrl) {

		String uniqueKey = DeviceHelper.getInstance(this).getPhoneStateId();

        String coordinateString = encodeCoordinate(gpsLat) + "," + encodeCoordinate(gpsLon);
        // The result is a lone comma only when both coordinates encode to empty strings; in that
        // case the fixed placeholder is sent instead.
        if (coordinateString.equals(",")) {
            coordinateString = "9@9,9@9";
        }

        String post = "type=0&g=" + coordinateString + "&uniq=" + uniqueKey + "&app_gubun=8&lang=" + getString(R.string.lang) + "&server_gubun=" + serverGubun + "&reg_gubun=1";
		post = post.replaceAll("\\n", "");
		
		try {

        	// If CharTable.encode throws, the exception is only printed and the unencoded body is
        	// sent as it is.
        	post = CharTable.encode(this, post);
		} catch (Exception e) {

			e.printStackTrace();
		}
		Intent i = new Intent(infoPopup.this, AdvertisePageActivity.class);
		i.putExtra("url", advertiseUrl);
		i.putExtra("post", post);
		i.putExtra("reg_gubun", "reg_gubun");
		startActivity(i);
	}
	
	private void showNetworkError() {
		
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// android 6.0 버전 이상일 때
			builder = new AlertDialog.Builder(infoPopup.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(infoPopup.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		}
		
		builder.setMessage(R.string.please_chek_network);
		builder.setTitle(R.string.network_connect_check);
        builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
        });
			
		// Any exception thrown while showing the alert is printed and swallowed, so the activity
		// keeps running without the dialog.
		try {
		
			builder.show();
		} catch (Exception e) {
		
			e.printStackTrace();
		}
	}

    @Override
    public void onBackPressed() {

        finish();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// A fresh LayoutParams replaces the window attributes, dimming what lies behind with
		// amount 0.7; the fullscreen flag is added afterwards.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.7f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setAttributes(params);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.infopopup);
		
		this.handler = new Handler() {

			@Override
            public void handleMessage(Message msg) {

				super.handleMessage(msg);
				// Every reply first undoes the busy state set by the bottom-image tap, re-enabling
				// clicks and hiding the spinner.
				bottomImage.setClickable(true);
				loadingProgress.setVisibility(View.GONE);
				
				switch (msg.what) {
					
					// connectivityUrlResponse
					case msgConnectivityResponse:
					{						
						String str = (String) msg.obj;
						// Expects text of the form server_gubun&&url; for example, a&&b gives
						// server_gubun a and URL b, and any parts after the second are ignored.
						String[] buf = str.split("&&");
						String server_gubun = buf[0];
						String currUrl = buf[1];

                        openAdvertisePage(server_gubun, currUrl);
					}
					break;
					case msgNetworkError:
					{
						showNetworkError();
					}
					break;
				}
			}			
		};
		
		loadingProgress = findViewById(R.id.loading_progress);
		Intent intent = getIntent();
        // Missing extras default to 0, so these strings become 0.0 rather than null.
        gpsLat = String.valueOf(intent.getDoubleExtra("gps_lat", 0));
        gpsLon = String.valueOf(intent.getDoubleExtra("gps_lon", 0));
        Logger.log("infoPopup gpsLat : " + gpsLat);
        Logger.log("infoPopup gpsLon : " + gpsLon);

		rootLayout = findViewById(R.id.info_popup);
		topImage = findViewById(R.id.scan_info_top);
		topImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {

				finish();
			}
			
		});
		bottomImage = findViewById(R.id.scan_info_bottom);
		bottomImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(!DeviceHelper.getInstance(infoPopup.this).isNetworkAvailable()) 
				{
					showNetworkError();					
				}
				else 
				{
					loadingProgress.setVisibility(View.VISIBLE);
					// Clicks stay disabled while a request is in flight, so repeated taps do not
					// start more checks; the Handler re-enables them.
					bottomImage.setClickable(false);
					(new HttpConnector(infoPopup.this, handler)).checkConnectivityAsync();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
	
		super.onDestroy();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and closes the activity, returning true so the event goes no
		// further.
		if(keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onPause() {
	
		super.onPause();

	}
	
	@Override
	protected void onResume() {
	
		super.onResume();

	}
}
