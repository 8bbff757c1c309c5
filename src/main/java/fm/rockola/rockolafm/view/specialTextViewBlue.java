/*
 * Same two-pass drawing as specialTextView, in the same asset font, but the gradient runs between
 * two close blues. The shadow pass and the gradient pass in onDraw must keep their order so the
 * shadow stays beneath the coloured text.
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

public class specialTextViewBlue extends TextView{

	Shader textShader;

	public specialTextViewBlue( Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			Typeface tf = Typeface.createFromAsset(context.getAssets(),   "Novecentowide-Bold.otf");
			// With a ramp six text-sizes tall and two near-identical blues, one line of text looks
			// almost flat.
			int size = (int) (this.getTextSize() * 6);
			textShader = new LinearGradient(0F, 0F, 0F, size,
					new int[]{Color.parseColor("#1377d4"), 
					Color.parseColor("#2488e5")},
					new float[]{0f, 1f},
					Shader.TileMode.CLAMP);

			this.setTypeface(tf);
		}
	}

	public specialTextViewBlue(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			Typeface tf =Typeface.createFromAsset(context.getAssets(),   "Novecentowide-Bold.otf");
			int size = (int) (this.getTextSize() * 6);
			textShader = new LinearGradient(0F, 0F, 0F, size,
					new int[]{Color.parseColor("#1377d4"), 
					Color.parseColor("#2488e5")},
					new float[]{0f, 1f},
					Shader.TileMode.CLAMP);

			this.setTypeface(tf);
		}
	}

	public specialTextViewBlue(Context context) {
		super(context);
		if (!isInEditMode()) {
			Typeface tf = Typeface.createFromAsset(context.getAssets(),   "Novecentowide-Bold.otf");
			int size = (int) (this.getTextSize() * 6);
			textShader = new LinearGradient(0F, 0F, 0F,size,
					new int[]{Color.parseColor("#1377d4"), 
					Color.parseColor("#2488e5")},
					new float[]{0f, 1f},
					Shader.TileMode.CLAMP);

			this.setTypeface(tf);
		}
	}

	/**
	 * Clearing the shader first keeps the shadow pass from being drawn in gradient colours.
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
		// The shadow was cleared just before this pass, so the gradient text gets no second
		// shadow.
		super.onDraw(canvas);
	}


}
