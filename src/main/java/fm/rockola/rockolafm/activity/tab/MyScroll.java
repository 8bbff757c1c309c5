/*
 * Horizontal scroll view subclass adding nothing but a constructor that takes a context.
 */
package fm.rockola.rockolafm.activity.tab;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class MyScroll extends HorizontalScrollView {

	public MyScroll(Context context) {
		super(context);
	}
}
