/*
 * Drives audio playback for the selected station as a bound service, choosing each next song
 * either from locally stored songs or from the API service, and limiting user skips through
 * records kept in the database. A single broadcast receiver, registered in onCreate, routes events
 * to handlers. Station selection and song errors call nextSong. SONG_LOADED calls onSongLoaded,
 * which records the play and asks the global service to load and play the song. Song completion
 * asks the global service for the next song. Most shared state lives in the Model singleton
 * (current song, volatile station, wizard counters, offline flags), while the offline playlist and
 * its cursor are kept here. setStation must run first so that Model.currentVolatileStation exists
 * when nextSong reads it. The foreground notification and the Model lock are taken when playback
 * starts and released on pause or on a station error.
 */
package fm.rockola.rockolafm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import fm.rockola.R;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.modelo.VolatileStation;
import fm.rockola.rockolafm.util.ActionExecuter;
import fm.rockola.rockolafm.util.SongSkipControl;
import fm.rockola.rockolafm.util.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class PlayerService extends Service{

	protected final String tag=getClass().getSimpleName();
    
    /**********Tunning*************/
    public static int SKIP_MODE_RECOVERABLE=0;
    /**
     * Compared with Model.skipMode in canSkip: SKIP_MODE_RECOVERABLE expires each stored skip
     * after interval/limit seconds, and any other value expires them after the whole interval.
     * Neither field is final.
     */
    public static int SKIP_MODE_NON__RECOVERABLE=1;
    
    
    /***************** BROADCASTS:**********************/
    public final static String PHONE_OUT_CALL = "android.intent.action.NEW_OUTGOING_CALL";
    /**
     * Platform action names registered in onCreate, so call and media-button events reach the same
     * receiver as the app's own events.
     */
    public final static String PHONE_CALL = "android.intent.action.PHONE_STATE";
    public final static String MEDIA_BUTTON = "android.intent.action.MEDIA_BUTTON";

    
    /**
     * Action names broadcast by this service; the receiver also listens for EVENT_SONG_ERROR,
     * EVENT_SONG_COMPLETE and EVENT_SONG_READY_TO_PLAY, so sending one of those from anywhere
     * triggers the matching handler here.
     */
    public static final String BUFFER_PERCENT="fm.biit.biitfm.service.playerservice.BUFFER_PERCENT";
    public static final String EVENT_STATION_PROBLEMS="fm.biit.biitfm.service.playerservice.EVENT_STATION_PROBLEMS";

    public static final String EVENT_SONG_INFO_READY="fm.biit.biitfm.service.playerservice.EVENT_SONG_INFO_READY";
    public static final String EVENT_SONG_READY_TO_PLAY="fm.biit.biitfm.service.playerservice.EVENT_SONG_READY_TO_PLAY";
    public static final String EVENT_SONG_ERROR="fm.biit.biitfm.service.playerservice.EVENT_SONG_ERROR";
    public static final String EVENT_SONG_COMPLETE="fm.biit.biitfm.service.playerservice.EVENT_SONG_COMPLETE";
    public static final String EVENT_PLAYING="fm.biit.biitfm.service.playerservice.EVENT_PLAYING";
    public static final String EVENT_PAUSED="fm.biit.biitfm.service.playerservice.EVENT_PAUSED";
    public static final String EVENT_SHOW_PLAYING_AUDIOSENSE="fm.biit.biitfm.service.playerservice.EVENT_SHOW_PLAYING_AUDIOSENSE";
    public static final String EVENT_HIDE_PLAYING_AUDIOSENSE="fm.biit.biitfm.service.playerservice.EVENT_HIDE_PLAYING_AUDIOSENSE";
    public static final String EVENT_SKIP_ALERT_WARNING="fm.biit.biitfm.service.playerservice.EVENT_SKIP_ALERT_WARNING";
    public static final String EVENT_SKIP_ALERT_ERROR="fm.biit.biitfm.service.playerservice.EVENT_SKIP_ALERT_ERROR";
    /**
     * Sent by nextSong when the wizard song counter reaches Model.limitSongsWizzard; nextSong
     * resets the counter at the same time.
     */
    public static final String LIMIT_WIZZARD="fm.biit.biitfm.service.playerservice.LIMIT_WIZZARD";
    public static final String EVENT_SONG_LOADED="fm.biit.biitfm.service.playerservice.EVENT_SONG_LOADED";
    
	public static final String EVENT_LOADING_SONG="fm.biit.biitfm.service.playerservice.EVENT_LOADING_SONG";
	public static final String EVENT_LOADING_STATION="fm.biit.biitfm.service.playerservice.EVENT_LOADING_STATION";
	public static final String EVENT_SONG_PROGRESS="fm.biit.biitfm.service.playerservice.EVENT_SONG_PROGRESS";
    
	
	/**
	 * When true, pause() skips to another song instead of pausing, the notification shows fixed
	 * text instead of artist and title, and call or unplug events set Model.wasAudioSenseJump.
	 * nextSong(1) clears it.
	 */
	private boolean audioSense;
	
	public boolean isAudioSense() {
		return audioSense;
	}
	public void setAudioSense(boolean audioSense) {
		this.audioSense = audioSense;
	}
	/**
	 * Filled in setStation's online branch from Model.token whenever that token is longer than two
	 * characters.
	 */
	private String auxtoken;
    private ComponentName mRemoteControlResponder;

    private static Method mRegisterMediaButtonEventReceiver;
    private static Method mUnregisterMediaButtonEventReceiver;  
    
    private AudioManager mAudioManager;
    
    private static void initializeRemoteControlRegistrationMethods() {
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver = AudioManager.class
                    .getMethod("registerMediaButtonEventReceiver",
                            new Class[] { ComponentName.class });
            }
            if (mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver = AudioManager.class
                    .getMethod("unregisterMediaButtonEventReceiver",
                            new Class[] { ComponentName.class });
            }
         /* success, reflection setup worked */

        } catch (NoSuchMethodException nsme) {
         /* failure, must be older device */

        }

    }	
	   
    
	private void registerRemoteControl() {
        try {
        	if (mRegisterMediaButtonEventReceiver == null) {
			    return;
			}
        	mRegisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
         } catch (InvocationTargetException ite) {
            /* unpack original exception when possible */
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                            throw (Error) cause;
            } else {
                            /* unexpected checked exception; wrap and re-throw */
                            throw new RuntimeException(ite);
            }
         } catch (IllegalAccessException ie) {
                 Log.e("MyApp", "unexpected " + ie);
         }
    }

	private void unregisterRemoteControl() {
		try {
        	if (mUnregisterMediaButtonEventReceiver == null) {
			    return;
			}
        	mUnregisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
         } catch (InvocationTargetException ite) {
            /* unpack original exception when possible */
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                            throw (Error) cause;
            } else {
                            /* unexpected checked exception; wrap and re-throw */
                            throw new RuntimeException(ite);
            }
		} catch (IllegalAccessException ie) {
		    System.err.println("unexpected " + ie);
		}
	}
	

    /***********************/
    /** Audio Player      **/
    /***********************/
	protected AudioPlayer audioPlayer=new AudioPlayer(this);          //Audio Player object
	/**
	 * Reset to zero in onPlayingSong each time EVENT_SONG_READY_TO_PLAY arrives.
	 */
	protected int retriesAfterError;
	protected long listenedTime=0;
    
    /***********************/
    /** Binder**/
    /***********************/
	private final IBinder binder= new PlayerServiceBinder();
	/**
	 * Hands bound clients the service instance itself, so they call play, pause, setStation and
	 * the other methods directly.
	 */
	public class PlayerServiceBinder extends Binder{
		public PlayerService getService(){
			return PlayerService.this; //retorna el Service para realizar LoadandPlay y Stop y Pause 
		}	
	}
	public void setAuxToken(String auxtoken){
		this.auxtoken=auxtoken;
	}
	public String getAuxToken(){
		return auxtoken;
	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}    
	
	
   
    /**
     * Set by both branches of setStation, and zeroed in nextSong when the offline playlist is
     * rebuilt.
     */
    private int currentStationId;
    
	public int getCurrentStationId() {
		return currentStationId;
	}
	
	public void setCurrentStationId(int currentStationId){
		this.currentStationId=currentStationId;
	}
	
	/**
	 * Runs on SONG_LOADED, which nextSong's offline branch sends after setting Model.currentSong,
	 * so currentSong must already be set. Increments the stored play count for that song and, in
	 * wizard mode, bumps the counter that nextSong checks against the limit, then hands playback
	 * to the global service.
	 */
	private void onSongLoaded(){
	    //actualizar times playex
	    Model.getInstance().global.getDatabaseService()
	    .updateSongIncrementTimesPlayedWhereSongId(Model.getInstance().currentSong.getId());
	    if(Model.getInstance().isWizzard)		//parametro limite de wizzard
	    	Model.getInstance().songsListenedInWizzard++;
	    
	    Model.getInstance().global.loadAndPlay();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        
		// Mixes API-service, global-service, own and platform actions into one filter, so one
		// receiver sees them all.
		IntentFilter filter= new IntentFilter();

		filter.addAction("fm.biit.biitfm.service.biitapiservice.EVENT_STATION_READY"); //cancion inicial de estacion seteada
		filter.addAction("fm.biit.biitfm.service.biitapiservice.EVENT_STATION_ERROR");
		
		filter.addAction("fm.biit.biitfm.service.biitapiservice.EVENT_SONG_READY");    //proxima cancion en la estacion
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATION_SET");			//la estacion ha sido seleccionada
		filter.addAction("fm.biit.biitfm.service.biitapiservice.EVENT_SONG_ERROR");
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(PlayerService.EVENT_SONG_COMPLETE);
		filter.addAction("fm.biit.biitfm.service.GlobalService.SONG_LOADED");
		filter.addAction(PHONE_CALL);
		filter.addAction(PHONE_OUT_CALL);
		filter.addAction(PlayerService.EVENT_SONG_ERROR);
		filter.addAction(PlayerService.EVENT_SONG_READY_TO_PLAY);
		filter.addAction("fm.biit.biitfm.service.GlobalService.INFO_SAVED");
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATIONERROR");
		filter.addAction(MEDIA_BUTTON);
		
		
		
		// Priority only affects ordered broadcasts; for those, this receiver is placed ahead of
		// lower-priority ones.
		filter.setPriority(1000);
		registerReceiver(receiver,filter);
		

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the same receiver field registered in onCreate, so the handlers stop running
		// once the service is gone.
		unregisterReceiver(receiver);
	}

	
	/**
	 * Every test is a separate if on a distinct action string, so at most one handler runs per
	 * intent. All of them run on the main thread, including nextSong's database work.
	 */
	private BroadcastReceiver receiver= new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent){  //main broadcast receiver
			String action= intent.getAction();
			if(action.equals("fm.biit.biitfm.service.biitapiservice.EVENT_STATION_READY")){
			}
			if(action.equals("fm.biit.biitfm.service.biitapiservice.EVENT_STATION_ERROR"))
				onStationError(intent);
			if(action.equals("fm.biit.biitfm.service.biitapiservice.EVENT_SONG_READY")){
			}

			// Both the API's song error and this service's own EVENT_SONG_ERROR, which loadAndPlay
			// sends when decoding fails, advance with BiitAPIService.SKIP_ERROR; nextSong applies
			// skip-limit rules according to that value.
			if(action.equals("fm.biit.biitfm.service.biitapiservice.EVENT_SONG_ERROR")||action.equals(PlayerService.EVENT_SONG_ERROR))
			{
				try {
					nextSong(BiitAPIService.SKIP_ERROR);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if(action.equals("fm.biit.biitfm.service.GlobalService.STATION_SET"))
			{
				try {
					// Type 1 bypasses canSkip and records no skip, so the first song after a
					// station is selected never counts against the limit.
					nextSong(1);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// The flag is set before pause(), because with audioSense on, pause() advances to
			// another song rather than stopping.
			if(action.equals(PHONE_OUT_CALL))
			{
				if(isAudioSense())
					Model.getInstance().wasAudioSenseJump=true;

					pause();
			}

			if(action.equals(PHONE_CALL))
			{
				TelephonyManager telephonyManager =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// Each PHONE_STATE broadcast registers the same listener instance for call-state
				// changes; MyPhoneStateListener then stops the music on ringing or off-hook.
				telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
			}

		    if (MEDIA_BUTTON.equals(intent.getAction())) {
		        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		        if(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE==event.getKeyCode())
		        	;
		        else
		        	if(KeyEvent.KEYCODE_MEDIA_NEXT==event.getKeyCode())
		        		;
		    }			
			
			
			if(action.equals(PlayerService.EVENT_SONG_COMPLETE)){
				onSongComplete();
			}
			if(action.equals("fm.biit.biitfm.service.GlobalService.STATIONERROR"))
			{
				stopForegroundAndRemoveNotification();
			}
			
			// Sent by nextSong's offline branch; leads to onSongLoaded and then to loadAndPlay.
			if(action.equals("fm.biit.biitfm.service.GlobalService.SONG_LOADED")){ //CANCION CARGADA
				onSongLoaded();
			}
			if(action.equals(PlayerService.EVENT_SONG_READY_TO_PLAY))
				onPlayingSong(intent);
			
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
	        	  // A missing extra defaults to 0, the same value as a disconnect, so such an
	        	  // intent also pauses.
	        	  int state = intent.getIntExtra("state", 0);
	        	  //0 --> desconectado
	        	  //1 --> conectado
	        	  if(state==0)
	        	  {
	       		   if(isAudioSense())
	       			Model.getInstance().wasAudioSenseJump=true;	        		  
						pause();
				  }
			}			
		}
	};
	/**
	 * Forwards any station error as EVENT_STATION_PROBLEMS; the incoming intent's extras are
	 * ignored.
	 */
	protected void onStationError(Intent event) {
		Intent problems=new Intent(PlayerService.EVENT_STATION_PROBLEMS);
		sendBroadcast(problems);
	}  
	/**
	 * Does nothing when Model has no current song. Notification id 8 is fixed, so repeated calls
	 * replace one notification rather than stacking. Every successful call takes the Model lock,
	 * which stopForegroundAndRemoveNotification releases.
	 */
	public void startForegroundAndShowNotification(){
		if(Model.getInstance().currentSong!=null){
			String notificationMex="";
			if(this.audioSense)
				notificationMex="Publicidad";
			else
				notificationMex=Model.getInstance().currentSong.getArtistName()+" - "+Model.getInstance().currentSong.getTitle();
			Intent backIntent= new Intent(this,FavoritesPlayer.class);
			
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("player", "Rockola", NotificationManager.IMPORTANCE_LOW));
			// CLEAR_TOP with SINGLE_TOP brings an existing FavoritesPlayer to the front instead of
			// stacking a new one, and FLAG_CANCEL_CURRENT replaces any earlier pending intent with
			// request code 0.
			Notification notification = new Notification.Builder(this, "player").setSmallIcon(R.drawable.icon_status).setTicker("Sonando...")
	        		.setContentTitle("")
	        		.setContentText(notificationMex)
	        		.setContentIntent(PendingIntent.getActivity(this, 0, backIntent
	        				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
	        				, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)
	        				).build();
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        
	        this.startForeground(8, notification);
	        
	        Model.getInstance().lockAcquire();
			
		}
        		
	}
	/**
	 * Passing true removes the notification together with the foreground state; the Model lock is
	 * released to pair with the acquire above.
	 */
	public void stopForegroundAndRemoveNotification(){
		this.stopForeground(true);
		Model.getInstance().releaseAcquire();
	}
	/**
	 * Pauses anything still playing first. For offline songs, url is a stored file that is decoded
	 * into the fixed file playing.mp4, which each offline song overwrites, and that path is played
	 * instead. If decoding fails, EVENT_SONG_ERROR is sent and the receiver moves on with
	 * nextSong. No notification is shown while Model.isWizzard or Model.wasWizzard is set.
	 */
	protected void loadAndPlay(String url, boolean off){
			if(!audioPlayer.isPaused())
				audioPlayer.pause();
	
			if(off){					
					StorageService storage= Model.getInstance().global.getStorageService();
					try{
						//set del file .mp4!
						String tmpSong=storage.getFullPath("playing.mp4");
						//decrypt
						storage.decodeFile(new File(url), new File(tmpSong));
						//set url path to use it below
						url=tmpSong;
					}catch(Exception e){
						//avisar del error de la cancion
						Intent error= new Intent(PlayerService.EVENT_SONG_ERROR);
						sendBroadcast(error);
						return;
					}
				}
			if(!Model.getInstance().isWizzard&&!Model.getInstance().wasWizzard)
				startForegroundAndShowNotification();
			audioPlayer.loadAndPlay(url);				//Carga un archivo 
	}
	
	/**
	 * Ajuste de skips para un nuevo inicio de sesion
	 */
	public void adjustSongSkipsForNewLogin(){
		// Shifts the stored skip dates for this personal number by bonusTime multiplied by 1000,
		// the same scaling canSkip applies to the skip interval.
		String personalNumber=Model.getInstance().global.getConfigWithName("CONFIG_NAME_PERSONAL_NUMBER");
		int bonusTime=Model.getInstance().bonusTime;
		Model.getInstance().global.getDatabaseService()
		.updateSongSkipsDateSubstractIntervalWithPersonalNumber(personalNumber,bonusTime*1000);
	}
	/**
	 * Purges expired skips, counts the remaining ones, and decides whether one more skip is
	 * allowed; only when insertNewSkip is true is the new skip stored. A Forbidden result never
	 * stores anything.
	 */
	public SongSkipControl canSkip(boolean insertNewSkip){
		Date currentTime= new Date();
		String personalNumber=Model.getInstance().global.getConfigWithName("CONFIG_NAME_PERSONAL_NUMBER");

		if(Utils.log("BiitAPIService"))		Log.i("SkipControl","\n\n**** CAN SKIP [BEGIN] insertSkip:"+(insertNewSkip?"YES":"NO")+" ****");
		if(Utils.log("BiitAPIService"))		Log.i("SkipControl","canSkip->personalNumber:"+personalNumber);
		
		int songSkipInterval=Model.getInstance().skipInterval; 
		int songSkipLimit=Model.getInstance().skipLimit;
		if(Utils.log("BiitAPIService"))	Log.i("SkipControl","canSkip->songSkipInterval: "+songSkipInterval);
		if(Utils.log("BiitAPIService"))	Log.i("SkipControl","canSkip->songSkipLimit: "+songSkipLimit);
		// A zero limit is treated as one, which keeps the credit division below from dividing by
		// zero and always permits one skip.
		if(songSkipLimit==0)
			songSkipLimit=1;
		
		/*	Deprecate old skips
		 * A non-recoverable skip should be deleted after intervalTime.
		 * A recoverable skip should restore a recoverySongSkip, fraction of a skip limit
		 * (intervalTime/limit).
		 * 
		 * 	Ex: limit=10 intervalTime=10,000 
		 * 		fraction=10,000/10=1000
		 *  
		 * */
		double credit=0;
		// Example: interval 600 and limit 10 give a credit of 60.0, so skips older than 60000 ms
		// are deleted; the other mode passes 600000 ms.
		if(Model.getInstance().skipMode==PlayerService.SKIP_MODE_RECOVERABLE){
			credit= (double)songSkipInterval/songSkipLimit;
			Model.getInstance().global.deleteDeprecatedSongSkips(personalNumber, currentTime, credit*1000);
		}
		else
			Model.getInstance().global.deleteDeprecatedSongSkips(personalNumber, currentTime, songSkipInterval*1000);
		
		if(Utils.log("BiitAPIService"))	Log.i("SkipControl","canSkip->credit: "+credit);
		
		// Counted before any insertion, so the warning test below compares against the skips that
		// existed before this one.
		int totalSongSkips=Model.getInstance().global.countSongSkipsWithPersonalNumber(personalNumber);
		if(Utils.log("BiitAPIService"))	Log.i("SkipControl","canSkip->totalSongSkips BEFORE: "+totalSongSkips);
		
		if(totalSongSkips>=songSkipLimit){
			if(Utils.log("BiitAPIService"))Log.i("SkipControl","canSkip->"+"SongSkipForbidden" +"");
			if(Utils.log("BiitAPIService"))	Log.i("SkipControl","canSkip->totalSongSkips AFTER: "+totalSongSkips);
			if(Utils.log("BiitAPIService"))	Log.i("SkipControl","CAN SKIP [END]\n\n");
			return SongSkipControl.SongSkipForbidden;	
		}
		else{
			if(insertNewSkip){
				if(Utils.log("BiitAPIService"))Log.i("SkipControl","canSkip->inserting new skip");
				// Existing skip dates are adjusted by the credit before the new skip is inserted
				// with the current time; in the non-recoverable mode the credit is 0.
				Model.getInstance().global.updateSongSkipsDateWithPersonalNumber(personalNumber,credit, true);
				Model.getInstance().global.insertSongSkipWithPersonalNumber(personalNumber, currentTime);
			}
			
			// An odd limit is rounded down to an even one so that half of it is whole. For limit
			// 5, the warning comes when 2 earlier skips exist; for limit 1, the limit becomes 0,
			// so the only allowed skip is returned with a warning. Counts above half return a
			// plain Allowed.
			if(songSkipLimit%2==1)songSkipLimit--;
			if(totalSongSkips==songSkipLimit/2){
				if(Utils.log("BiitAPIService")){
					Log.i("SkipControl","canSkip->"+"SongSkipAllowedWithWarning"+"");
				}	
				if(Utils.log("BiitAPIService"))	Log.i("SkipControl","canSkip->totalSongSkips AFTER: "+Model.getInstance().global.countSongSkipsWithPersonalNumber(personalNumber));
				if(Utils.log("BiitAPIService"))	Log.i("SkipControl","CAN SKIP [END]\n\n");
				return SongSkipControl.SongSkipAllowedWithWarning;	
			}		
			else{
				if(Utils.log("BiitAPIService")){
					Log.i("SkipControl","canSkip->"+"SongSkipAllowed"+"");
				}	
				if(Utils.log("BiitAPIService"))	Log.i("SkipControl","canSkip->totalSongSkips AFTER: "+Model.getInstance().global.countSongSkipsWithPersonalNumber(personalNumber));
				if(Utils.log("BiitAPIService"))	Log.i("SkipControl","CAN SKIP [END]\n\n");
				return SongSkipControl.SongSkipAllowed;	
			}
		}
	}
	/**
	 * Offline playlist and the index of the next song to play; built by buildOfflineStation and
	 * consumed by nextSong.
	 */
	ArrayList<Song> offlineStationSongs;
	int offlineCurrentSong=0;	
	private MyPhoneStateListener phoneListener=new MyPhoneStateListener();
	/**
	 * Called with false, canSkip only purges expired skips and records nothing. Offline stations
	 * set up local state and broadcast STATION_SET, which the receiver turns into nextSong(1);
	 * online stations hand the selection to the API service.
	 */
	public void setStation(final int stationId) throws JSONException, IOException{
		Model.getInstance().isOffline=false;
		DatabaseService db=Model.getInstance().global.getDatabaseService();
		BiitAPIService api=Model.getInstance().global.getApiService();
	
		if(Utils.log("BiitAPIService"))Log.i("nextSong","nextSong --> canSkip?");
		SongSkipControl canSkip=canSkip(false);
		
		boolean canPlayOffline=this.canPlayOffline(stationId);
		// Offline play needs a fully downloaded, non-volatile-mix station and is never used in
		// wizard mode.
		if(canPlayOffline && !Model.getInstance().isWizzard){
			if(Utils.log("BiitAPIService"))Log.i("PlayerService","Station with id "+stationId+"loaded offline "+"");

			//station db
			Station station=db.getStationWithStationId(stationId);
			if(station!=null){//just in case. song need the mix!
				ArrayList<Station> mixStations=db.getMixStationsWithMixStationId(stationId);
				//save in volatile to retrieve song info from db
				onSetStationSuccess(station,mixStations);
				
				currentStationId=stationId;             				//current station
				
				Model.getInstance().stationSet=true;
				
			    Intent broadcast= new Intent("fm.biit.biitfm.service.GlobalService.STATION_SET");
			    sendBroadcast(broadcast);                                          //station seteada    	
				// isOffline is set after the broadcast is queued; nextSong clears it and sets it
				// again when it plays a local song.
				Model.getInstance().isOffline=true;
			}
		}else{
			if(Utils.log("BiitAPIService"))Log.i("PlayerService","Station with id "+stationId+"loaded online "+"");
			if(Model.getInstance().token!=null&&Model.getInstance().token.length()>2)
				auxtoken=Model.getInstance().token;
			
			currentStationId=stationId;             				//current station
			api.setStationSong(stationId);

		}
		
	}
	
	/**
	 * Makes the station current as a VolatileStation starting at index 0, rebuilds the offline
	 * playlist with the cursor at its start when the station can play offline, and stores the
	 * current time as the station's last use. The station id must be numeric for the parse to
	 * succeed.
	 */
	private void onSetStationSuccess(Station station, ArrayList<Station> mixStations) throws JSONException, IOException {
		DatabaseService db=Model.getInstance().global.getDatabaseService();
		VolatileStation vol= new VolatileStation(mixStations,station,station.getStationId(),0);
		Model.getInstance().currentVolatileStation=vol;	//current Volatile station

		int stationId=Integer.parseInt(station.getStationId());				//stationId
		boolean canPlayOffline=this.canPlayOffline(stationId);
		if(canPlayOffline){
			//load station
			offlineStationSongs=buildOfflineStation(stationId);
			offlineCurrentSong=0;
		}
		
		Date currentTime= new Date();
		db.updateStationWithDate(stationId, currentTime.getTime());
		
	}
	/*
	 * skipType==1 no consume skips
	 * */
	public SongSkipControl nextSong(int skipType) throws JSONException, IOException{
		/* ACTUALIZAR TIEMPO OFFLINE*/
		if(audioPlayer.player!=null && Model.getInstance().currentVolatileStation!=null){
			// Before changing songs, the seconds already played are added to the station's listen
			// time. Past minutesMaxtoUpdateOnestation*60 seconds, for example 1800 for a value of
			// 30, a renewal event is tracked and TIME_TO_RENEW is broadcast with the station id.
			// Each call past the threshold sends it again.
			int stationId=Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationId());
			
			if(audioPlayer.player.getCurrentPosition()>0){
    		  Model.getInstance().global.getDatabaseService().updateStationTime(stationId, audioPlayer.player.getCurrentPosition()/1000);
    		  
    		  int timeInSec = Model.getInstance().global.getDatabaseService().getStationListenTime(stationId);
    		  if( timeInSec > Model.getInstance().minutesMaxtoUpdateOnestation*60) // Preferencia entera de los minutos de renovar
    		  	{
    			// Aqui empieza la renovacion
    			Model.getInstance().global.trackEvent("update", "forced","auto", 1);
    		  	Intent i = new Intent("fm.biit.biitfm.service.ActionManager.TIME_TO_RENEW");
    		  	i.putExtra("stationId", stationId);
    		  	this.sendBroadcast(i);
    		  	}
			}
		}
		/*WIZZARD LIMIT*/
		if(Model.getInstance().isWizzard)
		if(Model.getInstance().songsListenedInWizzard>=Model.getInstance().limitSongsWizzard){
			// The counter is reset before LIMIT_WIZZARD is sent, so after the limit is reported
			// the next wizard song starts counting from zero.
			Model.getInstance().songsListenedInWizzard=0;
			Intent broadcast = new Intent(LIMIT_WIZZARD);
			this.sendBroadcast(broadcast);
			return SongSkipControl.SongSkipForbidden;
		}
		SongSkipControl songSkipAllowed=SongSkipControl.SongSkipAllowed;
		Model.getInstance().isOffline=false;
		final BiitAPIService apiService=Model.getInstance().global.getApiService();

		if(Utils.log("BiitAPIService"))Log.i("nextSong","nextSong --> canSkip?");
		// Inside this branch skipType is never 1, so canSkip always records an allowed skip. A
		// warning is carried through to the return value, and Forbidden ends the call before any
		// song changes.
		if(skipType!=1){
			SongSkipControl canSkip= canSkip(skipType!=1);
			switch (canSkip) {
			case SongSkipForbidden:
				return SongSkipControl.SongSkipForbidden;

			case SongSkipAllowedWithWarning:
				songSkipAllowed= SongSkipControl.SongSkipAllowedWithWarning;
				break;
			case SongSkipAllowed:
				break;
			default:
				break;
			}
		}
		else{
			audioSense=false;
		}
		
		// With no station, or a station without an id, there is nothing to advance, and the call
		// reports Forbidden.
		if(Model.getInstance().currentVolatileStation==null)
			return SongSkipControl.SongSkipForbidden;
		
		if(Model.getInstance().currentVolatileStation.getOriginStation().getStationId().equals(""))
			return SongSkipControl.SongSkipForbidden;

		final int skipTypeAux=skipType;
		final int stationId=Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation()
        		 .getStationId());
		boolean canPlayOffline=this.canPlayOffline(stationId);
		if(canPlayOffline){
				// The playlist is reused only if it was built for this same station
				// (Model.offlineId); otherwise it is rebuilt below.
				if(offlineStationSongs!=null&&Model.getInstance().offlineId==stationId)
				{
					//actual
					if(offlineCurrentSong<offlineStationSongs.size())
					{
						if(Utils.log("BiitAPIService"))Log.i("Player","Offline Song "+offlineCurrentSong+"played");
						Song song=offlineStationSongs.get(offlineCurrentSong);
							//next
							offlineCurrentSong=offlineCurrentSong+1;
							// Making the song current and sending SONG_LOADED leads to
							// onSongLoaded and then to the global loadAndPlay; the cursor has
							// already moved one ahead.
							Model.getInstance().currentSong=song;
							
			                Intent broadcast= new Intent("fm.biit.biitfm.service.GlobalService.SONG_LOADED");
			                sendBroadcast(broadcast);
			                Model.getInstance().isOffline=true;
					}
					else
				   	{
						//reiniciar la estacion
						setStation(stationId);
					}
				}
				else{
					// The recursive call finds the first branch true, because offlineId now
					// matches and the list is non-null, so it plays the first song. A null list
					// sends STATIONERROR, which drops the foreground notification.
					offlineStationSongs=buildOfflineStation(stationId);//FIRST SONG
					Model.getInstance().offlineId=stationId;
					currentStationId=0;
					if(offlineStationSongs!=null)
						return nextSong(skipType);
					// No stored song matches the station's placeholders: the station cannot play.
					sendBroadcast(new Intent ("fm.biit.biitfm.service.GlobalService.STATIONERROR"));
				}
		}
		else{
		if(Utils.log("BiitAPIService"))Log.i("Player","Online Song played");
		
		// The online request runs off the main thread, so the returned value only reflects the
		// skip decision, not whether a song was fetched.
		new AsyncTask<Void,Void,Void>(){ //obtener la cancion siguiente
			@Override
			protected Void doInBackground(Void... params) {
				try {
					apiService.nextSong(skipTypeAux, null);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;

			}
		}.execute();
		}
		   return songSkipAllowed;
				
	}
	
	/**
	 * True only for stations whose download status is finished and that are not the current
	 * volatile mix.
	 */
	public boolean canPlayOffline(int stationId)
	{
		boolean canPlay=(Model.getInstance().global.getStationStatus(stationId)==ActionExecuter.StationStatusFinished);
		
		//Offline desactivado en mezclas volatiles
		if(canPlay)
			if(Model.getInstance().currentStationIsVolatileMix())
				canPlay=false;
		
		return canPlay;
	}
	
	/**
	 * Goes through the global service rather than this class's nextSong, passing SKIP_COMPLETE as
	 * the skip type.
	 */
	protected void onSongComplete() {
		//pide una nueva cancion
		try {
			Model.getInstance().global.nextSong(BiitAPIService.SKIP_COMPLETE);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void stop(){
		pause();
	}	
	public void play(){
		audioPlayer.play();
		sendBroadcast(new Intent(PlayerService.EVENT_PLAYING));
        startForegroundAndShowNotification();
	}	
	/**
	 * With audioSense on, this skips ahead with type 3, which passes through canSkip(true) and can
	 * be refused once the skip limit is reached. Otherwise it pauses, broadcasts EVENT_PAUSED and
	 * drops the foreground notification and lock.
	 */
	public void pause(){
		
		if(audioPlayer!=null){
			if(isAudioSense())
			{
				try {
					nextSong(3);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}					
			else
			{
				audioPlayer.pause();
				sendBroadcast(new Intent(PlayerService.EVENT_PAUSED));
				stopForegroundAndRemoveNotification();
			}
		}
	}	
	/**
	 * Returns true whenever a pause was requested and false when playback resumed; forcePause
	 * never resumes.
	 */
	public boolean playOrPause(boolean forcePause){

		boolean returnValue=false;
		if(audioPlayer!=null){
			if(forcePause){
				pause();
				returnValue=true;
				return returnValue;
			}
			if(!audioPlayer.isPaused()){
				pause();
				returnValue=true;
			}
			else	play(); //continue playing. 
		}
		return returnValue;
	}
	public boolean paused(){
		return audioPlayer.isPaused();
	}
	
	
	
	
	
	/**
	 * Ringing and off-hook both stop the music through Model; idle does nothing, so playback is
	 * not resumed after a call.
	 */
	public	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if(isAudioSense())
					Model.getInstance().wasAudioSenseJump=true;					
				Model.getInstance().stopMusic();

				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if(isAudioSense())
					Model.getInstance().wasAudioSenseJump=true;					
				Model.getInstance().stopMusic();				
				
				break;
			}
		}
	}

	
	protected void onPlayingSong(Intent event) {
		retriesAfterError=0;
	}

	/**
	 * Builds the offline playlist from locally stored songs, shuffled first so that each pick
	 * below is random. Rotation and sponsored stations use every local song. Artist and mix
	 * stations fill the slots of a placeholder string of artist-level pairs separated by
	 * semicolons. It returns null for other station types, for a missing placeholder, or when no
	 * song could be chosen.
	 */
	ArrayList<Song> buildOfflineStation(int stationId)
	{
		ArrayList<Song> songs= new ArrayList<Song>();
		ArrayList<Song> localSongs=Model.getInstance().global.getDatabaseService().getLocalSongs(stationId);
		Station myStation= Model.getInstance().global.getDatabaseService().getStationWithStationId(stationId);
		int stationTypeId=Integer.parseInt(myStation.getStationTypeId());
		boolean localArtist=false;
		Collections.shuffle(localSongs);
		if(stationTypeId==Station.STATION_TYPE_MANUAL_ROTATION||stationTypeId==Station.STATION_TYPE_AUTOMATIC_ROTATION||stationTypeId==Station.STATION_TYPE_SPONSORED){
			songs=localSongs;
		}
		else if(stationTypeId==Station.STATION_TYPE_ARTIST){
			Station station=Model.getInstance().global.getDatabaseService().getStationWithStationId(stationId);
			String PH=station.getSong_placeholder();
			if(station==null||PH==null||PH.equals("")){
				songs=null;
			}
			else{
				int mainArtist=Integer.parseInt(station.getArtistId());
				// Example for mainArtist 12 and "12-2;7-1": slot one takes the first song by
				// artist 12 whose level is at most 3, and slot two takes the first song by any
				// other artist whose level is exactly 1. For non-main slots the artist number
				// itself is not matched. A slot that finds nothing is left out.
				String[] songs_ph=PH.split(";");
				int artist=0;
				int artistLevel=0;
				int totalSize=localSongs.size();
				for(int i=0;i<songs_ph.length;i++)
				{
					String PH_song=songs_ph[i];
					String[] inner_ph=PH_song.split("-");
					if(inner_ph.length!=2)
					{
						// One malformed slot rejects the whole artist station, unlike the mix
						// branch, which skips such slots.
						return null;
					}
					else{
						artist=Integer.parseInt(inner_ph[0]);
						artistLevel=Integer.parseInt(inner_ph[1]);
						localArtist=artist==mainArtist;
						int j;
						for(j=0;j<totalSize;j++)
						{
							Song lSong=localSongs.get(j);					//Cancion de Biblioteca
							if(localArtist)									//Place hold ->artin0
							{
								if(mainArtist==lSong.getArtistId()&&artistLevel+1>=lSong.getLevel())
								{	//pick Song j
									songs.add(lSong);
									// Removing the chosen song means no song fills two slots;
									// totalSize is refreshed because the loop bound depends on it.
									localSongs.remove(j);
									totalSize=localSongs.size();
									break;
								}
								
							}else{	//otro artista
								if(mainArtist!=lSong.getArtistId()&&artistLevel==lSong.getLevel())
								{	//pick Song j
									songs.add(lSong);
									localSongs.remove(j);
									totalSize=localSongs.size();
									break;
								}
							}
						}
						
						
					}
				}		
			 if(songs.size()==0){
			    	return null;
			    }

			if(Utils.log("BiitAPIService"))Log.i("PlayerService","Player->"+"local artist station: selected songs: ");
				for(int i=0;i<songs.size();i++)
				{
					Song lSong=songs.get(i);
					if(Utils.log("BiitAPIService"))Log.i("PlayerService","selected: "+artist+"-"+artistLevel+" | original: "+songs_ph[i]+" | "+lSong.getArtistName()+": "+lSong.getTitle()+"");
				}
			}
		}
		else if(stationTypeId==Station.STATION_TYPE_MIX){
				Station station=Model.getInstance().global.getDatabaseService().getStationWithStationId(stationId);
				String PH=station.getSong_placeholder();
				if(station==null||PH==null||PH.equals("")){
					songs=null;
				}
				else
				{
		        	String[] songs_ph;
					ArrayList<Station> mixStations=Model.getInstance().global.getDatabaseService()
							.getMixStationsWithMixStationId(stationId);					
					
					ArrayList<Integer> artistsNoPh=new ArrayList<Integer>();
					String placeHolders[]= new String[mixStations.size()];
					// One placeholder bucket per mix member, in the order the database returns
					// them; the slots are dealt into the buckets in turn.
					for(int i=0;i<mixStations.size();i++){
						artistsNoPh.add(Integer.parseInt(mixStations.get(i).getStationId()));
						placeHolders[i]="";
					}
					int actual=-1;
					songs_ph=PH.split(";");
																		//replace placeholders
			        for(int i=0;i<songs_ph.length;i++){
			        	// Deals slots round-robin: with 3 members and "a;b;c;d" the buckets become
			        	// "a;d;", "b;" and "c;".
			        	actual=nextPlaceHolder(actual,placeHolders); 	//scrolling mixed PH
			        	String s=placeHolders[actual];					
			        	placeHolders[actual]=(s+=songs_ph[i]+";");
			        }
			        
			        for(int i=0;i<mixStations.size();i++){
			        	int stationTypeId2=Integer.parseInt(mixStations.get(i).getStationTypeId());
						// Only rotation and sponsored members have their own share of slots
						// shuffled; others keep the dealt order.
						if(stationTypeId2==Station.STATION_TYPE_MANUAL_ROTATION||stationTypeId2==Station.STATION_TYPE_AUTOMATIC_ROTATION||stationTypeId2==Station.STATION_TYPE_SPONSORED){
							String ph=placeHolders[i];
				        	List<String> phData = Arrays.asList(ph.split(";"));

							Collections.shuffle(phData);
							String newPH="";
							for(int j=0;j<phData.size();j++){
								newPH=newPH+phData.get(j)+";";
							}
							placeHolders[i]=newPH;
						}
			        }
			        	List<String> mixedData = Arrays.asList(placeHolders);
			        	// Shuffling the buckets decides which member leads each round of the
			        	// interleave below.
			        	Collections.shuffle(mixedData);
			        	
			        	String finalPH="";
		
				        //2D String Matrix[place_holderIndex][song_index]
						String[] phStations= mixedData.toArray(new String[0]);
						ArrayList<String[]> chain= new ArrayList<String[]>();	//each
				        for(int i=0;i<phStations.length;i++){			//place_holder
				        	String lineword = phStations[i];
				            String[] linesplit = lineword.split(";");
				            chain.add(linesplit);
				        }
				        int finalSize=0;
				        for(int i=0;i<chain.size();i++)
				        	finalSize+=chain.get(i).length;
				        String[] finalChain = new String[finalSize]; 
				        
				        int size_=chain.size();
				        int vuelta=0;
				        int k=0;
				        //ahora toca "interlazar"
				        for (int i=0;k<finalSize;i++){
				        	int turno=i%size_;
				        	if (turno==0&&i>0)vuelta++;
				        	if(!(chain.get(turno).length>vuelta))
				        		continue;
				            finalChain[k++]=chain.get(turno)[vuelta];
				        }
				        //final string
				        for (int i=0;i<finalChain.length;i++)
				        	finalPH+=finalChain[i]+";";

				        
					String[] levels_ph=finalPH.split(";");
					int artist=0;
					int artistLevel=0;
						
					int totalSize=localSongs.size();
					for(int i=0;i<levels_ph.length;i++)
					{
						String PH_song=levels_ph[i];
						String[] inner_ph=PH_song.split("-");
						// A member that received no slots contributes one empty entry, which fails
						// this two-part check and is skipped.
						if(inner_ph.length!=2)
							continue;
						else{
							artist=Integer.parseInt(inner_ph[0]);
							artistLevel=Integer.parseInt(inner_ph[1]);
							
							int j;
							for(j=0;j<totalSize;j++)
							{
								Song lSong=localSongs.get(j);					//Cancion de Biblioteca
								// Mix slots match the exact artist and accept levels up to one
								// above the slot's level; the first shuffled match is taken and
								// removed from the pool.
								if(artist==lSong.getArtistId()&&artistLevel+1>=lSong.getLevel())
								{	//pick Song j
									songs.add(lSong);
									localSongs.remove(j);
									totalSize=localSongs.size();
									break;
								}
							}
						}
					}
					if(songs.size()==0){
						return null;
					}
		        	
				}//FIN MIXED
		}
		else{
			// Other station types have no offline playlist; nextSong then broadcasts STATIONERROR.
			songs=null;
		}
		
		return songs;
	}
	
	/**
	 * Next bucket index, wrapping to 0 at the end: -1 gives 0, and 2 with three buckets gives 0.
	 */
	public int nextPlaceHolder(int actual, String[] placeHolders){
		int retorno=actual+1;
		if(placeHolders.length<=retorno)
			return 0;
		return retorno;
	}
	
}
