/*
 * Non-cancelable dialog that shows one of three GPS states, chosen by the mode passed at
 * construction: a GPS-off notice, a found-device notice, or a loading view with a spinner.
 * onCreate inflates a shared layout and sets its title, text and visibility for that mode. When a
 * click listener is supplied, it is attached to both the setting and close buttons, so the caller
 * tells them apart by view id. The two-argument constructor leaves both buttons without a handler.
 */
package com.milenex.hurom.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milenex.hurom.R;

public class GpsStatusPopup extends Dialog {

	Context context;
	ImageView lineImage;
	TextView titleText;
	TextView contentText;
	Button settingButton;
	Button closeButton;
	ProgressBar loadingProgress;
	
	View.OnClickListener clickListener = null;
	/**
	 * One of the MODE_ constants; it is read only in onCreate.
	 */
	int mode;
	/**
	 * GPS 꺼짐 안내
	 */
	public static final int MODE_ELECTRIC = 1;
	/**
	 * 자동 GPS 기기찾음
	 */
	public static final int MODE_GPS_FIND = 2;
	/**
	 * 최초GPS 위치정보 수신 중
	 */
	public static final int MODE_GPS_LOAD = 3;

    public GpsStatusPopup(Context context,
                          View.OnClickListener clickListener, int mode) {

		super(context);
		this.context = context;
        this.clickListener = clickListener;
		this.mode = mode;
		setCancelable(false);
	}

    public GpsStatusPopup(Context context, int mode) {

        super(context);
        this.context = context;
        this.clickListener = null;
        this.mode = mode;
        setCancelable(false);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Unlike the other popups, this window background is opaque black.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		setCancelable(false);

		setContentView(R.layout.set_popup);
        loadingProgress = findViewById(R.id.loading_progress);
		contentText = findViewById(R.id.gps_content);
		titleText = findViewById(R.id.gps_title);
		lineImage = findViewById(R.id.gps_line);

        // Each branch fills title and content from string resources, and looks up the buttons here
        // because setButtonListeners relies on these fields.
        switch (mode) {
            case MODE_ELECTRIC:
                titleText.setText(context.getString(R.string.title_dis_gps));
                contentText.setText(context.getString(R.string.con_dis_gps));
                settingButton = findViewById(R.id.btn_setting);
                closeButton = findViewById(R.id.btn_close_popup);

                break;
            case MODE_GPS_FIND:
                titleText.setText(context.getString(R.string.txt_scan_gpsfind_title));
                contentText.setText(context.getString(R.string.txt_scan_gpsfind_content));
                settingButton = findViewById(R.id.btn_setting);
                closeButton = findViewById(R.id.btn_close_popup);

                break;
            // Loading mode hides both buttons, the divider image and the title, leaving only the
            // content text and the progress bar; the buttons are still looked up so a supplied
            // listener can be attached.
            case MODE_GPS_LOAD:
                settingButton = findViewById(R.id.btn_setting);
                closeButton = findViewById(R.id.btn_close_popup);
                settingButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                lineImage.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                contentText.setText(context.getString(R.string.txt_scan_gpsload_content));
                loadingProgress.setVisibility(View.VISIBLE);
                break;
            default :
                break;
        }

		if (clickListener != null) {
            setButtonListeners(clickListener);
		}
		
	}

    private void setButtonListeners(View.OnClickListener listener) {
        settingButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
    }


}
