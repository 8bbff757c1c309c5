/*
 * Runs one station's queue of stored actions on an AsyncTask background thread: file downloads for
 * songs, covers and station images, plus server API requests. start fetches the next pending
 * action from the database repeatedly, counts a try, and dispatches it by type. A successful
 * action is removed from the table; a failed or skipped one is only logged and stays stored.
 * Progress goes out as percentage broadcasts, and onPostExecute removes this executer from the
 * model's stationDownloaders list and stamps the station's update time. Other threads stop it
 * through stop(), which the loop checks once per action.
 */
package fm.rockola.rockolafm.util;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import fm.rockola.rockolafm.modelo.Action;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.service.DatabaseService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionExecuter  extends AsyncTask<Void, Integer, Boolean> {

	int stationId;
	int status;
	/**
	 * Counts loop passes, including the pass that detects a stop, and is the numerator of the
	 * progress percentage.
	 */
	int actualAction;
	int totalActions;
	/**
	 * Volatile because stop() writes it from another thread while the background loop reads it.
	 */
	volatile boolean forceStop;
	/**
	 * Set true when start begins; nothing in this class sets it back to false.
	 */
	boolean runing;
	
	/**
	 * Status codes kept in status: 0 to 4 for queue progress, the 400 range for the reasons a run
	 * stopped. This class never assigns -2, 500 or FinishedWithErrors' sibling Finished (2).
	 */
	final public static int StationStatusWaiting=0;
	final public static int StationStatusRunning=1;
	final public static int StationStatusFinished=2;
	final public static int StationStatusStoppedUntilNextRetry=3;
	final public static int StationStatusFinishedWithErrors=4;
	final public static int StationStatusNoActionExecuter=-2;
	final public static int StationStatusStoppedForced=400;
	final public static int StationStatusStoppedNoReachability=401;
	final public static int StationStatusStoppedNotEnoughDisk=402;
	final public static int StationStatusStoppedNotEnoughConnectivity=403;
	final public static int StationStatusOnline=500;
	
	public ActionExecuter (int stationId) {
		if ( Utils.log("ActionExecuter") ) {
			Log.i ( "ActionExecuter" , "ActionExecuter creado con stationId: "+stationId);
		}
		this.stationId = stationId;
		this.status = StationStatusWaiting;
		this.runing=false;
	}
	
	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public int getMyStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isForceStop() {
		return forceStop;
	}

	public void setForceStop(boolean forceStop) {
		this.forceStop = forceStop;
	}

	/**
	 * Runs on the background thread. The model lock is taken before the queue is read and released
	 * however the loop ends.
	 */
	public void start() throws MalformedURLException, IOException {
		runing = true;
		
		Model.getInstance ().lockAcquire ();
		
		if ( Utils.log ( "ActionExecuter" ) ) {
			Log.i ( "ActionExecuter" , stationId+" started" );
		}
		
		// Any stop() that came before start began is discarded here.
		forceStop=false;
		DatabaseService db = Model.getInstance ().global.getDatabaseService ();
		
		// Taken once before the loop; actions added later are not counted, so the percentage is
		// only approximate.
		totalActions = db.getCountActions ( stationId );
		
		actualAction = 0;
		
		db.resetAllActionsWithStationId(stationId);
		
		try {
			Action nextAction = db.getNextActionWithStationId(stationId);
			
			// When wifi stops being allowed, the loop ends quietly and status is left as it was.
			while ( nextAction != null  &&  ( Model.getInstance().global.hasWifiallowed() == true ) ) {
				
				actualAction++;
				// A missing connection is reported on the next pass. If status became 401 during
				// pass 3 and a 4th action exists, pass 4 turns it into 400 and returns. The
				// finally block still releases the lock.
				if (forceStop==true || status==ActionExecuter.StationStatusStoppedNoReachability) {
					status = ActionExecuter.StationStatusStoppedForced;
					if ( Utils.log ( "ActionExecuter" ) ) {
						Log.i ( "ActionExecuter" , stationId + " : executeNext: stopped forced by invoker" );
					}
					return;
				}
				
				if ( Utils.log ( "ActionExecuter" ) ) {
					Log.i ( "ActionExecuter"  , "tipo " + nextAction.getActionType() + " " );
				}
				
				if ( Utils.log ( "ActionExecuter" ) ) {
					Log.i ( "ActionExecuter"  , "Station: "+ stationId+ "executeNext: action: "+nextAction.getActionId () );
				}
				
				if ( Utils.isConnected () ) {
					// The try count goes up in the table and on the object before execution, so it
					// rises even if the action then fails.
					db.updateActionWithId(nextAction.getActionId (), nextAction.getActionTries ()+1 );
					nextAction.setActionTries ( nextAction.getActionTries ()+1 );
					executeAction ( nextAction );
				} else {
					// The action gets no try and stays queued; the next pass then stops the run
					// through the check above.
					status = ActionExecuter.StationStatusStoppedNoReachability;
					if ( Utils.log ( "ActionExecuter" ) ) {
						Log.i ( "ActionExecuter" , "Station :"+stationId + " executeNext: stopped because there is no connection" );
					}
				}
				
				if ( totalActions != 0 ){
					// The integer division happens before rounding: 1 of 3 gives 100/3 = 33, so
					// Math.round changes nothing.
					publishProgress ( Math.round (actualAction*100/totalActions ) );
				}
				
				// Fetched again every pass because executed actions may have been removed from the
				// table.
				nextAction = db.getNextActionWithStationId(stationId);
			}
			if ( Utils.log ( "ActionExecuter" ) ) {
				Log.i ( "ActionExecuter" , "Station :"+stationId + " executeNext: stopped because there is no Actions" );
			}
		} catch (JSONException e) {
			e.printStackTrace();
			status = ActionExecuter.StationStatusFinishedWithErrors;
		} finally {
			Model.getInstance ().releaseAcquire ();
		}
	}

	/**
	 * Checks the connection again, then dispatches by type. Types not listed fall through with no
	 * effect, and notification actions are only logged.
	 */
	private void executeAction( Action action ) throws JSONException, MalformedURLException, IOException {
		if ( Utils.isConnected () ) {
			if ( Utils.log ( "ActionExecuter" ) ) {
				Log.i ( "ActionExecuter" , "Station :"+stationId + " executeAction "+action.getActionId ()+": executing type "+action.getActionType () );
			}
			
			if ( action.getActionType() == Action.ACTION_TYPE_COVER_DOWNLOAD ||
					action.getActionType() == Action.ACTION_TYPE_SONG_DOWNLOAD ||
					action.getActionType() == Action.ACTION_TYPE_AUDIOSENSE_DOWNLOAD ||
					action.getActionType() == Action.ACTION_TYPE_STATION_IMAGE_DOWNLOAD || 
					action.getActionType() == Action.ACTION_TYPE_CACHED_STATION_IMAGE_DOWNLOAD ) {
				executeFileDownloadAction ( action );
			} else if ( action.getActionType() == Action.ACTION_TYPE_SERVER_REQUEST )  {
				executeServerRequestAction ( action  );
			} else if ( action.getActionType() == Action.ACTION_TYPE_LAUNCH_NOTIFICATION )  {
				skipActionAndContinue ( action );
			}
		} else {
			status = ActionExecuter.StationStatusStoppedNoReachability;
			if ( Utils.log ( "ActionExecuter" ) ) {
				Log.i ( "ActionExecuter" , "Station :"+stationId + " executeAction: stopped because there is no connection" );
			}
		}
	}

	public boolean isRuning() {
		return runing;
	}

	public void setRuning(boolean runing) {
		this.runing = runing;
	}

	/**
	 * Sends the action's API request when the current network status is at least the action's
	 * precondition. Only a "success" reply removes the action; every other outcome leaves it
	 * stored.
	 */
	private void executeServerRequestAction( Action action ) throws JSONException, MalformedURLException, IOException {
		if ( Utils.log ( "ActionExecuter" ) ) {
			Log.i ( "ActionExecuter" , "Station :"+stationId + " executeServerRequestAction "+action.getActionId ()+":  trying to execute action" );
		}
		// NetworkStatus.getValue turns the model's network status into a number so it can be
		// compared with the action's precondition.
		if ( NetworkStatus.getValue ( Model.getInstance ().networkStatus ) >= action.getActionPrecondition () ) {
			// The action URL is appended straight after the token, so it must carry its own
			// leading query separator and parameters.
			JSONObject res = JsonReader.readJsonFromUrl ( Model.getInstance ().rockolaURL+Model.getInstance ().API_URL+"token="+Model.getInstance ().token+action.getActionUrl () , false );
			if (res !=null) { 
				if ( res.get ( "status" ).toString ().equals ( "success" ) ) {
					if ( Utils.log ( "ActionExecuter" ) ) {
						Log.i ( "ActionExecuter" , "Station :"+stationId + " executeServerRequestAction "+action.getActionId ()+": action execution success" );
					}
					this.status= ActionExecuter.StationStatusRunning;
					// deleteActionAndContinue already logs a skip, so the skip log appears twice
					// for a success.
					deleteActionAndContinue ( action );
					skipActionAndContinue ( action );
				}
				else {
					Log.e ( "ActionExecuter" , "Station :"+stationId + " executeServerRequestAction "+action.getActionId ()+": action execution error" );
					skipActionAndContinue  ( action );
				}
			} else {
				Log.e ( "ActionExecuter" , "Station :"+stationId + " executeServerRequestAction "+action.getActionId ()+": action execution error" );
				skipActionAndContinue  ( action );
			}
		} else {
			Log.e ( "ActionExecuter" , "Station :"+stationId + " executeServerRequestAction "+action.getActionId ()+": action skipped because there is not enough connectivity" );
			this.status=ActionExecuter.StationStatusStoppedNotEnoughConnectivity;
			skipActionAndContinue ( action );
		}
	}
	
	
	/**
	 * Only logs; the action stays in the table with its raised try count.
	 */
	public void skipActionAndContinue ( Action action ) throws JSONException {
		if ( Utils.log ( "ActionExecuter" ) ) {
			Log.i ( "ActionExecuter" , "ActionExecuter id: "+ stationId+ ": skipActionAndContinue "+action.getActionId () );
		}
	}
	
	/**
	 * Logs the skip first, then deletes the action's row, so getNextActionWithStationId will not
	 * return it again.
	 */
	public void deleteActionAndContinue ( Action action ) throws JSONException {
		skipActionAndContinue ( action );
		DatabaseService db = Model.getInstance ().global.getDatabaseService ();
		if ( Utils.log ( "ActionExecuter" ) ) {
			Log.i ( "ActionExecuter" , "ActionExecuter id: "+ stationId+ ": deleteActionAndContinue " +action.getActionId () );
		}
		db.removeActionWithId ( action.getActionId () );
	}
	
	/**
	 * Static and outside the queue: downloads a station's image right away when downloads are
	 * allowed. The station's image path is recorded only if the download succeeds.
	 */
	public static void FastDownloadCover ( int stationId , String stationDownloadURL ) {
		
		
		if ( Model.getInstance().global.fileDownloadIsAllowedBySystem() == true ) {
			
			String fileName="s-"+stationId+".jpgrck";
			boolean result = Model.getInstance ().global.donwloadFile ( Model.getInstance ().IMAGE_BASE_PATH+stationDownloadURL, fileName , false );
			
			if ( result ) {
				Model.getInstance ().global.getDatabaseService ().updateStationSetImageFilePath ( stationId, fileName, true );
			}
		}
	}
	
	/**
	 * Handles the four download types after a shared free-space check. Song, cover and
	 * station-image downloads first require fileDownloadIsAllowedBySystem, and the
	 * cached-station-image branch does not check it.
	 */
	private void executeFileDownloadAction( Action action ) throws JSONException, MalformedURLException, IOException {
		
		DatabaseService db = Model.getInstance ().global.getDatabaseService ();
		
		
		if ( Utils.log ( "ActionExecuter" ) ) {
			Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":  trying to execute action" );
		}
		
		// Below 5, in the storage service's units, no download type runs and the action stays
		// queued.
		if ( Model.getInstance().global.getStorageService().getFreeFileSystemSize () < 5) {
			if ( Utils.log ( "ActionExecuter" ) ) {
				Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":   not enough disk space" );
			}
			status=ActionExecuter.StationStatusStoppedNotEnoughDisk;
			skipActionAndContinue ( action );
		} else if ( action.getActionType () == Action.ACTION_TYPE_SONG_DOWNLOAD )  {
			if ( Utils.log ( "ActionExecuter" ) ) {
				Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":  trying to execute song download" );
			}
			if ( Model.getInstance().global.fileDownloadIsAllowedBySystem() == false ) {
				status=ActionExecuter.StationStatusStoppedNotEnoughConnectivity;
				skipActionAndContinue ( action );
				return;
			}
			// The server returns song metadata, including the media URL, for the action's
			// parameters.
			JSONObject res = JsonReader.readJsonFromUrl ( Model.getInstance ().rockolaURL+Model.getInstance ().API_URL+"token="+Model.getInstance ().token+"&action=getOffLineSong"+action.getActionUrl (), true );
			if (res!=null) { 
				// A reply whose status is not "success" falls through with no skip, log or status
				// change.
				if ( res.get ( "status" ).toString ().equals ( "success" ) ) {
					Song song = createSong ( res );
					// The duration is stored before the id check below, so it is written even when
					// the check then fails.
					db.updateSongDuration ( song.getId(), song.getDuration () );
					// The action's params must be the song id as text: params "42" with a returned
					// id of 42 goes on to download 42.rck; any other id skips the action.
					if ( !action.getActionParams ().equals ( Integer.toString ( song.getId () ) ) ) {
						if ( Utils.log ( "ActionExecuter" ) ) {
							Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":  song download error" );
						}
						skipActionAndContinue  ( action );
					} else {
						String songDownloadUrl = song.getMediaURL();
						String fileName = song.getId()+".rck";
						boolean success = Model.getInstance ().global.donwloadFile(songDownloadUrl, fileName , true);
						if ( success ) {
							onSongDownloadSuccess ( song.getId(), fileName );
							this.status= ActionExecuter.StationStatusRunning;
							deleteActionAndContinue ( action );
						} else {
							if ( Utils.log ( "ActionExecuter" ) ) {
								Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":  file download error" );
							}
							skipActionAndContinue  ( action );
						}
					}
				}
			} else {
				skipActionAndContinue  ( action );
			}
		} else if ( action.getActionType () == Action.ACTION_TYPE_COVER_DOWNLOAD ) {
			if ( Utils.log ( "ActionExecuter" ) ) {
				Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":  trying to execute album download" );
			}
			if ( Model.getInstance().global.fileDownloadIsAllowedBySystem() == false ) {
				status=ActionExecuter.StationStatusStoppedNotEnoughConnectivity;
				skipActionAndContinue ( action );
				return;
			}
			// An empty or null params value means the song has no cover, and the action is
			// skipped.
			String songIdS = action.getActionParams ();
		
			if ( songIdS != null && !songIdS.equals ( "" ) ) {
				int songId = Integer.parseInt ( songIdS );
				String coverDownloadUrl = action.getActionUrl ();
				String fileName = songId + ".jpgrck";
			
				boolean success = Model.getInstance().global.donwloadFile(coverDownloadUrl, fileName , false );
				if ( success ) {
					db.updateSongAlbumFilePath ( songId, fileName ,true );
					this.status= ActionExecuter.StationStatusRunning;
					deleteActionAndContinue ( action );
				} else {
					if ( Utils.log ( "ActionExecuter" ) ) {
						Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":  file download error" );
					}
					skipActionAndContinue  ( action );
				}
			} else {
				if ( Utils.log ( "ActionExecuter" ) ) {
					Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":  no cover" );
				}
				skipActionAndContinue ( action );
			}
		} else if ( action.getActionType () == Action.ACTION_TYPE_STATION_IMAGE_DOWNLOAD )  {
			if ( Utils.log ( "ActionExecuter" ) ) {
				Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":  trying to execute station image download" );
			}
			if ( Model.getInstance().global.fileDownloadIsAllowedBySystem() == false ) {
				status=ActionExecuter.StationStatusStoppedNotEnoughConnectivity;
				skipActionAndContinue ( action );
				return;
			}
			String imageDownloadUrl = action.getActionUrl ();
			// The file is named after the action's station id, while the database row updated
			// below is this executer's station.
			String fileName = "s-"+action.getActionStationId()+".jpgrck";
			boolean success = Model.getInstance().global.donwloadFile(imageDownloadUrl, fileName , false);
			if ( success ) {
				db.updateStationSetImageFilePath ( stationId, fileName , true );
				this.status= ActionExecuter.StationStatusRunning;
				deleteActionAndContinue ( action );
			} else {
				if ( Utils.log ( "ActionExecuter" ) ) {
					Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+":  file download error" );
				}
				skipActionAndContinue  ( action );
			}
		}  else if ( action.getActionType () == Action.ACTION_TYPE_CACHED_STATION_IMAGE_DOWNLOAD ) {
			if ( Utils.log ( "ActionExecuter" ) ) {
				Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+": trying to execute cached station image download" );
			}
			
			// params must hold a numeric station id, and the same text names the file, for example
			// "7" gives "s-7.jpgrck".
			int cachedStationId = Integer.parseInt ( action.getActionParams () );
			String fileDownloadUrl = action.getActionUrl ();
			String fileName = "s-"+action.getActionParams ()+".jpgrck";
			
			boolean success = Model.getInstance().global.donwloadFile(fileDownloadUrl, fileName , false);
			if ( success ) {
				if ( Utils.log ( "ActionExecuter" ) ) {
					Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+": file download success" );
				}
				db.updateCachedStationImageFilePath ( cachedStationId, fileName , true );
				this.status= ActionExecuter.StationStatusRunning;
				deleteActionAndContinue ( action );
			} else {
				if ( Utils.log ( "ActionExecuter" ) ) {
					Log.i ( "ActionExecuter" , "Station :"+stationId + " executeFileDownloadAction "+action.getActionId ()+": file download error" );
				}
				// A failure is not retried: the path is cleared and the action deleted, unlike the
				// other download types.
				db.updateCachedStationImageFilePath ( cachedStationId, "", false );
				deleteActionAndContinue  ( action );
			}
			
		} else {
			skipActionAndContinue( action );
		}
	}

	/**
	 * Records the file for the song, marks the song active for this station, then marks the
	 * station's older songs inactive. The last two steps depend on setSongActive running first.
	 */
	private void onSongDownloadSuccess ( int id, String fileName ) {
		DatabaseService db = Model.getInstance ().global.getDatabaseService ();
		db.updateSongFilePath ( id , fileName , true );
		
		db.setSongActive(id , stationId );
		
		db.setOldSongInactiveWithStationId(stationId);
		
		
		Utils.log ( "ActionExecuter" );
	}
	
	/**
	 * Reads result.song from the server reply. A missing key makes its getter throw JSONException,
	 * which ends the run in start.
	 */
	private Song createSong ( JSONObject result ) throws JSONException {
		
		JSONObject res = (JSONObject)(result ).get ( "result" );
		
		res = (JSONObject)res.get ( "song" );
		
		String albumName = res.getString ( "albumName" );
		boolean isNew = res.getBoolean ( "isNew" );
		boolean isHighlighted = res.getBoolean ( "isHighlighted" );
		int id = res.getInt ( "id" );
		int duration = res.getInt ( "duration" );
		String title = res.getString ( "title" );
		int level = res.getInt ( "level" );
		int artistId = res.getInt ( "artistId" );
		String mediaURL = res.getString ( "mediaURL" );
		int numLikes = res.getInt ( "numLikes" );
		// Not read from the reply; every downloaded song starts as not liked.
		boolean isLiked = false;
		String albumImagePath = res.getString ( "albumImagePath" );
		int year = res.getInt ( "year" );
		String artistName= res.getString ( "artistName" );
		 
		
		Song song = new Song ( albumName,isNew,isHighlighted,id,duration,title,level,artistId,mediaURL,numLikes,isLiked,albumImagePath,year,artistName);
		
		return song;
	}
	
	/**
	 * Always returns true; URL and IO exceptions from start are printed and swallowed here.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Runs on the UI thread after the run. It finds the first downloader with this station id,
	 * records the current time in milliseconds as the station's update time, removes it and
	 * broadcasts debug and station-downloaded events. Nothing happens when no entry matches.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		for ( int i=0;i<Model.getInstance ().stationDownloaders.size ();i++ ) {
			if ( this.stationId == Model.getInstance ().stationDownloaders.get ( i ).getStationId () ) {
				Date now = new Date();
				Model.getInstance ().global.getDatabaseService ().updateStationWithUpdate ( stationId, now.getTime () );
				// The break is needed because removing shifts later entries down, which would
				// throw off the index loop.
				Model.getInstance ().stationDownloaders.remove ( i );
				Intent intent = new Intent("fm.biit.biitfm.service.GlobalService.DEBUG");
		    	Model.getInstance ().global.sendBroadcast(intent);
		    	
		    	Intent downloaded = new Intent("fm.biit.biitfm.service.GlobalService.STATION_DOWNLOADED");
		    	Model.getInstance ().global.sendBroadcast(downloaded);
				break;
			}
		}
		super.onPostExecute(result);
	}
	
	
	/**
	 * When Utils.insNumber accepts the argument it is cast to Integer and compared to stationId,
	 * so an executer for station 7 equals 7. Otherwise the inherited identity equality applies.
	 */
	@Override
	public boolean equals(Object station) {
        return Utils.insNumber(station) ? (Integer)station == stationId : super.equals(station);
    }
	
	/**
	 * values[0] is the percentage from start; it is broadcast together with this station's id.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		Intent event = new Intent("fm.biit.biitfm.service.GlobalService.PROGRESS_UPDATE");
		event.putExtra ( "progress" , values[0] );
		event.putExtra ( "stationId" , stationId );
    	Model.getInstance ().global.sendBroadcast(event);
		
		super.onProgressUpdate(values);
	}

	/**
	 * Only sets the flag. The action in progress finishes, and the run ends at the check on the
	 * next pass.
	 */
	public void stop() {
		forceStop = true;
	}
	
}
