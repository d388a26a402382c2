/*
 * Button that, outside the layout editor, draws its text with a typeface loaded from the bundled
 * asset NotoSansKR-Regular-Hestia.otf.
 */
package com.milenex.hurom.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * This class is custom button for change the font family of this button
 */

public class FontButton extends Button {

	/**
	 * Constructor
	 * @param context Context
	 * @param attrs  AttributeSet
	 */
	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// isInEditMode is true in the layout editor, where the asset font is not loaded.
		if (!this.isInEditMode()) {
			this.setType(context);
		}
	}

	/**
	 * Set font type
	 * @param act Context
	 */
	private void setType(Context act) {
		Typeface face = Typeface.createFromAsset(act.getAssets(), "NotoSansKR-Regular-Hestia.otf");
		
		this.setTypeface(face);
	}
}
