/*
 * TextView counterpart of FontButton; outside the layout editor, it sets its typeface from the
 * bundled asset NotoSansKR-Regular-Hestia.otf.
 */
package com.milenex.hurom.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This class is custom TextView for change the font family of this TextView
 */

public class FontTextView extends TextView {
	
	/**
	 * Constructor
	 * @param context Context
	 * @param attr AttributeSet
	 */
	public FontTextView(Context context, AttributeSet attr) {
		super(context, attr);
		
		if (!this.isInEditMode()) {
			this.setType(context);
		}
	}

	/**
	 * Set font type
	 * @param act Context
	 */
	private void setType(Context act) {
		// A new Typeface is created from the asset each time a view is built; nothing is cached
		// here.
		Typeface face = Typeface.createFromAsset(act.getAssets(), "NotoSansKR-Regular-Hestia.otf");
		this.setTypeface(face);
	}
}
