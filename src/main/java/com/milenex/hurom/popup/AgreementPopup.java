/*
 * Dialog with a title-less, transparent window that shows a tappable service-terms link and two
 * buttons, and cannot be dismissed by back or outside taps. Both buttons get the one listener
 * passed to the constructor, so the caller tells agree from cancel by the clicked view's id.
 */
package com.milenex.hurom.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.milenex.hurom.R;

public class AgreementPopup extends Dialog {

	Context context;
	TextView agreementLink;
	Button agreeButton;
	Button cancelButton;
    View.OnClickListener listener;

	public AgreementPopup(Context context, View.OnClickListener listener) {
		super(context);
        this.context = context;
        this.listener = listener;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);

		setContentView(R.layout.gps_agree_popup);
        setCancelable(false);
        agreementLink = findViewById(R.id.agreement_link);
        agreeButton = findViewById(R.id.btn_agree);
        cancelButton = findViewById(R.id.btn_cancel);
        
        // Builds an anchor whose target is the service_url string and whose text is the
        // agreement_service string; it is rendered as HTML on the next line.
        String link = String.format("<a href = \"%s\">%s", context.getString(R.string.service_url), context.getString(R.string.agreement_service));
        agreementLink.setText(Html.fromHtml(link));
        // Without LinkMovementMethod the link would be shown but would not open on tap.
        agreementLink.setMovementMethod(LinkMovementMethod.getInstance());

        agreeButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
		
	}
}
