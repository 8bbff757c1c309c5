/*
 * Applies the shared bold font to a Button in every constructor.
 */
package fm.rockola.rockolafm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the bundled Novecento font, the same one NovecentoTextView uses.
 */
public class NovecentoButton extends Button {

	public NovecentoButton(Context context) {
		super(context);
		applyFont();
	}

	public NovecentoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	public NovecentoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont();
	}

	private void applyFont() {
		// In a layout editor isInEditMode is true, so no asset is loaded and the default font
		// shows.
		if (!isInEditMode()) {
			setTypeface(NovecentoTextView.font(getContext()));
		}
	}

}
