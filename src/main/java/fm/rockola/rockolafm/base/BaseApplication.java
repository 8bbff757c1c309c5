/*
 * Application that fetches the analytics tracker and prepares background services when the process
 * starts. It creates a wifi lock and stores it in Model. If Utils reports the service as down, a
 * background task binds GlobalService and loads the Model. The binding callback stores the service
 * reference, which getGlobalService returns, or null before connection and after a disconnect.
 * Other methods fill the tracker's custom variables and Model's device fields from values in
 * Model.
 */
package fm.rockola.rockolafm.base;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.service.GlobalService;
import fm.rockola.rockolafm.util.Cache;
import fm.rockola.rockolafm.util.Utils;

public class BaseApplication extends Application{
	
	public int algo;
	String prueba;
	protected Model modelo = Model.getInstance();
	protected GlobalService globalService;
	GoogleAnalyticsTracker tracker;
	public int intentos=10;
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		tracker = GoogleAnalyticsTracker.getInstance();
		initServices();
	}
	
	
	public void initServices(){
		 // Stays true until the background task has requested the binding and loaded the model.
		 Model.getInstance().serviceDown=true;
		 // Cojo el servicio para lockear el wifi
	     WifiManager.WifiLock lock;
		 WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		 // The lock is only created and handed to Model here; it is not acquired.
		 lock = manager.createWifiLock("my_lock");
		 Model.getInstance().setWifiLocker(lock);

		 //Arrancamos el servicio global
			
			
			if(!Utils.serviceUp()){
				new AsyncTask<Void, Void, Void>() {

					

					@Override
					protected Void doInBackground(Void... params) {
						Intent intent = new Intent(BaseApplication.this, GlobalService.class);
						
						// bindService returns at once and the connection callback arrives later,
						// so globalService can still be null after serviceDown becomes false.
						bindService(intent, globalServiceConnection, Context.BIND_AUTO_CREATE);
						//Loadamos el modelo del la applicacion
						getModel().loadModel(getBaseContext());
						if(Utils.log("globalService"))Log.i("globalService","intento de conexion");
						if(Utils.log("globalService"))Log.i("globalService","Aplicacion creada");
						 Model.getInstance().serviceDown=false;
						return null;
					}

				}.execute();
			}
			
	}

	protected ServiceConnection globalServiceConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works only if GlobalService returns its own GlobalServiceBinder, which
			// means the service runs in the same process.
			GlobalService.GlobalServiceBinder binder = (GlobalService.GlobalServiceBinder) service;
			globalService = binder.getService();
			onServicesConnected();
		}

		private void onServicesConnected() {
			if(Utils.log("globalService")){
				Log.i("globalService","global Service connected");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared so that getGlobalService returns null once the connection is lost.
			globalService = null;
		}
	};
	
	public GlobalService getGlobalService() {
		return globalService;
	}
	
		
	public void onTerminate() {
		if(Utils.log("Biit")){
			Log.i("Biit","App terminated");
		}
		 super.onTerminate();
	}
	
	
	
	public GoogleAnalyticsTracker getTracker() {
		return tracker;
	}


	public void setGlobalService(GlobalService globalService) {
		this.globalService = globalService;
	}
	public Model getModel() {
		return modelo;
	}


	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		//Limpiamos la cache
		Cache.getInstance().cleanAllObjects();
	}
	
	public void setTrackerReady() {
		if (tracker == null)
			tracker = GoogleAnalyticsTracker.getInstance();
		// Starts a session with the account id from Model and a dispatch period of 60 seconds.
		// Custom variable slots 1 to 3 then hold the app version, the OS release with the
		// resolution (for example "480x800"), and the slot count.
		tracker.startNewSession(Model.getInstance().googleAnalyticsID, 60,this);
		tracker.setCustomVar(1, "android", Utils.getVersion(this),2);
		String res = Model.getInstance().mobileWidth+ "x" + Model.getInstance().mobileHeight;
		tracker.setCustomVar(2, Build.VERSION.RELEASE,res,2);
		tracker.setCustomVar(3, "slots",Integer.toString(Model.getInstance().slots.size()),2);
		
	}
	
	public void updateTracker() {
		// Rewrites only slot 3 with the current slot count and relies on tracker having been set
		// in onCreate.
		tracker.setCustomVar(3, "slots",Integer.toString(Model.getInstance().slots.size()),2);
	
		
	}
	
	public void initServerValues() {
		TelephonyManager mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Copies device facts into Model. resolution uses the width and height stored there, which
		// WelcomeCode sets at startup.
		Model.getInstance().simOpertor = mTeleManager.getSimOperatorName(); 
		Model.getInstance().SOVersion = Build.VERSION.RELEASE;
		Model.getInstance().manufacturer = Build.MANUFACTURER;
		Model.getInstance().model = Build.MODEL;
        String res = Model.getInstance().mobileWidth + "x"
                + Model.getInstance().mobileHeight;
        Model.getInstance().resolution = res;
		
	}


}
