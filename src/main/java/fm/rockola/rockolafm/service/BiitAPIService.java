/*
 * Talks to the Rockola HTTP API for the app. Each public method builds a query, fetches and parses
 * the reply through JsonReader or BiitAPIRequest, stores the outcome in fields of the Model
 * singleton, and announces it with a broadcast Intent. Clients bind to the service, get this
 * instance through the local binder, and then call its methods directly. Most methods finish their
 * request before returning, but setStationSong and getLoadingBanner hand the work to an AsyncTask
 * and report only through broadcasts. Signed calls depend on an order: getDate supplies the server
 * timestamp that is hashed, createSiteUser stores the personal number, and login needs that number
 * to get the session token.
 */
package fm.rockola.rockolafm.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import fm.rockola.R;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.OfflineStation;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.modelo.StationInfo;
import fm.rockola.rockolafm.modelo.VolatileStation;
import fm.rockola.rockolafm.util.Cache;
import fm.rockola.rockolafm.util.JsonReader;
import fm.rockola.rockolafm.util.PermanentCache;
import fm.rockola.rockolafm.util.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicio para la API de Rockola.fm
 *
 */
public class BiitAPIService extends Service {

	public static final String STATION_INFO_REQUEST = "BiitAPIService.STATION_INFO_REQUEST";

	// event constants
	public static final String EVENT_SONG_ERROR = "fm.biit.biitfm.service.biitapiservice.EVENT_SONG_ERROR";
	public static final String EVENT_SONG_READY = "fm.biit.biitfm.service.biitapiservice.EVENT_SONG_READY";
	public static final String EVENT_STATION_READY = "fm.biit.biitfm.service.biitapiservice.EVENT_STATION_READY";
	public static final String EVENT_STATION_ERROR = "fm.biit.biitfm.service.biitapiservice.EVENT_STATION_ERROR";

	/**
	 * Skip reasons sent as the skip parameter of the nextSong request. SKIP_ERROR is also the
	 * value used when nextSong retries and when getAudiosense falls back after an ad fails to
	 * load.
	 */
	public static final int SKIP_COMPLETE = 1;
	public static final int SKIP_MANUAL = 2;
	public static final int SKIP_ERROR = 3;
	public static final int SKIP_PREVIEW = 4;

	// Binder given to clients
	private final IBinder binder = new RockolaAPIServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// The intent is ignored: every client gets the same binder, whatever it asked for.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Local binder whose only job is to hand bound clients the enclosing service instance, so
	 * calls stay in-process.
	 */
	public class RockolaAPIServiceBinder extends Binder {
		public BiitAPIService getService() {
			return BiitAPIService.this;
		}
	}

	// GETTERS for Data Loading
	/**
	 * Carga los parametros iniciales de configuración para la aplicacion
	 * @throws JSONException
	 * @throws IOException
	 */
	public void loadInitialConfig() throws JSONException, IOException{
		// Builds the device description appended to the config request. simOperator is added only
		// when it is non-null and non-empty; the four remaining device values are always sent.
		String aux = ""; 
		if (Model.getInstance().simOpertor != null && !(Model.getInstance().simOpertor.equals(""))){
			aux = "&simOperator=" + Model.getInstance().simOpertor + "&SOVersion=" + Model.getInstance().SOVersion + 
					"&manufacturer="+Model.getInstance().manufacturer+"&model="+Model.getInstance().model+"&resolution="+Model.getInstance().resolution; 
		}else{
			aux = "&SOVersion=" + Model.getInstance().SOVersion + 
					"&manufacturer="+Model.getInstance().manufacturer+"&model="+Model.getInstance().model+"&resolution="+Model.getInstance().resolution; 
		}
		// Only the country part of the default locale is sent, e.g. ES for es_ES. It is empty when
		// the locale has no country.
		String aditionalValues = aux + "&locale=" + Locale.getDefault().getCountry();

		// Unlike the BiitAPIRequest calls further down, this method assembles the full URL itself
		// from rockolaURL and API_URL and reads it straight through JsonReader.
		String url = Model.getInstance().rockolaURL +
				Model.getInstance().API_URL + "action=getConfig&device=3" + aditionalValues;

		JSONObject jsonHead = JsonReader.readJsonFromUrl(url, false);
		if(jsonHead != null){
			try {
				// A missing status or result key throws JSONException, which jumps to the catch
				// below. The CONFIG broadcast after the try block is still sent in that case.
				if(jsonHead.get("status").toString().equals("success")){

					JSONObject jsonResult = (JSONObject) jsonHead.get("result");

					// jsonValues and dbValues are parallel arrays: response field jsonValues[i] is
					// stored under config name dbValues[i], e.g. skipLimit is stored as
					// CONFIG_NAME_SKIP_LIMIT. Adding a key means raising nValues and filling both
					// arrays at the same index.
					int nValues = 12;
					String jsonValues[] = new String[nValues];
					String dbValues[] = new String[nValues];
					jsonValues[0]="apiKey"; dbValues[0] = "CONFIG_NAME_API_KEY";
					jsonValues[1]="facebookAppID"; dbValues[1] = "CONFIG_NAME_FACEBOOK_APP_ID";
					jsonValues[2]="googleAnalyticsID"; dbValues[2] = "CONFIG_NAME_GOOGLE_ANALYTICS_ID";
					jsonValues[3]="automaticConfigurationInterval"; dbValues[3] = "CONFIG_NAME_AUTOMATIC_CONFIGURATION_INTERVAL";
					jsonValues[4]="skipLimit"; dbValues[4] = "CONFIG_NAME_SKIP_LIMIT";
					jsonValues[5]="skipInterval"; dbValues[5] = "CONFIG_NAME_SKIP_INTERVAL";
					jsonValues[6]="bonusTime"; dbValues[6] = "CONFIG_NAME_BONUS_TIME";
					jsonValues[7]="maxMixedStations"; dbValues[7] = "CONFIG_NAME_MAX_MIXED_STATIONS";
					jsonValues[8]="maxOfflineStations"; dbValues[8] = "CONFIG_NAME_MAX_OFFLINE_STATIONS";
					jsonValues[9]="firstAudiosenseTime"; dbValues[9] = "CONFIG_NAME_FIRST_AUDIOSENSE_TIME";
					jsonValues[10]="nextAudiosenseInterval"; dbValues[10] = "CONFIG_NAME_NEXT_AUDIOSENSE_INTERVAL";
					jsonValues[11]= "imageBasePath";     dbValues[11] = "CONFIG_IMAGE_BASE_PATH";

					String key;

					// getString throws when a field is absent. That ends the loop and skips
					// everything after it in this branch, including the cache settings and the
					// version check, so all twelve fields must be present for the rest to be
					// saved.
					for(int i =0;i < nValues;i++){

						key = jsonResult.getString(jsonValues[i]);
						if(key != null && key != ""){
							Model.getInstance().global.insertConfigWithName(dbValues[i], key);
						}
					}
					/** Guardar datos con información sobre las versiones*/
					Model.getInstance().marketVersion = Utils.getMyString(jsonResult, "marketVersion");
					// The three market fields go only into Model memory, not into the config
					// store. marketVersion is compared with the installed version further down.
					Model.getInstance().marketRequired = Utils.getMyInt(jsonResult, "marketRequired");
					Model.getInstance().marketUrl = Utils.getMyString(jsonResult, "marketUrl");
					/** ******/
					/** Guardamos por primera vez datos de cache del servidor*/
					String cacheSize = Integer.toString(Utils.getMyInt(jsonResult, "localCacheMaxSize"));
					// The server value is divided by 60 with integer division before it is stored,
					// so 3600 becomes 60, 90 becomes 1 and anything below 60 becomes 0.
					String cacheTime = Integer.toString((Utils.getMyInt(jsonResult, "stationUpdateServerResponseTimeCached"))/60);
					String cacheInitialPercentage = Integer.toString(Utils.getMyInt(jsonResult, "stationInitialDownloadCompletePercentage"));
					// The two song counts are multiplied by 4 before being stored under the
					// MIN_TO_FORCE keys, e.g. 5 becomes 20.
					String minutesToDownload = Integer.toString(Utils.getMyInt(jsonResult, "songsPlayedToForceDownload")*4);
					String minutesToUpdate = Integer.toString(Utils.getMyInt(jsonResult, "songsPlayedToForceUpdate")*4);
					String songsPlayedToWizzard = Integer.toString(Utils.getMyInt(jsonResult, "songsPlayedToEndWizard"));
					String skipMode = Integer.toString(Utils.getMyInt(jsonResult, "skipMode"));
					String promoCodesURL = Utils.getMyString(jsonResult, "promoCodesURL"); 
					
					// These writes come after the twelve-key loop, so they happen only when all
					// twelve fields were present.
					Model.getInstance().global.insertConfigWithName("CONFIG_CACHE_MAX_SIZE", cacheSize);
					Model.getInstance().global.insertConfigWithName("CONFIG_SERVER_TIME_CACHED", cacheTime);
					Model.getInstance().global.insertConfigWithName("CONFIG_INITIAL_OFFLINE_PERCENTAGE", cacheInitialPercentage);
					Model.getInstance().global.insertConfigWithName("CONFIG_SONGS_PLAYED_END_WIZZARD", songsPlayedToWizzard);
					Model.getInstance().global.insertConfigWithName("CONFIG_MIN_TO_FORCE_DONWLOAD", minutesToDownload);
					Model.getInstance().global.insertConfigWithName("CONFIG_MIN_TO_FORCE_UPDATE", minutesToUpdate);
					Model.getInstance().global.insertConfigWithName("CONFIG_PROMO_CODES", promoCodesURL);
					Model.getInstance().global.insertConfigWithName("CONFIG_SKIP_MODE", skipMode);
					/** ************/
					/** Comprobación de que la app está actualizada    */ 
					String version = Utils.getVersion(getApplicationContext());
					// NEWVERSION is broadcast only when Utils.newVersion(installed, market)
					// returns true; otherwise nothing is sent.
					if (Utils.newVersion(version, Model.getInstance().marketVersion) ){
						Intent i = new Intent("fm.biit.biitfm.action.NEWVERSION");
						sendBroadcast(i);
					}
					/** *******/
				}else{
					//Enviamos el error al centro de notiicaciones
					Intent i = new Intent ("fm.biit.biitfm.service.GlobalService.INITERROR");
					// A reply whose status is not success sends INITERROR here. Because the CONFIG
					// broadcast follows the try block, it also sends CONFIG, so receivers must not
					// read CONFIG alone as success.
					sendBroadcast(i);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			//Final del reador del json, enviamos broadcast de la config
			Intent i2 = new Intent("fm.biit.biitfm.service.GlobalService.CONFIG");
			// Sent whenever a reply was parsed, whether or not any settings were stored.
			sendBroadcast(i2);
		}else{
			//Enviamos el error al centro de notiicaciones
			Intent i = new Intent ("fm.biit.biitfm.service.GlobalService.INITERROR");
			// With no reply at all only INITERROR is sent, never CONFIG.
			sendBroadcast(i);
		}

	}

	/**
	 * Recuperamos la fecha del servidor.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public String getDate() throws IOException, JSONException{
		// Returns null when the request yields nothing or the status is not success. A success
		// reply that lacks the result or date field throws JSONException to the caller.
		String url = Model.getInstance().rockolaURL +
				Model.getInstance().API_URL + "action=getDate";
		JSONObject jsonHead = JsonReader.readJsonFromUrl(url, false);
		String date = null;
		if (jsonHead != null){
			if(jsonHead.get("status").toString().equals("success")){
				JSONObject result = (JSONObject) jsonHead.get("result");
				// The date text is returned exactly as the server sent it. The signing methods
				// concatenate this same text into both the hash and the timestamp parameter.
				date = result.get("date").toString();
			}else{
				if (Utils.log("BiitAPIService")){
					Log.i("BiitAPIService", "Error al recuperar la fecha de servidor");
				}
				
			}
		}
		return date;
	}

	/**
	 * Recibimos un identificador univoco para el usuario generado en rockola.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public boolean createSiteUser() throws IOException, JSONException{
		boolean setUser = false;
		//obtenemos la fecha del servidor
		String apiDate = this.getDate();

		// The random value, from 0 to 999998, goes into both the hash and the query. The hash
		// input is API_KEY, server date, random value and API_SECRET, in that order, MD5-encoded
		// by Utils.encodeToMD5; changing the order changes the signature.
		int random = new Random().nextInt(999999);
		String apiHashAux = Model.getInstance().API_KEY+apiDate+random+Model.getInstance().API_SECRET;
		String apiHash = Utils.encodeToMD5(apiHashAux);

		String url = Model.getInstance().rockolaURL +
				Model.getInstance().API_URL + "action=createSiteUser&device=" + Model.getInstance().API_KEY + "&timestamp=" + apiDate + 
				"&cryptosignature=" + apiHash + "&random=" + random;
		JSONObject jsonHead = JsonReader.readJsonFromUrl(url, true);
		if(jsonHead != null){
			if(jsonHead.get("status").toString().equals("success")){
				JSONObject result = (JSONObject) jsonHead.get("result");
				// A result without personalNumber throws JSONException to the caller instead of
				// returning false.
				String personalNumber = result.get("personalNumber").toString();

				if (personalNumber != null && personalNumber != "") {
					// login later reads this stored value. Without it, login returns false before
					// contacting the server.
					Model.getInstance().global.insertConfigWithName("CONFIG_NAME_PERSONAL_NUMBER", personalNumber);
					setUser = true;
				}else{
					if (Utils.log("BiitAPIService")){
						Log.i("BiitAPIService", "Error al crear usuario");
					}
					
				}
				
			}else{
				if (Utils.log("BiitAPIService")){
					Log.i("BiitAPIService", "Error al crear usuario v2");
				}
				
			}
			
		}
		// True only when a non-empty personal number was stored.
		return setUser;
	}

	/**
	 * Autentica al usuario con el personalNumber guardado y guarda el token de sesión.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public boolean login() throws IOException, JSONException{
		boolean status = false;
		// Same device parameters as loadInitialConfig but without the locale. They are appended
		// after the signed parameters when the request is made.
		String aux = ""; 
		if (Model.getInstance().simOpertor != null && !(Model.getInstance().simOpertor.equals(""))){
			aux = "&simOperator=" + Model.getInstance().simOpertor + "&SOVersion=" + Model.getInstance().SOVersion
					+ "&manufacturer="+Model.getInstance().manufacturer+"&model="+Model.getInstance().model+"&resolution="+Model.getInstance().resolution; 
		}else{
			aux = "&SOVersion=" + Model.getInstance().SOVersion 
					+ "&manufacturer="+Model.getInstance().manufacturer+"&model="+Model.getInstance().model+"&resolution="+Model.getInstance().resolution;
		}
		String aditionalValues = aux;
		//obtenemos el personal number desde la configuracion
		String personalNumber = Model.getInstance().global.getConfigWithName("CONFIG_NAME_PERSONAL_NUMBER");
		
		// Without a stored personal number the method returns false before fetching the date, so
		// createSiteUser must have succeeded at some earlier point.
		if (personalNumber == null || personalNumber.equals("")) {
			if (Utils.log("BiitAPIService")){
				Log.i("BiitAPIService", "No hay personalNumber en login");
			}
		}else{

			//obtenemos la fecha del servidor
			String apiDate = this.getDate();

			// The login signature hashes API_KEY, server date, personal number and API_SECRET, in
			// that order.
			String apiHashAux = Model.getInstance().API_KEY+apiDate+personalNumber+Model.getInstance().API_SECRET;
			String apiHash = Utils.encodeToMD5(apiHashAux);

			String url = Model.getInstance().rockolaURL +
					Model.getInstance().API_URL +"action=login&device=" + Model.getInstance().API_KEY + "&timestamp=" + apiDate + 
					"&cryptosignature=" + apiHash + "&personalNumber=" + personalNumber;

			JSONObject json = JsonReader.readJsonFromUrl(url + aditionalValues, false);
			if(json != null){
				String resultOfLogin = json.getString("status");
				if(resultOfLogin.equals("success")){
					JSONObject jsonResult = json.getJSONObject("result");
					String token = jsonResult.get("sessionHash").toString();
					if (token != null && !token.equals("")) {
						// siteUser.name is read before the token is stored. A reply missing it
						// throws JSONException and leaves the previous Model.token in place.
						Model.getInstance().siteUser = ((JSONObject)(jsonResult.get("siteUser"))).get("name").toString();
						Model.getInstance().token = token;
						Intent i = new Intent("fm.biit.biitfm.service.GlobalService.LOGIN");
						// LOGIN goes out before the custom fields are processed and before status
						// becomes true, so its receivers cannot rely on the tracking below having
						// happened.
						sendBroadcast(i);
						/** Extraemos los campos custom y se generan eventos por console*/
						if (jsonResult.has("custom") && jsonResult.get("custom") != null && !jsonResult.get("custom").toString().equals("null")){
							JSONArray cArray = jsonResult.getJSONArray("custom");
							for (int j = 0; j < cArray.length(); j++) {
								String key = Utils.getMyString((JSONObject)cArray.get(j), "key");
								String value = Utils.getMyString((JSONObject)cArray.get(j), "value");
								Model.getInstance().global.trackCustom(j+3, key, value);
							}
						}
						/** *************/
						status = true;
					}else {
						if (Utils.log("BiitAPIService")){
							Log.i("BiitAPIService", "No se ha podido autenticar al usuario");
						}
						
					}
					
				}else{
					if (Utils.log("BiitAPIService")){
						Log.i("BiitAPIService", "No se ha podido autenticar al usuario v2");
					}
					
				}
			}
		}

		// True only after a session token was stored.
		return status;
	}

	//SONG
	/**
	 * Seleccionamos la emisora actual que estamos paseando a la API
	 * @param radioId
	 * @param raiseEvents
	 * @throws JSONException
	 * @throws IOException
	 */
	public void setStation(int radioId, boolean raiseEvents) throws JSONException, IOException{
		// stationSet is cleared before the request, so readers see no valid station while it is in
		// flight. On failure it stays false.
		Model.getInstance().stationSet = false;
		String url = "&action=setStation&maxRelatedStations=5&stationId=" + radioId;

		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);


		Object station_aux = null;

		// Any non-null result is treated as a VolatileStation and cast without a type check.
		station_aux = biitRequest.load();
		if (station_aux != null) {
			Model.getInstance().currentVolatileStation = (VolatileStation) station_aux;
			Model.getInstance().stationSet = true;
			// With raiseEvents false, both STATION_SET and STATIONERROR are suppressed, but Model
			// and the database are still updated.
			if (raiseEvents)
				sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATION_SET"));
			Date actualDate = new Date();
			// Records the time of this selection, in milliseconds since the epoch, against the
			// requested station id.
			Model.getInstance().global.getDatabaseService().updateStationWithDate(radioId, actualDate.getTime());
		} else if (raiseEvents) {
			Intent i = new Intent ("fm.biit.biitfm.service.GlobalService.STATIONERROR");
			sendBroadcast(i);
		}
	}

	/**
	 * Devolvemos la canción que ha elegido y la seleccionamos.
	 * @param radioId
	 * @throws JSONException
	 * @throws IOException
	 */
	public void setStationSong(int radioId) throws JSONException, IOException{

		// Negative ids are rejected at once with STATIONERROR, and no request or background task
		// is started.
		if (radioId < 0) {
			sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATIONERROR"));
			return;
		}

		final BiitAPIService service = this; 
		final int aux = radioId;
		// Runs in an AsyncTask, so the method returns at once. Results arrive only through
		// broadcasts and through Model fields written on the background thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Model.getInstance().stationSet = false;
				// With nextSong=1 the result is handled as an Object array: the station at index 0
				// and, possibly, a Song at index 1.
				String url = "&action=setStation&nextSong=1&maxRelatedStations=5&stationId=" + aux;

				BiitAPIRequest biitRequest = new BiitAPIRequest(url, service, false);

				Object stationWithSong_aux = null;
				// Exceptions from load are only printed. The result stays null, and the final else
				// reports the failure with STATIONERROR.
				try {
					stationWithSong_aux = biitRequest.load();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (stationWithSong_aux != null) {
					if (stationWithSong_aux instanceof Object[]) {
						Object[] objArr = (Object[])stationWithSong_aux;

						// When index 1 is a Song, both station and song are stored and
						// STATION_SET_SONG then SONG_LOADED are sent; the visit date is not
						// recorded in this branch. If index 0 is not a VolatileStation here,
						// nothing is broadcast at all.
						if(objArr[1] instanceof Song) {
							if (objArr[0] instanceof VolatileStation) {
								Model.getInstance().currentVolatileStation = (VolatileStation)objArr[0];
								Model.getInstance().stationSet = true;
								Model.getInstance().currentSong = (Song)objArr[1];
								sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATION_SET_SONG"));
								sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.SONG_LOADED"));
							}
						} else {
							// Without a Song the call behaves like setStation: the station is
							// stored, STATION_SET is sent and the visit date is recorded.
							if (objArr[0] instanceof VolatileStation) {
								Model.getInstance().currentVolatileStation = (VolatileStation)objArr[0];
								Model.getInstance().stationSet = true;
								sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATION_SET"));
								Date actualDate = new Date();
								Model.getInstance().global.getDatabaseService().updateStationWithDate(aux, actualDate.getTime());
							} else
							sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATIONERROR"));
						}
					} else
						sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATIONERROR"));
				} else
					sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATIONERROR"));

				return null;
			}
		}.execute();

	}

	/**
	 * Pasamos multiples identificadores de estación, y rockola elige la cola de canciones a reproducir
	 * @param stationIds
	 * @throws JSONException
	 * @throws IOException
	 */
	public void setStationMultiple(String stationIds) throws JSONException, IOException{
		// stationIds is inserted unchanged, so the caller must format the id list itself.
		// stationSet is not cleared first, and nothing is broadcast on failure.
		String url = "&action=setStation&maxRelatedStations=5&stationId=" + stationIds;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object station_aux = null;
		station_aux = biitRequest.load();
		if (station_aux!=null) {
			Model.getInstance().currentVolatileStation  = (VolatileStation) station_aux;
			Model.getInstance().stationSet = true;
			sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.STATION_ADD"));
		}


	}

	/**
	 * Añade una emisora dentro de la actual emisora que esta sonando.
	 * @param stationId
	 * @throws JSONException
	 * @throws IOException
	 */
	public void addStation(int stationId) throws JSONException, IOException{
		// Mixes one more station into the current one. Only a VolatileStation result replaces
		// currentVolatileStation; any other result is dropped with no broadcast.
		String url = "&action=addStation" + 
				"&maxRelatedStations=5" +
				"&stationId=" + stationId;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object station_aux = null;
		station_aux = biitRequest.load();
		if (station_aux!=null && station_aux instanceof VolatileStation) {
			Model.getInstance().currentVolatileStation  = (VolatileStation) station_aux;
			Model.getInstance().stationSet = true;
			sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.STATION_ADD"));
		}
	}

	/**
	 * Añade una emisora guardada en local, dentro de la actual emisora que esta sonando
	 * @param stationId
	 * @param offlineStationId
	 * @throws JSONException
	 * @throws IOException
	 */
	public void addStation(int stationId, int offlineStationId) throws JSONException, IOException{
		// Same as the one-argument addStation, with mixStationId added for the locally saved
		// station.
		String url = "&action=addStation" + 
				"&maxRelatedStations=5" +
				"&stationId=" + stationId +
				"&mixStationId=" + offlineStationId;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object station_aux = null;
		station_aux = biitRequest.load();
		if (station_aux!=null && station_aux instanceof VolatileStation) {
			Model.getInstance().currentVolatileStation  = (VolatileStation) station_aux;
			Model.getInstance().stationSet = true;
			sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.STATION_ADD"));
		}
	}

	/**
	 * Elimina una emisora de la actual emisora que esta sonando.
	 * @param stationId Identificador de la emisora que queremos eliminar
	 * @throws JSONException
	 * @throws IOException
	 */
	public void removeStation(int stationId) throws JSONException, IOException{
		// Only a VolatileStation result replaces the current station and sends STATION_REMOVE. Any
		// other result leaves Model unchanged and sends nothing.
		String url = "&action=removeStation&stationId=" + stationId;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object station_aux = null;
		station_aux = biitRequest.load();
		if (station_aux!=null && station_aux instanceof VolatileStation) {
			//la respuesta era una estación (y la actualizamos)
			Model.getInstance().currentVolatileStation = ((VolatileStation)station_aux);
			Model.getInstance().stationSet = true;
			sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.STATION_REMOVE"));
		}
	}

	/**
	 * Elimina una emisora (quitando la origen) de la actual emisora que esta sonando.
	 * @param oldRadioId
	 * @param radioId
	 * @throws JSONException
	 * @throws IOException
	 */
	public void removeStation(int oldRadioId, int radioId) throws JSONException, IOException{
		// oldRadioId goes out as stationId and radioId as mixStationId. This form also sends
		// maxRelatedStations=5, which the one-argument form omits.
		String url = "&action=removeStation" + 
				"&maxRelatedStations=5" +
				"&stationId=" + oldRadioId +
				"&mixStationId=" + radioId;

		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object station_aux = null;
		station_aux = biitRequest.load();
		if (station_aux!=null && station_aux instanceof VolatileStation) {
			Model.getInstance().currentVolatileStation = (VolatileStation)station_aux; //return final station
			Model.getInstance().stationSet = true;
			sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.STATION_REMOVE"));
		}
	}

	/**
	 *  Accede a la siguiente canción
	 *  @param skipmode indica el proposito de la petición
	 *  @param cont se usará en caso de reintentar, para no perder la petición.
	 * @throws IOException
	 * @throws JSONException
	 */
	public void nextSong(int skipmode, BiitAPIRequest cont) throws JSONException, IOException{
		// Without connectivity STATIONERROR is sent at once and no request is made.
		if(Utils.isConnected()){
			// ad is always false here. getAudiosense is the method that sends SONG_LOADED with ad
			// set to true.
			boolean ad = false;
			BiitAPIRequest biitRequest = null; 
			String url = "&action=nextSong&skip=" + skipmode;
			// A retry reuses the caller's request object, so its URL, including the original skip
			// value, is sent again. The skipmode argument shapes the URL only when cont is null.
			if (cont != null){
				biitRequest =  cont;
			}else{
				biitRequest = new BiitAPIRequest(url, this, true);
			}
			Object song = null;
			song = biitRequest.load();

			// A null result calls this method again with the same request. Retries continue while
			// Utils.isConnected holds and load keeps returning null.
			if (song!=null) {
				// A result for which Utils.insNumber is true counts as a failure: STATIONERROR is
				// sent and currentVolatileStation is cleared, so later readers see no station.
				if(Utils.insNumber(song)){
					//no hemos podido recuperar la estación actual (será necesario forzar modal)
					sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATIONERROR"));
					if (Utils.log("SONG") && (Model.getInstance().currentVolatileStation) != null){
						Log.e("SONG", "Error en nextSong con 10 intentos idStation volatil " + Model.getInstance().currentVolatileStation.getVolatileStationId());
					}
					Model.getInstance().currentVolatileStation = null;
				}else{
					if (Utils.log("SONG") && ((Model.getInstance().currentVolatileStation) != null)){
						Log.i("SONG", "Exito en nextSong con idStation volatil " + Model.getInstance().currentVolatileStation.getVolatileStationId());
					}
					// Any other non-null result that is not a Song also sends STATIONERROR, but in
					// this case the current station is kept.
					if(song instanceof Song){
						Model.getInstance().currentSong = (Song) song;
						Intent i = new Intent ("fm.biit.biitfm.service.GlobalService.SONG_LOADED");
						i.putExtra("ad", ad);
						sendBroadcast(i);
					}else{
						//no hemos podido recuperar la estación actual (será necesario forzar modal)
						sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATIONERROR"));
					}
				
				}
			}else{
				// se reintenta la misma petición
				nextSong(SKIP_ERROR, biitRequest);
			}
		}else{
			sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATIONERROR"));
		}
	}

	/**
	 * Busqueda según criterios generales.
	 * @param terms
	 * @throws JSONException
	 * @throws IOException
	 */
	public void findTerms(String terms) throws JSONException, IOException{
		// terms is URL-encoded as UTF-8 so spaces and symbols survive in the query. The broadcast
		// extra carries the unencoded terms.
		String url = "&action=findTerms&terms=" + URLEncoder.encode(terms, "UTF-8");
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		// Asks BiitAPIRequest to cache this response, with a duration of 300.
		biitRequest.useCacheWithDuration(300L);

		Object searchAux = biitRequest.load();

		if(Utils.log("BiitAPIService")){
			Log.i("BiitAPIService", "FindTerms: "+  url);
		}
		if (searchAux!=null && (searchAux instanceof Object[])) {
			Object[] search = (Object[]) searchAux;
			// Index 0 must be a List of results and index 1 the total count, which is cast to
			// Integer without a check. On any other shape nothing is stored or sent.
			if(search[0] != null && search[0] instanceof List)
			{
				@SuppressWarnings("rawtypes")
				List listStation = (List) search[0];
				Model.getInstance().search = listStation;
				Model.getInstance().searchTotalResult = (Integer) search[1];
				Intent find = new Intent ("fm.biit.biitfm.service.GlobalService.FIND_TERMS"); 
				find.putExtra("terms", terms);
				sendBroadcast(find);
			}
		}

	}

	/**
	 * Paged variant: firstResult and pageSize select the window. Unlike the one-argument form, its
	 * FIND_TERMS broadcast carries no terms extra.
	 */
	public void findTerms(String terms, int first, int pageSize) throws JSONException, IOException{
		String url = "&action=findTerms&terms=" + URLEncoder.encode(terms, "UTF-8") + "&firstResult=" + first	+ "&pageSize=" + pageSize;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		biitRequest.useCacheWithDuration(300L);

		Object search = biitRequest.load();
		if(Utils.log("BiitAPIService")){
			Log.i("BiitAPIService", "FindTerms: "+  url);
		}
		// Results for which Utils.insNumber is true are ignored, with no broadcast.
		if (search != null && !Utils.insNumber(search) && search instanceof Object[]){
			Object[] searchaux = (Object[]) search;
			if (searchaux[0] instanceof List){
				@SuppressWarnings("rawtypes")
				List listStation = (List) searchaux[0];
				Model.getInstance().search = listStation;
				Model.getInstance().searchTotalResult = (Integer) searchaux[1];
				Intent find = new Intent ("fm.biit.biitfm.service.GlobalService.FIND_TERMS"); 
				sendBroadcast(find);
			}
		}
	}

	/**
	 * Get migration key.
	 */
	public void getMigrationKey() throws IOException, JSONException{


		// Same signing scheme as createSiteUser: API_KEY, server date, random value and
		// API_SECRET, MD5-encoded.
		int random = new Random().nextInt(999999);

		//obtenemos la fecha del servidor
		String apiDate = this.getDate();

		String apiHashAux = Model.getInstance().API_KEY+apiDate+random+Model.getInstance().API_SECRET;
		String apiHash = Utils.encodeToMD5(apiHashAux);

		String url = "&action=getMigrationKey&device=" + Model.getInstance().API_KEY + "&timestamp=" + apiDate + 
				"&cryptosignature=" + apiHash + "&random=" + random;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object jsonHead = biitRequest.load(); 
		if (jsonHead != null){
			// A non-empty String result is the key and goes out with KEY_SAVED. An empty String
			// sends nothing; any other type, or null, sends KEY_NOSAVED.
			if (jsonHead instanceof String){
				if (!jsonHead.equals("")){
					Intent i = new Intent("fm.biit.biitfm.service.GlobalService.KEY_SAVED");
					i.putExtra("key", (String)jsonHead);
					sendBroadcast(i);
				}
			}else{
				Intent i = new Intent("fm.biit.biitfm.service.GlobalService.KEY_NOSAVED");
				sendBroadcast(i);
			}
		}else{
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.KEY_NOSAVED");
			sendBroadcast(i);
		}

	}

	/**
	 * Obtenemos la información de una emisora en concreto
	 * @param radioId 
	 * @throws JSONException
	 * @throws IOException
	 */
	public void getStationInfo(int radioId) throws JSONException, IOException{
		// Must stay identical to getGetStationInfoURL, because removeFavorite rebuilds this text
		// to evict the cached response.
		String url = "&action=getStationInfo&maxRelatedStations=5" +  
				"&stationId=" + radioId; 

		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		biitRequest.useCacheWithDuration(300L);
		Object jsonHead = biitRequest.load();
		if (jsonHead != null) {
			// A non-null result that is not a StationInfo is dropped with no broadcast. Only null
			// sends STATION_INFO_ERROR.
			if(jsonHead instanceof StationInfo){  
				Model.getInstance().currentStationInfo = (StationInfo)jsonHead;
				Intent i = new Intent("fm.biit.biitfm.service.GlobalService.INFO_SAVED");
				sendBroadcast(i);
			}    
		}else{
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.STATION_INFO_ERROR");
			sendBroadcast(i);
		}
	}
	

	/**
	 * 
	 * Method :    getRecommendations
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     void   updates Model.getInstance().recomended
	 * Purpose:    Loads the recommendations from the API
	 */
	public void getRecommendations() throws JSONException, IOException{
		String url = "&action=getRecommendations";
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		// Cached with a duration of 1800, six times the 300 used for searches and station info.
		biitRequest.useCacheWithDuration(1800L);
		Object recomendedStation = biitRequest.load();
		if (recomendedStation != null && (recomendedStation instanceof List)){
			// Only a List replaces Model.recomended. On failure the previous list stays and
			// nothing is sent.
			Model.getInstance().recomended = (List) recomendedStation;
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.RECOMENDED_SAVED_SAVED");
			sendBroadcast(i);
		}
	}

	/**
	 * Method :    getSponsoredRecommendations
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     void   updates Model.getInstance().sponsored
	 * Purpose:    Loads the sponsored recommendations from the API
	 */
	public void getSponsoredRecommendations() throws JSONException, IOException{
		String url = "&action=getSponsoredRecommendations";
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		biitRequest.useCacheWithDuration(1800L);
		Object sponsorStation = biitRequest.load();
		if (sponsorStation != null && (sponsorStation instanceof List)){
			// Same pattern as getRecommendations, but it writes Model.sponsored and sends
			// SPONSORED_SAVED.
			Model.getInstance().sponsored = (List) sponsorStation;
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.SPONSORED_SAVED");
			sendBroadcast(i);
		}
	}

	/**
	 * Get the URL of the loading banner.
	 * @throws JSONException
	 * @throws IOException
	 * @throws IOException
	 */
	public void getLoadingBanner() throws JSONException, IOException{
		// The device parameters are built on the calling thread and kept in a final variable so
		// the background task can use them.
		String aux = ""; 
		if (Model.getInstance().simOpertor != null && !(Model.getInstance().simOpertor.equals(""))){
			aux = "&simOperator=" + Model.getInstance().simOpertor + "&SOVersion=" + Model.getInstance().SOVersion + 
					"&manufacturer="+Model.getInstance().manufacturer+"&model="+Model.getInstance().model+"&resolution="+Model.getInstance().resolution; 
		}else{
			aux = "&SOVersion=" + Model.getInstance().SOVersion + 
					"&manufacturer="+Model.getInstance().manufacturer+"&model="+Model.getInstance().model+"&resolution="+Model.getInstance().resolution; 
		}
		final String aditionalValues = aux;
		final BiitAPIService service = this;
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				String url = "&action=getLoadingBanner" + "&device=3" + aditionalValues;
				BiitAPIRequest biitRequest = new BiitAPIRequest(url, service, false);
				String[] urls = null; 
				try {
					// The result is cast to String[]: index 0 is stored as the campaign id and
					// index 1 as the image URL.
					urls = (String[]) biitRequest.load();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (urls != null) {
					// A non-null array whose first entry is null sends neither BANNER_LOADED nor
					// BANNER_ERROR.
					if (urls[0] != null){
						Model.getInstance().banner.setLoadingBannerCampaignId(urls[0]);
						Model.getInstance().banner.setLoadingBannerImageURL(urls[1]);
						sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.BANNER_LOADED"));
					}
				}else{
					sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.BANNER_ERROR"));
				}
				return null;
			}

		}.execute();
	}

	/**
	 * getSlots for normal status
	 */
	public void getSlots() throws JSONException, IOException{
		// On a List result the method stores the slots, refreshes local slots with the placeholder
		// name sinnombre and sends APP_LOADED, which no other method here sends. On failure
		// nothing is broadcast.
		String url = "&action=getSlots";
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object slots = biitRequest.load();
		if (slots != null && (slots instanceof List)){
			Model.getInstance().slots = (ArrayList) slots;
			Model.getInstance().global.updateLocalSlots("sinnombre");
			sendBroadcast(new Intent("fm.biit.biitfm.action.APP_LOADED"));
		}

	}

	/**
	 * Pide los favoritos de una emisora para que queden en la cache
	 * @throws IOException 
	 * @throws JSONException 
	 */

	public void getFavoritesToMakeOffline(int fav) throws JSONException, IOException{
		// Nothing is stored in Model and no broadcast is sent, whatever the result.
		String url = "&action=getFavorites&stationId=" + fav;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		//el resultado no nos interesa es para guardar en la cache
		biitRequest.load();
	}


	/**
	 * Loads the messages
	 * @param idStation
	 */
	public void getStationMessages(int idStation, int first, int pageSize)throws JSONException, IOException {
		// Each call replaces Model.messages with only the requested page rather than adding to it.
		String url = "&action=getMessages&stationId=" + idStation	+"&firstResult="+first+"&pageSize="+pageSize;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object msg = biitRequest.load();
		if(msg != null && (msg instanceof List)){
			Model.getInstance().messages = (List) msg;
			sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.MSG_LOADED"));
		}
	}

	
	/**
	 * Method :    addStationMessage
	 * Parameters: @param idStation
	 * Parameters: @param text
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Parameters: @throws IOException
	 * Return:     boolean
	 * Purpose:    add a message to a station, it loads the messages when adds a new one.
	 *
	 */
	public boolean addStationMessage(int idStation, String text)throws JSONException, IOException {
		
		// The message text is URL-encoded as UTF-8; the station id is sent as it is.
		String url = "&action=addMessage&stationId=" + idStation + "&content=" + URLEncoder.encode(text, "UTF-8");
		
		boolean status = false;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object msg = biitRequest.load();
		if(msg != null){
			// A non-null result is cast to Boolean. On true, getStationMessages reloads the first
			// ten messages, replacing Model.messages and sending MSG_LOADED before this method
			// returns.
			status = (Boolean)msg;
			if (status){
				//update msg list
				getStationMessages(idStation, 0, 10);
			}
		}
		return status;
	}

	
	/**
	 * Method :    addFavorite
	 * Parameters: @param fav 		StationId 
	 * Parameters: @return
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Parameters: @throws IOException
	 * Return:     boolean
	 * Purpose:    adds the station to the favorites
	 *
	 */
	public boolean addFavorite(int fav) throws JSONException, IOException{
		boolean retorno = false;
		String url = "&action=addFavorite&stationId=" + fav;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object addFav = biitRequest.load();
		if(addFav != null){
			// A non-null result is cast to Boolean. On true, one Cache entry is removed before the
			// method returns.
			retorno = (Boolean)addFav;
			if(retorno){
				Cache.getInstance().removeObject("TODO");
			}
		}
		return retorno;
	}

	/**
	 * Método que te permite guardar una estación
	 * @throws IOException 
	 * @throws JSONException 
	 */
	
	public void setOffLineStation(int idStation) throws JSONException, IOException{
		// stationSet is cleared here and never set back in this method. It stays false until a
		// later station call, such as setStation, succeeds.
		Model.getInstance().stationSet = false;
		String url = "&action=setOffLineStation" +	"&stationId=" + idStation; 
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, true); 
		Object station = biitRequest.load();
		if (station != null){
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_SAVED");
			// The result is cast to OfflineStation. Its origin station id is parsed as an int for
			// the extra, so a non-numeric id throws NumberFormatException.
			i.putExtra("volatileStationId", ((OfflineStation) station).getVolatileStationId());
			i.putExtra("stationId", Integer.parseInt(((OfflineStation) station).getOriginStation().getStationId()));
			sendBroadcast(i);
		}else{
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.STATION_DOWNLOADED_ERROR");
			sendBroadcast(i);
		}
	}

	
	/**
	 * Method :    addFavoriteToMakeOffline
	 * Parameters: @param fav
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     void
	 * Purpose:    Add a station to the favorite stattions, get the info from the API, not notification needed
	 *
	 */
	public void addFavoriteToMakeOffline(int fav) throws JSONException, IOException{
		// Same request as addFavorite, but with no cache eviction, return value or broadcast.
		String url = "&action=addFavorite&stationId=" + fav;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		//el resultado no nos interesa es para guardar en la cache
		biitRequest.load();
	}
	
	/**
	 * On a true result it first sends STATION_OFFLINE_REMOVED if the station is stored locally,
	 * then FAV_DELETED. It then evicts the Cache entry keyed by the same getStationInfo URL that
	 * getStationInfo sends.
	 */
	public void removeFavorite(int fav) throws JSONException, IOException {
		String url = "&action=removeFavorite&stationId=" + fav;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object removeFav = biitRequest.load();
		if(removeFav != null && (Boolean)removeFav){
			boolean islocal = Model.getInstance().global.isLocal(fav);
			if (islocal){
				Intent i = new Intent("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_REMOVED");
				i.putExtra("stationId", fav);
				sendBroadcast(i);
			}
			sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.FAV_DELETED"));
			String urlCache = getGetStationInfoURL(String.valueOf(fav));
			Cache.getInstance().removeObject(BiitAPIRequest.getFullUrl(urlCache));
		}
	}
	/**
	 * Obtenemos la canción del fichero almacenado en local, se hace petición a rockola
	 * @throws JSONException
	 * @throws IOException
	 */
	public void getOffLineSong(String songUrl) throws JSONException, IOException{
		// songUrl is used as the request fragment with format=mp4 appended. Each loaded Song is
		// added to Model.offlineSongs, and its id goes out with SONG_DOWNLOADED.
		String url = songUrl + "&format=mp4";
		BiitAPIRequest biitRequest = new BiitAPIRequest(url,  this, false);
		Object _song = biitRequest.load();
		if (_song != null) {
			Model.getInstance().offlineSongs.add((Song) _song);
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.SONG_DOWNLOADED");
			i.putExtra("songId", ((Song) _song).getId());
			sendBroadcast(i);
		}
	}
	
	
	/**
	 * Method :    addLike
	 * Parameters: @param idSong 	idSong to add to the favorites
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Parameters: @throws IOException
	 * Return:     void
	 * Purpose:    Add to the favorite list the selected song
	 *
	 */
	public void addLike(int idSong) throws JSONException, IOException {
		String url = "&action=addLike&songId=" + idSong;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		// The result is cast straight to Boolean; null or false sends nothing.
		Boolean like = (Boolean) biitRequest.load();
		if (like != null && like) {
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.SONG_LIKE");
			sendBroadcast(i);
		}

	}

	/**
	 * Quitamos un like (de favorito)
	 * @param idSong
	 * @throws JSONException
	 * @throws IOException
	 */
	public void removeLike(int idSong) throws JSONException, IOException {
		String url = "&action=removeLike&songId=" + idSong;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object noLike = biitRequest.load();
		// Only a true result sends SONG_NO_LIKE; false or null sends nothing.
		if (noLike != null && (Boolean)noLike){
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.SONG_NO_LIKE");
			sendBroadcast(i);
		}

	}

	/**
	 * Si no te gusta añadimos un dislike
	 * @param idSong
	 * @throws JSONException
	 * @throws IOException
	 */
	public void addDislike(int idSong) throws JSONException, IOException {
		String url = "&action=addDislike&songId=" + idSong;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object dislike = biitRequest.load();
		// Only a true result sends SONG_DISLIKE; false or null sends nothing.
		if (dislike != null && (Boolean)dislike){
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.SONG_DISLIKE");
			sendBroadcast(i);
		}
	}

	/**
	 * Method :    saveStation
	 * Parameters: @param slot id de la playlist
	 * Parameters: @return
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     boolean
	 * Purpose:    Guarda la station en un slot asignado
	 *
	 */
	public boolean saveStation(int slot)throws JSONException, IOException {
		// The slot id picks where the current station is saved on the server side of the request.
		String url = "&action=saveStation&slotId=" + slot;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object station = biitRequest.load();
		boolean status = false;
		if (station != null){
			if (station instanceof List){
				status = true;
				// A List result holds the saved OfflineStation at index 0 and, optionally, the new
				// slot list at index 1. The OfflineStation is kept in PermanentCache under
				// last_station_update_ plus its origin id, e.g. last_station_update_42.
				OfflineStation off = (OfflineStation) ((ArrayList) station).get(0);
				
				// Save the objet offlineStation in cache for future updates
				PermanentCache.getInstance().putObject("last_station_update_" + off.getOriginStation().getStationId(), off);
				
				// Slots are replaced only when index 1 is a List. Otherwise the old slot list
				// stays, and updateLocalSlots still runs with the station name.
				if (((ArrayList) station).get(1) instanceof List)
					Model.getInstance().slots =  (ArrayList) ((ArrayList) station).get(1);
				// Requires currentVolatileStation to be set. Its origin station becomes the saved
				// station's origin.
				Model.getInstance().currentVolatileStation.setOriginStation(off.getOriginStation());
				Model.getInstance().global.updateLocalSlots(off.getOriginStation().getName());
				Intent i = new Intent ("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_SAVED");
				i.putExtra("volatileStationId", off.getVolatileStationId());
				i.putExtra("stationId", Integer.parseInt(off.getOriginStation().getStationId()));
				sendBroadcast(i);
			}
		}
		// Any non-List result returns false and sends nothing.
		return status;
	}

	/**
	 * Cargamos la cola de stations
	 * @throws JSONException
	 * @throws IOException
	 */
	public void getRotatingStations() throws JSONException, IOException{
		String url = "&action=getRotating";
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		// Cached with a duration of 86400, the longest used in this class.
		biitRequest.useCacheWithDuration(86400L);
		Object rotation = biitRequest.load();
		if (rotation != null) {
			if (rotation instanceof List) {
				//fijas 0 y dinamicas 1
				@SuppressWarnings("rawtypes")
				List first = (List) ((ArrayList) rotation).get(0);
				Model.getInstance().manual = first;
				@SuppressWarnings("rawtypes")
				List second = (List) ((ArrayList) rotation).get(1);
				Model.getInstance().automatic = second;
				sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.ROTATION_SAVED"));
			}
		}
	}
	
	
	//OTHER
	public String getGetStationInfoURL(String fav){
		// Builds the same fragment that getStationInfo sends. The two must stay in step, or
		// removeFavorite will evict a different cache key than the one used.
		String url = "&action=getStationInfo&maxRelatedStations=5" +  
				"&stationId=" + fav; 
		return url;
	}

	/**
	 * Method :    getAudiosense
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     void
	 * Purpose:    Search an Ad to show 
	 *
	 */
	public void getAudiosense() throws JSONException, IOException {
		String url = "&action=getAd&contentType=1";
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object song = biitRequest.load();
		// A Song result becomes currentSong, and SONG_LOADED carries ad=true. Anything else falls
		// back to an ordinary nextSong with SKIP_ERROR, built as a fresh request.
		if (song!= null){
			if(song instanceof Song){
				Model.getInstance().currentSong = (Song) song;
				Intent i = new Intent ("fm.biit.biitfm.service.GlobalService.SONG_LOADED");
				i.putExtra("ad", true);
				sendBroadcast(i);
			}else{
				nextSong(BiitAPIService.SKIP_ERROR, null);
			}
		}else{
			nextSong(BiitAPIService.SKIP_ERROR, null);
		}
	}

	/**
	 * Method :    setMigrationKey
	 * Parameters: @param migrationKey
	 * Parameters: @throws IOException
	 * Parameters: @throws JSONException
	 * Return:     void
	 * Purpose:    Meote la clave de migración de usuario enviandolo a la api.
	 *
	 */
	public void setMigrationKey(String migrationKey) throws IOException, JSONException {
		//obtenemos la fecha del servidor
		String apiDate = this.getDate();

		
		// Signs API_KEY, server date, migration key and API_SECRET, in that order. The key itself
		// is also sent as a parameter.
		String apiHashAux = Model.getInstance().API_KEY+apiDate+migrationKey+Model.getInstance().API_SECRET;
		String apiHash = Utils.encodeToMD5(apiHashAux);

		String url = "&action=setMigrationKey&device=" + Model.getInstance().API_KEY + "&timestamp=" + apiDate + 
				"&cryptosignature=" + apiHash + "&migrationKey=" + migrationKey;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, false);
		Object jsonHead = biitRequest.load();		
		// A non-empty result for which Utils.insNumber is false is cast to String and sent as the
		// personalNumber extra of KEY_LOADED; it is not stored in the config here. Anything else
		// sends KEY_ERROR.
		if (jsonHead != null && !jsonHead.equals("")){
			if(!(Utils.insNumber(jsonHead))){
				Intent i = new Intent("fm.biit.biitfm.service.GlobalService.KEY_LOADED");
				i.putExtra("personalNumber", (String)jsonHead);
				sendBroadcast(i);
			}else{
				Intent i = new Intent("fm.biit.biitfm.service.GlobalService.KEY_ERROR");
				sendBroadcast(i);						
			}				
		}else{
			Intent i = new Intent("fm.biit.biitfm.service.GlobalService.KEY_ERROR");
			sendBroadcast(i);			
		}
	}

	/**
	 * Method :    insertPromoCode
	 * Parameters: @param code
	 * Parameters: @param slot
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     void
	 * Purpose:    When the user insert the code to upgrade. En el caso del status parcial la modificación no es efectiva y podrá realizarse en siguiente parte del proceso. si no se lanza broadcast
	 *
	 */
	public void insertPromoCode(String code, int slot) throws JSONException, IOException {
		String url = "&action=executePromotionCode&code=" + code;
		// A slot of 0 means no slotId parameter is sent.
		if (slot != 0){
			url += "&slotId=" + slot;
		}
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, true);
		Object promotion = biitRequest.load();
		if (promotion != null ){
			if (Utils.insNumber(promotion)){
				Intent i = new Intent("fm.biit.biitfm.CODE_FAIL");		
				// Each error number picks a message string. Numbers outside 420 to 429 still send
				// CODE_FAIL, but with no error extra.
				switch ((Integer)promotion) {
				case 420:
					i.putExtra("error", getString(R.string.global_codigoinexistente));
					break;
				case 421:
					i.putExtra("error", getString(R.string.global_error));
					break;
				case 422:
					i.putExtra("error", getString(R.string.global_error));
					break;
				case 423:
					i.putExtra("error", getString(R.string.global_error));
					break;
				case 424:
					i.putExtra("error", getString(R.string.global_codigoutilizado));
					break;
				case 425:
					i.putExtra("error", getString(R.string.global_codigousadomismousuario));
					break;
				case 426:
					i.putExtra("error", getString(R.string.global_codigousadomismousuario));
					break;
				case 427:
					i.putExtra("error", getString(R.string.global_error));
					break;
				case 428:
					i.putExtra("error", getString(R.string.global_slotsocupados));
					break;
				case 429:
					i.putExtra("error", getString(R.string.global_error));
					break;
				}
				sendBroadcast(i);

			}else if (promotion instanceof List){
				// A List result is the new slot list. It replaces Model.slots, local slots are
				// refreshed under the name unnamed, and CODE_SUCCESS is sent after the event is
				// tracked.
				Model.getInstance().global.trackEvent("promotion", "insert-code-success", code, 1);
				Model.getInstance().slots = (ArrayList) promotion;
				Model.getInstance().global.updateLocalSlots("unnamed");
				Intent i = new Intent("fm.biit.biitfm.CODE_SUCCESS");
				sendBroadcast(i);
			}else if (promotion instanceof String) {
				//Busy slot
				Model.getInstance().global.trackEvent("promotion", "insert-code-warning", code, 1);
				// A String result sends BUSY_SLOT carrying that string; no slots are changed here.
				Intent i = new Intent("fm.biit.biitfm.BUSY_SLOT");
				i.putExtra("promotion", (String)promotion);
				sendBroadcast(i);
			}
		}else{
			// A null result still sends CODE_FAIL, with the general error message.
			Intent i = new Intent("fm.biit.biitfm.CODE_FAIL");
			i.putExtra("error", getString(R.string.global_error));
			sendBroadcast(i);
		}
	}

	/**
	 * Method :    getCodeStatus
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     void
	 * Purpose:    Recuperamos el código del amigo y la lista de amigos inscritos
	 *
	 */
	public void getCodeStatus() throws JSONException, IOException{
		String url = "&action=getFriendCodeStatus";
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, true);
		Object promotion = biitRequest.load();
		if (promotion != null ){
			if (Utils.insNumber(promotion)){
				// Only 506 is handled; any other number, like a null result, sends nothing.
				switch ((Integer)promotion) {
				case 506:
					Intent i = new Intent("fm.biit.biitfm.service.GlobalService.NOFRIENDSCODE");
					sendBroadcast(i);
					break;
				}
			}else if (promotion instanceof List){
				// A List holds the friend code at index 0 and the friend count, as a string, at
				// index 1. A count above 4, e.g. 5, sends CONGRATSFRIENDS; a count of 4 or less
				// sends HASFRIENDS with the code and the count.
				ArrayList<String> aux = (ArrayList) promotion;
				String num = aux.get(1);
				if(Integer.parseInt(num) > 4){
					Intent i = new Intent("fm.biit.biitfm.service.GlobalService.CONGRATSFRIENDS");
					sendBroadcast(i);
				}else{
					Intent i = new Intent("fm.biit.biitfm.service.GlobalService.HASFRIENDS");
					i.putExtra("code", aux.get(0));
					i.putExtra("friends", Integer.parseInt(num));
					sendBroadcast(i);
				}
			}
		}

	}
	
	/**
	 * Method :    friendCode
	 * Parameters: @param code
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     void
	 * Purpose:    Inserta el código del amigo
	 *
	 */
	public void friendCode(String code) throws JSONException, IOException {
		String url = "&action=setFriendCode&code=" + code;
		BiitAPIRequest biitRequest = new BiitAPIRequest(url, this, true);
		Object promotion = biitRequest.load();
		if (promotion != null ){
			if (Utils.insNumber(promotion)){
				Intent i = new Intent("fm.biit.biitfm.CODE_FAIL");		
				// 501 and any unlisted number map to the general error; only 502 has its own
				// message.
				switch ((Integer)promotion) {
				case 501:
					i.putExtra("error", getString(R.string.global_error));
					break;
				case 502:
					i.putExtra("error", getString(R.string.global_amigonoexiste));
					break;
				default:
					i.putExtra("error", getString(R.string.global_error));
					break;
				}
				sendBroadcast(i);

			}else if (promotion instanceof List){
				Model.getInstance().global.trackEvent("friendship", "insert-code-success", "", 1);
				ArrayList<String> aux = (ArrayList) promotion;
				String num = aux.get(1);
				if(Integer.parseInt(num) > 4){
					Intent i = new Intent("fm.biit.biitfm.service.GlobalService.CONGRATSFRIENDS");
					sendBroadcast(i);
				}else{
					Intent i = new Intent("fm.biit.biitfm.service.GlobalService.HASFRIENDS");
					// Uses the same threshold of 4 as getCodeStatus. The extra first=true is set
					// only on this path, which tells it apart from the getCodeStatus broadcast.
					i.putExtra("first", true);
					i.putExtra("code", aux.get(0));
					i.putExtra("friends", Integer.parseInt(num));
					sendBroadcast(i);
				}
			}
		}else{
			Intent i = new Intent("fm.biit.biitfm.CODE_FAIL");		
			// A null result uses global_error_generico, a different string from the global_error
			// used for numbered failures.
			String e = getString(R.string.global_error_generico);
			i.putExtra("error", e);
			sendBroadcast(i);
		}
	}
	// Posts the purchase signature and signed data to the API
	public boolean makePurchase(String signature, String signedData, int slotId)throws JSONException, IOException {
		String url = "&action=executePurchase";
		// A slotId of 0 or less leaves out the parameter.
		if (slotId > 0 ){
			url += "&slotId=" + slotId; 
		}
		Log.i("compra", "compra con: " + url);
		BiitAPIRequest biitRequest = new BiitAPIRequest(url,  this, true);
		// The purchase signature and signed data are passed to loadWithPost rather than placed in
		// the URL.
		Object purchase = biitRequest.loadWithPost(signature, signedData);
		boolean status = false;
		// True only for a List, which replaces Model.slots. No broadcast is sent, so callers act
		// on the return value.
		if(purchase != null && (purchase instanceof List)){
			status = true;
			Model.getInstance().slots = (ArrayList) purchase;
			Model.getInstance().global.updateLocalSlots("sinnombre");	// We don't have the station info!
		}
		return status;
	}

	/**
	 * Method :    markAsViewed
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     void
	 * Purpose:    Si en la petición nextsong se le notifica al usuario que se ha expirado el slot y hasta que no pulsa
	 * 				Aceptar no se vuelve marca la variable inUpdate hasta que no se confirma la señal se vuelve a ofrecer el mensaje.
	 *
	 */
	public void markAsViewed() throws JSONException, IOException {
		String url = "&action=markExpiredSlotAsViewed";
		Log.i("compra", "compra con: " + url);
		// The result is discarded: nothing in Model changes and nothing is broadcast.
		BiitAPIRequest biitRequest = new BiitAPIRequest(url,  this, true);
		biitRequest.load();
	}
	/**
	 * Method :    markAsViewed
	 * Parameters: @param slotId
	 * Parameters: @throws JSONException
	 * Parameters: @throws IOException
	 * Return:     void
	 * Purpose:    para los slots secundarios no se conoce el número de slots.
	 *
	 */
	public void markAsViewed(int slotId) throws JSONException, IOException{
		// Same as markAsViewed() with no arguments, except that the slot is named explicitly in
		// the request.
		String url = "&action=markExpiredSlotAsViewed&slotId=" + slotId;
		Log.i("compra", "compra con: " + url);
		BiitAPIRequest biitRequest = new BiitAPIRequest(url,  this, true);
		//los datos nos dan igual sólo queremos cerrar el mensaje
		biitRequest.load();
	}
}
