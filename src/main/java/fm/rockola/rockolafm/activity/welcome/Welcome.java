/*
 * Startup screen that stores the screen density and size in the Model, then waits for the
 * service's broadcasts to decide where to go. Ready or loaded signals call nextActivity, which
 * opens the favourites player if any slot holds a station and the recommended screen otherwise. A
 * new-version signal may show an update dialog and set a flag that blocks navigation and error
 * handling. Error signals open InitError with a message. The receiver is registered in onResume
 * and unregistered in onStop, and onResume also skips ahead directly when the service is already
 * loaded.
 */
package fm.rockola.rockolafm.activity.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import fm.rockola.R;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.activity.tab.Recomended2;
import fm.rockola.rockolafm.base.ResetBaseActivity;
import fm.rockola.rockolafm.modelo.Density;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.util.Utils;

public class Welcome extends ResetBaseActivity {
	
	/**
	 * True while an update dialog is pending; nextActivity does nothing and INITERROR is ignored
	 * until Cancel on the optional dialog clears it.
	 */
	boolean version = false;
	/**
	 * Guards against starting a second activity when READY and APP_LOADED both arrive; onResume
	 * resets it.
	 */
	boolean enter = false;
	public Activity activity;

    String TAG = "Welcome";
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// The checks are separate ifs, not an else chain, so each action is matched against
			// every known string.
			if (action.equals("fm.biit.biitfm.action.NEWVERSION"))
				onNewVersion();

			if (action.equals("fm.biit.biitfm.action.READY")){
                Log.i(TAG, "App ready");
				nextActivity();
            }

			if(action.equals("fm.biit.biitfm.action.APP_LOADED"))
				nextActivity();

			// An init error is ignored while an update dialog holds the screen.
			if (action.equals("fm.biit.biitfm.service.GlobalService.INITERROR")
					&& !version) {
				
				saveError();

                boolean hayEstacionOffline=false;

                // Stops at the first slot whose station id is positive and offline. Example: slots
                // with ids 0 and 7 where 7 is offline skip the error screen.
                for(int i=0;i<Model.getInstance().slots.size();i++){
                    int stationId=Model.getInstance().slots.get(i).getStationId();
                    if(stationId>0)
                        if(Utils.isStationOffline(stationId)){
                            hayEstacionOffline=true;
                            break;
                        }
                }

				if(!hayEstacionOffline) {
					Model.getInstance().global.trackPage("/load-error/initialization-error");
					Intent in = new Intent(Welcome.this, InitError.class);
					in.putExtra("text", getString(R.string.global_error_generico));
					startActivity(in);
				}
			}
			
			if (action.equals("noUser")) {
                Model.getInstance().global.trackPage("/load-error/no-connection-for-new-user");
				Intent in = new Intent(Welcome.this, InitError.class);
				in.putExtra("text", getString(R.string.global_sinconexion));
				startActivity(in);
			}

			if(action.equals("fm.biit.biitfm.service.GlobalService.SDCARD")){
				Intent in = new Intent(Welcome.this, InitError.class);
				in.putExtra("text", getString(R.string.global_sinsd));
				// Makes InitError's retry kill the process instead of reinitialising.
				in.putExtra("exit", true);
				startActivity(in);
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		activity=this;

		// Done before any broadcast can lead to the next screen, so later screens find these
		// values already set.
		Model.getInstance().density=Density.getValue(this);
		Model.getInstance().mobileHeight=Density.getHeight(this);
		Model.getInstance().mobileWidth=Density.getWidth(this);
    }

	/**
	 * Picks the screen after startup. Example: slots with station ids 0, 0, 5 reach 5, start
	 * FavoritesPlayer and set enter, so the Recomended2 fallback is skipped. If there are no
	 * slots, or every id is 0 or less, Recomended2 opens instead. Whichever screen opens, Welcome
	 * is finished.
	 */
	public void nextActivity(){

        /**
         * Si no hay ninguna versión nueva pasar a la activity siguiente
         */
        if(!version){
            if(Model.getInstance().slots.size()>=1){

                for(int i=0;i<Model.getInstance().slots.size();i++){
                    int stationId=Model.getInstance().slots.get(i).getStationId();
                    if(stationId>0){
                        if(enter==false){
                            enter=true;
                            Intent in = new Intent(this,FavoritesPlayer.class);
                            startActivity(in);
                            finish();
                        }
                        // Stops at the first slot with a station, even when enter was already true
                        // and nothing was started.
                        break;
                    }
                }

                if(enter==false){
                    enter=true;
                    Intent in = new Intent(this,Recomended2.class);
                    startActivity(in);
                    finish();
                }


            }else{
                if(enter==false){
                    enter=true;
                    Intent in = new Intent(this,Recomended2.class);
                    startActivity(in);
                    finish();
                }
            }

		}
    }
	
	@Override
	protected void onResume() {

		// Cleared so that a later resume can navigate again.
		enter=false;

        /**
         * SI EL SERVICIO YA ESTÁ CARGADO PASAR DIRECTAMENTE A LA SIGUIENTE ACTIVITY
         */


        if(Utils.serviceUp()){
            Log.i(TAG, "ready is up");
            // Skips ahead only when an SD card is present and a personal number is stored;
            // otherwise it waits for the broadcasts registered below.
            if(Model.getInstance().global.hasSDcard() && Model.getInstance().global.getDatabaseService().getConfigWithName("CONFIG_NAME_PERSONAL_NUMBER") != null)
                nextActivity();

        }

		/**
		 * LOS BROADCASTS NECESARIOS PARA DETECTAR CUANDO LOS SERVICIOS PRECISEN AVISAR
		 */

		IntentFilter iff = new IntentFilter();
		// Registered after the direct check, so a navigation there still leaves the receiver in
		// place until onStop.
		iff.addAction("fm.biit.biitfm.service.GlobalService.INITERROR");
		iff.addAction("fm.biit.biitfm.action.READY");
		iff.addAction("fm.biit.biitfm.action.NEWVERSION");
        iff.addAction("fm.biit.biitfm.action.APP_LOADED");
        iff.addAction("fm.biit.biitfm.service.GlobalService.SDCARD");
		iff.addAction("noUser");
		registerReceiver(receiver, iff);


        /**
         * COMPROBAR EL ESTADO DE LA RED SOLO SI EL SERVICIO ESTÁ DISPONIBLE
         */

        if(Model.getInstance().global!=null)
            new AsyncTask<Void, Void, NetworkStatus>() {
                // The status is fetched on a background thread, and onPostExecute stores it in the
                // Model on the main thread.
                @Override
                protected NetworkStatus doInBackground(Void... voids) {
                    return Model.getInstance().global.getNetworkStatus();
                }

                @Override
                protected void onPostExecute(NetworkStatus networkStatus) {
                    Model.getInstance().networkStatus=networkStatus;
                    super.onPostExecute(networkStatus);
                }
            }.execute();

		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Has no try/catch because every onStop follows an onResume that registered the receiver.
		unregisterReceiver(receiver);
	}
	
	/**
	 * Shows an update dialog when the stored "VERSION" is missing or empty, or when
	 * Utils.newVersion reports the market version as newer. A marketRequired of 1 chooses the
	 * dialog with no Cancel. In both cases version becomes true and navigation stops.
	 */
	private void onNewVersion(){

		String saveVersion = Model.getInstance().global.getConfigWithName("VERSION");

		if (saveVersion != null && !saveVersion.equals("")) {
			if (Utils.newVersion(saveVersion, Model.getInstance().marketVersion)) {
				version = true;
                if(Model.getInstance().marketRequired==1)
                    showUpadteMandatory(this, Model.getInstance().marketUrl).show();
                else
                    showUpadte(this, Model.getInstance().marketUrl).show();
			}
		} else {
			version = true;
            if(Model.getInstance().marketRequired==1)
                showUpadteMandatory(this, Model.getInstance().marketUrl).show();
            else
                showUpadte(this, Model.getInstance().marketUrl).show();
		}
	}
	
	/**
	 * Sets the persistent "error" flag in the "MyModel" preferences; resetError clears it and
	 * wasError reads it.
	 */
	public void saveError(){
		// commit writes synchronously before returning.
		SharedPreferences settings = getSharedPreferences("MyModel", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("error", true);
		editor.commit();
	}
	
	public void resetError(){
		SharedPreferences settings = getSharedPreferences("MyModel", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("error", false);
		editor.commit();
	}
	
	public boolean wasError(){
		SharedPreferences settings = getSharedPreferences("MyModel", MODE_PRIVATE);
		// Returns false when the flag has never been written.
		return settings.getBoolean("error", false);
	}
	
	/**
	 * Accept opens the market URL and leaves version true, so this screen does not move on. Cancel
	 * stores the market version as "VERSION", so the same version is not offered again, clears
	 * version and sends the BANNER_STORED broadcast.
	 */
	public AlertDialog showUpadte(Context context, String url) {
		
		final String urlFinal=url;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setMessage("Hay una nueva versión de biit disponible, ¿quieres descargártela?")
				.setTitle("¡Actualízate!").setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(urlFinal));
						startActivity(intent);
					}
				}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Model.getInstance().global.insertConfigWithName("VERSION",Model.getInstance().marketVersion);
						version = false;
						sendBroadcast(new Intent("fm.biit.biitfm.service.StorageService.BANNER_STORED"));
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

    /**
     * Has only Accept and cannot be cancelled. Accept opens the market URL and never clears
     * version, so nextActivity stays blocked for as long as this activity lives.
     */
    public AlertDialog showUpadteMandatory(Context context, String url) {

        final String urlFinal=url;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage("Hay una nueva versión de biit disponible y tendrás que descargarla para que la aplicación siga funcionando")
                .setTitle("¡Actualízate!").setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlFinal));
                        startActivity(intent);
                    }
                });
        AlertDialog alert = builder.create();
        return alert;
    }
}
