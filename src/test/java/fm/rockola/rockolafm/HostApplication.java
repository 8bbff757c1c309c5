/*
 * Stands in for the application class in tests. Before BaseApplication's own start-up it builds a
 * fresh Model, clears the cache, writes the backend settings and device conditions held in its
 * static fields, and registers each service's binder so that bindService reaches it. Tests set
 * these statics before launching the app and call stopTimers when the run ends.
 */
package fm.rockola.rockolafm;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Timer;

import backend.BackendServer;

import fm.rockola.rockolafm.base.BaseApplication;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.service.ActionManager;
import fm.rockola.rockolafm.service.BiitAPIService;
import fm.rockola.rockolafm.service.DatabaseService;
import fm.rockola.rockolafm.service.GlobalService;
import fm.rockola.rockolafm.service.PlayerService;
import fm.rockola.rockolafm.service.StorageService;
import fm.rockola.rockolafm.util.Cache;

/**
 * The phone's part that Robolectric leaves out: a new process (the app's singletons start anew),
 * the stored settings that point the app at the backend, the SD card with free space, an audio
 * decoder that gives each song a minute, and each declared service created and bound as the
 * system would; GlobalService, bound at start, is created once the launched screen is up, as on
 * a phone.
 */
public class HostApplication extends BaseApplication {

	/** The phone's settings and SD card, set by the test before the app starts. */
	static String serverUrl;
	/**
	 * Chooses whether external storage reports mounted or removed.
	 */
	static boolean sdCard;
	/** A user that an earlier run of the app created, or null on a first run. */
	static String personalNumber;
	/** The slot that an earlier run showed last, or null. */
	static String lastSlot;
	/** GlobalService, which the system creates once the launched screen is up. */
	static ServiceController<? extends Service> global;
	private static ActionManager actionManager;

	/**
	 * DatabaseService is first in creation order, so the stored user and slot are in it before the
	 * other services are created.
	 */
	@SuppressWarnings("unchecked")
	static final Class<? extends Service>[] SERVICES = new Class[] { DatabaseService.class, PlayerService.class,
			StorageService.class, BiitAPIService.class, ActionManager.class, GlobalService.class };

	@Override
	public void onCreate() {
		try {
			// Replaces the private static Model instance with a new one through reflection, so
			// state from an earlier run does not carry over.
			Constructor<Model> model = Model.class.getDeclaredConstructor();
			model.setAccessible(true);
			Field instance = Model.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, model.newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Cache.getInstance().cleanAllObjects();
		modelo = Model.getInstance();
		// commit() writes synchronously before super.onCreate(), so the app starts with the test
		// server's URL, API path and secret.
		getSharedPreferences(Model.MODEL, 0).edit().putString("rockolaURL", serverUrl)
				.putString("API_URL", BackendServer.API_PATH).putString("API_SECRET", AppTest.SECRET).commit();
		ShadowEnvironment.setExternalStorageState(sdCard ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		// Registers plenty of free blocks on the card; OfflineTest registers zero free blocks to
		// make downloads wait.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		// Every source reports 60000 ms, so each song lasts a minute; OfflineTest relies on this
		// when it idles 61 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		for (Class<? extends Service> service : SERVICES) {
			ServiceController<? extends Service> controller = Robolectric.buildService(service);
			if (service == ActionManager.class)
				actionManager = (ActionManager) controller.get();
			// GlobalService is built but not created here; its controller is kept in global for
			// creating later.
			if (service == GlobalService.class)
				global = controller;
			else
				controller.create();
			if (controller.get() instanceof DatabaseService && personalNumber != null)
				((DatabaseService) controller.get()).insertConfigWithName("CONFIG_NAME_PERSONAL_NUMBER", personalNumber);
			if (controller.get() instanceof DatabaseService && lastSlot != null)
				((DatabaseService) controller.get()).insertConfigWithName("LAST_SLOT", lastSlot);
			Intent intent = new Intent(this, service);
			// Binding an intent for this service returns the binder from its onBind, so callers
			// connect without the system.
			Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(this, service), controller.get().onBind(intent));
		}
		// The base start-up runs last, once the services can be bound and the settings are
		// written.
		super.onCreate();
	}

	/** The process ends: ActionManager's renewal timer goes with it. */
	static void stopTimers() {
		// Returns early when onCreate never ran.
		if (actionManager == null)
			return;
		try {
			// Cancels the private renewal Timer through reflection so that it stops firing.
			Field timer = ActionManager.class.getDeclaredField("startRenovationTimer");
			timer.setAccessible(true);
			((Timer) timer.get(actionManager)).cancel();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		actionManager = null;
	}

}
