/*
 * Root base activity that forces portrait and adds a menu whose exit item shuts the app down.
 * Shutdown uses result code 46 and Model.closeAll, like BaseActivity. At the task root, however,
 * it first calls playOrPause(true), then destroys the global service and kills the process.
 * onResume rechecks closeAll, so each screen that comes back to the front continues an exit
 * already in progress.
 */
package fm.rockola.rockolafm.base;

import android.app.Activity;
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
import fm.rockola.rockolafm.service.GlobalService;

public class ResetBaseActivity extends Activity {
	protected GlobalService globalService;
	IntentFilter filter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		this.getMenuInflater().inflate(R.layout.game_menu, menu);
		return true;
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
	
	private void forceExit() {
		if (isTaskRoot()) {
			// Called before destroyAll, so the player is told before the service is torn down.
			Model.getInstance().playOrPause(true);
			Model.getInstance().global.destroyAll();
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			setResult(46);
			// Set so that any activity that resumes afterwards also exits through onResume.
			Model.getInstance().closeAll = true;
			finish();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// super runs first here, whereas BaseActivity calls it after handling code 46.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 46) {
			if (isTaskRoot()) {
				Model.getInstance().playOrPause(true);
				Model.getInstance().global.destroyAll();
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				setResult(46);
				finish();
			}

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (Model.getInstance().closeAll) {
			forceExit();
		}
	}
	
	/**
	 * Reacts to SERVICES_CONNECTED by asking the global service to initialize the application.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED")) {
				 Model.getInstance().global.initApplication();
			} 
		}
	};
	
	
	
	
}
