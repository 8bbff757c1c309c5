/*
 * Base for app screens that keeps them in portrait and takes part in app-wide shutdown. Between
 * resume and pause it listens for SERVICES_CONNECTED and then clears the global exit flag. Exiting
 * from the menu, or resuming with Model.closeAll set, calls forceExit. At the task root this
 * destroys the service and kills the process; elsewhere it returns result 46 and finishes. Each
 * screen below that receives 46 repeats this until the root is reached.
 */
package fm.rockola.rockolafm.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import fm.rockola.R;
import fm.rockola.rockolafm.modelo.Model;

public class BaseActivity extends ResetBaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onBackPressed()
	{
	   super.onBackPressed();
	   // The exit flag set here is cleared again by regenerate once the services report that they
	   // are connected.
	   if(Model.getInstance().global.isPlaying()){
		   Model.getInstance().global.setExit(true);
	   }
	}

	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED");
		// Registered in onResume and unregistered in onPause, so the calls stay paired.
		registerReceiver(receiver, filter);
		
		super.onResume();
		if (Model.getInstance().closeAll) {
			forceExit();
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	// Receptor de los broadcast
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED")) {
				regenerate();
			} 
		}
	};
	
	private void regenerate() {
		Model.getInstance().global.setExit(false);
	}


	/**
	 * Con el codigo 46 se cierra la aplicacion completamente o se propaga el
	 * cierre a la actividad anterior
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Example: with stack A, B, C, exiting from C makes C return 46 and finish. B is not the
		// root, so it returns 46 and finishes. A is the root, so it destroys the service and kills
		// the process.
		if (resultCode == 46) {
			if (isTaskRoot()) {
				Model.getInstance().global.destroyAll();
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				setResult(46);
				finish();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void forceExit() {
		if (isTaskRoot()) {
			Model.getInstance().global.destroyAll();
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			setResult(46);
			Model.getInstance().closeAll = true;
			finish();
		}
	}

	/** Controla las opciones del menú cuando se selecciona una **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.salir:
			forceExit();
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		this.getMenuInflater().inflate(R.layout.game_menu, menu);
		return true;
	}
}
