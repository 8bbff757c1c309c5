/*
 * Runs a station's queued actions one at a time on the calling thread. start() takes the shared
 * Model lock and reads actions from the DatabaseService until none is returned or a stop is seen,
 * then dispatches each one through executeAction to either a server request or a file download.
 * Handlers report their outcome in the shared status field. Finished actions are removed through
 * deleteActionAndContinue, while skipActionAndContinue only logs and leaves the action stored.
 * Progress is broadcast after each action, and end() runs in the finally block, dropping this
 * executor from Model.stationDownloaders and broadcasting completion.
 */
package fm.rockola.rockolafm.util;

import android.content.Intent;
import android.util.Log;

import fm.rockola.rockolafm.modelo.Action;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.service.DatabaseService;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class SincronusActionExecuter {
	/**
	 * Selects which station's actions are read, and is the key that end() and equals() match on.
	 */
	int stationId;

	public final static int StationStatusWaiting = 0;
	public final static int StationStatusRunning = 1;
	public final static int StationStatusFinished = 2;
	public final static int StationStatusNoActionExecuter = -2;
	public final static int StationStatusStoppedUntilNextRetry = 3;
	public final static int StationStatusFinishedWithErrors = 4;

	/**
	 * Codes in the 400 range record why a run stopped; start() itself only ever returns early with
	 * StoppedForced.
	 */
	public final static int StationStatusStoppedForced = 400;
	public final static int StationStatusStoppedNoReachability = 401;
	public final static int StationStatusStoppedNotEnoughDisk = 402;
	public final static int StationStatusStoppedNotEnoughConnectivity = 403;

	public final static int StationStatusOnline = 500;

	/**
	 * Each handler overwrites this with its latest outcome, and start() reads it before every
	 * action, so a StoppedNoReachability left by one action ends the run at the next.
	 */
	int status;

	boolean runing;
	/**
	 * actualAction counts loop iterations and totalActions is the count taken before the loop;
	 * publishProgress gets the percentage they give.
	 */
	int actualAction;
	int totalActions;
	/**
	 * Volatile, so a write made by stop() on another thread is visible to the running loop, which
	 * checks it before each action.
	 */
	volatile boolean forceStop;

	public SincronusActionExecuter(int stationId) {
		if (Utils.log("ActionExecuter")) {
			Log.i("ActionExecuter", "ActionExecuter creado con stationId: " + stationId);
		}
		this.stationId = stationId;

		setStatus(StationStatusWaiting);
		setRuning(false);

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

	/*
	 * Ejecuta en orden las acciones pendientes de la estación hasta que no
	 * queden más o se detenga la ejecución, y al terminar notifica el fin.
	 */
	public void start() throws MalformedURLException, IOException {

		setRuning(true);
		// Held for the whole loop and released however it ends.
		Model.getInstance().lockAcquire();
		if (Utils.log("ActionExecuter")) {
			Log.i("ActionExecuter", stationId + " started");
		}

		// Cleared here so that a stop() from an earlier run does not end this one.
		forceStop = false;

		DatabaseService db = Model.getInstance().global.getDatabaseService();

		// Counted once before the loop and never refreshed, so progress is measured against the
		// queue size at start.
		totalActions = db.getCountActions(stationId);
		actualAction = 0;

		db.resetAllActionsWithStationId(stationId);

		try {

			Action nextAction = db.getNextActionWithStationId(stationId);
			while (nextAction != null) {
				actualAction++;

				// A reachability stop left by the previous iteration is turned into StoppedForced
				// here, and the return still passes through the finally block.
				if (forceStop || status == StationStatusStoppedNoReachability) {
					setStatus(StationStatusStoppedForced);
					if (Utils.log("ActionExecuter")) {
						Log.i("ActionExecuter", stationId + " : executeNext: stopped forced by invoker");
					}

					return;
				} else {
					if (Utils.log("ActionExecuter")) {
						Log.i("ActionExecuter", "tipo " + nextAction.getActionType() + " ");
					}
					if (Utils.log("ActionExecuter")) {
						Log.i("ActionExecuter", "Station: " + stationId + "executeNext: action: " + nextAction.getActionId());
					}

					// When offline the action is not attempted and its try count is not raised;
					// the status set in the else branch stops the loop at the next action, if one
					// is returned.
					if (Utils.isConnected()) {

						// The try count is raised in the database and in memory before executing,
						// so the attempt is recorded even if executeAction throws.
						db.updateActionWithId(nextAction.getActionId(), nextAction.getActionTries() + 1);
						nextAction.setActionTries(nextAction.getActionTries() + 1);
						executeAction(nextAction);
					} else {
						setStatus(StationStatusStoppedNoReachability);
						if (Utils.log("ActionExecuter")) {
							Log.i("ActionExecuter", "Station :" + stationId + " executeNext: stopped because there is no connection");
						}
					}

					if (totalActions != 0) {
						// Integer division happens before Math.round: with 3 of 8 actions done,
						// 300 / 8 gives 37. The zero check guards that division.
						publishProgress(Math.round(actualAction * 100 / totalActions));
					}

					// A skipped action is not removed here, so whether it is returned again
					// depends on the database query.
					nextAction = db.getNextActionWithStationId(stationId);
				}
			}
			if (Utils.log("ActionExecuter")) {
				Log.i("ActionExecuter", "Station :" + stationId + " executeNext: stopped because there is no Actions");
			}

		} catch (JSONException e) {
			// A JSON error ends the run with FinishedWithErrors, while IOException and
			// MalformedURLException propagate to the caller. In every case the finally block
			// releases the lock and calls end().
			e.printStackTrace();
			setStatus(StationStatusFinishedWithErrors);
		} finally {
			Model.getInstance().releaseAcquire();

			end();
		}
	}

	/**
	 * Checks connectivity again and routes the action by type. It changes nothing when offline
	 * except setting StoppedNoReachability.
	 */
	private void executeAction(Action action) throws JSONException, MalformedURLException, IOException {

		if (Utils.isConnected()) {
			if (Utils.log("ActionExecuter")) {
				Log.i("ActionExecuter", "Station :" + stationId + " executeAction " + action.getActionId() + ": executing type " + action.getActionType());
			}
			// The five download types all go to executeFileDownloadAction. A type that matches
			// neither this branch nor the two below is ignored, with no log or status change.
			if (action.getActionType() == Action.ACTION_TYPE_COVER_DOWNLOAD || action.getActionType() == Action.ACTION_TYPE_SONG_DOWNLOAD || action.getActionType() == Action.ACTION_TYPE_AUDIOSENSE_DOWNLOAD || action.getActionType() == Action.ACTION_TYPE_STATION_IMAGE_DOWNLOAD || action.getActionType() == Action.ACTION_TYPE_CACHED_STATION_IMAGE_DOWNLOAD) {
				executeFileDownloadAction(action);
			} else {
				if (action.getActionType() == Action.ACTION_TYPE_SERVER_REQUEST) {
					executeServerRequestAction(action);
				} else {
					// Notification actions are only logged and stay stored.
					if (action.getActionType() == Action.ACTION_TYPE_LAUNCH_NOTIFICATION) {
						skipActionAndContinue(action);
					}
				}

			}
		} else {
			setStatus(StationStatusStoppedNoReachability);
			if (Utils.log("ActionExecuter")) {
				Log.i("ActionExecuter", "Station :" + stationId + " executeAction: stopped because there is no connection");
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
	 * Sends the action's request to the server and deletes the action only on a "success" reply.
	 * Every other outcome leaves it stored, and only the connectivity case also changes the
	 * status.
	 */
	private void executeServerRequestAction(Action action) throws JSONException, MalformedURLException, IOException {
		if (Utils.log("ActionExecuter")) {
			Log.i("ActionExecuter", "Station :" + stationId + " executeServerRequestAction " + action.getActionId() + ":  trying to execute action");
		}
		// The action's precondition is a minimum network level: a current level below it skips the
		// action and sets StoppedNotEnoughConnectivity.
		if (NetworkStatus.getValue(Model.getInstance().networkStatus) >= action.getActionPrecondition()) {
			// The action URL is appended directly after the token, with no separator added here.
			JSONObject res = JsonReader.readJsonFromUrl(Model.getInstance().rockolaURL + Model.getInstance().API_URL + "token=" + Model.getInstance().token + action.getActionUrl(), false);

			if (res != null) {
				// A reply without a status key makes get throw JSONException, which start() turns
				// into FinishedWithErrors.
				if (res.get("status").toString().equals("success")) {
					if (Utils.log("ActionExecuter")) {
						Log.i("ActionExecuter", "Station :" + stationId + " executeServerRequestAction " + action.getActionId() + ": action execution success");
					}
					setStatus(StationStatusRunning);
					deleteActionAndContinue(action);
					skipActionAndContinue(action);
				} else {
					Log.e("ActionExecuter", "Station :" + stationId + " executeServerRequestAction " + action.getActionId() + ": action execution error");

					skipActionAndContinue(action);
				}
			} else {
				Log.e("ActionExecuter", "Station :" + stationId + " executeServerRequestAction " + action.getActionId() + ": action execution error");

				skipActionAndContinue(action);
			}
		} else {
			Log.e("ActionExecuter", "Station :" + stationId + " executeServerRequestAction " + action.getActionId() + ": action skipped because there is not enough connectivity");
			setStatus(StationStatusStoppedNotEnoughConnectivity);
			skipActionAndContinue(action);
		}
	}

	/**
	 * Only logs; the action stays in the database and the status is untouched.
	 */
	public void skipActionAndContinue(Action action) throws JSONException {

		if (Utils.log("ActionExecuter")) {
			Log.i("ActionExecuter", "ActionExecuter id: " + stationId + ": skipActionAndContinue " + action.getActionId());
		}

	}

	/**
	 * Logs through skipActionAndContinue, then removes the action from the database so it is
	 * finished for good.
	 */
	public void deleteActionAndContinue(Action action) throws JSONException {

		this.skipActionAndContinue(action);
		DatabaseService db = Model.getInstance().global.getDatabaseService();
		if (Utils.log("ActionExecuter")) {
			Log.i("ActionExecuter", "ActionExecuter id: " + stationId + ": deleteActionAndContinue " + action.getActionId());
		}
		db.removeActionWithId(action.getActionId());

	}

	/**
	 * Handles the five download types; space is checked first, then each type builds a local file
	 * name, downloads it and records the path on success.
	 */
	private void executeFileDownloadAction(Action action) throws JSONException, MalformedURLException, IOException {

		DatabaseService db = Model.getInstance().global.getDatabaseService();
		if (Utils.log("ActionExecuter")) {
			Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ": trying to execute action");
		}

		// Below 5.0 as reported by getFreeFileSystemSize, nothing is downloaded and the status
		// becomes StoppedNotEnoughDisk.
		if (Model.getInstance().global.getStorageService().getFreeFileSystemSize() < 5.0F) {
			if (Utils.log("ActionExecuter")) {
				Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ":   not enough disk space");
			}
			setStatus(StationStatusStoppedNotEnoughDisk);
			skipActionAndContinue(action);
		} else {

			if (action.getActionType() == Action.ACTION_TYPE_SONG_DOWNLOAD) {
				/*
				 * Los parámetros para la descarga se encuentran en el
				 * ActionURL de la propia acción
				 */
				if (Utils.log("ActionExecuter")) {
					Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ":  trying to execute song download");
				}

				if (!Model.getInstance().global.fileDownloadIsAllowedBySystem()) {
					setStatus(StationStatusStoppedNotEnoughConnectivity);
					skipActionAndContinue(action);
				} else {
					// Asks the server for the offline song's details, passing the action URL as
					// extra query parameters.
					JSONObject res = JsonReader.readJsonFromUrl(Model.getInstance().rockolaURL + Model.getInstance().API_URL + "token=" + Model.getInstance().token + "&action=getOffLineSong" + action.getActionUrl(), true);

					if (res != null) {
						// A reply whose status is not "success" falls through with no log, no
						// status change and the action left stored.
						if (res.get("status").toString().equals("success")) {
							Song song = createSong(res);
							// The duration is stored before the id check below, so it is written
							// even when that check fails.
							db.updateSongDuration(song.getId(), song.getDuration());

							// The action's params must be the requested song id: params "42" with
							// a server song id of 42 proceeds to the download, and any other id
							// skips the action.
							if (!action.getActionParams().equals(Integer.toString(song.getId()))) {
								if (Utils.log("ActionExecuter")) {
									Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ":  song download error");
								}
								skipActionAndContinue(action);
							} else {

								String songDownloadUrl = song.getMediaURL();

								// The downloaded file is named after the song id, e.g. 42 becomes
								// "42.rck".
								String fileName = song.getId() + ".rck";

								boolean success = Model.getInstance().global.donwloadFile(songDownloadUrl, fileName, true);

								if (success) {
									// The song's file path and active flags are recorded before
									// the action is deleted.
									onSongDownloadSuccess(song.getId(), fileName);
									setStatus(StationStatusRunning);
									deleteActionAndContinue(action);
								} else {
									if (Utils.log("ActionExecuter")) {
										Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ":  file download error");
									}
									skipActionAndContinue(action);
								}

							}
						}
					} else {
						skipActionAndContinue(action);
					}
				}

			} else {
				if (action.getActionType() == Action.ACTION_TYPE_COVER_DOWNLOAD) {

					if (Utils.log("ActionExecuter")) {
						Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ":  trying to execute album download");
					}
					if (!Model.getInstance().global.fileDownloadIsAllowedBySystem()) {
						setStatus(StationStatusStoppedNotEnoughConnectivity);
						skipActionAndContinue(action);
					} else {
						String songIdS = action.getActionParams();
						// A null or empty param means there is no cover, so the action is skipped.
						// A non-numeric param makes parseInt throw NumberFormatException, which
						// leaves start() through its finally block.
						if (songIdS != null && !songIdS.equals("")) {
							int songId = Integer.parseInt(songIdS);
							String coverDownloadUrl = action.getActionUrl();
							String fileName = songId + ".jpgrck";

							boolean success = Model.getInstance().global.donwloadFile(coverDownloadUrl, fileName, false);

							if (success) {
								db.updateSongAlbumFilePath(songId, fileName, true);

								setStatus(StationStatusRunning);
								deleteActionAndContinue(action);
							} else {
								if (Utils.log("ActionExecuter")) {
									Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ":  file download error");
								}
								skipActionAndContinue(action);
							}
						} else {
							if (Utils.log("ActionExecuter")) {
								Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ":  no cover");
							}
							skipActionAndContinue(action);
						}
					}
				} else {
					if (action.getActionType() == Action.ACTION_TYPE_STATION_IMAGE_DOWNLOAD) {

						if (Utils.log("ActionExecuter")) {
							Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ":  trying to execute station image download");
						}
						if (!Model.getInstance().global.fileDownloadIsAllowedBySystem()) {
							setStatus(StationStatusStoppedNotEnoughConnectivity);
							skipActionAndContinue(action);
						} else {

							String imageDownloadUrl = action.getActionUrl();
							// Named after the action's station id, e.g. station 7 gives
							// "s-7.jpgrck".
							String fileName = "s-" + action.getActionStationId() + ".jpgrck";

							boolean success = Model.getInstance().global.donwloadFile(imageDownloadUrl, fileName, false);

							if (success) {
								db.updateStationSetImageFilePath(stationId, fileName, true);
								setStatus(StationStatusRunning);
								deleteActionAndContinue(action);
							} else {
								if (Utils.log("ActionExecuter")) {
									Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ":  file download error");
								}
								skipActionAndContinue(action);
							}
						}

					} else {
						if (action.getActionType() == Action.ACTION_TYPE_CACHED_STATION_IMAGE_DOWNLOAD) {
							if (Utils.log("ActionExecuter")) {
								Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ": trying to execute cached station image download");
							}
							// Unlike the other download types, this one does not consult
							// fileDownloadIsAllowedBySystem, and its params must parse as an
							// integer.
							int cachedStationId = Integer.parseInt(action.getActionParams());
							String fileDownloadUrl = action.getActionUrl();
							String fileName = "s-" + action.getActionParams() + ".jpgrck";

							boolean success = Model.getInstance().global.donwloadFile(fileDownloadUrl, fileName, false);
							if (success) {
								if (Utils.log("ActionExecuter")) {
									Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ": file download success");
								}
								db.updateCachedStationImageFilePath(cachedStationId, fileName, true);
								setStatus(StationStatusRunning);
								deleteActionAndContinue(action);
							} else {
								if (Utils.log("ActionExecuter")) {
									Log.i("ActionExecuter", "Station :" + stationId + " executeFileDownloadAction " + action.getActionId() + ": file download error");
								}
								// On failure the stored path is cleared and the action is deleted
								// anyway, so it is not attempted again.
								db.updateCachedStationImageFilePath(cachedStationId, "", false);
								deleteActionAndContinue(action);
							}
						} else {
							skipActionAndContinue(action);
						}
					}
				}
			}

		}
	}

	/**
	 * Records the song's downloaded file, marks it active for this station, then calls the
	 * database to set the station's old songs inactive, in that order.
	 */
	private void onSongDownloadSuccess(int id, String fileName) {
		DatabaseService db = Model.getInstance().global.getDatabaseService();

		db.updateSongFilePath(id, fileName, true);
		db.setSongActive(id, stationId);
		db.setOldSongInactiveWithStationId(stationId);

		Utils.log("ActionExecuter");

	}

	/**
	 * Reads result.song from the reply. A missing key or wrong type makes the org.json getters
	 * throw JSONException.
	 */
	private Song createSong(JSONObject result) throws JSONException {
		JSONObject res = (JSONObject) result.get("result");
		res = (JSONObject) res.get("song");

		String albumName = res.getString("albumName");
		boolean isNew = res.getBoolean("isNew");
		boolean isHighlighted = res.getBoolean("isHighlighted");
		int id = res.getInt("id");
		int duration = res.getInt("duration");
		String title = res.getString("title");
		int level = res.getInt("level");
		int artistId = res.getInt("artistId");
		String mediaURL = res.getString("mediaURL");
		int numLikes = res.getInt("numLikes");
		// The reply is not read for a like state, so every song built here starts unliked.
		boolean isLiked = false;
		String albumImagePath = res.getString("albumImagePath");
		int year = res.getInt("year");
		String artistName = res.getString("artistName");

		Song song = new Song(albumName, isNew, isHighlighted, id, duration, title, level, artistId, mediaURL, numLikes, isLiked, albumImagePath, year, artistName);

		return song;
	}

	// MANAGE QUEUE ***************************************************
	protected void end() {

		// Removes only the first downloader with this station id. The broadcast is sent only when
		// such an entry was found and removed.
		for (int i = 0; i < Model.getInstance().stationDownloaders.size(); i++) {
			if (this.stationId == Model.getInstance().stationDownloaders.get(i).getStationId()) {
				Model.getInstance().stationDownloaders.remove(i);
				Intent event = new Intent("fm.biit.biitfm.service.GlobalService.STATION_DOWNLOADED");
				Model.getInstance().global.sendBroadcast(event);
				break;
			}
		}
	}

	@Override
	public boolean equals(Object station) {
		// A number argument is compared with stationId, so an executor equals the Integer of its
		// own station; any other argument uses Object identity.
		if (Utils.insNumber(station))
			return ((Integer) station).intValue() == this.stationId;
		else
			return super.equals(station);
	}

	/**
	 * Broadcasts the percentage together with the station id, so listeners can tell which station
	 * it belongs to.
	 */
	protected void publishProgress(int progress) {

		Intent event = new Intent("fm.biit.biitfm.service.GlobalService.PROGRESS_UPDATE");
		event.putExtra("progress", progress);
		event.putExtra("stationId", stationId);
		Model.getInstance().global.sendBroadcast(event);
	}

	/**
	 * Only sets the flag; the run stops when start() next checks it, which happens after the
	 * current action finishes.
	 */
	public void stop() {
		forceStop = true;
	}
}
