/*
 * Acts as the app's central Android service. onCreate binds five worker services, and every
 * connection callback calls onServicesConnected. That method passes at most once, sets up the disk
 * caches, starts the ActionManager and launches startApplication on a pool thread. Screens reach
 * the service through GlobalServiceBinder or Model.global and call thin delegates that run on the
 * caller's thread, except those wrapped in inBackground, whose failures are only logged. Shared
 * state lives in the Model singleton and in the per-station timer map, whose tasks fire on the
 * model's startDownloadTimer. destroyAll undoes all of it.
 */
package fm.rockola.rockolafm.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import fm.rockola.rockolafm.base.BaseApplication;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.modelo.Slot;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.social.Facebook.Facebook;
import fm.rockola.rockolafm.util.ActionExecuter;
import fm.rockola.rockolafm.util.DiskCache;
import fm.rockola.rockolafm.util.PermanentCache;
import fm.rockola.rockolafm.util.SongSkipControl;
import fm.rockola.rockolafm.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Joins the app: binds the five services, runs the start-up and hands the screens' calls on to
 * DatabaseService, PlayerService, StorageService, BiitAPIService and ActionManager. Results come
 * back to the screens as broadcasts.
 */
public class GlobalService extends Service {

	private static final String TAG = "GlobalService";
	/** Built-in placeholders, used only while the settings hold no value. */
	private static final String DEFAULT_URL = "http://localhost/";
	private static final String DEFAULT_API_URL = "api/?";
	private static final String DEFAULT_API_SECRET = "YOUR_API_SECRET";

	/**
	 * One binder serves every client, and getService returns this instance, so callers in the
	 * process call its methods directly.
	 */
	private final IBinder binder = new GlobalServiceBinder();

	/**
	 * Each of the five stays null until its connection arrives and becomes null again on
	 * disconnect; the delegates below assume it is set.
	 */
	private DatabaseService databaseService;
	private PlayerService playerService;
	private StorageService storageService;
	private BiitAPIService apiService;
	private ActionManager actionManager;
	/**
	 * Set when the start-up begins, so later connection callbacks do not run it again.
	 */
	private boolean started = false;
	private boolean exit = false;
	/**
	 * Epoch milliseconds of the last wizard checkpoint; 0 means none, so the first
	 * accumulateWizzarTime only sets it.
	 */
	private long wizzardMark = 0;
	/**
	 * Holds at most one pending renewal task per station id: schedule replaces it and cancelTimer
	 * removes it.
	 */
	private final HashMap<Integer, TimerTask> timers = new HashMap<Integer, TimerTask>();
	/**
	 * Every connection made by bind is kept here so destroyAll can unbind them all.
	 */
	private final ArrayList<ServiceConnection> connections = new ArrayList<ServiceConnection>();

	public class GlobalServiceBinder extends Binder {
		public GlobalService getService() {
			return GlobalService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Cancelling the update dialog sends BANNER_STORED: the start-up is then ready.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any BANNER_STORED broadcast is answered with READY, whatever its extras.
			sendBroadcast(new Intent("fm.biit.biitfm.action.READY"));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Published before any binding, so code reaching the service through Model finds it once
		// callbacks begin.
		Model.getInstance().global = this;
		IntentFilter filter = new IntentFilter("fm.biit.biitfm.service.StorageService.BANNER_STORED");
		// From Android 13 the receiver is registered as not exported, so only this app's
		// broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// Binding is asynchronous, so the five connections may arrive in any order.
		bind(DatabaseService.class);
		bind(PlayerService.class);
		bind(StorageService.class);
		bind(BiitAPIService.class);
		bind(ActionManager.class);
	}

	private void bind(Class<? extends Service> service) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder's class tells which service connected. A binder of any other class
				// sets nothing but still triggers the check below.
				if (service instanceof DatabaseService.DatabaseServiceBinder)
					databaseService = ((DatabaseService.DatabaseServiceBinder) service).getService();
				else if (service instanceof PlayerService.PlayerServiceBinder)
					playerService = ((PlayerService.PlayerServiceBinder) service).getService();
				else if (service instanceof StorageService.StorageServiceBinder)
					storageService = ((StorageService.StorageServiceBinder) service).getService();
				else if (service instanceof BiitAPIService.RockolaAPIServiceBinder)
					apiService = ((BiitAPIService.RockolaAPIServiceBinder) service).getService();
				else if (service instanceof ActionManager.ActionManagerBinder)
					actionManager = ((ActionManager.ActionManagerBinder) service).getService();
				// Called after every connection; onServicesConnected itself decides whether all is
				// ready.
				onServicesConnected();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binder is gone at this point, so the service is matched by class name and
				// only that field is cleared.
				if (name.getClassName().equals(DatabaseService.class.getName())) databaseService = null;
				if (name.getClassName().equals(PlayerService.class.getName())) playerService = null;
				if (name.getClassName().equals(StorageService.class.getName())) storageService = null;
				if (name.getClassName().equals(BiitAPIService.class.getName())) apiService = null;
				if (name.getClassName().equals(ActionManager.class.getName())) actionManager = null;
			}
		};
		// Stored before binding, so destroyAll unbinds it even if it never connects.
		connections.add(connection);
		bindService(new Intent(this, service), connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Once all five are bound: the caches, the queued actions, SERVICES_CONNECTED, then the
	 * start-up.
	 */
	private void onServicesConnected() {
		// Nothing happens until Utils.serviceUp() holds, and only the first call that passes runs
		// the rest.
		if (started || !Utils.serviceUp())
			return;
		started = true;
		// The caches are initialised only when storage is writable; startApplication reports a
		// missing card itself.
		if (hasSDcard()) {
			DiskCache.getInstance().initStorage();
			PermanentCache.getInstance().initStorage();
		}
		// Queued actions are built and started before SERVICES_CONNECTED goes out.
		actionManager.buildAndStart();
		sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED"));
		initApplication();
	}

	public DatabaseService getDatabaseService() {
		return databaseService;
	}

	public PlayerService getPlayerService() {
		return playerService;
	}

	public StorageService getStorageService() {
		return storageService;
	}

	public BiitAPIService getApiService() {
		return apiService;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	// ////////////////////////////// START-UP

	/**
	 * Runs the start-up on a worker thread; InitError's retry calls it again.
	 */
	public void initApplication() {
		// Start-up does network and database work off the calling thread. Any exception, including
		// a non-numeric LAST_SLOT, ends as an INITERROR broadcast.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				startApplication();
			} catch (Exception e) {
				Log.e(TAG, "init", e);
				sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.INITERROR"));
			}
		});
	}

	private void startApplication() throws JSONException, IOException {
		Model model = Model.getInstance();
		// Without writable storage, an SDCARD broadcast is sent and nothing else loads.
		if (!hasSDcard()) {
			sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.SDCARD"));
			return;
		}
		loadConfig();
		// An empty local table keeps whatever slots the model already holds.
		ArrayList<Slot> localSlots = databaseService.getAllSlots();
		if (!localSlots.isEmpty())
			model.slots = localSlots;
		String lastSlot = getConfigWithName("LAST_SLOT");
		// A stored value such as "2" selects that slot.
		if (lastSlot != null)
			model.slotSelected = Integer.parseInt(lastSlot);
		model.networkStatus = getNetworkStatus();
		// With no network and no stored personal number there is no user to start with.
		if (model.networkStatus == NetworkStatus.NotReachable && getConfigWithName("CONFIG_NAME_PERSONAL_NUMBER") == null) {
			sendBroadcast(new Intent("noUser"));
			return;
		}

		// loadInitialConfig sends INITERROR itself when the server gives no config.
		model.marketVersion = null;
		apiService.loadInitialConfig();
		// marketVersion was cleared just before this call, so it is non-null only if the server
		// config set it, which marks the server as configured.
		boolean configured = model.marketVersion != null;
		databaseService.loadInitialConfig();
		model.mFacebook = new Facebook(model.facebookAppID);
		((BaseApplication) getApplication()).setTrackerReady();

		// A configured server with no stored personal number first needs a new site user; if
		// creating one fails, the start ends with "noUser".
		if (configured && getConfigWithName("CONFIG_NAME_PERSONAL_NUMBER") == null && !apiService.createSiteUser()) {
			sendBroadcast(new Intent("noUser"));
			return;
		}
		// On a successful login, skips are adjusted and the token saved before the slots are
		// fetched.
		if (configured && apiService.login()) {
			playerService.adjustSongSkipsForNewLogin();
			model.saveToken(this);
			apiService.getSlots();
			// READY goes out once the slots are in; recommendations and rotating stations load
			// afterwards on this same worker thread.
			sendBroadcast(new Intent("fm.biit.biitfm.action.READY"));
			apiService.getRecommendations();
			apiService.getRotatingStations();
			return;
		}
		// This is reached when login failed or the server is unconfigured. The app can still start
		// if some slot holds a station stored offline, and the first such slot ends the search.
		for (Slot slot : model.slots) {
			if (slot.getStationId() > 0 && Utils.isStationOffline(slot.getStationId())) {
				sendBroadcast(new Intent("fm.biit.biitfm.action.APP_LOADED"));
				sendBroadcast(new Intent("fm.biit.biitfm.action.READY"));
				return;
			}
		}
		// Only a configured server sends INITERROR here; the unconfigured case was reported
		// earlier.
		if (configured)
			sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.INITERROR"));
	}

	/**
	 * The server's address, API path and secret are settings; empty ones take the built-in
	 * placeholders. No network.
	 */
	public void loadConfig() {
		Model model = Model.getInstance();
		model.loadStandarValues(this);
		// Only an empty setting is replaced: an empty rockolaURL becomes DEFAULT_URL, and any
		// other value is kept.
		if (model.rockolaURL.equals(""))
			model.rockolaURL = DEFAULT_URL;
		if (model.API_URL.equals(""))
			model.API_URL = DEFAULT_API_URL;
		if (model.API_SECRET.equals(""))
			model.API_SECRET = DEFAULT_API_SECRET;
		((BaseApplication) getApplication()).initServerValues();
		databaseService.loadInitialConfig();
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}

	/**
	 * Stops playback and downloads, saves the model and lets the services go.
	 */
	public void destroyAll() {
		// playerService is null if it never connected or has disconnected, so playback is stopped
		// only when it exists.
		if (playerService != null) {
			playerService.pause();
			playerService.stopForegroundAndRemoveNotification();
		}
		// Downloaders stop and the shared timer is cancelled, which drops every pending renewal
		// task as well.
		for (ActionExecuter downloader : Model.getInstance().stationDownloaders)
			downloader.stop();
		Model.getInstance().startDownloadTimer.cancel();
		Model.getInstance().saveModel(this);
		((BaseApplication) getApplication()).getTracker().dispatch();
		// The receiver and all bindings are released after the model is saved, and stopSelf then
		// ends this service.
		unregisterReceiver(receiver);
		for (ServiceConnection connection : connections)
			unbindService(connection);
		connections.clear();
		stopSelf();
	}

	// ////////////////////////////// CONFIG AND DATABASE

	public String getConfigWithName(String name) {
		return databaseService.getConfigWithName(name);
	}

	public void insertConfigWithName(String name, String value) {
		databaseService.insertConfigWithName(name, value);
	}

	public int countSongSkipsWithPersonalNumber(String personalNumber) {
		return databaseService.countSongSkipsWithPersonalNumber(personalNumber);
	}

	public void insertSongSkipWithPersonalNumber(String personalNumber, Date skipTime) {
		databaseService.insertSongSkipWithPersonalNumber(personalNumber, skipTime);
	}

	/** credit is in milliseconds. */
	public void deleteDeprecatedSongSkips(String personalNumber, Date now, double credit) {
		// The fractional part is cut off, so a credit of 2999.9 becomes 2999.
		databaseService.deleteDeprecatedSongSkips(personalNumber, now, (int) credit);
	}

	public void deleteDeprecatedSongSkips(String personalNumber, Date now, int credit) {
		databaseService.deleteDeprecatedSongSkips(personalNumber, now, credit);
	}

	/** credit is in seconds, skip times in milliseconds. */
	public void updateSongSkipsDateWithPersonalNumber(String personalNumber, double credit, boolean add) {
		// The credit becomes whole milliseconds, so 1.5 s gives 1500. add picks the add-interval
		// or the subtract-interval update.
		if (add)
			databaseService.updateSongSkipsDateAddIntervalWithPersonalNumber(personalNumber, (int) (credit * 1000));
		else
			databaseService.updateSongSkipsDateSubstractIntervalWithPersonalNumber(personalNumber, (int) (credit * 1000));
	}

	public String getBannerPath() {
		return databaseService.getBanner();
	}

	public void updateBanner(String id, String imageUrl) {
		databaseService.updateBanner(id, imageUrl);
	}

	public boolean isLocal(int stationId) {
		return databaseService.isLocal(stationId);
	}

	public boolean isOfflineStation(int stationId) {
		return databaseService.existsLocalStationWithStationId(stationId);
	}

	public int getStationStatus(int stationId) {
		return actionManager.getStationStatus(stationId);
	}

	// ////////////////////////////// SERVER

	public void addLike(int songId) throws JSONException, IOException {
		// The like calls run on the caller's thread and pass server errors up.
		apiService.addLike(songId);
	}

	public void addDislike(int songId) throws JSONException, IOException {
		apiService.addDislike(songId);
	}

	public void removeLike(int songId) throws JSONException, IOException {
		apiService.removeLike(songId);
	}

	public void addStation(int stationId) throws JSONException, IOException {
		// Returns at once; the server call runs on a pool thread and its failures are only logged.
		inBackground("addStation", () -> apiService.addStation(stationId));
	}

	public boolean saveStation(int slotId) {
		try {
			// Any exception yields false, the same answer as a refused save.
			return apiService.saveStation(slotId);
		} catch (Exception e) {
			Log.e(TAG, "saveStation", e);
			return false;
		}
	}

	public void getStationInfo(int stationId) {
		try {
			// Runs on the caller's thread, and a failure reaches the screens as
			// STATION_INFO_ERROR.
			apiService.getStationInfo(stationId);
		} catch (Exception e) {
			Log.e(TAG, "getStationInfo", e);
			sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.STATION_INFO_ERROR"));
		}
	}

	public void findTerms(String terms) {
		inBackground("findTerms", () -> apiService.findTerms(terms));
	}

	public void findTerms(String terms, int first, int pageSize) throws JSONException, IOException {
		inBackground("findTerms", () -> apiService.findTerms(terms, first, pageSize));
	}

	public void insertPromoCode(String code) {
		insertPromoCode(code, 0);
	}

	public void insertPromoCode(String code, int slotId) {
		inBackground("insertPromoCode", () -> apiService.insertPromoCode(code, slotId));
	}

	public void getFriendCode(String code) {
		inBackground("friendCode", () -> apiService.friendCode(code));
	}

	public void getStatusCode() {
		try {
			// Failures are only logged, so the caller sees neither a result nor an error.
			apiService.getCodeStatus();
		} catch (Exception e) {
			Log.e(TAG, "getCodeStatus", e);
		}
	}

	public void markAsViewed() {
		inBackground("markAsViewed", () -> apiService.markAsViewed());
	}

	// ////////////////////////////// PLAYER

	public SongSkipControl nextSong(int skipType) throws JSONException, IOException {
		return playerService.nextSong(skipType);
	}

	public void setStation(int stationId) throws JSONException, IOException {
		playerService.setStation(stationId);
	}

	public boolean playOrPause(boolean force) {
		return playerService.playOrPause(force);
	}

	public boolean isPlaying() {
		// False both while the player is unbound and while it is paused.
		return playerService != null && !playerService.paused();
	}

	/**
	 * The station being looked at, which may not be playing yet.
	 */
	public String getCurrentStationId() {
		Station station = Model.getInstance().currentStationView;
		// When no station is being viewed, the player's numeric station id is returned as a
		// string.
		return station != null ? station.getStationId() : Integer.toString(playerService.getCurrentStationId());
	}

	public void setCurrentStationView(Station station, Bitmap bitmap) {
		Model.getInstance().currentStationView = station;
		Model.getInstance().stationBitmap = bitmap;
	}

	/**
	 * Plays the loaded song: a stored one from its file, otherwise from its URL.
	 */
	public void loadAndPlay() {
		Song song = Model.getInstance().currentSong;
		if (song == null)
			return;
		// In offline mode the stored file is played through StorageService's full path, with the
		// flag true; otherwise the song streams from its media URL.
		if (Model.getInstance().isOffline)
			playerService.loadAndPlay(storageService.getFullPath(song.getSongFilePath()), true);
		else
			playerService.loadAndPlay(song.getMediaURL(), false);
	}

	// ////////////////////////////// STORAGE AND DOWNLOADS

	public boolean donwloadFile(String url, String file, boolean decode) {
		return storageService.downloadFile(url, file, decode);
	}

	/**
	 * Downloads run on Wi-Fi, or on the mobile network, each when its setting allows it.
	 */
	public boolean fileDownloadIsAllowedBySystem() {
		NetworkStatus status = getNetworkStatus();
		// On Wi-Fi with the Wi-Fi setting not CONFIG_VALUE_YES, the answer is false even if mobile
		// updates are allowed. With no network it is always false.
		return (status == NetworkStatus.ReachableViaWiFi && hasWifiallowed())
				|| (status == NetworkStatus.ReachableViaWWAN && "CONFIG_VALUE_YES".equals(getConfigWithName("CONFIG_NAME_UPDATE_ON_3G")));
	}

	public boolean hasWifiallowed() {
		return "CONFIG_VALUE_YES".equals(getConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI"));
	}

	public boolean hasSDcard() {
		return storageService.storageWriteable();
	}

	public NetworkStatus getNetworkStatus() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as not reachable.
		if (info == null || !info.isConnected())
			return NetworkStatus.NotReachable;
		// Every connected type other than Wi-Fi counts as the mobile network.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStatus.ReachableViaWiFi : NetworkStatus.ReachableViaWWAN;
	}

	/**
	 * Removes the station's image and its songs' files, but not those another offline station
	 * still uses.
	 */
	public void removeFilesForStationWithId(int stationId) {
		// The songs of every other local station are collected first. If stations 7 and 9 both
		// hold song 42, removing station 7 keeps 42.rck.
		HashSet<Integer> kept = new HashSet<Integer>();
		for (Station station : databaseService.getLocalStations()) {
			int other = Integer.parseInt(station.getStationId());
			if (other != stationId)
				for (Song song : databaseService.getSongsWithStationId(other))
					kept.add(song.getId());
		}
		storageService.remove(storageService.getFullPath("s-" + stationId + ".jpgrck"));
		for (Song song : databaseService.getSongsWithStationId(stationId)) {
			if (!kept.contains(song.getId())) {
				// A song's audio file <id>.rck and its image <id>.jpgrck are removed together.
				storageService.remove(storageService.getFullPath(song.getId() + ".rck"));
				storageService.remove(storageService.getFullPath(song.getId() + ".jpgrck"));
			}
		}
	}

	// ////////////////////////////// SLOTS

	/**
	 * Stores the server's slots, with a station row for each slot's station and its mix, so the
	 * app can start with them offline.
	 */
	public void updateLocalSlots(String name) {
		// The slot table is rebuilt from the model, so a slot missing from Model.slots disappears.
		databaseService.removeAllSlots();
		for (Slot slot : Model.getInstance().slots) {
			storeSlot(slot);
			int stationId = slot.getStationId();
			// A station row is added only for a real station id that has no row yet; existing rows
			// and their mixes stay unchanged.
			if (stationId > 0 && databaseService.getStationWithStationId(stationId) == null) {
				// A slot with a null or empty name takes the name passed in.
				String stationName = slot.getName() != null && !slot.getName().equals("") ? slot.getName() : name;
				databaseService.insertStationWithStationId(stationId, slot.getStationTypeId(), stationName, 0, false,
						slot.isOwner(), slot.getArtistId(), Model.getInstance().temporalRelatedArtist, slot.getCreadoPor());
				// Mixed stations are stored only together with a newly inserted station row.
				if (slot.getMixedStations() != null)
					for (Station mixed : slot.getMixedStations())
						databaseService.insertMixStationWithMixStationId(stationId, Integer.parseInt(mixed.getStationId()),
								Integer.parseInt(mixed.getStationTypeId()), mixed.getName());
			}
		}
		((BaseApplication) getApplication()).updateTracker();
	}

	/** Slot dates the server left out are stored as now. */
	private void storeSlot(Slot slot) {
		// One timestamp serves all three missing dates, so those dates come out equal.
		Date now = new Date();
		databaseService.insertSlotWithId(slot.getSlotId(), slot.getPosition(), slot.getSlotTypeId(), slot.getSlotOriginId(),
				orNow(slot.getCreationDate(), now), orNow(slot.getExpirationDate(), now),
				orNow(slot.getContentExpirationDate(), now), slot.getStationId(), slot.isExpired(), slot.isContentExpired());
	}

	private static Date orNow(Date date, Date now) {
		return date != null ? date : now;
	}

	/**
	 * Empties a slot whose content expired: its downloads and files go, and the slot is stored
	 * empty.
	 */
	public void resetSlot(Slot slot) {
		int stationId = slot.getStationId();
		// Playback pauses only when the expiring slot's station is the one playing.
		if (isPlaying() && playerService.getCurrentStationId() == stationId)
			playerService.pause();
		// The station's downloads are dropped while the slot still knows its station id.
		actionManager.removeStation(stationId);
		slot.setStationId(0);
		slot.setContentExpired(false);
		// The delete and insert rewrite the row with station id 0 and contentExpired false.
		databaseService.deleteSlotWithId(slot.getSlotId());
		storeSlot(slot);
	}

	// ////////////////////////////// TIMERS

	/**
	 * A station listened to for umbralMin minutes is marked to be made offline and renewed.
	 */
	public void restartTimerForStationId(int stationId) {
		// umbralMin 10 schedules the task 600 seconds ahead, replacing any earlier task for the
		// station.
		schedule(stationId, Model.getInstance().umbralMin * 60);
	}

	/**
	 * The time spent in the wizard counts towards the station's timer.
	 */
	public void goWizzardTimerForStationId(int stationId) {
		accumulateWizzarTime();
		// With umbralMin 10 and 150 seconds already spent in the wizard, 450 seconds remain. The
		// counter and mark then reset for the next wizard visit.
		schedule(stationId, Model.getInstance().umbralMin * 60 - Model.getInstance().acumulatedSec);
		Model.getInstance().acumulatedSec = 0;
		wizzardMark = 0;
	}

	public void accumulateWizzarTime() {
		long now = System.currentTimeMillis();
		// Only whole seconds since the last mark are added: 2500 ms adds 2, and the remainder is
		// lost.
		if (wizzardMark > 0)
			Model.getInstance().acumulatedSec += (int) ((now - wizzardMark) / 1000);
		wizzardMark = now;
	}

	public void cancelTimer(int stationId) {
		// An unknown id, or a task already removed, is ignored.
		TimerTask task = timers.remove(stationId);
		if (task != null)
			task.cancel();
	}

	private void schedule(final int stationId, int seconds) {
		// Any earlier task for the station is cancelled, so at most one renewal is pending.
		cancelTimer(stationId);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// When the task fires, the station is flagged to be forced offline and
				// TIME_TO_RENEW carries its id.
				databaseService.updateStationForceOffline(stationId);
				Intent intent = new Intent(ActionManager.TIME_TO_RENEW);
				intent.putExtra("stationId", stationId);
				sendBroadcast(intent);
			}
		};
		timers.put(stationId, task);
		// A negative remainder, such as wizard time beyond the threshold, is clamped to 0 and
		// fires at once; seconds is widened to long before multiplying.
		Model.getInstance().startDownloadTimer.schedule(task, Math.max(0, seconds) * 1000L);
	}

	// ////////////////////////////// ANALYTICS

	public void trackPage(String page) {
		((BaseApplication) getApplication()).getTracker().trackPageView(page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		((BaseApplication) getApplication()).getTracker().trackEvent(category, action, label, value);
	}

	public void trackCustom(int index, String name, String value) {
		((BaseApplication) getApplication()).getTracker().setCustomVar(index, name, value, 2);
	}

	/**
	 * Unlike Runnable, its run may throw checked exceptions, so the API calls fit in as lambdas.
	 */
	private interface ServerCall {
		void run() throws Exception;
	}

	/** A server call that a screen makes on its UI thread runs on a worker thread. */
	private static void inBackground(final String name, final ServerCall call) {
		// Exceptions are logged under the given name and go no further, since the caller has
		// already returned.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				call.run();
			} catch (Exception e) {
				Log.e(TAG, name, e);
			}
		});
	}

}
