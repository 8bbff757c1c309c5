/*
 * Applies one bold Novecento typeface to every TextView. The typeface is loaded from the app's
 * assets on first use and kept in a static field that NovecentoButton also reads.
 */
package fm.rockola.rockolafm.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the bundled Novecento font. The font is loaded once and shared.
 */
public class NovecentoTextView extends TextView {

	/**
	 * Null until the first font call, then kept for the life of the process.
	 */
	private static Typeface novecento;

	public NovecentoTextView(Context context) {
		super(context);
		applyFont();
	}

	public NovecentoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	public NovecentoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont();
	}

	private void applyFont() {
		if (!isInEditMode()) {
			setTypeface(font(getContext()));
		}
	}

	/**
	 * Package-private so NovecentoButton shares the same instance. Only the first caller's context
	 * is used to open the asset, and every later call returns the cached typeface.
	 */
	static Typeface font(Context context) {
		if (novecento == null) {
			novecento = Typeface.createFromAsset(context.getAssets(), "Novecentowide-Bold.otf");
		}
		return novecento;
	}

}
