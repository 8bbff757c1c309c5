/*
 * Sorts the device screen into four size buckets using the configuration's screen-layout bits, and
 * reads the default display's pixel width and height. The isX helpers each recompute the bucket
 * from the activity, and getString turns a bucket into its lowercase name.
 */
package fm.rockola.rockolafm.modelo;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public enum Size
{
	small, medium, large, xlarge;

	public static Size getValue(Activity activity)
	{
		Size screenSize = null;
		Configuration config = activity.getResources().getConfiguration();
		// Masking keeps only the size bits of screenLayout and drops the other layout flags.
		int calculated = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		// NORMAL maps to medium. Any value other than SMALL, NORMAL or LARGE, including an
		// undefined size, falls through to xlarge.
		if (calculated == Configuration.SCREENLAYOUT_SIZE_SMALL)
			screenSize = small;
		else if (calculated == Configuration.SCREENLAYOUT_SIZE_NORMAL)
			screenSize = medium;
		else if (calculated == Configuration.SCREENLAYOUT_SIZE_LARGE)
			screenSize = large;
		else
			screenSize = xlarge;

		return screenSize;
	}

	/**
	 * Fills a fresh DisplayMetrics from the default display and returns its width in pixels;
	 * getHeight does the same for the height.
	 */
	public static int getWidth(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getHeight(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
	
	public static boolean isMedium(Activity activity)
	{
		return getValue(activity).equals(medium);
	}
	public static boolean isSmall(Activity activity)
	{
		return getValue(activity).equals(small);
	}
	/**
	 * Counts both large and xlarge as large, computing the bucket up to twice.
	 */
	public static boolean isLarge(Activity activity)
	{
		return getValue(activity).equals(large) || getValue(activity).equals(xlarge) ;
	}
	
	/**
	 * A null size makes the switch throw a NullPointerException. The default branch covers xlarge.
	 */
	public static String getString(Size size)
	{
		String ret = null;
		switch (size)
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
