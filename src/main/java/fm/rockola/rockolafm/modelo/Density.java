/*
 * Reads the default display's metrics from an Activity to sort its pixel density into four levels
 * and to report its width and height in pixels. Each call queries the display afresh.
 */
package fm.rockola.rockolafm.modelo;

import android.app.Activity;
import android.util.DisplayMetrics;

public enum Density {
    small,
    medium,
    large,
    xlarge;

    public static Density getValue(Activity a){
    	Density dpi = null; 
        DisplayMetrics metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only low, medium and high map exactly; any other dpi, such as 320 or the 213 of tvdpi,
        // falls to xlarge, so this is a density bucket, not a screen size.
        switch(metrics.densityDpi){
            case DisplayMetrics.DENSITY_MEDIUM: dpi = Density.medium;   break;
            case DisplayMetrics.DENSITY_LOW:    dpi = Density.small;    break;
            case DisplayMetrics.DENSITY_HIGH:   dpi = Density.large;    break;
            default:                            dpi = Density.xlarge;   break;
        }
        return dpi;
    }
    
    public static int getWidth(Activity a){
    	int width;
        DisplayMetrics metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels; 
        return width;
    }

    public static int getHeight(Activity a){
    	int height;
        DisplayMetrics metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels; 
        return height;
    }

    /**
     * Each check calls getValue again, reading the metrics once per call.
     */
    public static boolean isMedium(Activity a){
        return getValue(a) == medium;
    }
    
    public static boolean isSmall(Activity a){
        return getValue(a) == small;
    }
    
    public static boolean isLarge(Activity a){
        return getValue(a) == large;
    }
    
    public static boolean isXlarge(Activity a){
        return getValue(a) == xlarge;
    }
    
    public static String getString(Density d){
    	String s;
    	// A null argument throws NullPointerException at the switch; the default branch covers
    	// xlarge.
    	switch(d){
	        case medium:   	s = "medium";   break;
	        case small:   	s = "small";   break;
	        case large:   	s = "large";   break;
	        default:    	s = "xlarge";   break;
    	}
		return s;
    }
}
