/*
 * Builds a request to the station API, fetches its JSON reply and turns it into model objects. The
 * constructor fixes the full address from the model's base URL, API path, a token and the action
 * query in url. That address is used both for the request and as the key in the shared Cache. load
 * (GET) or loadWithPost (POST) returns a cached object when caching was enabled and an entry
 * exists, and otherwise hands the reply to onRequestcomplete. onRequestcomplete chooses a result
 * from the status, error code and action text, and on success calls createObject, which picks a
 * builder by action. The builders nest: createStation and createStationList call each other for
 * embedded station arrays.
 */
package fm.rockola.rockolafm.service;

import android.util.Log;

import fm.rockola.rockolafm.modelo.Message;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.OfflineStation;
import fm.rockola.rockolafm.modelo.RenewStation;
import fm.rockola.rockolafm.modelo.Slot;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.modelo.StationInfo;
import fm.rockola.rockolafm.modelo.VolatileStation;
import fm.rockola.rockolafm.util.Cache;
import fm.rockola.rockolafm.util.JsonReader;
import fm.rockola.rockolafm.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one action address, and its retry count lives on the instance, so repeated
 * failures are only counted when the same object is reused.
 */
public class BiitAPIRequest {
    /**
     * Limit on numRetries; from this count on, error replies return 0 without re-login, pause or
     * repeat.
     */
    private final static int MAX_RETRIES = 10;

    /**
     * fullUrl is the request target and the cache key, fixed at construction. url is the action
     * query suffix that every dispatch test in this class matches, some with contains and some
     * with exact equals.
     */
    String fullUrl, url;
    /**
     * Raised on every error reply and reset to 0 on any success, so only consecutive failures
     * count toward MAX_RETRIES.
     */
    int numRetries;
    /**
     * Stays false until useCacheWithDuration is called, so a plain instance neither reads nor
     * writes the cache.
     */
    boolean useCache;
    Cache cache = Cache.getInstance();
    BiitAPIService parentService;
    /**
     * Passed through to JsonReader on every fetch.
     */
    boolean longTask = false;
    /**
     * Results are stored only when this is above 0.
     */
    long cacheDuration;

	/**
	 * Error codes are compared with the integer parsed from the reply's error.code.
	 */
	private static final int  TOKEN_NOVALIDO  = 900004;

    private static final int ERROR_CODE_BAD_TOKEN = 22;
    private static final int ERROR_END_STATION=101;
    /**
     * The token is read once here, so a token that changes later does not reach this instance.
     * When the model has no token, the player service's auxiliary token is used instead. Example:
     * a token of abc and the action "&action=nextSong" give rockolaURL + API_URL +
     * "token=abc&action=nextSong".
     */
    public BiitAPIRequest(String newURL, BiitAPIService parent,boolean longTask) {
        url = newURL;
        parentService = parent;
        numRetries = 0;
        useCache = false;
        this.longTask = longTask;
        cacheDuration = 0;
           if(Model.getInstance().token==null){
               fullUrl = Model.getInstance().rockolaURL + Model.getInstance().API_URL + "token=" + Model.getInstance().global.getPlayerService().getAuxToken() + url;
           }else{
               fullUrl = Model.getInstance().rockolaURL + Model.getInstance().API_URL + "token=" + Model.getInstance().token + url;
           }
    }

    /**
     * Turns on cache reads in load and loadWithPost. A duration of 0 still reads the cache but
     * never stores anything, because storing needs cacheDuration > 0.
     */
    public void useCacheWithDuration(long newCacheDuration) {
        useCache = true;
        cacheDuration = newCacheDuration;
    }

    /**
     * Builds the same address as the constructor but always from Model.token, with no fallback. A
     * null token is written as the text "null" by Java string concatenation.
     */
    public static String getFullUrl(String requestUrl){
        return Model.getInstance().rockolaURL + Model.getInstance().API_URL + "token=" + Model.getInstance().token + requestUrl;
    }

    /**
     * A cache hit returns before any network call and skips onRequestcomplete, so numRetries is
     * left as it was.
     */
    public Object load() throws JSONException, IOException {
        Object object;
        if (useCache) {
            object = cache.getObject(fullUrl);
            if (object != null) {
                return object;
            }
        }

        // A null reply is not an exception; onRequestcomplete treats it as a server failure.
        final JSONObject resultado = JsonReader.readJsonFromUrl(fullUrl,longTask);
        return onRequestcomplete(resultado);
    }

    /**
     * Same flow as load but sends a body built from the two values. The body is not part of the
     * cache key, so different bodies to the same address share one cache entry.
     */
    public Object loadWithPost(String postData1,String postData2) throws JSONException, IOException{
        Object object;
        if (useCache) {
            object = cache.getObject(fullUrl);
            if (object != null) {
                return object;
            }
        }

        final JSONObject resultado = JsonReader.readJsonFromUrlWithBody(fullUrl,longTask,postData1,postData2);
        return onRequestcomplete(resultado);
    }



    /**
     * The type of the result depends on the branch. It is a Boolean for like, favorite and message
     * actions, and 1 or an Integer error code for setSiteUserName. A success gives a built model
     * object; an error gives 0 or an Integer error code; a null reply or an unmatched case gives
     * null. Reading "status" with get throws JSONException when the key is absent.
     */
    public Object onRequestcomplete(JSONObject res) throws JSONException, IOException {
        Object o=null;
        if (res != null) {
        String status = res.get("status").toString();
            // These actions are checked before the status, so they always give a Boolean, never
            // reach the retry handling, and a false result is cached too when caching is on.
            if (url.contains("&action=addLike") || url.contains("&action=addDislike") || url.contains("&action=removeLike") || url.contains("&action=addMessage")
                    || url.contains("&action=addFavorite") || url.contains("&action=removeFavorite")) {
            	o=createBooleanFav(res.getString("status"));               
                if(useCache && cacheDuration > 0){
                	cache.putObject(o, fullUrl, cacheDuration);
                }
            }else if(url.contains("&action=setSiteUserName")){
            	Object objToMethod = createBooleanFav(res.getString("status"));
            	// Example: status "success" gives 1. Any other status parses error.code, so a code
            	// of 22 gives 22.
            	if((Boolean)objToMethod){
            		o=1;
            	}else{
            		o=Integer.parseInt( ((JSONObject) res.get("error")).get("code").toString());
            	}
            	
            }else if (status.equals("success")) {
        
                JSONObject result;
                // Reset before building, so a success after failures starts the next failure count
                // from zero.
                numRetries = 0;
                // The cast requires "result" to be a JSON object; an array or text there throws
                // ClassCastException.
                result = (JSONObject) res.get("result");
                o = createObject(result);
                if (useCache && cacheDuration > 0) {
                    cache.putObject(o, fullUrl, cacheDuration);
                }
            } else if (res.get("error").toString() != null) {
                // The count is raised before it is compared with MAX_RETRIES (10). Failures 1 to 9
                // may re-login, pause playback or repeat the request; the 10th and later only
                // return 0.
                numRetries++;
                // The code is parsed from its text form, so both numeric and quoted codes match;
                // text that is not a number throws NumberFormatException.
                if ( Integer.parseInt( ((JSONObject) res.get("error")).get("code").toString()) == ERROR_CODE_BAD_TOKEN) {
                    if(Utils.log("APIRequest"))Log.i("APIRequest","error:BAD_TOKEN");
                    if(Utils.log("SONG"))Log.e("SONG","Error en nextSong  con idStation volatil "+Model.getInstance().currentVolatileStation.getVolatileStationId()+" intento "+numRetries);
                    if (numRetries < MAX_RETRIES) {
                    	// Config is reloaded before login so the login uses fresh settings. Both
                    	// happen only when Utils reports connected and lost.
                    	if(Utils.isConnected() && Utils.isLost()){
                    		Model.getInstance().global.loadConfig();
                			parentService.login();
                    	}
                    	// Playback is paused and 0 returned whether or not a login ran; this
                    	// branch does not repeat the request itself.
                    	Model.getInstance().global.getPlayerService().pause();
                    	o=0;
                    } else {
                        if(Utils.log("APIRequest"))Log.i("APIRequest",":error:BAD_TOKEN->HEMOS SUPERADO EL NÚMERO DE REINTENTOS");
                        o=0;
                    } 
                }else if(Integer.parseInt(((JSONObject) res.get("error")).get("code").toString()) == ERROR_END_STATION){
                	// This repeats the same request through load(), which returns a cached object
                	// first if caching is on, and hands back that call's result; from the 10th
                	// failure on it returns 0.
                	o=numRetries < MAX_RETRIES ? load() : 0;
                }else if (Integer.parseInt(((JSONObject) res.get("error")).get("code").toString()) == TOKEN_NOVALIDO) {
                	// Same handling as the bad-token branch, without the log lines before the
                	// retry test.
                	if (numRetries < MAX_RETRIES) {
	                	if(Utils.isConnected() && Utils.isLost()){
	                		Model.getInstance().global.loadConfig();
	                			parentService.login();
	                		}
	                		Model.getInstance().global.getPlayerService().pause();
	                		o=0;
                	}else {
                        if(Utils.log("APIRequest"))Log.i("APIRequest",":error:BAD_TOKEN->HEMOS SUPERADO EL NÚMERO DE REINTENTOS");
                        o=0;
                    } 
                }else if (url.contains("&action=saveStation") || url.contains("&action=executePromotionCode") || url.contains("&action=getFriendCodeStatus") || url.contains("&action=setFriendCode")) {
                	o=Integer.parseInt(((JSONObject) res.get("error")).get("code").toString());
                }else{
                    o=0;
                }
            }else{
            	if(Utils.log("APIRequest"))Log.i("APIRequest","se recibió error pero no hay objeto error");
            }
        } else {
            if(Utils.log("APIRequest"))Log.i("APIRequest", "JSON fallido, posible caida del servidor");
            // Only these two actions turn a missing reply into 0; every other action returns null
            // here.
            if(url.contains("&action=nextSong")||url.contains("&action=getAd")){
                o=0;
            }
        }
        return o;
    }

    /**
     * Returns true only for the exact, case-sensitive text "success".
     */
    private Object createBooleanFav(String status) {
        Boolean object = false;
        if (status.equals("success")) {
            object = true;
        }
        return object;
    }
    
    /**
     * Branch order matters because most tests use contains. "&action=setStation&nextSong" must be
     * tested before "&action=setStation", which is a prefix of it. Example:
     * "&action=setStation&nextSong&id=5" yields an Object[] holding a VolatileStation and a Song
     * or null. getRotating, getFavorites, getSlots and the two recommendation actions use equals,
     * so any extra parameter sends them to the final null.
     */
    private Object createObject(JSONObject result) throws JSONException {
    	Object o;
        if (url.equals("&action=getRotating")) {
        	o = createRotatingStation(result);
        } else if (url.equals("&action=getFavorites")) {
        	o = createStationList(result,"stations");
        } else if (url.equals("&action=getSlots")) {
        	o = createSlotList(result,"slots");
        } else if (url.contains("&action=executePromotionCode") || url.contains("&action=executePurchase")) {
        	// The result type differs by reply: a warning gives the warned station's name as a
        	// String, otherwise a slot list, so callers must check the type.
        	if(result.has("warning")){
        		o = Utils.getMyString(result.getJSONObject("warning").getJSONObject("station"),"name");
        	}else{
        		o = createSlotList(result,"slots");
        	}
        }else if(url.contains("&action=getFriendCodeStatus") || url.contains("&action=setFriendCode")){
        	o = createCodeValues(result);
        }else if (url.equals("&action=getSponsoredRecommendations")) {
        	o = createStationList(result,"stations");
        } else if (url.contains("&action=getMessages")) {
        	o = createMessageArray(result);
        } else if (url.equals("&action=getRecommendations")) {
        	o = createStationList(result,"stations");
        } else if (url.contains("&action=getStationInfo")) {
        	o = createStationInfo(result);
        } else if (url.contains("&action=getMigrationKey")) {
        	o = Utils.getMyString(result,"migrationKey");
        }else if (url.contains("&action=setMigrationKey")) {
        	o = Utils.getMyString(result,"personalNumber");
        }else if (url.contains("&action=setStation&nextSong")) {
        	// Index 0 is the VolatileStation and index 1 the Song. The Song is null when the reply
        	// has no "song" key.
        	Object[] objArray = new Object[2];
            objArray[0] = createVolatileStation(result);
            objArray[1] = createSong(result, false);
            o = objArray;
        } else if (url.contains("&action=setStation")) {
        	o = createVolatileStation(result);
        } else if (url.contains("&action=saveStation")) {
        	o = createOfflineStation(result);
        } else if (url.contains("&action=nextSong") || url.contains("&action=getAd") ) {
         	o = createSong(result, false);
        } else if (url.contains("&action=setOffLineStation")) {
        	o = createRenewList(result);
        } else if (url.contains("&action=getOffLineSong")) {
        	o = createSong(result, false);
        } else if (url.contains("&action=addStation")) {
        	o = createVolatileStation(result);
        } else if (url.contains("&action=removeStation")) {
            o = createVolatileStation(result);
        } else if (url.contains("&action=findTerms")) {
            // Index 0 is the station list, or null when "stations" is absent, and index 1 is the
            // Integer total. getInt throws when totalResults is missing.
            Object[] objArray = new Object[2];
            objArray[0] = createStationListSearch(result,"stations");
            objArray[1] = result.getInt("totalResults");
            o = objArray;
        } else if (url.contains("&action=getLoadingBanner")) {
            // Index 0 is the banner id and index 1 its URL; getString throws if either key is
            // absent.
            String[] strArray = new String[2];
            strArray[0] = result.getString("bannerId");
            strArray[1] = result.getString("bannerURL");
            o = strArray;
        } else {
        	o = null;
        }
    	return o;
    }

    /**
     * Returns two strings in fixed order: index 0 code_value, index 1 total_uses.
     */
    private Object createCodeValues(JSONObject result) {
    	ArrayList<String> values = new ArrayList<String>();
    	String codeValue = Utils.getMyString(result, "code_value");
    	String totalUses = Utils.getMyString(result,"total_uses");

    	values.add(codeValue);
    	values.add(totalUses);
		return values;
	}
    
    
    /**
     * Needs "originStation" and "songs"; songs are built in list form, so their duration stays 0
     * and their media URL empty.
     */
    public static Object createRenewList(JSONObject result) throws JSONException{
        JSONObject jsonStation = (JSONObject)result.get("originStation");
        Station originStation = (Station)createStation(jsonStation);
        RenewStation ofs = new RenewStation(originStation);
        JSONArray songsJSON = result.getJSONArray("songs");
        for(int j=0;j<songsJSON.length();j++){
            Song sg=(Song)createSong((JSONObject) songsJSON.get(j), true);
            ofs.addSong(sg);
        }
        return ofs;
    }

    
    /**
     * Every message must carry all four keys; one missing key throws JSONException and the whole
     * list is lost.
     */
    private Object createMessageArray(JSONObject result) throws JSONException{
        List<Message> messageObj = new ArrayList<Message>();
        JSONArray messJson = result.getJSONArray("messages");
        for(int i=0;i<messJson.length() ;i++){
        	String date = ((JSONObject) messJson.get(i)).getString("creation_date");
        	String content = ((JSONObject) messJson.get(i)).getString("content");
        	String name = ((JSONObject) messJson.get(i)).getString("name");
        	String urlname = ((JSONObject) messJson.get(i)).getString("urlname");
        	Message msg = new Message(date, content, name, urlname);
        	messageObj.add(msg);
        }
        
        return messageObj;
    }

    private Object createVolatileStation(JSONObject result) throws JSONException{

        // get throws JSONException when originStation is absent, and the cast requires it to be an
        // object.
        JSONObject jsonStation = (JSONObject)result.get("originStation");

        Station originStation = (Station)createStation(jsonStation);
        int skipAlert = Utils.getMyInt(result, "skipAlert");
        String volatileStationId=Utils.getMyString(result, "volatileStationId");
        ArrayList<Station> stations = new ArrayList<Station>();
        // "stations" is required; an empty array gives an empty list, not null.
        JSONArray stationsJSON = result.getJSONArray("stations");
        for(int i=0;i<stationsJSON.length() ;i++){
            Station st = (Station)createStation((JSONObject)stationsJSON.get(i));
            stations.add(st);
        }
        VolatileStation station = new VolatileStation(stations, originStation, volatileStationId,skipAlert);
        return station;
    }

    /**
     * Same parsing as createOfflineStation, but returns the OfflineStation alone without slots.
     * Being static, it needs no instance.
     */
    public static Object createOfflineStationrenew(JSONObject result) throws JSONException{
        JSONObject jsonStation = (JSONObject)result.get("originStation");

        Station originStation = (Station)createStation(jsonStation);
        String volatileId= Utils.getMyString(result,"volatileStationId");
        OfflineStation ofs = new OfflineStation(originStation,volatileId);
        JSONArray stationsJSON = result.getJSONArray("stations");
        for(int i=0;i<stationsJSON.length() ;i++){
            Station st = (Station)createStation((JSONObject) stationsJSON.get(i));
            ofs.addStation(st);
        }
        // The size is set from the song count before any song is added.
        ofs.setSizeStation(result.getJSONArray("songs").length());
        JSONArray songsJSON = result.getJSONArray("songs");
        for(int j=0;j<songsJSON.length();j++){
            Song sg=(Song)createSong(songsJSON.getJSONObject(j), true);
            ofs.addSong(sg);
        }
        return ofs;
    }

    /**
     * Returns a list whose index 0 is the OfflineStation and index 1 the slot list, or null when
     * "slots" is absent or JSON null.
     */
    private Object createOfflineStation(JSONObject result) throws JSONException{
    	ArrayList<Object> offandslots = new ArrayList<Object>();

        JSONObject jsonStation = (JSONObject)result.get("originStation");

        Station originStation = (Station)createStation(jsonStation);
        String volatileId= Utils.getMyString(result,"volatileStationId");
        OfflineStation ofs = new OfflineStation(originStation,volatileId);
        JSONArray stationsJSON = result.getJSONArray("stations");
        for(int i=0;i<stationsJSON.length() ;i++){
            Station st = (Station)createStation((JSONObject) stationsJSON.get(i));
            ofs.addStation(st);
        }
        ofs.setSizeStation(result.getJSONArray("songs").length());
        JSONArray songsJSON = result.getJSONArray("songs");
        for(int j=0;j<songsJSON.length();j++){
            Song sg=(Song)createSong(songsJSON.getJSONObject(j), true);
            ofs.addSong(sg);
        }

        offandslots.add(ofs);
        offandslots.add(createSlotList(result, "slots"));
        return offandslots;
    }
    //en lista de canciones la forma es distinta al contrario de lo que se imagina
    private static Object createSong(JSONObject result,boolean list) throws JSONException {
    	JSONObject res;
    	// In list form the object itself is the song; otherwise the song sits under "song".
    	// duration and mediaURL are read only in that wrapped form, so list songs keep 0 and "".
    	if(list){
    		res=result;
    	}else{
    		// A reply without a song is not an error here; the caller receives null.
    		if(!result.has("song")){
    			return null;
    		}
    		res = (JSONObject)result.get("song");
    	}
    	
        String albumName=Utils.getMyString(res, "albumName");
        boolean isNew=Utils.getMyBoolean(res, "isNew");
        boolean isHighlighted=Utils.getMyBoolean(res, "isHighlighted");
        int id=Utils.getMyInt(res, "id");
        int duration=0;
        if(!list){duration=Utils.getMyInt(res, "duration");}
        String title=Utils.getMyString(res, "title");
        int level=Utils.getMyInt(res, "level");
        int artistId=Utils.getMyInt(res, "artistId");
        String mediaURL="";
        if(!list){mediaURL=Utils.getMyString(res, "mediaURL");}
 
        int numLikes=Utils.getMyInt(res, "numLikes");
        boolean isLiked=Utils.getMyBoolean(res, "isLiked");
        String albumImagePath=Utils.getMyString(res, "albumImagePath");
        int year=Utils.getMyInt(res, "year");
        String artistName=Utils.getMyString(res, "artistName");
        Song  song= new Song(albumName, isNew, isHighlighted, id, duration, title, level, artistId, mediaURL, numLikes, isLiked, albumImagePath, year, artistName);

    	return song;
    }
    
    /**
     * Most fields use JSONObject's strict getters, which throw JSONException on a missing key.
     * Those are the station object, creation_date, description, the statistics object and its
     * counts. urlname and sponsor go through Utils, and sponsor defaults to "".
     */
    private Object createStationInfo(JSONObject res) throws JSONException{
    	JSONObject result = (JSONObject)res.get("station");
    	
    	String creationDate=result.getString("creation_date");
    	List<Station> stations=(List<Station>) createStationList(result,"relatedStations");
    	String imageRelativePath=result.getString("imageRelativePath");
    	String description=result.getString("description");
    	boolean isFavorite=result.getBoolean("isFavorite");
    	String name=result.getString("name");
    	boolean isOwner=result.getBoolean("isOwner");
    	int	stationId=result.getInt("stationId");
    	int stationTypeId=result.getInt("stationTypeId");
    	String urlName=Utils.getMyString(result,"urlname");
    	int numFavoriteUsers=((JSONObject) result.get("statistics")).getInt("numFavoriteUsers");
    	int numComments=((JSONObject) result.get("statistics")).getInt("numComments");
    	int numReproductions=((JSONObject) result.get("statistics")).getInt("numReproductions");
    	String sponsor = "";
    	if(result.has("sponsor")){
    		sponsor=Utils.getMyString((JSONObject) result.get("sponsor"), "description");
    	}

    	StationInfo  station= new StationInfo(creationDate, stations, imageRelativePath, description, isFavorite, name, isOwner, stationId, stationTypeId, urlName, numFavoriteUsers, numComments, numReproductions,sponsor);
    	
    	return station;
    }
    
    /**
     * Drops the entry stored under this instance's full address, so the next load with caching on
     * fetches again.
     */
    public void removeFromCache() {             
        cache.removeObject(fullUrl);
    }
    
    
    /**
     * Returns null rather than an empty list when the key is absent or holds JSON null, whose text
     * is "null"; callers must allow for null. Each element goes through createStation, which calls
     * back here for nested "relatedStations" and "stations", so nesting follows the JSON depth.
     */
    private static Object createStationList(JSONObject result,String array) throws JSONException{
    	List<Station> stations=null;
        if(result.has(array) && result.get(array)!=null && !result.get(array).toString().equals("null") ){
        	stations = new ArrayList<Station>();
        	JSONArray stationsJson = result.getJSONArray(array);
            for(int i=0;i<stationsJson.length() ;i++){
                Station station = (Station)createStation((JSONObject) stationsJson.get(i));
                stations.add(station);
            }
            return stations;
        }
    	
    	return stations;
    }
    
    /**
     * Same null rule as createStationList; each slot's position is its index in the array.
     */
    private Object createSlotList(JSONObject result,String array) throws JSONException{
    	List<Slot> slots=null;
        if(result.has(array) && result.get(array)!=null && !result.get(array).toString().equals("null")){
        	slots = new ArrayList<Slot>();
        	JSONArray slotsJson = result.getJSONArray(array);
        	for(int i=0;i<slotsJson.length();i++){
        		Slot slot = createSlot(i,(JSONObject)slotsJson.get(i));   		
        		slots.add(slot);
            }
        }
        return slots;
    }
    
    /**
     * Builds one slot from snake_case keys, except artistId. Its mixed stations come from a nested
     * "stations" array, or null.
     */
    private Slot createSlot(int position,JSONObject result) throws JSONException{
    	//[results:slots]
    	int slotId = Utils.getMyInt(result,"id");
    	int stationId = Utils.getMyInt(result,"station_id");
    	int slotTypeId = Utils.getMyInt(result,"slot_type_id");
    	int stationTypeId = Utils.getMyInt(result,"station_type_id");
    	Date creationDate=Utils.getMyDate(result, "creation_date");
    	Date expirationDate=Utils.getMyDate(result, "expiration_date");
    	Date contentExpirationDate=Utils.getMyDate(result, "content_expiration_date");
    	int slotOriginId=Utils.getMyInt(result,"slot_origin_id");
    	int artistId=Utils.getMyInt(result,"artistId");
    	String name=Utils.getMyString(result,"name");
    	String imageRelativePath=Utils.getMyString(result,"image_relative_path");
    	// The cast holds because createStationList only returns an ArrayList or null.
    	ArrayList<Station> mixedStations=(ArrayList<Station>) createStationList(result,"stations");
    	String creator="";
    	if(result.has("sponsor")){
    		JSONObject sponsor = result.getJSONObject("sponsor");
    		creator = Utils.getMyString(sponsor,"description");
    	}
    	
    	int isExpired=Utils.getMyInt(result,"expired");
    	int isContentExpired=Utils.getMyInt(result,"contentExpired");
    	boolean expired;
    	// Only the value 1 means expired; 0, 2 or any other number gives false. The content flag
    	// at the constructor call follows the same rule.
    	if(isExpired == 1){
    		expired=true;
    	}else{
    		expired=false;
    	}
    	
    	Slot slot= new Slot(position, slotId, slotTypeId, stationTypeId, slotOriginId, creationDate, expirationDate, contentExpirationDate, stationId, imageRelativePath, artistId, mixedStations, name, creator, expired, isContentExpired==1);
    	return slot;
    }
    
    /**
     * Unlike createStationList, this only checks that the key exists, not that it holds JSON null.
     * Elements use the search reply's field names.
     */
    private Object createStationListSearch(JSONObject result,String array) throws JSONException {
    	if (result.has(array)) {
            List<Station> stations = new ArrayList<Station>();
            JSONArray stationsJSON = result.getJSONArray(array);
            for (int i = 0; i < stationsJSON.length(); i++) {
                Station station = (Station) createStationSearch((JSONObject) stationsJSON.get(i));
                stations.add(station);
            }
            return stations;
        }
        return null; 
    }
    
    private static Object createStation(JSONObject result) throws JSONException{
    // Ids are kept as strings here, while createStationInfo reads them as ints.
    String stationId=Utils.getMyString(result,"stationId");
    String stationTypeId=Utils.getMyString(result,"stationTypeId");


    String imageRelativePath = Utils.getMyString(result,"imageRelativePath");
    String urlname= Utils.getMyString(result,"urlname");
    String description= Utils.getMyString(result,"description");
    String name= Utils.getMyString(result,"name");
    // Search-style or nested replies may name the station under "stationName"; it is read only
    // when "name" came back empty.
    if(name.equals("")){
			name=Utils.getMyString(result,"stationName");

    }
    String artistId= Utils.getMyString(result,"artistId");
    boolean isOwner= Utils.getMyBoolean(result,"isOwner");
    boolean isFavorite= Utils.getMyBoolean(result,"isFavorite");
    // The recommendation type is carried as the station's extraInfo.
    String extraInfo= Utils.getMyString(result,"recommendation_type");
    int numComments=0;int numFavoriteUsers=0; int numReproductions=0; String sponsor="";
    // Counts stay 0 and sponsor stays "" when those objects are absent.
    if(result.has("statistics")) {
    	JSONObject statistics = result.getJSONObject("statistics");
    	numComments = Utils.getMyInt(statistics, "numComments");
        numFavoriteUsers=Utils.getMyInt(statistics, "numFavoriteUsers");
        numReproductions=Utils.getMyInt(statistics, "numReproductions");
    }
    if(result.has("sponsor")){
    	JSONObject spon = result.getJSONObject("sponsor");    	
    	sponsor = Utils.getMyString(spon,"description");
    }
    ArrayList<Station> relatedStations = (ArrayList<Station>) createStationList(result,"relatedStations");
    ArrayList<Station> stations = (ArrayList<Station>) createStationList(result,"stations");
    
    Station station = new Station(stationId, stationTypeId, imageRelativePath, urlname, description, name, artistId, isOwner, stations, numComments, numFavoriteUsers, numReproductions, relatedStations, isFavorite, extraInfo, sponsor);

    return station;
    }

    //debido a que la respuesta no es la misma en ambos casos
    private Object createStationSearch(JSONObject result) throws JSONException{
    	// Maps the search reply's keys onto the usual Station fields: id to stationId, type to
    	// stationTypeId, imageURL to imageRelativePath and suggestionURL to urlname.
    	String stationId=Utils.getMyString(result,"id");
        String stationTypeId=Utils.getMyString(result,"type");
        String imageRelativePath = Utils.getMyString(result,"imageURL");
        String urlname= Utils.getMyString(result,"suggestionURL");
        String description= Utils.getMyString(result,"description");
        String name= Utils.getMyString(result,"name");
        String artistId= Utils.getMyString(result,"artistId");
        boolean isOwner= Utils.getMyBoolean(result,"isOwner");
        ArrayList<Station> stations = (ArrayList<Station>) createStationList(result,"stations");
        boolean isFavorite= Utils.getMyBoolean(result,"isFavorite");
        
        int numComments=0;int numFavoriteUsers=0; int numReproductions=0; 
        if(result.has("statistics")) {
        	JSONObject statistics = result.getJSONObject("statistics");
        	numComments = Utils.getMyInt(statistics, "numComments");
            numFavoriteUsers=Utils.getMyInt(statistics, "numFavoriteUsers");
            numReproductions=Utils.getMyInt(statistics, "numReproductions");
        }
        ArrayList<Station> relatedStations = (ArrayList<Station>) createStationList(result,"relatedStations");
        
        // Search results carry no recommendation type or sponsor, so both are passed as empty
        // strings.
        Station station = new Station(stationId, stationTypeId, imageRelativePath, urlname, description, name, artistId, isOwner, stations, numComments, numFavoriteUsers, numReproductions, relatedStations, isFavorite, "","");
        return station;
    }

    /**
     * "stations" must be an object holding "automatic" and "manual" arrays. The result puts manual
     * at index 0 and automatic at index 1, the reverse of the order they are read, and either
     * entry may be null.
     */
    private Object createRotatingStation(JSONObject result) throws JSONException{
        ArrayList<List<Station>> rotating = new ArrayList<List<Station>>();
        
    	List<Station> automatic = (List<Station>) createStationList((JSONObject)result.get("stations"),"automatic");
    	List<Station> manual = (List<Station>) createStationList((JSONObject)result.get("stations"),"manual");
    	
    	rotating.add(manual);
    	rotating.add(automatic);
    	
    	return rotating;
    }

}
