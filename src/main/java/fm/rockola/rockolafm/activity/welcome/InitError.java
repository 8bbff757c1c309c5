/*
 * Error screen that shows the message passed in the "text" extra. Its retry button, and the back
 * button, log a retry event, then either kill the whole process when the "exit" extra is true or
 * restart app initialisation and go back to Welcome.
 */
package fm.rockola.rockolafm.activity.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.rockola.R;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.view.NovecentoTextView;

public class InitError extends Activity {

	public Activity activity;
	public TextView textError;
	public ImageView banner;
	NovecentoTextView patro;
	/**
	 * Stays false when the extra is missing or the intent has no extras, so retry then
	 * reinitialises instead of exiting.
	 */
	boolean exit;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initerror);
		
		// The view is cast to NovecentoTextView but kept in a TextView field.
		textError=(NovecentoTextView)findViewById(R.id.textError);
		
		Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
        	String error = extras.getString("text");
        	textError.setText(error);
        	
        	exit = extras.getBoolean("exit",false);
        }

    }
	
	public void reintentar(View v){

        Model.getInstance().global.trackEvent("load-error","try-again","",1);

		if(exit){
			forceExit();
		}else{
			// Restarts initialisation and opens Welcome again, in place of the old Welcome and
			// this screen.
			Model.getInstance().global.initApplication();
			Intent i = new Intent(this,Welcome.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back never simply closes the screen; it always retries or exits.
		reintentar(null);
	}
	
	private void forceExit(){
		// Ends the app's process at once, without finishing any activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
}
