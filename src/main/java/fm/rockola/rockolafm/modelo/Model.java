/*
 * Holds one shared, app-wide state object: server and API settings, station lists, the current
 * station and song, the player objects and saved UI state. Callers get it through getInstance and
 * read or write the public fields directly. A subset of the fields is stored in the private
 * SharedPreferences file named by MODEL and read back by the matching load methods. Playback and
 * database calls are forwarded through the global service once that field is set, and the Wi-Fi
 * lock calls do nothing until setWifiLocker has been given a lock.
 */
package fm.rockola.rockolafm.modelo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.TabWidget;

import fm.rockola.rockolafm.service.GlobalService;
import fm.rockola.rockolafm.service.PlayerService;
import fm.rockola.rockolafm.social.Facebook.Facebook;
import fm.rockola.rockolafm.util.ActionExecuter;
import fm.rockola.rockolafm.util.AsyncronusTasks;
import fm.rockola.rockolafm.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class Model
{
	public static final String MODEL = "MyModel";
	/**
	 * Created eagerly when the class loads, and the constructor is private, so getInstance always
	 * returns this same object.
	 */
	private static Model instance = new Model();
	public String rockolaURL, token, API_KEY, folder, API_SECRET, API_URL,
			AD_SERVER_URL, IMAGE_BASE_PATH;
	public String googleAnalyticsID, facebookAppID;
	/**
	 * Read only by the constructor to build the slots list, so changing it later does not add or
	 * remove slots.
	 */
	public int nSlots = 5;
	public List<Station> favorites, automatic, recomended, search, manual,
			sponsored;
	public List<Station> remoteFavorites;
	public Station fromOffid;
	public NetworkStatus networkStatus;
	public Song currentSong;
	public StationInfo currentStationInfo;
	public Facebook mFacebook;
	public Timer startDownloadTimer;

	public Density density;
	public boolean allLog = false;
	public Bitmap auxImage;
	public Activity PlayerTemporal;
	public String temporalRelatedArtist;
	public Activity StationTemporal;

	/**
	 * These start at 0 until loadStandarValues or other code assigns them; only some of them are
	 * written by saveStandarValues.
	 */
	public int stationListening, automaticConfigurationInterval,
			automaticSynchronizationInterval, skipLimit, skipInterval,
			bonusTime, maxMixedStations, maxOfflineStations,
			firstAudiosenseTime, pestaña, mobileWidth,mobileHeight, diskCacheMB,
			sizeMarginInStationDownload, minLocalSongs,
			minutesMaxtoUpdateAllstation, marketRequired,
			limitSongsWizzard, minutesMaxtoUpdateOnestation, umbralMin, nextAudiosenseInterval, maxTimeBetweenAudiosenseUpdates;
	public boolean thereIsFav = true, isOffline,
			migrated, firstTime, quitMusic, fromOff, songLoaded,
			wasAudioSenseJump;
	public boolean stationSet;
	public Station currentStationView;
	public VolatileStation currentVolatileStation;
	public PlayerModel currentPlayer;
	public boolean isMixing = false;
	public String stationsRelations = "";
	public GlobalService global;
	Context actual;
	WifiManager.WifiLock lock;
	/**
	 * Float thresholds that start at 300 and 50; nothing in this class changes them.
	 */
	public float minAvailableSizeForStationDownload = 300,
			minAvailableSizeForFileDownload = 50;
	public boolean isWizzard = false;
	public int songsListenedInWizzard = 0;
	public boolean forbidenListen = false;
	public boolean closeAll = false;
	public boolean wantsReturnStation = false;
	public boolean wasWizzard;
	public String siteUser;
	public boolean wasSearch = false;
	public String marketVersion, SOVersion, manufacturer, model, resolution;
	public String marketUrl;
	public boolean pestañaBack = false;
	public int tabBack = -1;
	public String simOpertor;
	public int offlineId = 0;
	public int acumulatedSec = 0;
	public int searchTotalResult;
	public List<RenewStation> renewStations;
	public ArrayList<CheckBox> SavedCheckBoxes;
	public ArrayList<Integer> SavedProgressBar;
	public ArrayList<Integer> SavedInvisibleElements;
	public ArrayList<Boolean> SavedPlaypause;
	public ArrayList<Boolean> SavedIsDownloading;
	public int skipMode = PlayerService.SKIP_MODE_NON__RECOVERABLE;
	public boolean serviceDown;
	public ArrayList<Song> offlineSongs;
	public List<Message> messages;
	public	ArrayList<Integer> mixesIds;
	public Enums.develop dev = Enums.develop.production;
	public Banners banner = new Banners();
	public List<AsyncronusTasks> asynTask;
	public ArrayList<ActionExecuter> stationDownloaders;
	public ArrayList<Slot> slots;
	/**
	 * The three parallel arrays are fixed at four entries each, so valid indexes are 0 to 3.
	 */
	public Bitmap[] MixBitmaps = new Bitmap[4];
	public String[] MixArtists = new String[4];
	public boolean[] noImage = new boolean[4];
	public int numMix = 0;
	public double stationInitialDownloadCompletePercentage;
	public int slotSelected = 0;
	public Bitmap stationBitmap;

	/**
	 * Builds one Slot per index from 0 to nSlots-1, so the default of 5 gives slots 0 through 4.
	 * Only these lists are created here; favorites, automatic, messages and the other lists stay
	 * null until they are assigned elsewhere.
	 */
	private Model()
	{
		slots = new ArrayList<Slot>();
		renewStations = new ArrayList<RenewStation>();
		offlineSongs = new ArrayList<Song>();
		asynTask = new ArrayList<AsyncronusTasks>();
		stationDownloaders = new ArrayList<ActionExecuter>();

		for (int i = 0; i < nSlots; i++)
		{
			Slot aux = new Slot(i);
			this.slots.add(aux);
		}
		this.mixesIds = new ArrayList<Integer>();
		this.startDownloadTimer = new Timer();
		firstTime = true;
	}

	/**
	 * Writes API_KEY and commits it at once, then hands the same editor to Station.saveStation to
	 * store the current station view under the "currentStationView" prefix.
	 */
	public void saveModel(Context contexto)
	{
		SharedPreferences settings = contexto.getSharedPreferences(MODEL,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("API_KEY", API_KEY);
		editor.commit();

		Station.saveStation(editor, currentStationView, "currentStationView");
	}

	/**
	 * Stores configuration and device strings and the skip and audiosense integers that
	 * loadStandarValues reads back under the same keys. API_KEY is read by loadStandarValues but
	 * is written only by saveModel.
	 */
	public void saveStandarValues(Context contexto)
	{
		SharedPreferences settings = contexto.getSharedPreferences(MODEL,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("rockolaURL", rockolaURL);
		editor.putString("token", token);
		editor.putString("API_SECRET", API_SECRET);
		editor.putString("rockolaURL", rockolaURL);
		editor.putString("folder", folder);
		editor.putString("API_URL", API_URL);
		editor.putString("AD_SERVER_URL", AD_SERVER_URL);
		editor.putString("IMAGE_BASE_PATH", IMAGE_BASE_PATH);
		editor.putString("facebookAppID", facebookAppID);
		editor.putString("googleAnalyticsID", googleAnalyticsID);
		editor.putInt("automaticConfigurationInterval",
				automaticConfigurationInterval);
		editor.putInt("skipLimit", skipLimit);
		editor.putInt("skipInterval", skipInterval);
		editor.putInt("bonusTime", bonusTime);
		editor.putInt("maxMixedStations", maxMixedStations);
		editor.putInt("maxOfflineStations", maxOfflineStations);
		editor.putInt("firstAudiosenseTime", firstAudiosenseTime);
		editor.putString("IMAGE_BASE_PATH", IMAGE_BASE_PATH);
		editor.putString("simOpertor", simOpertor);
		editor.putString("SOVersion", SOVersion);
		editor.putString("manufacturer", manufacturer);
		editor.putString("model", model);
		editor.putString("resolution", resolution);
		editor.putString("siteUser", siteUser);

		editor.commit();

	}

	/**
	 * Saves only the token and commits synchronously, leaving the other stored keys untouched.
	 */
	public void saveToken(Context contexto)
	{
		SharedPreferences settings = contexto.getSharedPreferences(MODEL,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("token", token);
		editor.commit();
	}

	public void loadToken(Context contexto)
	{
		SharedPreferences settings = contexto.getSharedPreferences(MODEL,
				Activity.MODE_PRIVATE);
		// A missing key yields an empty string rather than null.
		token = settings.getString("token", "");
	}

	/**
	 * Restores what saveStandarValues and saveModel stored; each missing key falls back to an
	 * empty string or 0.
	 */
	public void loadStandarValues(Context contexto)
	{
		SharedPreferences settings = contexto.getSharedPreferences(MODEL,
				Activity.MODE_PRIVATE);
		API_KEY = settings.getString("API_KEY", "");

		rockolaURL = settings.getString("rockolaURL", "");
		folder = settings.getString("folder", "");
		API_URL = settings.getString("API_URL", "");
		API_SECRET = settings.getString("API_SECRET", "");
		token = settings.getString("token", "");
		AD_SERVER_URL = settings.getString("AD_SERVER_URL", "");
		IMAGE_BASE_PATH = settings.getString("IMAGE_BASE_PATH", "");
		facebookAppID = settings.getString("facebookAppID", "");
		googleAnalyticsID = settings.getString("googleAnalyticsID", "");
		automaticConfigurationInterval = settings.getInt(
				"automaticConfigurationInterval", 0);
		skipLimit = settings.getInt("skipLimit", 0);
		skipInterval = settings.getInt("skipInterval", 0);
		bonusTime = settings.getInt("bonusTime", 0);
		maxMixedStations = settings.getInt("maxMixedStations", 0);
		maxOfflineStations = settings.getInt("maxOfflineStations", 0);
		firstAudiosenseTime = settings.getInt("firstAudiosenseTime", 0);
		IMAGE_BASE_PATH = settings.getString("IMAGE_BASE_PATH", "");
		simOpertor = settings.getString("simOpertor", "");
		SOVersion = settings.getString("SOVersion", "");
		manufacturer = settings.getString("manufacturer", "");
		model = settings.getString("model", "");
		resolution = settings.getString("resolution", "");
		siteUser = settings.getString("siteUser", "");
	}

	/**
	 * Expects currentVolatileStation and its origin station to be non-null, because both logging
	 * and writing dereference them. It only stages the skip alert and origin station id on the
	 * editor; the caller must commit.
	 */
	public void saveCurrentStationVolatileModel(SharedPreferences.Editor editor)
	{
		if (Utils.log("Biit"))
			Log.i("Biit",
					"Guardado originStationId "
							+ this.currentVolatileStation.getOriginStation()
									.getStationId());
		if (Utils.log("Biit"))
			Log.i("Biit",
					"Guardado volatileStationSkipAlert "
							+ this.currentVolatileStation.getSkipAlert());

		editor.putInt("volatileStationSkipAlert",
				this.currentVolatileStation.getSkipAlert());
		editor.putString("originStationId", this.currentVolatileStation
				.getOriginStation().getStationId());
		
	}
	/**
	 * Stages the station info under the "stationInfo" prefix on the caller's editor; no commit is
	 * made here.
	 */
	public void saveCurrentStationInfo(SharedPreferences.Editor editor)
	{
		StationInfo.saveStation(editor, this.currentStationInfo, "stationInfo");
	}

	/**
	 * Stages the volatile station under the "volatileStation" prefix; the caller commits.
	 */
	public void saveVolatileStation(SharedPreferences.Editor editor)
	{
		VolatileStation.saveVoltaileStation(editor,
				this.currentVolatileStation, "volatileStation");
	}

	/**
	 * Same prefix that saveModel uses, so both write to the same stored station view.
	 */
	public void saveCurrentStationView(SharedPreferences.Editor editor)
	{
		Station.saveStation(editor, this.currentStationView,
				"currentStationView");
	}

	/**
	 * Reads back API_KEY, the station info and the station view. A missing API_KEY yields "nada"
	 * here but an empty string in loadStandarValues.
	 */
	public void loadModel(Context contexto)
	{
		SharedPreferences settings = contexto.getSharedPreferences(MODEL,
				Activity.MODE_PRIVATE);
		API_KEY = settings.getString("API_KEY", "nada");
		currentStationInfo = StationInfo.loadStation(settings, "stationInfo");

		currentStationView = Station.loadStation(settings, "currentStationView");

	}

	public static Model getInstance()
	{
		return instance;
	}

	/**
	 * True when the volatile station combines more than one station, or when its origin's type id
	 * parses to the mix type. Because of short-circuiting, parseInt runs only when the list is
	 * null or holds at most one station, and it throws on a non-numeric type id.
	 */
	public boolean currentStationIsMix()
	{
		// station type 5 is an automatic mix
		return this.currentVolatileStation != null
				&& ((this.currentVolatileStation.getStations() != null && this.currentVolatileStation
						.getStations().size() > 1) || Integer.parseInt(this.currentVolatileStation
						.getOriginStation().getStationTypeId()) == Station.STATION_TYPE_MIX);

	}

	/**
	 * Requires both several stations and an origin that is not of the mix type. A volatile station
	 * holding 3 stations with a mix-type origin is a mix for currentStationIsMix but not here.
	 */
	public boolean currentStationIsVolatileMix()
	{
		return this.currentVolatileStation != null
				&& (this.currentVolatileStation.getStations() != null && this.currentVolatileStation
						.getStations().size() > 1)
				&& Integer.parseInt(this.currentVolatileStation
						.getOriginStation().getStationTypeId()) != Station.STATION_TYPE_MIX;

	}


	public void setWidget(TabWidget widget)
	{
		}

	public void hideTab()
	{
		
	}
	
	public void showTab()
	{
		
	}
	public int getHeightWidget()
	{
		return 0;
	}

	/**
	 * Until this is called, lockAcquire and releaseAcquire do nothing.
	 */
	public void setWifiLocker(WifiManager.WifiLock lock)
	{
		this.lock = lock;
	}

	/**
	 * The isHeld check keeps the lock from being acquired twice. A reference-counted WifiLock
	 * would otherwise need two releases before it frees the radio.
	 */
	public void lockAcquire()
	{
		if(lock!=null && !lock.isHeld()){
			lock.acquire();
		}
	}

	/**
	 * Releases only a lock that is held, so repeated calls are harmless.
	 */
	public void releaseAcquire()
	{
		
		if(lock!=null && lock.isHeld()){
			lock.release();
		}
	}

	
	/**
	 * Pauses through the player service and silently does nothing if the global service or its
	 * player service is not available yet.
	 */
	public void stopMusic()
	{
		if(global!=null && global.getPlayerService()!=null){
			global.getPlayerService().pause();
		}
	}
	
	/**
	 * Clears only the token held in memory; the stored copy stays until saveToken runs again.
	 */
	public static void reset(){
		Model.getInstance().token=null;
	}
	
	/**
	 * Forwards forcePause to the player service under the same null guards as stopMusic.
	 */
	public void playOrPause(boolean forcePause)
	{
		if(global!=null && global.getPlayerService()!=null){
			global.getPlayerService().playOrPause(forcePause);
		}
	}

	/**
	 * Unlike the player calls, this has no null check, so global must be set first. The slot
	 * string is stored under the config name "LAST_SLOT".
	 */
	public void setSlot(String slot) {
		Log.i("SLOT","Last Slot set selected: "+slot);
		global.getDatabaseService().insertConfigWithName("LAST_SLOT",slot);
	}

}
