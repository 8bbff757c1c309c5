/*
 * A TextView drawn in the Novecentowide-Bold asset font with a yellow-green vertical gradient over
 * a black drop shadow. Each of the three constructors repeats the same setup, so a change to the
 * font or colours must be made in all of them. In the layout editor preview the setup is skipped,
 * and both drawing passes then use the plain paint.
 */
package fm.rockola.rockolafm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class specialTextViewYellow extends TextView{
	
	Shader textShader;

    public specialTextViewYellow( Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // isInEditMode is true in the layout editor preview, where the asset font is not loaded
        // here.
        if (!isInEditMode()) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(),   "Novecentowide-Bold.otf");
        // The ramp runs from bright yellow at y 0 to olive at six text-sizes, e.g. 90px for 15px
        // text; rows below that stay olive because of CLAMP.
        int size = (int) (this.getTextSize() * 6);
        textShader = new LinearGradient(0F, 0F, 0F, size,
                new int[]{Color.parseColor("#eefc4f"), 
                Color.parseColor("#a1b003")},
                new float[]{0f, 1f},
                Shader.TileMode.CLAMP);
 
        this.setTypeface(tf);
        }
    }
 
    public specialTextViewYellow(Context context, AttributeSet attrs) {
        super(context, attrs);
 
        if (!isInEditMode()) {
        Typeface tf =Typeface.createFromAsset(context.getAssets(),   "Novecentowide-Bold.otf");
        int size = (int) (this.getTextSize() * 6);
        textShader = new LinearGradient(0F, 0F, 0F, size,
                new int[]{Color.parseColor("#eefc4f"), 
                Color.parseColor("#a1b003")},
                new float[]{0f, 1f},
                Shader.TileMode.CLAMP);
 
        this.setTypeface(tf);
        }
    }
 
    public specialTextViewYellow(Context context) {
        super(context);
        if (!isInEditMode()) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(),   "Novecentowide-Bold.otf");
        int size = (int) (this.getTextSize() * 6);
        textShader = new LinearGradient(0F, 0F, 0F, size,
                new int[]{Color.parseColor("#eefc4f"), 
                Color.parseColor("#a1b003")},
                new float[]{0f, 1f},
                Shader.TileMode.CLAMP);
 
        this.setTypeface(tf);
        }
    }
 
    /**
     * The shadow is set again on every draw because the second pass clears it; without that, only
     * the first frame would show a shadow.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // set the shadow color black
        this.setShadowLayer(1, 0, 2, Color.BLACK);
        // first pass: plain text with the shadow
        this.getPaint().setShader(null);
        super.onDraw(canvas);
        // remove shadow
        this.getPaint().clearShadowLayer();
        // second pass: text with the gradient shader
        this.getPaint().setShader(textShader);
        // Draws the same glyphs at the same position, so the gradient fully covers the first pass
        // except where the shadow sticks out.
        super.onDraw(canvas);
    }

}
