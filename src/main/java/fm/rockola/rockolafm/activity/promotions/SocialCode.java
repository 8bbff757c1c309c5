/*
 * Shows a screen whose code text view is painted with a vertical green-to-blue gradient each time
 * the activity resumes; volver closes the screen.
 */
package fm.rockola.rockolafm.activity.promotions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fm.rockola.R;
import fm.rockola.rockolafm.base.ResetBaseActivity;

public class SocialCode extends ResetBaseActivity{

	TextView code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codigos_amigos);

		code=(TextView)findViewById(R.id.codeFriend);

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};



	@Override
	protected void onResume() {
		
		// The gradient spans y = 0 to y = 20 pixels of the text; with CLAMP, any glyph rows below
		// 20 px stay solid blue.
		Shader tShader = new LinearGradient(0,0,0,20,new int[]{Color.GREEN,Color.BLUE},new float[]{0,1},Shader.TileMode.CLAMP);
		
		// Setting the shader on the view's own Paint makes every later draw of this text use the
		// gradient.
		code.getPaint().setShader(tShader);

		super.onResume();
	}

	public void volver(View v) {
		this.finish();
	}

}
