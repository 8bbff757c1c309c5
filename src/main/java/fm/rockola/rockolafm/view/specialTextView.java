/*
 * A TextView that draws its text twice in the Novecentowide-Bold asset font. The first pass draws
 * plain text with a black shadow, and the second draws a white-to-grey vertical gradient over it.
 * Every constructor builds the same typeface and shader, except in the layout editor preview,
 * where textShader stays null and the default font is used.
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

public class specialTextView extends TextView{

	Shader textShader;

	public specialTextView( Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
		Typeface tf = Typeface.createFromAsset(context.getAssets(),   "Novecentowide-Bold.otf");
		// The gradient spans six times the text size, e.g. 20px text gives a 120px ramp, so a
		// single line only shows its lighter top part; CLAMP holds the end colour beyond it.
		int size = (int) (this.getTextSize() * 6);
		textShader = new LinearGradient(0F, 0F, 0F, size,
				new int[]{Color.parseColor("#fffefe"), 
				Color.parseColor("#636262")},
				new float[]{0f, 1f},
				Shader.TileMode.CLAMP);

		this.setTypeface(tf);
		}
	}

	public specialTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
		Typeface tf =Typeface.createFromAsset(context.getAssets(),   "Novecentowide-Bold.otf");
		int size = (int) (this.getTextSize() * 6);
		textShader = new LinearGradient(0F, 0F, 0F,size,
				new int[]{Color.parseColor("#fffefe"), 
				Color.parseColor("#636262")},
				new float[]{0f, 1f},
				Shader.TileMode.CLAMP);

		this.setTypeface(tf);
		}
	}

	public specialTextView(Context context) {
		super(context);
		
		if (!isInEditMode()) {
		Typeface tf = Typeface.createFromAsset(context.getAssets(),   "Novecentowide-Bold.otf");
		int size = (int) (this.getTextSize() * 6);
		textShader = new LinearGradient(0F, 0F, 0F,size,
				new int[]{Color.parseColor("#fffefe"), 
				Color.parseColor("#636262")},
				new float[]{0f, 1f},
				Shader.TileMode.CLAMP);
		this.setTypeface(tf);
		}

	}

	/**
	 * Order matters: the shadow pass goes first so the gradient pass covers it, leaving only the
	 * shadow's 2px downward offset visible.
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
		super.onDraw(canvas);
	}


}
