/*
 * Splash screen that records screen density and size in the shared Model, then waits for startup
 * broadcasts from the global service. On each resume it registers a receiver and fetches the
 * network status on a background thread. The first APP_LOADED opens FavoritesPlayer and finishes
 * this screen. Init, no-user and SD card errors open InitError, and an init error also stores an
 * error flag in preferences. NEWVERSION compares the stored VERSION config with the market version
 * and may show an update dialog. While that dialog is pending, the version flag makes init errors
 * be ignored.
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
import fm.rockola.rockolafm.base.ResetBaseActivity;
import fm.rockola.rockolafm.modelo.Density;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.util.Utils;

public class WelcomeCode extends ResetBaseActivity {
	/**
	 * Set true whenever an update dialog is shown; while true, INITERROR broadcasts are ignored.
	 * Only the Cancel button of the optional dialog sets it back to false.
	 */
	boolean version = false;
	/**
	 * Guards against a repeated APP_LOADED starting FavoritesPlayer twice; set by the first one
	 * and cleared again on each resume.
	 */
	boolean enter = false;
	String TAG = "Welcome";
	public Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcomecode);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity=this;
		// Other code reads these values from the singleton, for example BaseApplication when it
		// builds the "width x height" resolution string.
		Model.getInstance().density = Density.getValue(this);
		Model.getInstance().mobileHeight = Density.getHeight(this);
		Model.getInstance().mobileWidth = Density.getWidth(this);

	}

	@Override
	protected void onResume() {
		// Cleared here so an APP_LOADED that arrives after coming back to this screen navigates
		// again.
		enter = false;

		// Comprobamos que el servicio esté arrancado
		if (Utils.serviceUp()) {
			Log.i(TAG, "ready is up");
		}
		//Receptor de broadcasts
		IntentFilter filter = new IntentFilter();
		filter.addAction("fm.biit.biitfm.service.GlobalService.INITERROR");
		filter.addAction("fm.biit.biitfm.action.READY");
		filter.addAction("fm.biit.biitfm.action.NEWVERSION");
		filter.addAction("fm.biit.biitfm.action.APP_LOADED");
		filter.addAction("fm.biit.biitfm.service.GlobalService.SDCARD");
		filter.addAction("noUser");
		registerReceiver(receiver, filter);
		
		// Obtenemos el estado del network
		if (Model.getInstance().global != null) {
			// getNetworkStatus runs off the main thread and the result is written back on the UI
			// thread. The APP_LOADED branch later reads it when it builds the tracked page path.
			new AsyncTask<Void, Void, NetworkStatus>() {

				@Override
				protected NetworkStatus doInBackground(Void... params) {
					return Model.getInstance().global.getNetworkStatus();
				}

				@Override
				protected void onPostExecute(NetworkStatus result) {
					Model.getInstance().networkStatus = result;
					super.onPostExecute(result);
				}

			}.execute();
		}
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}


	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// These are independent ifs, but each intent has a single action, so at most one
			// branch runs per broadcast.
			if (action.equals("fm.biit.biitfm.action.NEWVERSION")) {
				onNewVersion();
			}
			if (action.equals("fm.biit.biitfm.action.READY")) {
				Log.i(TAG, "App ready");

			}
			if (action.equals("fm.biit.biitfm.action.APP_LOADED")
					&& enter == false) {
				enter = true;
				Model.getInstance().global.trackPage("/loaded/"
						+ NetworkStatus.toString(Model.getInstance().networkStatus));
				Intent playerIntent = new Intent(WelcomeCode.this, FavoritesPlayer.class);
				startActivity(playerIntent);
				finish();
			}
			
			if (action
					.equals("fm.biit.biitfm.service.GlobalService.INITERROR")
					&& version == false) {
				// The flag is saved before the offline check, so it is recorded even when no error
				// screen is shown.
				saveError();
				boolean offline = false;
				//Comprobamos si alguna radio esta offline y no es error generico
				for (int i = 0; i < Model.getInstance().slots.size(); i++) {
					int stationId = Model.getInstance().slots.get(i)
							.getStationId();
					if (stationId > 0
							&& Utils.isStationOffline(stationId)) {
						offline = true;
						break;
					}
				}
				if (!offline) {
					Model.getInstance().global.trackPage("/load-error/initialization-error");
					Intent errorIntent = new Intent(WelcomeCode.this,
							InitError.class);
					errorIntent.putExtra("text",
							getString(R.string.global_error_generico));
					startActivity(errorIntent);
				}

			}
			if (action.equals("noUser")) {
				Model.getInstance().global.trackPage("/load-error/no-connection-for-new-user");
				Intent noUserIntent = new Intent(WelcomeCode.this,
						InitError.class);
				noUserIntent.putExtra("text",
						getString(R.string.global_sinconexion));
				startActivity(noUserIntent);
			}
			if (action.equals("fm.biit.biitfm.service.GlobalService.SDCARD")) {

				Intent errorIntent = new Intent(WelcomeCode.this,
						InitError.class);
				errorIntent.putExtra("text", getString(R.string.global_sinsd));
				// Only the SD card case passes exit=true to InitError.
				errorIntent.putExtra("exit", true);
				startActivity(errorIntent);
			}
		}
	};

	/**
	 * A missing or empty stored VERSION counts as a new version; otherwise Utils.newVersion
	 * compares the saved value with marketVersion. In either case, marketRequired == 1 picks the
	 * mandatory dialog. If neither condition holds, no dialog is shown and the version flag keeps
	 * its value.
	 */
	private void onNewVersion() {
		String saveVersion = Model.getInstance().global
				.getConfigWithName("VERSION");
		// Comprobamos si la versión que tenemos guardada es distinta a la nueva
		if (saveVersion == null || saveVersion.equals("")) {
			version = true;

			if (Model.getInstance().marketRequired == 1) {
				showUpadteMandatory(WelcomeCode.this,
						Model.getInstance().marketUrl).show();
			} else {
				showUpadte(WelcomeCode.this, Model.getInstance().marketUrl)
						.show();
			}
		}  else if (Utils.newVersion(saveVersion,
				Model.getInstance().marketVersion)) {
			version = true;
			if (Model.getInstance().marketRequired == 1) {
				showUpadteMandatory(WelcomeCode.this,
						Model.getInstance().marketUrl).show();
			} else {
				showUpadte(WelcomeCode.this, Model.getInstance().marketUrl)
						.show();
			}
		} 

	}

	


	/**
	 * Guarda informacion de que la aplicacion ha tenido un error.
	 */
	public void saveError() {
		// saveError, resetError and wasError all share the "error" key in "MyModel". commit()
		// writes synchronously.
		SharedPreferences settings = getSharedPreferences("MyModel", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("error", true);
		editor.commit();
	}

	/**
	 * Reseteamos el error de la aplicacion
	 */
	public void resetError() {
		SharedPreferences settings = getSharedPreferences("MyModel", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("error", false);
		editor.commit();
	}

	/**
	 * Nos informa de si es la primera vez que se ha cargado la aplicacion o ha
	 * habido un error de conexion antes
	 * 
	 * @return devuelve true si ha habido un error y false si es la primera vez
	 *         que se carga
	 */
	public boolean wasError() {
		// Reads false when the key has never been written, such as on a first launch.
		SharedPreferences settings = getSharedPreferences("MyModel", MODE_PRIVATE);
		return settings.getBoolean("error", false);
	}

	/**
	 * Returns the dialog without showing it, and it cannot be cancelled, so one of the two buttons
	 * must be pressed. Aceptar opens url with ACTION_VIEW. Cancelar stores marketVersion as
	 * VERSION, so the next check compares against it, then clears the version flag and sends
	 * BANNER_STORED.
	 */
	public AlertDialog showUpadte(final Context ctx, final String url) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(
				"Hay una nueva versión de biit disponible, ¿quieres descargártela?")
				.setTitle("¡Actualízate!")
				.setCancelable(false)
				.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Redirección a la URL de la tienda
								Intent intent = new Intent(
										"android.intent.action.VIEW");
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int id) {
						Model.getInstance().global.insertConfigWithName(
								"VERSION", Model.getInstance().marketVersion);
						version = false;
						 sendBroadcast(new Intent(
						 "fm.biit.biitfm.service.StorageService.BANNER_STORED"));
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Offers only Aceptar and cannot be cancelled. It never stores VERSION or clears the version
	 * flag, so later init errors keep being ignored on this screen.
	 */
	public AlertDialog showUpadteMandatory(Context ctx, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(
				"Hay una nueva versión de biit disponible y tendrás que descargarla para que la aplicación siga funcionando")
				.setTitle("¡Actualízate!")
				.setCancelable(false)
				.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Redirección a la URL de la tienda
								Intent intent = new Intent(
										"android.intent.action.VIEW");
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						});
		AlertDialog alert = builder.create();
		return alert;
	}

}
