/*
 * Fills the view's background with a single colour whose alpha is always forced to full.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows one opaque colour, used as the colour preview of the pickers.
 */
public class PontiImageView extends ImageView {
	public PontiImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// rgb holds red, green and blue in its low 24 bits
	public void setColor(int rgb) {
		// ORing in 0xff000000 sets full alpha, so 0x336699 shows as 0xff336699; any alpha bits
		// already in rgb become ones.
		setBackgroundColor(0xff000000 | rgb);
	}
}
