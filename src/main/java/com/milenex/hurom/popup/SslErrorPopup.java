/*
 * Dialog shown for a WebView SSL error, holding the SslErrorHandler that must get an answer for
 * the blocked load. onCreate inflates the layout, finds the two buttons and the message view,
 * wires the buttons, and then shows a fixed message on a white background.
 */
package com.milenex.hurom.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.widget.Button;
import android.widget.TextView;

import com.milenex.hurom.R;

/**
 * SSL打开错误继续跳转popup
 */
public class SslErrorPopup extends Dialog {

	private Context context;
	private SslErrorHandler handler = null;
	private SslError error = null;

	private Button okButton;
	private Button cancelButton;
	private TextView messageText;

	public SslErrorPopup(SslErrorHandler handler, Context context, SslError error) {

		super(context);
		this.context = context;
		this.handler = handler;
		this.error = error;

	}

	/**
	 * Needs okButton and cancelButton already found, so it is called from onCreate after
	 * setContentView; calling it earlier would reach null fields.
	 */
	public void setupButtons(String message) {
		// A certificate that fails verification is never accepted: both buttons cancel the load.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The WebView holds the load until the handler is answered; dismissing the dialog
				// alone would leave the load pending.
				handler.cancel();
				dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				handler.cancel();
				dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.ssl_alert_popup);

		okButton = findViewById(R.id.ssl_btn_ok);
		cancelButton = findViewById(R.id.ssl_btn_cance);
		messageText = findViewById(R.id.ssl_text);
		error.getPrimaryError();
		String message = "SSL certificate\nverification failed.\n\nThe page can't be opened.";
		setupButtons(message);

		messageText.setBackgroundColor(Color.WHITE);
		messageText.setText(message);
	}
}
