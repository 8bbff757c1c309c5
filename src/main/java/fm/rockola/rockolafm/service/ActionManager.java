/*
 * A bound Android service that keeps offline copies of radio stations in sync with the server.
 * Broadcasts handled on the main thread lead to addStation, removeStation, startDownload or
 * startRenovationSequence, and all of them share Model.stationDownloaders. addStation marks the
 * station local and queues a new ActionExecuter. A background task then takes the model lock and
 * rebuilds the station's queued actions in the database from a cached or freshly fetched
 * OfflineStation. When it finishes, it broadcasts ACTION_ADD_DATA and, if asked,
 * ACTION_ADD_STATION, which startDownload turns into running the downloader.
 * startRenovationSequence runs 25 s after creation and after each STATION_DOWNLOADED, and adds or
 * renews at most one station per call.
 */
package fm.rockola.rockolafm.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import fm.rockola.rockolafm.modelo.Action;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.modelo.OfflineStation;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.modelo.SongForServer;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.util.ActionExecuter;
import fm.rockola.rockolafm.util.DiskCache;
import fm.rockola.rockolafm.util.JsonReader;
import fm.rockola.rockolafm.util.PermanentCache;
import fm.rockola.rockolafm.util.StationWithTime;
import fm.rockola.rockolafm.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.internal.org.json.JSONArray;

public class ActionManager extends Service {

	/**
	 * Executor created with NO_STATION_ID by buildAndStart, for queued actions that belong to no
	 * station; each call to buildAndStart replaces it.
	 */
	ActionExecuter basicActionExecuter;
	
	public String TAG="ActionManager";

	public static final String ACTION_ADD_STATION = "fm.biit.biitfm.service.ActionManager.ACTION_ADD_STATION";
    public static final String ACTION_ADD_DATA = "fm.biit.biitfm.service.ActionManager.ACTION_ADD_DATA";
    public static final String TIME_TO_RENEW ="fm.biit.biitfm.service.ActionManager.TIME_TO_RENEW";
    
    /**
     * Marks actions and executors that belong to no station. The receiver uses -2 instead as the
     * default when an id extra is missing, and passes it on unchanged.
     */
    public static final int NO_STATION_ID=-1;
    
	Timer schedule;

    /**
     * Created in onCreate and cancelled in onDestroy; it only fires the first renewal.
     */
    private Timer startRenovationTimer;


    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class ActionManagerBinder extends Binder {
        public ActionManager getService() {
            // Return this instance so clients can call public methods
            return ActionManager.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return binder;
    }
    
    // This is the object that receives interactions from clients.
    private final IBinder binder = new ActionManagerBinder();
    
	/**
	 * Registered in onCreate for exactly the six actions tested below. Each test is independent,
	 * so one intent runs only the branch whose action string matches.
	 */
	private BroadcastReceiver receiver= new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Saved and renewed stations are both added without forcing the download or bypassing
            // the cache, so a recent cached OfflineStation is reused.
            if (action.equals("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_SAVED")){
            	addStation(intent.getIntExtra("stationId", -2), false, false);
            }
            if (action.equals("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_RENEW")){
            	addStation(intent.getIntExtra("stationId", -2), false, false);
            }
            if (action.equals(TIME_TO_RENEW)){
            	// A timed renewal acts only on WiFi with the update-on-WiFi setting on, and then
            	// both starts the download and skips the cache.
            	if (Model.getInstance().networkStatus == NetworkStatus.ReachableViaWiFi && getWifiStatus()){
            		addStation(intent.getIntExtra("stationId", -2), true, true);
            	}
            }
            if (action.equals("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_REMOVED")){
            	removeStation(intent.getIntExtra("stationId", -2));
            }
            if (action.equals(ACTION_ADD_STATION)){
            	// This broadcast carries the id under "station", not "stationId"; addStation's
            	// onPostExecute sends it when forceDownload is set.
            	startDownload(intent.getIntExtra("station", -2));
            }
            if (action.equals("fm.biit.biitfm.service.GlobalService.STATION_DOWNLOADED")){
            	// Finishing one station starts the search for the next, so renewals chain one
            	// station at a time.
            	startRenovationSequence();
            }
        }
    };
    
    /**
     * Every downloader with this id is stopped and removed from the list.
     */
    public void cleanStation(int stationId){
    	 ArrayList<ActionExecuter> stationDownloaders=Model.getInstance().stationDownloaders;
         for(int i = 0;i<stationDownloaders.size();i++) {
            ActionExecuter stationDownloader=stationDownloaders.get(i);
        	if (stationDownloader.getStationId()==stationId){
        		stationDownloader.stop();
        		// The i-- keeps the loop on the same slot, so the element shifted into it after
        		// removal is still checked.
        		stationDownloaders.remove(i--);
        	}
         }

         Model.getInstance().global.removeFilesForStationWithId(stationId);
    }
    
    /**
     * Clears the local flag only after the downloaders are stopped and the files removed.
     */
    public void removeStation(int stationId){
    	DatabaseService db=Model.getInstance().global.getDatabaseService();
        cleanStation(stationId);
        db.updateStationSetLocal(stationId,false);
       
    }
   
    
    /**
     * The local flag and the new downloader are set on the calling thread before the task runs, so
     * getStationStatus and startDownload see them at once; the new downloader takes the place of
     * any of this station's downloaders that has not started yet. The model lock is taken in the
     * background and released in onPostExecute only when no station download is still running.
     * Otherwise it stays held for the running downloader.
     */
    public void addStation(final int stationId, final boolean forceDownload, final boolean forceRenew){
    	DatabaseService db=Model.getInstance().global.getDatabaseService();

        	if (Utils.log(TAG)) {
    			Log.i(TAG, "addStation: "+stationId+"BEGIN");
    		}
    		db.updateStationSetLocal(stationId,true);
            
            ActionExecuter newStationDownloader=new ActionExecuter(stationId);
            ArrayList<ActionExecuter> stationDownloaders=Model.getInstance().stationDownloaders;
            // Walks backwards so removals do not skip elements. Running downloaders for the same
            // station stay, so the list can hold a running one next to the new one.
            for (int i = stationDownloaders.size() - 1; i >= 0; i--)
            	if (stationDownloaders.get(i).getStationId()==stationId && !stationDownloaders.get(i).isRuning())
            		stationDownloaders.remove(i);
            Model.getInstance().stationDownloaders.add(newStationDownloader);

    	AsyncTask<Integer,Void,Integer> addActionstask=new AsyncTask<Integer,Void,Integer>(){

			@Override
			protected Integer doInBackground(Integer... stationsIds) {
				Model.getInstance().lockAcquire();	
				try {
					
					// A JSONException is only printed. The early returns inside the method are
					// silent too, and onPostExecute still broadcasts ACTION_ADD_DATA in every
					// case.
					addActionsForStationWithId( stationsIds[0], forceRenew);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return stationsIds[0];
			}
			@Override
			protected void onPostExecute(Integer stationId){
				Intent intent = new Intent(ACTION_ADD_DATA);
		    	intent.putExtra("stationId", stationId);
		        sendBroadcast(intent);
                // The broadcast goes to this service's own receiver, which calls startDownload on
                // the main thread and executes the downloader queued above.
                if (forceDownload){
                    Intent intent2 = new Intent(ACTION_ADD_STATION);
                    intent2.putExtra("station", stationId);
                    sendBroadcast(intent2);
                }

                if (!thereAreStationDownloadsRunning()){
                    Model.getInstance().releaseAcquire();
                }
			}
    		
    	};
    	addActionstask.execute(stationId);
    }

    
    /**
     * Joins "artistId-level;" for each song in order. For example, artist 7 at level 2 and artist
     * 9 at level 1 give "7-2;9-1;", and a station with no songs gives "".
     */
    public String getSongPlaceholder(OfflineStation station){
        String composicion="";
        
        for (int i = 0; i < station.getSongs().size(); i++) {
            composicion=composicion+station.getSongs().get(i).getArtistId()+"-"+station.getSongs().get(i).getLevel()+";";
            
        }
        if (Utils.log(TAG)) {
			Log.i("Biit", "Composicion: "+composicion );
		}
        return composicion;

    }
    
    
    
    /**
     * Does nothing while the database service is not available yet.
     */
    public void buildAndStart(){
    	DatabaseService db=Model.getInstance().global.getDatabaseService();
    	if (db != null){
    		
            if (Utils.log(TAG)){
                Log.i(TAG, "Build Start");
            }
            basicActionExecuter=new ActionExecuter(NO_STATION_ID);
            basicActionExecuter.execute();
    	
    	}
    }
    
    /**
     * Clears the station's queued actions and fetches its song list, from the cache or the server.
     * It then queues image, cover and song download actions for whatever is not on disk yet, and
     * flags songs that dropped out of the list as removable.
     */
    public void addActionsForStationWithId(int stationId, boolean forceRenew) throws JSONException {
    	DatabaseService db=Model.getInstance().global.getDatabaseService();

        db.resetAllActionsWithStationId(stationId);
        // Deletes actions one at a time until getNextActionWithStationId returns null. The "OLD
        // ACTIONS" count logged next therefore shows what is left after that.
        for (Action old = db.getNextActionWithStationId(stationId); old != null; old = db.getNextActionWithStationId(stationId))
        	db.removeActionWithId(old.getActionId());
        
    	if (Utils.log(TAG)){
    		Log.i(TAG, "UPDATING STATION: "+ stationId);
    		Log.i(TAG, "ENQUEUED "+db.getCountActions(stationId)+ " OLD ACTIONS");
    	}
    	ArrayList<Song> localActiveSongs=db.getLocalSongs(stationId);
    	if (Utils.log(TAG)){
    		Log.i(TAG, " ACTIVE LOCAL SONGS: "+localActiveSongs.size());
    		Log.i(TAG, "TOTAL LOCAL SONGS "+db.getSongsWithStationId(stationId).size());
    	}
    	
    	boolean isFirstDownload;
    	
    	// True when the station has no active local songs; the value is stored with every song
    	// this call inserts.
    	if (localActiveSongs.size() == 0){
    		isFirstDownload=true;
    	}else{
    		isFirstDownload=false;
    	}


        if (Utils.log(TAG)){
            Log.i("Biit", "ActionManager::addActionsForStationWithId: "+stationId);
        }
        // Read under the requested id, and written below under the id of the OfflineStation's
        // origin station.
        String permanentDiskCacheKey="last_station_update_"+stationId;
        Object response = PermanentCache.getInstance().getObject(permanentDiskCacheKey);
        OfflineStation offlineStation;

        // The cache is used only for an OfflineStation whose file changed less than
        // minutesMaxtoUpdateAllstation minutes ago, and never with forceRenew. With a limit of 60,
        // a file written 30 minutes ago is reused, and one written 90 minutes ago triggers a
        // fetch.
        if (response !=null && response instanceof OfflineStation && !isOld(PermanentCache.getInstance().getFileWithKey(permanentDiskCacheKey)) && !forceRenew){
            offlineStation=(OfflineStation)response;
           if (Utils.log(TAG)) {
       			Log.i(TAG, " CACHED REQUEST: "+stationId);
            	Log.i(TAG, "READING FROM CACHE "+stationId);
       		}

  		}else{
            String churroCorrect="";
            // Stations that are already offline send their local song statistics as the request
            // body; other stations send an empty body.
            if (Utils.isStationOffline(stationId)){
                String churro = formatLocalStationInfo(stationId);

                churroCorrect = fixJSON(churro);
            }
            JSONObject res = JsonReader.readJsonFromUrlWithBody(Model.getInstance().rockolaURL + Model.getInstance().API_URL + "token=" + Model.getInstance().token + "&action=setOffLineStation&stationId=" + stationId, true, churroCorrect);
            // A null response, a status other than "success" or a result that is not an
            // OfflineStation all end here. The station stays marked local, with its old actions
            // already deleted and nothing new queued.
            if (res == null) return;
            String status = res.get("status").toString();
            if (!status.equals("success")) return;
            JSONObject result = (JSONObject) res.get("result");
            Object off = BiitAPIRequest.createOfflineStationrenew(result);
            if (off == null || !(off instanceof OfflineStation)) return;
            offlineStation=(OfflineStation)off;
            PermanentCache.getInstance().putObject("last_station_update_"+offlineStation.getOriginStation().getStationId(), offlineStation);
  		}
       
        // Each song download parameter below embeds this id.
        String volatileStationId=offlineStation.getVolatileStationId();
        
        String ph=getSongPlaceholder(offlineStation);
        
        // The station row gets its placeholder, offline id and time zero before any action is
        // queued.
        db.updateStationSetSongPlaceholder(stationId, ph);
        db.updateStationSetOfflineStationId(stationId,offlineStation.getVolatileStationId());
        db.updateStationSetTimeZero(stationId);

        String stationImagePath=offlineStation.getOriginStation().getImageRelativePath();
        boolean stationImageDownloaded;
        String stationImageFullPath;
        // A path that is null, empty or the literal "NULL" counts as no image. Otherwise "//" is
        // collapsed, so "a//b.jpg" becomes "a/b.jpg" before IMAGE_BASE_PATH is prefixed. The local
        // name is always "s-<id>.jpgrck".
        if (stationImagePath != null && !stationImagePath.equals("") && !stationImagePath.equals("NULL")){
            stationImageDownloaded=false;
            String nuevoPath = stationImagePath.replace("//", "/");
           stationImageFullPath=Model.getInstance().IMAGE_BASE_PATH+nuevoPath;
           db.updateStationSetImageFilePath(stationId, "s-"+stationId+".jpgrck",false);
        }else{
            stationImageDownloaded=true;
            stationImageFullPath=null;
            db.updateStationSetImageFilePath(stationId, "s-"+stationId+".jpgrck",true);
        }

        // A pending image in the model is saved straight to the station's file and marked
        // downloaded. It is then cleared so that only one station uses it.
        if (Model.getInstance().auxImage != null){
            String fileName="s-"+stationId+".jpgrck";
            Model.getInstance().global.getStorageService().saveImageLocal(Model.getInstance().auxImage, fileName, false);
            db.updateStationSetImageFilePath(stationId, fileName,true);

            Model.getInstance().auxImage=null;
        }
        
        if (!stationImageDownloaded && stationImageFullPath != null){
        	
        	// Station image actions carry 0 as params; cover and song actions carry the song id.
        	insertActionWithPrecondition(Action.ACTION_PRECONDITION_BY_CONFIGURATION, Action.ACTION_PRIORITY_1, Action.ACTION_TYPE_STATION_IMAGE_DOWNLOAD, stationImageFullPath, 0,stationId);
        }
        
       
        ArrayList<Song> songs=(ArrayList<Song>) offlineStation.getSongs();
        
        
        for (int j = 0; j < songs.size(); j++) {
        
                Song song=songs.get(j);
                int songId=song.getId();
                // A song already stored for this station keeps its downloaded flags, so finished
                // files are not queued again.
                Song localSong=db.getSongWithSongId(songId,stationId);
                
                boolean albumDownloaded;
                boolean songDownloaded;
                
                		
                if (localSong !=null && localSong.isAlbumDownloaded()){
                	albumDownloaded=true;
                }else{
                	albumDownloaded=false;
                }
                
                if (localSong != null && localSong.isSongDownloaded()){
                	songDownloaded=true;
                }else{
                	songDownloaded=false;
                }
                String albumImagePath;
                String albumImageFullPath = null;
                // The cover path is looked at only when the cover is not already stored. A missing
                // path counts as done, so no cover action is queued for it.
                if (!albumDownloaded){
                	 albumImagePath=song.getAlbumImagePath();
                	if (albumImagePath !=null && !albumImagePath.equals("") && !albumImagePath.equals("NULL")){
                		albumDownloaded=false;
                        albumImageFullPath=Model.getInstance().IMAGE_BASE_PATH+albumImagePath;

                	}else{
                		albumDownloaded=true;
                        albumImageFullPath=null;

                	}
                }
                
                if (!albumDownloaded && albumImageFullPath != null){
                	insertActionWithPrecondition(Action.ACTION_PRECONDITION_BY_CONFIGURATION, Action.ACTION_PRIORITY_1, Action.ACTION_TYPE_COVER_DOWNLOAD, albumImageFullPath, songId,stationId);
                }
                
               
                
                if (!songDownloaded){
                	
                    // The parameter is a query fragment holding the position in the server's list.
                    // For example, the fourth song gives "&volatileStationId=<id>&position=3", so
                    // the server's order must match this loop.
                    String songDownloadUrl="&volatileStationId="+volatileStationId+"&position="+j;
                    
                    insertActionWithPrecondition(Action.ACTION_PRECONDITION_BY_CONFIGURATION, Action.ACTION_PRIORITY_1, Action.ACTION_TYPE_SONG_DOWNLOAD, songDownloadUrl, songId,stationId);
                }
                
                // Only songs not stored yet are inserted; rows that already exist keep their
                // stored fields.
                if (localSong == null){
                    db.insertSongWithStationId(stationId, songId, song.getArtistId(), song.getTitle(), song.getArtistName(), false, "", song.isLiked(), 0, song.getLevel(), song.getAlbumName(), "",albumDownloaded,isFirstDownload);

                }
                // Each song in the server's list is marked not removable, including one that was
                // flagged removable on an earlier update.
                db.setSongRemovable(0, songId, stationId);

            }
        
        // Songs that were active locally but no longer appear in the server's list are flagged
        // removable. Songs inserted above are not checked, because localActiveSongs was read
        // before them.
        for (int i = 0; i < localActiveSongs.size(); i++) {
        	 Song localActiveSong=localActiveSongs.get(i);
        	 int localActiveSongId=localActiveSong.getId();
        	 if (!offlineStation.isIncludedSong(localActiveSongId)){
        		 db.setSongRemovable(1, localActiveSongId, stationId);

        	 }
		}
        
    }
    
    /**
     * Strips every backslash, then unquotes array brackets, so an array written as a quoted string
     * becomes a real JSON array. For example, "songs":"[{\"a\":1}]" becomes "songs":[{"a":1}].
     */
    private String fixJSON(String entry){
        String result;
        result = removeChar(entry,'\\');
        result = result.replace("\"[", "[");
        result = result.replace("]\"", "]");
        
        return result;
    }

    
    
    /**
     * True when the file was last changed more than minutesMaxtoUpdateAllstation minutes before
     * now.
     */
    private boolean isOld(File file){
    	
    	Date lastModDate = new Date(file.lastModified());
    	 
        
        Calendar cal=Calendar.getInstance();
		 cal.add(Calendar.MINUTE, -Model.getInstance().minutesMaxtoUpdateAllstation);
		 Date now=cal.getTime();
       
				
		 return lastModDate.before(now);
    }
      
    /**
     * Same test as isOld, but against umbralMin. startRenovationSequence uses it to decide that a
     * station that is not offline should be added.
     */
    public boolean igotIt(Date lastModDate){

        Calendar cal=Calendar.getInstance();
        cal.add(Calendar.MINUTE, -Model.getInstance().umbralMin);
        Date now=cal.getTime();


        return lastModDate.before(now);
    }

    /**
     * Same rule as the File version, applied to a station's stored last-update time.
     */
    public boolean isOld(Date lastModDate){


        Calendar cal=Calendar.getInstance();
        cal.add(Calendar.MINUTE, -Model.getInstance().minutesMaxtoUpdateAllstation);
        Date now=cal.getTime();


        return lastModDate.before(now);
    }
    
    /**
     * Starts each downloader for the station that is not running yet. The flag is set before
     * execute, so a repeated broadcast does not start the same one twice.
     */
    private void startDownload(int stationId) {
    	
    	ArrayList<ActionExecuter> stationDownloaders=Model.getInstance().stationDownloaders;
         
         for(int i = 0;i<stationDownloaders.size();i++){

        	 ActionExecuter stationDownloader=stationDownloaders.get(i);
	        	if (stationDownloaders.get(i).getStationId()==stationId && !stationDownloader.isRuning()){
                    stationDownloader.setRuning(true);
	        		stationDownloader.execute();
	        	}
	         
         }
   
	}
    
	private boolean getWifiStatus(){
    	
    	// When the service is not up, the setting reads as "no". Downloading is allowed only for
    	// the exact value "CONFIG_VALUE_YES".
    	String wifiOption = "CONFIG_VALUE_NO";
    	if (Utils.serviceUp())
    		wifiOption = Model.getInstance().global.getConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI");
    	
    	boolean canDownload = wifiOption.equals("CONFIG_VALUE_YES");

    	return canDownload;
    }
    
    
    
    /**
     * Works only on WiFi with the setting on. The first pass adds the first slot station that is
     * not offline and either should be offline or was last updated more than umbralMin minutes
     * ago, then returns. Only when none matches does the second pass collect offline stations
     * older than minutesMaxtoUpdateAllstation and renew one of them.
     */
    public void startRenovationSequence (){

        if (Model.getInstance().networkStatus == NetworkStatus.ReachableViaWiFi && getWifiStatus()){
            ArrayList<StationWithTime> stationsOfflineToRenew=new ArrayList<StationWithTime>();
            
            for (int i = 0; i < Model.getInstance().slots.size(); i++) {
                    int stationId=Model.getInstance().slots.get(i).getStationId();
                    // A slot whose station id is 0 is treated as empty.
                    if (stationId != 0 && !Utils.isStationOffline(stationId)){
                        Station station=Model.getInstance().global.getDatabaseService().getStationWithStationId(stationId);
                        boolean igot=false;
                        // Without a stored station row, only shouldBeOffline can get the station
                        // added.
                        if (station!=null){
                            Date lastUpdate=new Date(station.getLastUpdate());
                            igot=igotIt(lastUpdate);
                        }

                        if (Model.getInstance().global.getDatabaseService().shouldBeOffline(stationId) || igot){
                            addStation(stationId, true, false);
                            return;
                        }

                    }
            }
            for (int i = 0; i < Model.getInstance().slots.size(); i++) {
                int stationId=Model.getInstance().slots.get(i).getStationId();
                if (Utils.isStationOffline(stationId)){
                    Station station=Model.getInstance().global.getDatabaseService().getStationWithStationId(stationId);
                    Date lastUpdate=new Date(station.getLastUpdate());
                    boolean old=isOld(lastUpdate);
                    if (old){
                        StationWithTime stationW=new StationWithTime(stationId, lastUpdate);
                         stationsOfflineToRenew.add(stationW);
                    }

                }
        }
                    
        // The station that comes first under StationWithTime's natural ordering is the one
        // renewed; the others wait for later calls.
        Collections.sort(stationsOfflineToRenew);
            if (stationsOfflineToRenew.size() > 0) addStation(stationsOfflineToRenew.get(0).getStationId(), true,false);

         }
    }

    
    /**
     * Builds {"station":{"clientDate","lastUpdate","songs":[...]}} with dates as "yyyy-MM-dd
     * HH:mm:ss" in the device's default time zone. Each song's counters, like flag and states are
     * sent as 0 or 1.
     */
    public String formatLocalStationInfo(int stationId){
    	
        DatabaseService db=Model.getInstance().global.getDatabaseService();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long numberUpdate=db.getStationWithStationId(stationId).getLastUpdate();
        String lastUpdateDateFormatted=  sdf.format(new Date(numberUpdate));
        String clientDateFormatted=sdf.format(new Date());
        boolean isActive;
        ArrayList<Song> localSongs = db.getFilterSongsWithStationId(stationId);
        ArrayList<SongForServer> songs = new ArrayList<SongForServer>();

        // At most the first 200 songs returned by getFilterSongsWithStationId are reported.
        for (int i=0; i<Math.min(localSongs.size(), 200); i++){
            Song localSong = localSongs.get(i);
            int songId=localSong.getId();
            int nLiked;
            
            
        	if (localSong.isLiked()){
        		nLiked=1;
        	}else{
        		nLiked=0;
        	}
            SongForServer song=new SongForServer(localSong.getLevel(), localSong.getTimesPlayed(), localSong.getId(), localSong.getQuickSkips(), localSong.getOtherSkips(), nLiked);
            
            int numberSongDownloadaded;
            
            if (localSong.isSongDownloaded()){
            	numberSongDownloadaded=1;
            }else{
            	// A song counts as downloaded if its flag is set or "<songId>.rck" exists in the
            	// disk cache; song 42, for example, checks "42.rck".
            	String fileName=songId+".rck";
            	if (DiskCache.getInstance().existFile(fileName)){
                	numberSongDownloadaded=1;
            	}else{
                	numberSongDownloadaded=0;
            	}
            
            }
            song.setSongDownloaded(numberSongDownloadaded);
            isActive=localSong.isActive();
            
            
          
           int nIsActive;
           if (isActive){
        	   nIsActive=1;
           }else{
        	   nIsActive=0;
           }
           
           song.setIsActive(nIsActive);
           // dateIn holds the active-since time for an active song and the inactive-since time
           // otherwise.
           if (isActive){
            Date activeSince=new Date(localSong.getIsActiveSince());
            String activeSinceFormatted=sdf.format(activeSince);
            song.setDateIn(activeSinceFormatted);
           }else{
        	   Date inactiveSince=new Date(localSong.getIsInactiveSince());
               String activeSinceFormatted=sdf.format(inactiveSince);
               song.setDateIn(activeSinceFormatted); 
           }
           boolean removable=localSong.isRemovable();
           int isRemovable=removable ? 1:0;
           song.setIsRemovable(isRemovable);
           // The removable date is only set for removable songs, and it reuses the inactive-since
           // timestamp.
           if (removable){
               Date removableSince=new Date(localSong.getIsInactiveSince());
               String removStriSinceFormatted=sdf.format(removableSince);
               song.setRemovable(removStriSinceFormatted);
           }

           
            

            songs.add(song);

        }
        
        // The song list goes into a twitter4j JSONArray that is placed inside an org.json object;
        // fixJSON then reshapes the text that results.
        JSONArray songsarray=new JSONArray(songs);
        JSONObject stationJson = new JSONObject();
        JSONObject jsonStation = new JSONObject();
        try {
            jsonStation.put("clientDate", clientDateFormatted);
            jsonStation.put("lastUpdate", lastUpdateDateFormatted);
            jsonStation.put("songs", songsarray);
            stationJson.put("station",jsonStation);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a put fails, the JSON built up to that point is returned.
        return stationJson.toString();
    	
    
    }
    
   
    
    
	@Override
    public void onCreate() {
        super.onCreate();
        if (Utils.log("ActionExecuter")) {
			Log.i("ActionExecuter", "creado, intentando blindar primer servicio");
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_SAVED");
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_RENEW");
        filter.addAction("fm.biit.biitfm.service.GlobalService.STATION_DOWNLOADED");

        filter.addAction(TIME_TO_RENEW);
		filter.addAction(ACTION_ADD_STATION);
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_REMOVED");
		// From API 33 on, the receiver must be registered with an export flag. Not exported, it
		// receives only broadcasts from this app or the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

        // Any earlier timer is purged before a new one replaces the reference.
        if (startRenovationTimer != null) {
            startRenovationTimer.purge();
        }

        startRenovationTimer=new Timer();
        // The first renewal runs 25 s after creation, handed from the timer's thread to the main
        // thread, where the receiver also works on the downloader list.
        startRenovationTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startRenovationSequence();
                    }
                });

            }
        }, 25000);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        startRenovationTimer.cancel();
    }
	
	/**
	 * Stores one queued action for a station. realJson carries a full image URL or a song query
	 * fragment, and params the song id or 0.
	 */
	public void insertActionWithPrecondition(int precondition, int Prioridad, int type, String realJson, int params,int stationId){
    	DatabaseService db=Model.getInstance().global.getDatabaseService();

    	db.insertActionWithPrecondition(precondition, Prioridad, type, realJson, params,stationId);
    }
    /**
     * Same as above, for actions that belong to no station.
     */
    public void insertActionWithPrecondition(int precondition, int Prioridad, int type, String realJson, int params){
    	DatabaseService db=Model.getInstance().global.getDatabaseService();

    	db.insertActionWithPrecondition(precondition, Prioridad, type, realJson, params,NO_STATION_ID);
    }

    /**
     * Returns 500 for a station that is not offline, 2 once download progress reaches 1, and 4
     * below that. A progress of 0.5 gives 4.
     */
    public int getStationStatus(int station_id) {
        if ( !Model.getInstance().global.isOfflineStation(station_id) ) return 500;

        DatabaseService db = Model.getInstance().global.getDatabaseService();
        float percentage = db.getStationDownloadProgress(station_id);
        return (percentage >= 1) ? 2 : 4;
    }

    /**
     * addStation calls this to decide whether to release the model lock. It returns true at the
     * first downloader found in a busy status.
     */
    public boolean thereAreStationDownloadsRunning(){
        ArrayList<ActionExecuter> stationDownloaders=Model.getInstance().stationDownloaders;

        for(int i = 0; i < stationDownloaders.size(); i++) {
            ActionExecuter stationDownloader=stationDownloaders.get(i);
            int status = stationDownloader.getMyStatus();

            // Waiting, running and stopped statuses count as running; any other status counts as idle.
            switch (status){
                case ActionExecuter.StationStatusWaiting:
                case ActionExecuter.StationStatusRunning:
                case ActionExecuter.StationStatusStoppedUntilNextRetry:
                case ActionExecuter.StationStatusStoppedForced:
                case ActionExecuter.StationStatusStoppedNoReachability:
                case ActionExecuter.StationStatusStoppedNotEnoughDisk:
                case ActionExecuter.StationStatusStoppedNotEnoughConnectivity:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
    
    
    /**
     * Copies each character other than c into a buffer preset to the input's length. The unused
     * tail stays '\0', which trim() removes along with outer whitespace. For example, "a\b" fills
     * "ab\0" and returns "ab".
     */
    public static String removeChar( String s, char c){
     StringBuffer r = new StringBuffer( s.length() );
     r.setLength( s.length() );
     int current = 0;
     for (int i = 0; i< s.length(); i ++){
       char cur = s.charAt( i );
       if (cur!=c) r.setCharAt( current++, cur );
     }
     return r.toString().trim();
    }
}
