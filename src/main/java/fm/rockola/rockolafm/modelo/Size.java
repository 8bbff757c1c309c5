package fm.rockola.rockolafm.modelo;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public enum Size
{
	small, medium, large, xlarge;

	/**
	 * Masks out the screenLayout size bits. The values 1 to 3 are the platform's small, normal and
	 * large codes. Anything else, including undefined (0), maps to xlarge.
	 */
	public static Size getValue(Activity view)
	{
		Size screenSize = null;
		Configuration config = view.getResources().getConfiguration();
		int calculated = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int Small = 1;
		int Normal = 2;
		int Large = 3;
		
		if (calculated == Small)
			screenSize = small;
		else if (calculated == Normal)
			screenSize = medium;
		else if (calculated == Large)
			screenSize = large;
		else
			screenSize = xlarge;

		return screenSize;
	}

	/**
	 * Pixel sizes of the default display, read from the activity's window manager.
	 */
	public static int getWidth(Activity view)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		view.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getHeight(Activity view)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		view.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
	
	public static boolean isMedium(Activity view)
	{
		return getValue(view).equals(medium);
	}
	public static boolean isSmall(Activity view)
	{
		return getValue(view).equals(small);
	}
	public static boolean isLarge(Activity view)
	{
		// Counts both large and xlarge as large.
		return getValue(view).equals(large) || getValue(view).equals(xlarge) ;
	}
	
	/**
	 * A null argument throws from the switch.
	 */
	public static String getString(Size den)
	{
		String ret = null;
		switch (den)
		{
		case small:
			ret = "small";
			break;
		case medium:
			ret = "medium";
			break;
		case large:
			ret = "large";
			break;	
		default:
			ret = "xlarge";
			break;
		}

		return ret;
	}
}
