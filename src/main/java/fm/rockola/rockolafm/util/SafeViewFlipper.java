/*
 * Lets a flipping view be torn down without crashing the screen. The two constructors cover
 * creation from code and inflation from a layout with attributes.
 */
package fm.rockola.rockolafm.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that survives being detached after its receiver is already gone: the
 * IllegalArgumentException that unregistering throws then is caught and flipping stops.
 */
public class SafeViewFlipper extends ViewFlipper {

	public SafeViewFlipper(Context context) {
		super(context);
	}

	public SafeViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// Auto-flip stops on the detached view; exceptions of any other type still propagate.
			stopFlipping();
		}
	}

}
