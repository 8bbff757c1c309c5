package fm.rockola.rockolafm.activity.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fm.rockola.R;
import fm.rockola.billing.Payment;
import fm.rockola.rockolafm.activity.promotions.CodesAndFriends;
import fm.rockola.rockolafm.activity.tab.Config2;
import fm.rockola.rockolafm.activity.tab.Recomended2;
import fm.rockola.rockolafm.base.BaseApplication;
import fm.rockola.rockolafm.base.ResetBaseActivity;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.modelo.Slot;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.modelo.VolatileStation;
import fm.rockola.rockolafm.service.BiitAPIService;
import fm.rockola.rockolafm.service.DatabaseService;
import fm.rockola.rockolafm.social.Facebook.BaseDialogListener;
import fm.rockola.rockolafm.social.Facebook.SessionStore;
import fm.rockola.rockolafm.social.Twitter.PrepareRequestTokenActivity;
import fm.rockola.rockolafm.social.Twitter.TwitterUtils;
import fm.rockola.rockolafm.util.SafeViewFlipper;
import fm.rockola.rockolafm.util.SongSkipControl;
import fm.rockola.rockolafm.util.Utils;
import fm.rockola.rockolafm.view.LoaderImageView;
import fm.rockola.rockolafm.view.NovecentoButton;
import fm.rockola.rockolafm.view.NovecentoTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The activity keeps its own copy of only a little UI state (flipper face, readiness, song
 * timing). Everything about which slot, station and song is current is read from
 * Model.getInstance() each time it is needed, so it must already be set up before these handlers
 * run.
 */
public class FavoritesPlayer extends ResetBaseActivity {
	/**
	 * True while the flipper shows child 0. flip toggles it, and several handlers reset it to true
	 * together with setDisplayedChild(0) and the left bubble and share images, so the field, the
	 * flipper and the two icons stay in step.
	 */
	boolean firstFace = true;
	SafeViewFlipper flipper;
	/**
	 * s_right and s_left animate a flip away from the first face; s_dright and s_dleft animate the
	 * flip back. flip swaps the pair after each flip.
	 */
	Animation s_right, s_left, s_dright, s_dleft;
	/**
	 * Set from the "ad" extra of SONG_LOADED. While it is true, readyNotReady locks the controls
	 * even when it is asked to unlock them.
	 */
	boolean isAd;
	
	RelativeLayout artistLayout, mixLayout;
	ProgressBar noLogin;
	NovecentoButton botonaco, noLike, dislike;
	NovecentoTextView textArtist, textSimilar, textMix, inactiveArtistText, inactiveRelatedText;
	Button buttonIsOffline;
	ArrayList<ImageButton> buttons;
	ImageButton slot1, slot2, slot3, slot4, slot5;
	RelativeLayout shadow1, shadow2, shadow3, shadow4, shadow5;
	RelativeLayout expired2,expired3,expired4,expired5;
	
	/**
	 * The readiness this screen last recorded. savePlayer stores it under "Ready" and loadPlayer
	 * reads it back, with false when nothing was stored.
	 */
	boolean ready;
	/**
	 * Percent of the current song already played, worked out by reloadProgress. next() compares it
	 * with 30 to count the skip as quick or other.
	 */
	double actualSongPercent;
	GestureDetector mGestureDetector;
	RelativeLayout playerActive, playerInactive, playerNewSlot;
	RelativeLayout loading, opinionLayout, isLikedLayout, downloadBar;
	/**
	 * Both values are in milliseconds: getTime divides by 1000. timeTotal comes from the song
	 * duration in playSong, and timeActual from the elapsedTime extra of EVENT_SONG_PROGRESS.
	 */
	int timeTotal, timeActual;
	ImageView logo;
	final String TAG="FavoritesPlayer";
	NovecentoButton tabCentral;
	FrameLayout loadingContainer;
	/**
	 * Screen width in pixels, read once in onCreate. setProgressBar uses it as the full length of
	 * the download bar.
	 */
	int widthPixels;
	boolean mix;
	
	// Twitter
	private final Handler mTwitterHandler = new Handler();
	/**
	 * Posted to mTwitterHandler from sendTweet's worker thread. That handler was created on the
	 * main thread when the activity was built, so the toast is shown from the main thread.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			String msg=getString(R.string.publicar_twitter_enviado);
			Toast.makeText(getBaseContext(), msg,
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Binds every view to a field and hides the panels that slotSelected turns on later. Nothing
	 * here depends on the services being up; slot images and player state are filled in from
	 * onResume and onPostResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_player);
        // The screen is locked to portrait, so widthPixels read below stays the width that
        // setProgressBar works with.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		widthPixels = metrics.widthPixels;
		
		// Marks on the shared model that this favorites player has been opened.
		Model.getInstance().thereIsFav = true;

		artistLayout = (RelativeLayout) findViewById(R.id.ArtistLayout);
		inactiveArtistText = (NovecentoTextView) findViewById(R.id.InactiveArtistText);
		inactiveRelatedText = (NovecentoTextView) findViewById(R.id.InactiveRelatedText);

		mixLayout = (RelativeLayout) findViewById(R.id.MixLayout);

		textArtist = (NovecentoTextView) findViewById(R.id.textArtist);
		textSimilar = (NovecentoTextView) findViewById(R.id.textSimilar);
		textMix = (NovecentoTextView) findViewById(R.id.textMix);

		noLike = (NovecentoButton) findViewById(R.id.noLike);
		buttonIsOffline = (Button) findViewById(R.id.buttonIsOffline);
		
		// The offline button, the artist panel and the mix panel stay hidden until slotSelected
		// decides what the chosen slot needs.
		buttonIsOffline.setVisibility(View.GONE);

		artistLayout.setVisibility(View.GONE);
		mixLayout.setVisibility(View.GONE);

		logo = (ImageView) findViewById(R.id.whiteBiitLogo);

		botonaco = (NovecentoButton) findViewById(R.id.botonacoButton);
		noLogin = (ProgressBar) findViewById(R.id.noLogin);

		if (Utils.log("Player")) {
			Log.i("Player", "restore fb ID on create"
					+ Model.getInstance().mFacebook);
		}
		// Restore stored fb session
		if (Model.getInstance().mFacebook != null) {
			SessionStore.restore(Model.getInstance().mFacebook,
					FavoritesPlayer.this);
		}

		flipper = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
		s_right = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		s_left = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		s_dright = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		s_dleft = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);

		// The first flip moves away from face 0, so the forward pair is installed now; flip
		// installs the other pair afterwards.
		flipper.setInAnimation(s_right);
		flipper.setOutAnimation(s_left);

		slot1 = (ImageButton) findViewById(R.id.buttonStation1);
		slot2 = (ImageButton) findViewById(R.id.buttonStation2);
		slot3 = (ImageButton) findViewById(R.id.buttonStation3);
		slot4 = (ImageButton) findViewById(R.id.buttonStation4);
		slot5 = (ImageButton) findViewById(R.id.buttonStation5);

		// List index i matches slot index i, so buttons.get(i) is the button for Model
		// slots.get(i). The list has five entries, so code that indexes it with a slot index
		// relies on there being at most five slots.
		buttons = new ArrayList<ImageButton>();

		buttons.add(slot1);
		buttons.add(slot2);
		buttons.add(slot3);
		buttons.add(slot4);
		buttons.add(slot5);

		shadow1 = (RelativeLayout) findViewById(R.id.shadow1);
		shadow2 = (RelativeLayout) findViewById(R.id.shadow2);
		shadow3 = (RelativeLayout) findViewById(R.id.shadow3);
		shadow4 = (RelativeLayout) findViewById(R.id.shadow4);
		shadow5 = (RelativeLayout) findViewById(R.id.shadow5);
		
		// There is no overlay for the first slot. The expired switches in onResume and the
		// receiver start at case 1, so slot 0 never shows an expired mark.
		expired2 = (RelativeLayout) findViewById(R.id.expired2);
		expired3 = (RelativeLayout) findViewById(R.id.expired3);
		expired4 = (RelativeLayout) findViewById(R.id.expired4);
		expired5 = (RelativeLayout) findViewById(R.id.expired5);

		
		downloadBar=(RelativeLayout) findViewById(R.id.downloadBar);
		loadingContainer=(FrameLayout) findViewById(R.id.downloadFrame);

		// PLAYER
		playerActive = (RelativeLayout) findViewById(R.id.PlayerActive);
		playerInactive = (RelativeLayout) findViewById(R.id.PlayerInactive);
		playerNewSlot = (RelativeLayout) findViewById(R.id.playerNewSlot);
		// Only playerInactive is left visible here. slotSelected later picks which one of the
		// three player panels shows.
		playerActive.setVisibility(View.GONE);
		playerNewSlot.setVisibility(View.GONE);

		bubble = (ImageView) findViewById(R.id.imageBubble);
		share = (ImageView) findViewById(R.id.imageDescription);

		play = (ImageButton) findViewById(R.id.PlayButton);
		next = (ImageButton) findViewById(R.id.NextButton);
		like = (NovecentoButton) findViewById(R.id.LikeButton);
		dislike = (NovecentoButton) findViewById(R.id.DislikeButton);

		loading = (RelativeLayout) findViewById(R.id.transparentLayout);

		opinionLayout = (RelativeLayout) findViewById(R.id.opinionLayout);
		isLikedLayout = (RelativeLayout) findViewById(R.id.isLikedLayout);

		song = (NovecentoTextView) findViewById(R.id.song);
		artist = (NovecentoTextView) findViewById(R.id.artist);
		album = (NovecentoTextView) findViewById(R.id.album);

		progress = (ProgressBar) findViewById(R.id.progressBar);

		cover = (LoaderImageView) findViewById(R.id.coverImage);

		song.setText("");
		artist.setText("");
		album.setText("");


		opinionLayout.setVisibility(View.GONE);
		isLikedLayout.setVisibility(View.GONE);

		tabCentral = (NovecentoButton) findViewById(R.id.button_tab_central);
		
		// The download frame is set to full width and zero height. setProgressBar later replaces
		// its child and gives that child its own width.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.FILL_PARENT, 0);
		
		loadingContainer.setLayoutParams(p);
	}
	

	/**
	 * FUNCIONES VARIAS
	 */

	public void flip(View view) {
		// Records an analytics event, then shows the next flipper child. Because firstFace is read
		// before it is toggled, the animation pair set here is the one used for the following
		// flip, which goes in the opposite direction.
		Model.getInstance().global.trackEvent("player", "change-buttons", "", 1);
		flipper.showNext();
		// When leaving the first face, the bubble points right and the share icon becomes the
		// opinion icon; returning restores the left bubble and the share icon.
		if (firstFace) {
			bubble.setImageResource(R.drawable.right_bubble);

			flipper.setInAnimation(s_dright);
			flipper.setOutAnimation(s_dleft);
			share.setImageResource(R.drawable.opinion);

		} else {
			bubble.setImageResource(R.drawable.left_bubble);
			flipper.setInAnimation(s_right);
			flipper.setOutAnimation(s_left);
			share.setImageResource(R.drawable.share);
		}
		firstFace = !firstFace;
	}

	/**
	 * Sends the like for the current song on a background task, because addLike can throw
	 * IOException. Errors are only printed. The confirmation dialog and the liked panel come from
	 * the receiver's SONG_LIKE branch, not from here.
	 */
	public void like(View view) throws JSONException, IOException
	{
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... args) {
				try {
					Model.getInstance().global.addLike(Model.getInstance().currentSong.getId());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();

	}

	/**
	 * Handles PROGRESS_UPDATE for one station. It acts only when that station is in the selected
	 * slot, so updates for other slots do not move the bar. The val argument is not read; the bar
	 * is rebuilt from the database in updateProgressBar, or drawn as full once the station counts
	 * as offline.
	 */
	private void ReloadProgressBar(int stationId, int val) {
		// The size check comes before slots.get(slotSelected), so a slotSelected past the end of
		// the list skips the update instead of throwing.
		if (Model.getInstance().slots != null && Model.getInstance().slots.size() > Model.getInstance().slotSelected) {
			if (stationId == Model.getInstance().slots.get(Model.getInstance().slotSelected).getStationId()) {
				if (!Utils.isStationOffline(stationId)) {
					int slotSelected = Model.getInstance().slotSelected;
					if (Model.getInstance().slots.size() > slotSelected && stationId == Model.getInstance().slots.get(slotSelected).getStationId()) {
						updateProgressBar(stationId);
					}
				} else {
					// A station that is already offline gets the completed icon and a full-width
					// bar with the second tile pattern. This matches the full branch of
					// setProgressBar.
					buttonIsOffline.setBackgroundResource(R.drawable.bt_offline_offlinecompleto);

					downloadBar = new RelativeLayout(this);
					loadingContainer.removeAllViews();
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					loadingContainer.addView(downloadBar, p);
					BitmapDrawable bgImage = (BitmapDrawable) getResources().getDrawable(R.drawable.pattern_loading_2);
					bgImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					downloadBar.setBackgroundDrawable(bgImage);
				}
			}
		}
	}

	/**
	 * Sends the dislike on a background task. The receiver's SONG_DISLIKE branch shows the message
	 * and skips to the next song.
	 */
	public void dislike(View view) throws JSONException, IOException {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... args) {
				try {
					Model.getInstance().global.addDislike(Model.getInstance().currentSong.getId());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Removes the like on a background task. The receiver's SONG_NO_LIKE branch shows the message
	 * and turns the opinion panel back on.
	 */
	public void noLike(View view) throws JSONException, IOException {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... args) {
				try {
					Model.getInstance().global.removeLike(Model.getInstance().currentSong.getId());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Both results use integer division before being stored. For example, actual 45000 and
	 * timeTotal 180000 give 4500000 / 180000 = 25 percent, and with a bar max of 100 the bar moves
	 * to 25.
	 */
	private void reloadProgress(int actual) {

		int max = progress.getMax();
		// With no known duration (0), both the percent and the bar keep their old values instead
		// of dividing by zero.
		if (timeTotal != 0) {
			actualSongPercent = (actual * 100) / timeTotal;
			double progreso = (actual * max) / timeTotal;
			progress.setProgress((int) progreso);
		}
	}

	/**
	 * Remaining time in milliseconds, formatted as mm:ss. For example, timeTotal 180000 and actual
	 * 45000 leave 135000, which becomes "02:15".
	 */
	private String getLeftTime(int actual) {
		int left = (timeTotal - actual);
		return getTime(left);
	}

	/**
	 * Whole seconds are split into minutes by subtracting 60 repeatedly, and each part is
	 * zero-padded to two digits. For example, 65000 ms becomes "01:05", and 600000 ms becomes
	 * "10:00". Minutes above 99 simply print with more digits.
	 */
	private String getTime(int millis) {
		int sec = millis / 1000;
		int min = 0;
		while (sec >= 60) {
			min++;
			sec -= 60;
		}
		String time = "";

		if (min < 10) {
			time = "0";
		}
		time = time.concat(Integer.toString(min)).concat(":");

		if (sec < 10) {
			time = time.concat("0");
		}

		time = time.concat(Integer.toString(sec));

		return time;
	}

	/**
	 * Asks the global service for the next song and sets the controls from its answer. Allowed
	 * skips, with or without a warning, leave the controls locked until the next song is reported
	 * ready. A forbidden skip unlocks them and shows the limit dialog. An exception also unlocks
	 * them, because no song will arrive.
	 */
	private void nextSong(int skipType, boolean peticion) {
		if (Model.getInstance().currentVolatileStation != null) {

			// An empty origin station id closes the screen before Integer.parseInt below, which
			// would throw NumberFormatException on "".
			if (Model.getInstance().currentVolatileStation.getOriginStation().getStationId().equals("")) {
				finish();
				return;
			}

            int stationId=Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationId());
            // An online-only station cannot skip without a connection, so only the no-connection
            // alert is shown and the controls stay as they were.
            if(!Utils.isStationOffline(stationId) && !Utils.isConnected()){
                Utils.noConecctionAlert(this).show();
            }else{
                try {
                    SongSkipControl skipC=Model.getInstance().global.nextSong(skipType);
                    // The skip may be allowed, allowed with a warning, or forbidden. ready records
                    // the choice, and readyNotReady applies it.
                    if(skipC == SongSkipControl.SongSkipAllowedWithWarning)
                    {
                        ready=false;
                    }else if(skipC == SongSkipControl.SongSkipForbidden)
                    {
                        ready=true;
                        String msg1 = getString(R.string.global_error_llegasteallimite1);
                        String msg2 = getString(R.string.global_error_llegasteallimite2);

                        Utils.genericTitleDialog(this, msg1, msg2).show();
                    }else
                    {
                        ready=false;
                    }

                    readyNotReady(ready);

                } catch (JSONException e) {
                    // On failure no new song is coming, so the controls are unlocked again.
                    e.printStackTrace();
                    readyNotReady(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    readyNotReady(true);
                }
            }
		}
	}

	/**
	 * A simple message box that the back key cannot close; its single OK button closes it.
	 */
	public void dialog(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
				.setCancelable(false)
				.setNegativeButton(getString(R.string.global_Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Opens the codes and friends screen only when there is a connection; otherwise shows the
	 * shared no-connection alert.
	 */
	public void codigosamigos(View view) {
            if (Utils.isConnected()) {
                Intent i = new Intent(this, CodesAndFriends.class);
                startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            } else
                Utils.noConecctionAlert(this).show();

	}

	/**
	 * Saves the model and this screen's player state each time the activity stops. Because the
	 * receiver is unregistered here, broadcasts that arrive while the screen is stopped are not
	 * seen.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The shared Model is written before this screen's own fields so that both are stored even
		// if the activity is not resumed.
		Model.getInstance().saveModel(getBaseContext());
		
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// Any exception here is ignored so that savePlayer below still runs.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}

		if (Utils.log("Biit")) {
			Log.i("Biit", "Player activity parada");
		}

		savePlayer();
	}
	
	/**
	 * Resets two model flags, registers the receiver for every action it handles except song
	 * progress, and repaints the slot buttons. super.onResume is called last.
	 */
	@Override
	protected void onResume() {
		Model.getInstance().wasWizzard=false;
		Model.getInstance().forbidenListen=false;
		// finish() only asks for the activity to close; the rest of onResume still runs.
		if (Model.getInstance().pestañaBack) {
			
			finish();
		}
		// 0 percent makes setProgressBar draw an empty bar until the selected slot's real progress
		// is loaded.
		setProgressBar(0);
		
		if (Utils.log("Biit")) {
			Log.i("Biit", "Player.java resumido");
		}

		// Song progress is left out here. makeReady and EVENT_SONG_READY_TO_PLAY register it
		// separately, once a station is playing.
		IntentFilter filter=new IntentFilter();
		filter.addAction("fm.biit.biitfm.service.GlobalService.SONG_LOADED");
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATION_SET");
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATION_SET_SONG");
		filter.addAction("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED");
		filter.addAction("fm.biit.biitfm.service.GlobalService.LOGIN");
		filter.addAction("fm.biit.biitfm.service.playerservice.EVENT_SONG_READY_TO_PLAY");
		filter.addAction("fm.biit.biitfm.service.playerservice.EVENT_SONG_COMPLETE");
		filter.addAction("fm.biit.biitfm.action.APP_LOADED");		
		filter.addAction("fm.biit.biitfm.service.GlobalService.SONG_LIKE");
		filter.addAction("fm.biit.biitfm.service.GlobalService.SONG_NO_LIKE");
		filter.addAction("fm.biit.biitfm.service.GlobalService.SONG_DISLIKE");
		filter.addAction("fm.biit.biitfm.service.GlobalService.DEBUG");		
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATIONERROR");
		filter.addAction("fm.biit.biitfm.service.playerservice.EVENT_PAUSED");
		filter.addAction("fm.biit.biitfm.service.GlobalService.PROGRESS_UPDATE");
		registerReceiver(receiver, filter);
		
		// Every overlay and image is cleared first, so that slots removed since the last visit do
		// not keep old marks or pictures.
		expired2.setVisibility(View.GONE);
		expired3.setVisibility(View.GONE);
		expired4.setVisibility(View.GONE);
		expired5.setVisibility(View.GONE);
		
		for(int i=0 ; i< buttons.size();i++)
		{
			buttons.get(i).setImageBitmap(null);
		}

		// The loop reads the storage service through the shared global object, so it runs only
		// when Utils.serviceUp() is true. The receiver's SERVICES_CONNECTED branch calls onResume
		// again once the services are up.
		if (Utils.serviceUp()) {
			for (int i = 0; i < Model.getInstance().slots.size(); i++) {
				Slot slot = Model.getInstance().slots.get(i);
				int stationId = slot.getStationId();
				// Each slot image is stored under a name built from its station id; for example
				// station 42 is looked up as "s-42.jpgrck". If none is stored, the default artist
				// drawable is used.
				String fileName = "s-" + stationId + ".jpgrck";
				Bitmap bm = Model.getInstance().global.getStorageService().getOfflineImage(fileName);

				if (bm == null) {
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.artista_default);
				}

				// Only slots whose station id is above 0 get the image and the unselected artist
				// background. Empty slots keep a null image.
				if (Model.getInstance().slots.get(i).getStationId() > 0) {
					buttons.get(i).setImageBitmap(bm);
					buttons.get(i).setBackgroundResource(R.drawable.bg_player_tab_artist_of);
				}
				
				// Only isExpired is checked here, while the APP_LOADED handler also checks
				// isContentExpired. Index 0 has no overlay, so that switch starts at 1.
				if(slot.isExpired())
				{
					
					switch(i)
					{
					case 1:
						expired2.setVisibility(View.VISIBLE);
						break;
					case 2:
						expired3.setVisibility(View.VISIBLE);
						break;
					case 3:
						expired4.setVisibility(View.VISIBLE);
						break;
					case 4:
						expired5.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
			
			// usuario is false, so an out-of-range slotSelected falls back to slot 0 instead of
			// opening the purchase screen.
			slotSelected(Model.getInstance().slotSelected, false);
			
			// Coming back to the screen always shows the first face of the flipper, with its
			// matching icons.
			if(!firstFace)
			{
				firstFace = !firstFace;
				flipper.setDisplayedChild(0);
				bubble.setImageResource(R.drawable.left_bubble);
				share.setImageResource(R.drawable.share);

			}
			
		}
		
		super.onResume();
	}

	/**
	 * Runs after onResume has registered the receiver. It restores saved readiness and progress,
	 * then locks or unlocks the controls and redraws the current song.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (Utils.serviceUp()) {
			// An Intent extra "new" set to true means a freshly started player. Saved progress is
			// then not restored, and the controls start locked until a song is reported ready.
			Bundle bun = getIntent().getExtras();
			boolean nuevo = false;
			if (bun != null) {
				nuevo = bun.getBoolean("new", false);
			}

			// For a returning player, the saved progress comes back and the play button shows the
			// service's current state.
			if (nuevo) {
				loadPlayer(true);
			} else {
				loadPlayer(false);
				playImage();
			}
			// makeReady(true) also registers the song-progress action when a station is set, so
			// the bar follows playback right away.
			makeReady(!nuevo);
			// isAudioSense() is passed as reload's argument; reload does not read it.
			if (Model.getInstance().currentSong != null) {
				reload(Model.getInstance().global.getPlayerService().isAudioSense());
			}
		}
	}

	/**
	 * Compares stations by their numeric ids. Any null argument, or an origin station with an
	 * empty id, returns false before Integer.parseInt, which would throw on "". A non-numeric id
	 * in the list would throw NumberFormatException.
	 */
	public boolean hasInsideStation(List<Station> stations,
			VolatileStation station) {
		if (stations == null || station == null || station.getOriginStation().getStationId().equals("")) {
			return false;
		}
		
		// Linear scan that stops at the first match. For example, list ids "3","7" and an origin
		// id "7" give true.
		for (int i = 0; i < stations.size(); i++) {
			if (Integer.parseInt(stations.get(i).getStationId()) == Integer
					.parseInt(station.getOriginStation().getStationId()))
				return true;
		}
		return false;
	}

	/**
	 * Redraws the liked state and the song details, but only when both a current station and a
	 * current song exist.
	 */
	private void reload(boolean isAd) {
		if (Model.getInstance().currentVolatileStation != null) {
			Song currentSong = Model.getInstance().currentSong;
			if (currentSong != null) {

				if (currentSong.isLiked()) {
					makeItLiked(true);
				} else {
					makeItLiked(false);
				}

				playSong();
			}
		}
	}

	/**
	 * Writes the liked flag back into the current song as well. The opinion panel and the liked
	 * panel are always shown one at a time, so exactly one of them is visible after this call.
	 */
	private void makeItLiked(boolean liked) {
		if (liked) {
			Model.getInstance().currentSong.setLiked(true);
			opinionLayout.setVisibility(View.GONE);
			isLikedLayout.setVisibility(View.VISIBLE);
		} else {
			Model.getInstance().currentSong.setLiked(false);
			opinionLayout.setVisibility(View.VISIBLE);
			isLikedLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The progress action is registered only when ready is true and the model reports a station as
	 * set, so EVENT_SONG_PROGRESS reaches reloadProgress only after that. readyNotReady runs in
	 * every case.
	 */
	private void makeReady(boolean ready) {
		if (Model.getInstance().stationSet) {
			if(ready)
			{
				IntentFilter fil=new IntentFilter();
				fil.addAction("fm.biit.biitfm.service.playerservice.EVENT_SONG_PROGRESS");
				registerReceiver(receiver, fil);
			}
			
		}
		this.readyNotReady(ready);
	}

	/**
	 * Fills the song texts and timeTotal, then loads the cover. Sponsored stations show the
	 * station image instead of the album art. Offline mode reads the image from local storage;
	 * online mode hands the path to the cover view to load.
	 */
	private void playSong() {

		song.setText(Model.getInstance().currentSong.getTitle());
		artist.setText(Model.getInstance().currentSong.getArtistName());
		album.setText(Model.getInstance().currentSong.getAlbumName());
		timeTotal = Model.getInstance().currentSong.getDuration();
		Bitmap bitmap = null;

		// In offline mode, cover images come from the storage service by relative path; the view
		// receives null when nothing is stored.
		if (Model.getInstance().isOffline) {
			if (Integer.parseInt(Model.getInstance().currentVolatileStation
					.getOriginStation().getStationTypeId()) == Station.STATION_TYPE_SPONSORED)
				bitmap = Model
						.getInstance()
						.global
						.getStorageService()
						.getOfflineImage(
								Model.getInstance().currentVolatileStation
										.getOriginStation()
										.getImageRelativePath());
			else
				bitmap = Model
						.getInstance()
						.global
						.getStorageService()
						.getOfflineImage(
								Model.getInstance().currentSong
										.getAlbumImagePath());

			if (bitmap != null) {
				cover.setOfflineImage(this, bitmap);
			}else
			{
				cover.setOfflineImage(this, null);
			}
		} else {
			// Online, instantiate receives the same relative path, and loadImage fetches it.
			if (Integer.parseInt(Model.getInstance().currentVolatileStation
					.getOriginStation().getStationTypeId()) == Station.STATION_TYPE_SPONSORED) {
				cover.instantiate(this, Model.getInstance().currentVolatileStation
						.getOriginStation().getImageRelativePath(), 0, -1);

			} 
			else 
			{
				cover.instantiate(this, Model.getInstance().currentSong
						.getAlbumImagePath(), 0, -1);

			}
			if(Utils.log("COVER"))
				Log.w("COVER",Model.getInstance().currentSong.getAlbumImagePath());

			cover.loadImage();
		}
	}

	/**
	 * Locking makes next, like, dislike and noLike unclickable, shows the loading overlay and
	 * clears the cover. Play and pause stay usable. While isAd is true, a call with ready true
	 * still locks.
	 */
	private void readyNotReady(boolean ready) {
		if (!ready||isAd) {

			next.setClickable(false);
			like.setClickable(false);
			dislike.setClickable(false);
			noLike.setClickable(false);
			loading.setVisibility(View.VISIBLE);
			cover.clearImage();

		} else {

			// Unlocking undoes the lock but does not reload the cover; reload or playSong does
			// that.
			next.setClickable(true);
			like.setClickable(true);
			dislike.setClickable(true);
			noLike.setClickable(true);
			loading.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Shows the play icon while the service is not playing and the pause icon while it is. Nothing
	 * changes when the services are not up.
	 */
	public void playImage() {
		if(Utils.serviceUp()){
			
		
		if (!Model.getInstance().global.isPlaying()) {
			play.setImageResource(R.drawable.play_alta);
			play.setBackgroundResource(R.drawable.btn_custom_newyellow2);
		} else {
			
			play.setImageResource(R.drawable.pause_alta);
			play.setBackgroundResource(R.drawable.btn_custom_newgrey);
		}
		}
	}

	/**
	 * A true result from global.playOrPause is drawn with the play icon and yellow background, the
	 * same look playImage uses when nothing is playing. false gets the pause look.
	 */
	public void playOrPause(View view) {
		
		// Clears the model's audio-sense jump flag before every manual play or pause.
		Model.getInstance().wasAudioSenseJump=false;

			if(Model.getInstance().global.playOrPause(false))
			{
			
				play.setImageResource(R.drawable.play_alta);
				play.setBackgroundResource(R.drawable.btn_custom_newyellow2);
				
			}
			else
			{
				
				play.setImageResource(R.drawable.pause_alta);
				play.setBackgroundResource(R.drawable.btn_custom_newgrey);
			}

	}

	/**
	 * Manual skip. It needs either a connection or a station that can play offline. The skip is
	 * recorded in the local database and in analytics as quick or other before nextSong asks for
	 * the next song.
	 */
	public void next(View view) throws JSONException, IOException
	{
		if(Model.getInstance().currentVolatileStation != null)
		{
			// Integer.parseInt needs a numeric origin station id here; unlike nextSong, no
			// empty-id check comes first.
			int stationId=Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationId());
			boolean possible=Model.getInstance().global.getPlayerService().canPlayOffline(stationId);
			boolean connected=Utils.isConnected();
			if(connected || possible){
				// The controls are locked before the skip is requested. They are unlocked again by
				// EVENT_SONG_READY_TO_PLAY or STATIONERROR, or by nextSong when the skip is
				// forbidden or fails.
				makeReady(false);
				if (Model.getInstance().currentSong != null) {
					// More than 30 percent played counts as an "other" skip, anything else as a
					// quick skip. For example, 45 s into a 180 s song gives 25 percent, which is a
					// quick skip.
					if(actualSongPercent > 30)
					{
						Model.getInstance().global.getDatabaseService().updateSongIncrementOtherSkipsWhereSongId(Model.getInstance().currentSong.getId());
						Model.getInstance().global.trackEvent("other-skip", Model.getInstance().currentSong.getArtistName(), Model.getInstance().currentSong.getTitle(), 1);
					}
					else
					{
						Model.getInstance().global.getDatabaseService().updateSongIncrementQuickSkipsWhereSongId(Model.getInstance().currentSong.getId());
						Model.getInstance().global.trackEvent("quick-skip", Model.getInstance().currentSong.getArtistName(), Model.getInstance().currentSong.getTitle(), 1);
					}
					nextSong(BiitAPIService.SKIP_MANUAL, true);
				}
			}else
				Utils.noConecctionAlert(this).show();
		}

		
	}
	
	/**
	 * Writes readiness, the bar position and a remaining-time label to the "MyModel" preferences,
	 * together with the current station through the model. One commit stores all of them together.
	 */
	private void savePlayer() {
		SharedPreferences settings = getSharedPreferences("MyModel", MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("Ready", ready);
		editor.putInt("progress", progress.getProgress());

		// The label is the remaining time with a leading minus. For example, 135000 ms left gives
		// "-02:15". Labels of eight characters or more are replaced by "00:00".
		String secElapsed = "-" + getLeftTime(timeActual);
		String zero = "00:00";
		if (secElapsed.length() < 8)
			zero = secElapsed;

		editor.putString("secElapsed", zero);

		BaseApplication app=(BaseApplication) this.getApplication();

        // The application's model adds its volatile station to the same editor, so it is stored by
        // the commit below.
        app.getModel().saveVolatileStation(editor);

		editor.commit();
	}



	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	

	/**
	 * Reads back what savePlayer stored. ready falls back to false. The bar position is restored
	 * only for a returning player (create false); a new one keeps its current bar.
	 */
	private void loadPlayer(boolean create) {

		SharedPreferences settings = getSharedPreferences("MyModel", MODE_PRIVATE);

		ready = settings.getBoolean("Ready", false);

		if (!create) {
			progress.setProgress(settings.getInt("progress", 0));
		}
	}

	/**
	 * One receiver handles every action this screen listens for. Each branch is a separate if, but
	 * an intent has a single action, so at most one branch runs per broadcast.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Once the services are connected, the Facebook session is restored again, and
			// onResume is run again to paint the slots, which it skips while the services are
			// down. The controls are then unlocked.
			if (action.equals("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED")) {
				
				
				if (Utils.log("Player")) {
					Log.i("Player", "restore fb ID reconected"
							+ Model.getInstance().mFacebook);
				}
				// Restore stored fb session
				if (Model.getInstance().mFacebook != null) {
					SessionStore.restore(Model.getInstance().mFacebook,
							FavoritesPlayer.this);
				}
				
				onResume();
				
				readyNotReady(true);
				
			}
			// Repaints the slot buttons like onResume, but here a slot is also marked when only
			// its content has expired, and button backgrounds are left to slotSelected.
			if(action.equals("fm.biit.biitfm.action.APP_LOADED"))
			{
				setProgressBar(0);
				
				expired2.setVisibility(View.GONE);
				expired3.setVisibility(View.GONE);
				expired4.setVisibility(View.GONE);
				expired5.setVisibility(View.GONE);
				
				// Old images are cleared before repainting, as in onResume.
				for(int i=0 ; i< buttons.size();i++)
				{
					buttons.get(i).setImageBitmap(null);
				}
				
				if (Utils.serviceUp()) {

					for (int i = 0; i < Model.getInstance().slots.size(); i++) {

						Slot slot = Model.getInstance().slots.get(i);
						int stationId = slot.getStationId();
						String fileName = "s-" + stationId + ".jpgrck";
						Bitmap bm = Model.getInstance().global.getStorageService().getOfflineImage(fileName);


						if (bm == null) {
							bm = BitmapFactory.decodeResource(getResources(), R.drawable.artista_default);
						}

						// Empty slots (id 0 or below) keep a null image.
						if (Model.getInstance().slots.get(i).getStationId() > 0)
							buttons.get(i).setImageBitmap(bm);
						
						if(slot.isExpired() || slot.isContentExpired())
						{
							
							switch(i)
							{
							case 1:
								expired2.setVisibility(View.VISIBLE);
								break;
							case 2:
								expired3.setVisibility(View.VISIBLE);
								break;
							case 3:
								expired4.setVisibility(View.VISIBLE);
								break;
							case 4:
								expired5.setVisibility(View.VISIBLE);
								break;
							}
						}
					}
				}
				// This call runs even when the services are down, unlike the loop above.
				slotSelected(Model.getInstance().slotSelected, false);
				
			}
            // Analytics only: the play event records the network status and whether the station
            // can play offline, and trackSetStation records a page for the station.
            if(action.equals("fm.biit.biitfm.service.GlobalService.STATION_SET_SONG"))
            {
				if(Model.getInstance().currentVolatileStation != null)
				{
					int stationId=Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationId());
					boolean offline = Model.getInstance().global.getPlayerService().canPlayOffline(stationId);
					String mode = "online";
					if(offline)
						mode = "offline";
					
					String network = NetworkStatus.toString(Model.getInstance().networkStatus);
					
					Model.getInstance().global.trackEvent("play", network,mode,1);
					trackSetStation();
				}
            }
			// After login, the main button replaces the spinner that slotSelected shows when there
			// is no token and the station is online-only.
			if(action.equals("fm.biit.biitfm.service.GlobalService.LOGIN"))
			{
				
				botonaco.setVisibility(View.VISIBLE);
				noLogin.setVisibility(View.GONE);
				
			}
			// Only records whether the loaded song is an ad; readyNotReady reads this the next
			// time it runs.
			if(action.equals("fm.biit.biitfm.service.GlobalService.SONG_LOADED"))
			{
				isAd = intent.getBooleanExtra("ad", false);
				
			}
			
			// Shows the "param" text of a DEBUG broadcast in a dialog; nothing happens without
			// extras.
			if(action.equals("fm.biit.biitfm.service.GlobalService.DEBUG"))
			{
				Bundle bun=intent.getExtras();
				if(bun != null)
				{
					String text = bun.getString("param");
					Utils.genericDialog(FavoritesPlayer.this, text).show();
				}
				
				
			}
			
			if(action.equals("fm.biit.biitfm.service.playerservice.EVENT_PAUSED"))
			{
				playImage();
			}
			

			// A song is ready. Progress updates are registered, and the controls are unlocked.
			// When the playing station is the one in the selected slot, the active panel is also
			// shown, the song redrawn, the play icon updated and the flipper reset to its first
			// face.
			if (action.equals("fm.biit.biitfm.service.playerservice.EVENT_SONG_READY_TO_PLAY")) {
				IntentFilter fil=new IntentFilter();
				fil.addAction("fm.biit.biitfm.service.playerservice.EVENT_SONG_PROGRESS");				
				registerReceiver(receiver, fil);
				// The current station and the selected slot must both exist here; a null station
				// or a slotSelected past the end of the list would throw.
				int actualStation = Integer
						.parseInt(Model.getInstance().currentVolatileStation
								.getOriginStation().getStationId());
				int slotStation = Model.getInstance().slots
						.get(Model.getInstance().slotSelected).getStationId();
				if (actualStation == slotStation) {
					ready = true;
					playerActive.setVisibility(View.VISIBLE);
					playerInactive.setVisibility(View.GONE);
					readyNotReady(true);
					reload(isAd);
					playImage();
					if(!firstFace)
					{
						firstFace = !firstFace;
						flipper.setDisplayedChild(0);
						bubble.setImageResource(R.drawable.left_bubble);
						share.setImageResource(R.drawable.share);

					}
				} else {
					// A station that is not the selected slot's is still redrawn and unlocked, but
					// the panels are left as slotSelected set them.
					readyNotReady(true);
					reload(isAd);
				}
			}
			// The station id defaults to -1 and progress to 0 when the extras are missing. With -1
			// no slot matches, so ReloadProgressBar does nothing.
			if (action.equals("fm.biit.biitfm.service.GlobalService.PROGRESS_UPDATE")) {
				if(Utils.log("Favorites"))
					Log.i(TAG, "Progress update "+intent.getIntExtra(
							"progress", 0)+" in station "+intent.getIntExtra(
									"stationId", -1));
				
				if(Utils.log("Favorites"))
				  Log.i("Favorites","Progreso de :"+intent
						.getIntExtra("stationId", -1)+" porcentaje = "+intent.getIntExtra(
								"progress", 0));
				ReloadProgressBar(intent.getIntExtra("stationId", -1), intent
						.getIntExtra("progress", 0));
			}
			// elapsedTime is taken as milliseconds, defaulting to 0, and kept in timeActual for
			// savePlayer.
			if (action.equals("fm.biit.biitfm.service.playerservice.EVENT_SONG_PROGRESS")) {
				timeActual = intent.getIntExtra("elapsedTime", 0);
				reloadProgress(timeActual);
			}
			// The song has ended; the controls stay locked until the next
			// EVENT_SONG_READY_TO_PLAY.
			if (action.equals("fm.biit.biitfm.service.playerservice.EVENT_SONG_COMPLETE")) {
				readyNotReady(false);
			}
			// Records the like, shows a confirmation without buttons that timerDelayRemoveDialog
			// closes after 2000 ms, and switches to the liked panel.
			if (action.equals("fm.biit.biitfm.service.GlobalService.SONG_LIKE")) {
				Model.getInstance().global.trackEvent("like", Model.getInstance().currentSong.getArtistName(),Model.getInstance().currentSong.getTitle(), 1);
				
				String noNecesario1 = getString(R.string.player_hecho_megusta_1);
				String noNecesario2 = getString(R.string.player_hecho_megusta_2);
				
				AlertDialog dialog = Utils.noButtonDialog(FavoritesPlayer.this, noNecesario1, noNecesario2);
				dialog.show();
				timerDelayRemoveDialog(2000, dialog);
				
				makeItLiked(true);
			}
			// A station that failed to start sends no ready event, so this is where the controls
			// get unlocked instead.
			if(action.equals("fm.biit.biitfm.service.GlobalService.STATIONERROR"))
			{
				// No song comes: the controls that were locked for it unlock again.
				readyNotReady(true);
			}

			// After the confirmation a skip is requested. Unlike next(), this skip is not counted
			// as quick or other in the database.
			if (action.equals("fm.biit.biitfm.service.GlobalService.SONG_DISLIKE")) {
				
				Model.getInstance().global.trackEvent("dislike", Model.getInstance().currentSong.getArtistName(),Model.getInstance().currentSong.getTitle(), 1);
				
				String noNecesario1 = getString(R.string.player_hecho_nooirmas_1);
				String noNecesario2 = getString(R.string.player_hecho_nooirmas_2);
				
				AlertDialog dialog = Utils.noButtonDialog(FavoritesPlayer.this, noNecesario1, noNecesario2);
				dialog.show();
				timerDelayRemoveDialog(2000, dialog);
				
				nextSong(BiitAPIService.SKIP_MANUAL, false);
			}
			// Same confirmation flow as a like, then the opinion panel is shown again.
			if (action.equals("fm.biit.biitfm.service.GlobalService.SONG_NO_LIKE")) {
				
				Model.getInstance().global.trackEvent("remove-like", Model.getInstance().currentSong.getArtistName(),Model.getInstance().currentSong.getTitle(), 1);
				
				String noNecesario1 = getString(R.string.player_hecho_quitarmegusta_1);
				String noNecesario2 = getString(R.string.player_hecho_quitarmegusta_2);
				
				AlertDialog dialog = Utils.noButtonDialog(FavoritesPlayer.this, noNecesario1, noNecesario2);
				dialog.show();
				timerDelayRemoveDialog(2000, dialog);
				
				makeItLiked(false);
			}
			
		}

		// Builds an analytics page path from the current station's offline state, its type and its
		// name. For example, an offline artist station named Foo gives
		// "/player/offline/artist/Foo". A type not listed adds no segment, giving
		// "/player/online/Foo".
		private void trackSetStation() {
			VolatileStation actualStation = Model.getInstance().currentVolatileStation;
			Station volatileStation = actualStation.getOriginStation();
			
			int stationId = Integer.parseInt(volatileStation.getStationId());
			
			
			String page = "/player";
			boolean offline = Utils.isStationOffline(stationId);
			if(offline)
				page += "/offline";
			else
				page += "/online";
			
			int stationTypeId = Integer.parseInt(volatileStation.getStationTypeId());
			String name = volatileStation.getName();
			
			if(stationTypeId == Station.STATION_TYPE_ARTIST)//artist
				page += "/artist";
			else if(stationTypeId == Station.STATION_TYPE_MANUAL_ROTATION) //latests
				page += "/latests";
			else if(stationTypeId == Station.STATION_TYPE_AUTOMATIC_ROTATION)//hits
				page += "/hits";
			else if(stationTypeId == Station.STATION_TYPE_MIX)//mix
				page += "/mix";
			
			page += "/"+name;
			
			Model.getInstance().global.trackPage(page);
			
			
		}
	};

	/**
	 * Sends an already authenticated user to the tweet dialog. Anyone else starts the
	 * request-token activity with request code 101.
	 */
	public void twitter(View view) {

		if (Utils.isConnected()) {
			if (TwitterUtils.isAuthenticated(this)) {
				sendTweetDialog();
			} else {
				Intent i = new Intent(getApplicationContext(),
						PrepareRequestTokenActivity.class);
				startActivityForResult(i, 101);
			}
		} else
			Utils.noConecctionAlert(this).show();
	}

	/**
	 * Prefills the tweet with the current song's title and artist. Send posts it and closes the
	 * dialog; the clear button closes it and offers to delete the stored Twitter credentials.
	 */
	private void sendTweetDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.post_view);
		dialog.show();

		final EditText tweetText = (EditText) dialog
				.findViewById(R.id.tweetText);
		String songName = Model.getInstance().currentSong.getTitle();
		String artistName = Model.getInstance().currentSong.getArtistName();
		String text = String.format(
				getString(R.string.publicar_twitter_player_text), songName,
				artistName);

		tweetText.setText(text);
		final NovecentoButton sendButton = (NovecentoButton) dialog
				.findViewById(R.id.btEnviar);
		final NovecentoButton cancelButton = (NovecentoButton) dialog
				.findViewById(R.id.btCancel);
		final NovecentoButton clearButton = (NovecentoButton) dialog
				.findViewById(R.id.btBorrar);

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendTweet(tweetText.getText().toString());
				dialog.dismiss();

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearCredentials(FavoritesPlayer.this).show();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Sending runs on a new thread so the network call stays off the main thread. The success
	 * toast is posted back through mTwitterHandler, and only when TwitterUtils.sendTweet returns
	 * true; any exception is printed and no message is shown.
	 */
	public void sendTweet(final String msg) {
		Thread t = new Thread() {
			public void run() {
				try {
					String name = Model.getInstance().currentVolatileStation
							.getOriginStation().getName();
					Model.getInstance().global.trackEvent("player", "publish.twitter", name,1);

					if (TwitterUtils.sendTweet(getBaseContext(), msg))
						mTwitterHandler.post(mUpdateTwitterNotification);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		};
		t.start();

	}

	/**
	 * Returns the dialog without showing it; the caller calls show(). Continue deletes the stored
	 * Twitter credentials.
	 */
	public AlertDialog clearCredentials(Context ctx) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		String borrar = getString(R.string.publicar_twitter_borrarcredenciales);
		String continuar = getString(R.string.global_continuar);
		String cancelar = getString(R.string.global_cancelar);

		builder.setMessage(borrar)
				.setCancelable(false)
				.setPositiveButton(continuar,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {
								TwitterUtils.clearCredentials(getBaseContext());
							}
						})
				.setNegativeButton(cancelar,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		return alert;
	}

	// //////////////////////////////////// FACEBOOK

	public void facebook(View view) {
		// Builds a feed post whose name is the song line followed by a line that depends on the
		// station type. The post opens only when a connection exists and the model holds a
		// Facebook object.
		if (Utils.isConnected()) {
			Model.getInstance().global.trackEvent("player", "publish-facebook", 
					Model.getInstance().currentVolatileStation.getOriginStation().getName(), 1);

			
			
			VolatileStation actualStation = Model.getInstance().currentVolatileStation;
			
			String songLine = String.format(getString(R.string.publicar_facebook_player_name_1), 
					Model.getInstance().currentSong.getTitle(), 
					Model.getInstance().currentSong.getArtistName());
		
		String message = songLine;
		
		String stationLine = "";
		
		int stationType = Integer.parseInt(actualStation.getOriginStation().getStationTypeId());
		
		// Mix stations name the mix; rotation and sponsored stations name the channel; other types
		// use a generic line.
		if(stationType == Station.STATION_TYPE_MIX) //MEZCLA
			stationLine = String.format(getString(R.string.publicar_facebook_player_name_2_mezcla), actualStation.getOriginStation().getName());
		else if(stationType == Station.STATION_TYPE_AUTOMATIC_ROTATION || stationType == Station.STATION_TYPE_MANUAL_ROTATION || stationType == Station.STATION_TYPE_SPONSORED)
			stationLine = String.format(getString(R.string.publicar_facebook_player_name_2_canal), actualStation.getOriginStation().getName());
		else
			stationLine = getString(R.string.publicar_facebook_player_name_2_generico);
		
		message += stationLine;
		

		Bundle parameters = new Bundle();

		// The default picture is used when the album path is empty. A non-empty album path
		// replaces it, and a sponsored station's own image replaces both.
		String urlImg = Model.getInstance().rockolaURL + "img/"
				+ "facebook_default.jpg";

		Model.getInstance().currentSong.getAlbumImagePath();

		if (!Model.getInstance().currentSong.getAlbumImagePath().equals(""))
			urlImg = Model.getInstance().IMAGE_BASE_PATH
					+ Model.getInstance().currentSong.getAlbumImagePath();

		if (stationType == Station.STATION_TYPE_SPONSORED) {
			urlImg = Model.getInstance().IMAGE_BASE_PATH
					+ Model.getInstance().currentVolatileStation
							.getOriginStation().getImageRelativePath();
		}

		String link = getString(R.string.publicar_facebook_url);
		String caption = getString(R.string.publicar_facebook_caption);
		String description = getString(R.string.publicar_facebook_description);
		
		parameters.putString("picture", urlImg);
		parameters.putString("link", link);
		parameters.putString("name", message);
		parameters.putString("caption", caption);
		parameters.putString("description", description);
		// SampleDialogListener ignores the result, so a finished post changes nothing on this
		// screen.
		if (Model.getInstance().mFacebook != null)
			Model.getInstance().mFacebook.dialog(FavoritesPlayer.this, "feed",
					new SampleDialogListener(), parameters);
		} else
			Utils.noConecctionAlert(this).show();
	}

	/**
	 * The Handler is created on the calling thread, which is the main thread for the receiver's
	 * uses, and dismisses the dialog after time milliseconds. Any exception from dismiss is
	 * ignored.
	 */
	public void timerDelayRemoveDialog(long time, final AlertDialog d) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					d.dismiss();
				} catch (Exception e) {

				}

			}
		}, time);
	}

	/**
	 * Listener for the Facebook feed dialog; completion does nothing here.
	 */
	public class SampleDialogListener extends BaseDialogListener {
		public void onComplete(Bundle values) {
		}
	}

	// //////// SLOTS ///////////


	ImageView bubble;
	/**
	 * These player views are bound in onCreate along with the rest; the receiver and the playback
	 * methods read them.
	 */
	ImageView share;

	ImageButton play, next;
	NovecentoButton like;

	NovecentoTextView song, artist, album;

	ProgressBar progress;

	LoaderImageView cover;

	/**
	 * Layout click handlers for the five slot buttons; each passes its zero-based slot index to
	 * slotSelected as a user choice.
	 */
	public void slot1(View view) {
		slotSelected(0, true);
	}

	public void slot2(View view) {
		slotSelected(1, true);
	}

	public void slot3(View view) {
		slotSelected(2, true);
	}

	public void slot4(View view) {
		slotSelected(3, true);
	}

	public void slot5(View view) {
		slotSelected(4, true);
	}
	
	/**
	 * Central slot logic. usuario is true for taps and false for programmatic calls; it decides
	 * whether an out-of-range slot opens purchasing or falls back to slot 0. Valid slots are first
	 * checked for expiry, then for connectivity. After that the buttons, offline icon and shadows
	 * are redrawn, and one of the three panels is chosen. A station may also be started here.
	 */
	public void slotSelected(int num, boolean usuario) {
		
		// A slot number at or beyond the list size is an unbought slot. For example, with 3 slots
		// a tap on the fourth button (num 3) opens Payment when connected.
		if (Model.getInstance().slots.size() <= num) {
			if (usuario) {

				if (Utils.isConnected()) {
					Intent intent = new Intent(FavoritesPlayer.this,
							Payment.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				} else {
					String msg = getString(R.string.player_sinconexionparacomprar);
					Utils.genericDialog(this, msg).show();
				}
			} else {
				// Programmatic calls reset the selection to slot 0 and run again.
				Model.getInstance().slotSelected = 0;
				slotSelected(0, false);
			}
		} else {
			// The model is told about the slot first, and the bar shows that slot's download
			// progress even if later checks stop here.
			Model.getInstance().setSlot(Integer.toString(num));
			updateProgressBar(Model.getInstance().slots.get(num).getStationId());
			
			boolean expired = Model.getInstance().slots.get(num).isExpired();
			boolean contentExpired = Model.getInstance().slots.get(num).isContentExpired();
			
			// An expired slot only shows the renewal dialog; slotSelected and the panels stay as
			// they were.
			if(expired)
			{
				Model.getInstance().global.trackEvent("player", "renew-slot", "show-warning", 1);
				Model.getInstance().global.markAsViewed();
				isExpiredDialog(FavoritesPlayer.this, Model.getInstance().slots.get(num).getSlotId()).show();
			}
			else if(contentExpired)
			{
				// Expired content is reset in the model, and the method runs again so the reset
				// slot is drawn as it now is.
				Model.getInstance().global.markAsViewed();

				String text = getString(R.string.player_contenidocaducado);
				Utils.genericDialog(this, text).show();
				Model.getInstance().global.resetSlot(Model.getInstance().slots.get(num));
				slotSelected(num, false);
			}
			else
			{
				int stationId = Model.getInstance().slots.get(num).getStationId();
				// No login token and a station that needs the network shows the spinner in place
				// of the main button.
				if (Model.getInstance().token == null
						&& !Utils.isStationOffline(stationId)) {
					botonaco.setVisibility(View.GONE);
					noLogin.setVisibility(View.VISIBLE);
				} else {
					botonaco.setVisibility(View.VISIBLE);
					noLogin.setVisibility(View.GONE);
				}

				// Outside the first visit, an online-only station cannot be chosen without a
				// connection, so only an alert appears and slotSelected keeps its old value.
				if (!Model.getInstance().firstTime
						&& !Utils.isConnected()
						&& Model.getInstance().slots.get(num).getStationId() > 0
						&& !Utils.isStationOffline(Model.getInstance().slots
								.get(num).getStationId())) {

					if (!usuario) {
						if (Model.getInstance().slots.get(num).getStationId() == 0)
						{
							buttons.get(num).setBackgroundResource(
									R.drawable.bg_player_tab_set_on);
						}
						else
						{
							buttons.get(num)
								.setBackgroundResource(
										R.drawable.bg_player_tab_artist_on);
						}
					}
					Utils.noConecctionAlert(this).show();
				} else {

					// The selection is stored in the model only after the checks above have
					// passed.
					Model.getInstance().slotSelected = num;

					// The offline button starts as download, then becomes completed for an offline
					// station or partial for one forced offline.
					buttonIsOffline
							.setBackgroundResource(R.drawable.bt_offline_descarga);
					if (Utils.isStationOffline(Model.getInstance().slots
							.get(num).getStationId())) {
						buttonIsOffline
								.setBackgroundResource(R.drawable.bt_offline_offlinecompleto);
					} else if (isForcedOffline(Model.getInstance().slots
							.get(Model.getInstance().slotSelected)
							.getStationId())) {
						buttonIsOffline
								.setBackgroundResource(R.drawable.bt_offline_offlineparcial);
					}
					// FONDOS BOTONES

					for (int k = 0; k < Model.getInstance().slots.size(); k++) {
						if (Model.getInstance().slots.get(k).getStationId() <= 0) {

							switch (k) {
							case 0:
								slot1.setBackgroundResource(R.drawable.bg_player_tab_set_of);
								break;
							case 1:
								slot2.setBackgroundResource(R.drawable.bg_player_tab_set_of);
								break;
							case 2:
								slot3.setBackgroundResource(R.drawable.bg_player_tab_set_of);
								break;
							case 3:
								slot4.setBackgroundResource(R.drawable.bg_player_tab_set_of);
								break;
							case 4:
								slot5.setBackgroundResource(R.drawable.bg_player_tab_set_of);
								break;

							}

						} else {
							switch (k) {
							case 0:
								slot1.setBackgroundResource(R.drawable.bg_player_tab_artist_of);
								break;
							case 1:
								slot2.setBackgroundResource(R.drawable.bg_player_tab_artist_of);
								break;
							case 2:
								slot3.setBackgroundResource(R.drawable.bg_player_tab_artist_of);
								break;
							case 3:
								slot4.setBackgroundResource(R.drawable.bg_player_tab_artist_of);
								break;
							case 4:
								slot5.setBackgroundResource(R.drawable.bg_player_tab_artist_of);
								break;

							}

						}
					}

					// FIN FONDOS BOTONES
					
					if (Model.getInstance().slots.get(num).getStationId() == 0)
					{
						// The selected button uses the "set" look for station id 0 and the artist
						// look for anything else.
						buttons.get(num).setBackgroundResource(
								R.drawable.bg_player_tab_set_on);
					}
					else
					{
						buttons.get(num)
							.setBackgroundResource(
									R.drawable.bg_player_tab_artist_on);
					}
					
					// SOMBRAS Y TAMAÑO
					
					putShadows(num);
					
					// FIN SOMBRAS Y TAMAÑO

					int slots =  Model.getInstance().slots.size();
					// Buttons beyond the slot count get the unbought background. For example, with
					// 3 slots buttons 3 and 4 do.
					for (int i =  slots; i < 5; i++) {
						buttons.get(i).setBackgroundResource(
								R.drawable.bg_player_tab_of);
					}

					// With a station playing, three cases follow: it is this slot's station, the
					// slot is empty, or the slot holds a different station. A different station is
					// either shown as inactive while the player is paused or started through
					// playStation.
					if (Model.getInstance().currentVolatileStation != null) {

						// As elsewhere, the current station's id must parse as a number.
						int actualStation = Integer
								.parseInt(Model.getInstance().currentVolatileStation
										.getOriginStation().getStationId());
						int slotStation = Model.getInstance().slots.get(num)
								.getStationId();
						if (actualStation == slotStation) {
							playerActive.setVisibility(View.VISIBLE);
							playerInactive.setVisibility(View.GONE);
							playerNewSlot.setVisibility(View.GONE);
							// The station's details come from the local database. When it returns
							// null, only the panels and the tab change, and the station texts stay
							// as they were.
							Station radio = Model.getInstance().global.getDatabaseService().getStationWithStationId(slotStation);

							tabCentral
									.setBackgroundResource(R.drawable.btn_custom_newcambiar);
							tabCentral.setText(R.string.player_tab_cambiar);
							Model.getInstance().firstTime = false;
							logo.setVisibility(View.GONE);

							if (radio != null) {
								int stationType = Integer.parseInt(radio.getStationTypeId());
								// Mix stations use the mix panel at size 14. Rotation stations use
								// it at size 20. Sponsored stations show the creator, and the rest
								// use the artist panel.
								if (stationType == Station.STATION_TYPE_MIX) // MEZCLA
								{
									artistLayout.setVisibility(View.GONE);
									mixLayout.setVisibility(View.VISIBLE);
									textMix.setText(radio.getName());
									textMix.setTextSize(14);

								} else if (stationType == Station.STATION_TYPE_SPONSORED) // CANAL
								{
									textArtist.setText(radio.getName());
									String created = getString(R.string.player_creado);
									textSimilar.setText(created
											+ radio.getCreator());
									artistLayout.setVisibility(View.VISIBLE);
									mixLayout.setVisibility(View.GONE);

								} else if (stationType == Station.STATION_TYPE_AUTOMATIC_ROTATION || stationType == Station.STATION_TYPE_MANUAL_ROTATION) // latest
																					// or
																					// hits
								{
									artistLayout.setVisibility(View.GONE);
									mixLayout.setVisibility(View.VISIBLE);
									textMix.setText(radio.getName());
									textMix.setTextSize(20);

								} else // ARTISTA
								{
									textArtist.setText(radio.getName());
									artistLayout.setVisibility(View.VISIBLE);
									mixLayout.setVisibility(View.GONE);
								}

							}// STATION != NULL
						}//STATION EN EL PLAYER ACTIVO == STATION EN EL SLOT
						else if (Model.getInstance().slots.get(num)
								.getStationId() < 1) {
							// An empty slot shows the new-slot panel and an "assign" tab, and
							// hides the station texts and the offline button.
							playerActive.setVisibility(View.GONE);
							playerInactive.setVisibility(View.GONE);
							playerNewSlot.setVisibility(View.VISIBLE);
							tabCentral
									.setBackgroundResource(R.drawable.btn_custom_newasignar);
							String txt = getString(R.string.player_tab_asignar);

							tabCentral.setText(txt);

							buttonIsOffline.setVisibility(View.GONE);
							artistLayout.setVisibility(View.GONE);
							mixLayout.setVisibility(View.GONE);
							logo.setVisibility(View.VISIBLE);
						} else {
							tabCentral
									.setBackgroundResource(R.drawable.btn_custom_newcambiar);
							String txt = getString(R.string.player_tab_cambiar);
							tabCentral.setText(txt);
							playerNewSlot.setVisibility(View.GONE);
							// While the player is paused, a different station is only shown as
							// inactive; otherwise switching slots starts it at once.
							if (Model.getInstance().global.getPlayerService().paused()) {
								Station s = Model.getInstance().global.getDatabaseService().getStationWithStationId(slotStation);
								if (s != null) {
									inactiveArtistText.setText(s.getName());

									if (Integer.parseInt(s.getStationTypeId()) != Station.STATION_TYPE_MIX)
										inactiveArtistText.setTextSize(18);
									else
										inactiveArtistText.setTextSize(14);

									inactiveRelatedText.setText(s.getRelatedArtist());

								}

								playerActive.setVisibility(View.GONE);
								playerInactive.setVisibility(View.VISIBLE);
								playerNewSlot.setVisibility(View.GONE);
							} else {
								this.playStation(null);
							}
						}// CON UNA ESTACION
					}// SI ESTA ALGO SONANDO
					else {
						// Nothing is playing. An empty slot shows the new-slot panel; an assigned
						// one is shown and, outside the first visit, started unless the player is
						// paused.
						if (Model.getInstance().slots.get(num).getStationId() < 1) {
							playerActive.setVisibility(View.GONE);
							playerInactive.setVisibility(View.GONE);
							playerNewSlot.setVisibility(View.VISIBLE);
							tabCentral
									.setBackgroundResource(R.drawable.btn_custom_newasignar);
							String txt = getString(R.string.player_tab_asignar);

							tabCentral.setText(txt);

							buttonIsOffline.setVisibility(View.GONE);
							artistLayout.setVisibility(View.GONE);
							mixLayout.setVisibility(View.GONE);
							logo.setVisibility(View.VISIBLE);
						}// SIN ESTACION
						else {//NO SONANDO, CON ESTACION
							if (!Model.getInstance().firstTime) {
								playerNewSlot.setVisibility(View.GONE);
								int slotStation = Model.getInstance().slots
										.get(num).getStationId();
								Station radio = Model.getInstance().global.getDatabaseService().getStationWithStationId(slotStation);
								// Once a station has been shown, firstTime is cleared, so later
								// selections may start playback on their own.
								Model.getInstance().firstTime = false;
								logo.setVisibility(View.GONE);
								
								if(radio != null)
								{
									int stationType = Integer.parseInt(radio.getStationTypeId());
									if(stationType == Station.STATION_TYPE_MIX) //MEZCLA
									{
										artistLayout.setVisibility(View.GONE);
										mixLayout.setVisibility(View.VISIBLE);
										textMix.setText(radio.getName());
										textMix.setTextSize(14);
		
									}else if (stationType == Station.STATION_TYPE_SPONSORED) //CANAL
									{
										textArtist.setText(radio.getName());
										String created = getString(R.string.player_creado);
										textSimilar.setText(created+radio.getCreator());
										artistLayout.setVisibility(View.VISIBLE);
										mixLayout.setVisibility(View.GONE);
		
									}else if (stationType == Station.STATION_TYPE_AUTOMATIC_ROTATION || stationType == Station.STATION_TYPE_MANUAL_ROTATION) //latest or hits
									{
										artistLayout.setVisibility(View.GONE);
										mixLayout.setVisibility(View.VISIBLE);
										textMix.setText(radio.getName());
										textMix.setTextSize(14);
		
									} else //ARTISTA
									{
										textArtist.setText(radio.getName());
										artistLayout.setVisibility(View.VISIBLE);
										mixLayout.setVisibility(View.GONE);
									}
		
								}// STATION != NULL
							
								// Playback starts only when the player is not paused; a paused
								// player gets the inactive panel instead.
								if (!Model.getInstance().global.getPlayerService().paused()) {									
									this.playStation(null);
								} else {// EL PLAYER ESTA PAUSADO
									if (radio != null) {
										inactiveArtistText.setText(radio.getName());

										if (Integer.parseInt(radio
												.getStationTypeId()) != Station.STATION_TYPE_MIX)
											inactiveArtistText.setTextSize(18);
										else
											inactiveArtistText.setTextSize(14);

										inactiveRelatedText.setText(radio
												.getRelatedArtist());

									}
									playerActive.setVisibility(View.GONE);
									playerInactive.setVisibility(View.VISIBLE);
									playerNewSlot.setVisibility(View.GONE);
								}
							}
							else {// PRIMERA VEZ QUE ENTRA A LA APP

								// On the first visit nothing starts playing: the slot's station is
								// only shown in the inactive panel, and the tab offers a change.
								int slotStation = Model.getInstance().slots
										.get(num).getStationId();
								Station radio = Model.getInstance().global.getDatabaseService()
										.getStationWithStationId(slotStation);

								if (radio != null) {
									inactiveArtistText.setText(radio.getName());

									if (Integer.parseInt(radio
											.getStationTypeId()) != Station.STATION_TYPE_MIX)
										inactiveArtistText.setTextSize(18);
									else
										inactiveArtistText.setTextSize(14);

									inactiveRelatedText.setText(radio
											.getRelatedArtist());
									playerActive.setVisibility(View.GONE);
									playerInactive.setVisibility(View.VISIBLE);
									playerNewSlot.setVisibility(View.GONE);

									tabCentral
											.setBackgroundResource(R.drawable.btn_custom_newcambiar);
									tabCentral
											.setText(getString(R.string.player_tab_cambiar));

								}

							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts the selected slot's station. It also serves as a click handler, which is why it takes
	 * a View; internal callers pass null. It needs a connection unless the station is stored
	 * offline.
	 */
	public void playStation(View view) {

		int i = Model.getInstance().slotSelected;

		if (Model.getInstance().slots != null
				&& Model.getInstance().slots.size() > i) {

			if (!Utils.isConnected()
					&& !Utils.isStationOffline(Model.getInstance().slots.get(i)
							.getStationId())) {
				Utils.noConecctionAlert(this).show();
			} else {
				// Clearing firstTime makes later slot selections start playback on their own.
				Model.getInstance().firstTime = false;

				logo.setVisibility(View.GONE);
				// notify service e iniciar estacion

				startMusic(Model.getInstance().slots.get(i).getStationId());
				// The controls stay locked until the service reports the new song ready to play,
				// or STATIONERROR.
				readyNotReady(false);

				// The station type below is read from this database record, so it has to exist for
				// the station being started.
				Station radio = Model.getInstance().global.getDatabaseService()
						.getStationWithStationId(
								Model.getInstance().slots.get(i)
										.getStationId());

				// Starting a station returns the flipper to its first face.
				if (!firstFace) {
					firstFace = !firstFace;
					flipper.setDisplayedChild(0);
					bubble.setImageResource(R.drawable.left_bubble);
					share.setImageResource(R.drawable.share);
				}

				// Same panel choice as slotSelected, except that the artist name is always set to
				// size 20 here.
				int stationType = Integer.parseInt(radio.getStationTypeId());
				if (stationType == Station.STATION_TYPE_MIX) // MEZCLA
				{
					artistLayout.setVisibility(View.GONE);
					mixLayout.setVisibility(View.VISIBLE);
					textMix.setText(radio.getName());
					textMix.setTextSize(14);

				} else if (stationType == Station.STATION_TYPE_SPONSORED) // CANAL
				{
					textArtist.setText(radio.getName());
					String created = getString(R.string.player_creado);
					textArtist.setTextSize(20);
					textSimilar.setText(created + radio.getCreator());
					artistLayout.setVisibility(View.VISIBLE);
					mixLayout.setVisibility(View.GONE);

				} else if (stationType == Station.STATION_TYPE_AUTOMATIC_ROTATION || stationType == Station.STATION_TYPE_MANUAL_ROTATION) // latest
																	// or hits
				{
					artistLayout.setVisibility(View.GONE);
					mixLayout.setVisibility(View.VISIBLE);
					textMix.setText(radio.getName());
					textMix.setTextSize(20);

				} else // ARTISTA
				{
					textArtist.setText(radio.getName());
					textArtist.setTextSize(20);
					artistLayout.setVisibility(View.VISIBLE);
					mixLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The offline button's handler. Empty slots do nothing. An offline station only shows a
	 * message, as does one already marked for download; otherwise the user is offered a forced
	 * download.
	 */
	public void popUpOffline(View v) {
		int i = Model.getInstance().slotSelected;
		// slotSelected must be a valid index here; no size check comes first.
		Slot slot = Model.getInstance().slots.get(i);

		if (slot.getStationId() > 0) {
			if (Utils.isStationOffline(slot.getStationId())) {
				Model.getInstance().global.trackEvent("player", "header-button", "offline-completed",1);
				String tex = getString(R.string.player_yaesoffline);
				Utils.genericDialog(this, tex).show();

			}
			
			
			else if (Model.getInstance().global.getDatabaseService().shouldBeOffline(slot.getStationId())) {
				Model.getInstance().global.trackEvent("player", "header-button", "offline-partial",1);

				String tex = getString(R.string.player_marcadaoffline);
				Utils.genericDialog(this, tex).show();
			} else {
				Model.getInstance().global.trackEvent("player", "header-button", "force-download",1);

				makeOfflineDialog(this, i).show();
			}
		}
	}

	/**
	 * Converts the database's download progress for a station into the percent that setProgressBar
	 * expects. For example, a progress of 0.5 with a complete-percentage setting of 80 gives
	 * (int)(0.5 × 80) = 40.
	 */
	private void updateProgressBar(int stationId)
	{
		float progress=Model.getInstance().global.getDatabaseService().getStationDownloadProgress(stationId);
		float convert=(float)(Model.getInstance().stationInitialDownloadCompletePercentage);
		int porcentaje = (int)(progress*convert);

		setProgressBar(porcentaje);
	}

	/**
	 * Draws the download bar from a percent of the full download, counting the initial download as
	 * complete.
	 */
	public void setProgressBar(final int percent)
	{
		// scales the percentage so the bar is full once the initial download is complete
		final double completePercentage=Model.getInstance().stationInitialDownloadCompletePercentage;
		// percent is scaled so that stationInitialDownloadCompletePercentage means a full bar. For
		// example, percent 40 with a setting of 80 gives 40 / 0.8 = 50. With a setting of 0 the
		// division by 0.0 gives Infinity for positive percents, which casts to Integer.MAX_VALUE
		// and draws the full bar, and NaN for 0, which casts to 0.
		final int progreso = (int) (percent/(completePercentage/100));
		// 99 and above counts as complete and is drawn full with the second pattern; below that a
		// partial bar is drawn.
		if(progreso<99)
			{
			// (progreso × widthPixels) / 100 is integer division before the float cast. For
			// example, 50 on a 720-pixel screen gives a 360-pixel bar.
			final float barWidth = (float) ((progreso*widthPixels) / 100);
			downloadBar = new RelativeLayout(this);
			// The old bar view is removed and a new one is added each time, so the container holds
			// at most one child.
			loadingContainer.removeAllViews();
			
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			p.width = (int) barWidth;
			loadingContainer.addView(downloadBar, p);
			BitmapDrawable bgImage = (BitmapDrawable) getResources().getDrawable(R.drawable.pattern_loading_1);
			bgImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			downloadBar.setBackgroundDrawable(bgImage);
			
				// The blue icon stays only when slotSelected is past the end of the slot list;
				// otherwise it is replaced by the partial or the download icon.
				buttonIsOffline.setBackgroundResource(R.drawable.blueoffline);
				if (Model.getInstance().slots.size() > Model.getInstance().slotSelected) {
					if (isForcedOffline(Model.getInstance().slots.get(Model.getInstance().slotSelected).getStationId())) {
						buttonIsOffline.setBackgroundResource(R.drawable.bt_offline_offlineparcial);
					} else {
						buttonIsOffline.setBackgroundResource(R.drawable.bt_offline_descarga);
					}
				}
				
			}
			else
			{
				buttonIsOffline.setBackgroundResource(R.drawable.bt_offline_offlinecompleto);

				downloadBar = new RelativeLayout(this);
				loadingContainer.removeAllViews();
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				loadingContainer.addView(downloadBar, p);
				BitmapDrawable bgImage = (BitmapDrawable) getResources().getDrawable(R.drawable.pattern_loading_2);
				bgImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				downloadBar.setBackgroundDrawable(bgImage);
			}
	}

	/**
	 * Asks the database whether the station was forced offline; it reports false while the
	 * services are not up.
	 */
	private boolean isForcedOffline(int id) {
		boolean ret=false;
		if(Utils.serviceUp()){
			DatabaseService db=Model.getInstance().global.getDatabaseService();
			ret=db.isForcedOfflineStation(id);
		}
		return ret;
	}

	/**
	 * Online stations that are not forced offline get their timer restarted before the station is
	 * set. An id of -1 starts nothing.
	 */
	private void startMusic(int stationId) {
		
		if(!Utils.isStationOffline(stationId) && !isForcedOffline(stationId))
		{
			Model.getInstance().global.restartTimerForStationId(stationId);
		}

		if (stationId != -1) {
			// setStation can throw IOException, so it runs off the UI thread. The result arrives
			// later as a broadcast; a failure here is logged and sent as STATIONERROR.
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... args) {
					try {
						Model.getInstance().global.setStation(stationId);
					} catch (JSONException e) {
						e.printStackTrace();
						sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.STATIONERROR"));
					} catch (IOException e) {
						e.printStackTrace();
						sendBroadcast(new Intent("fm.biit.biitfm.service.GlobalService.STATIONERROR"));
					}
					return null;
				}
			}.execute();

		}
	}

	/**
	 * slotId here is an index into Model slots, not a Slot's own id. Continue marks the slot's
	 * station as forced offline and shows the partial icon. It also cancels that station's timer
	 * and broadcasts TIME_TO_RENEW with the station id.
	 */
	public AlertDialog makeOfflineDialog(Context ctx, final int slotId) {

		String continuar = getString(R.string.global_continuar);
		String cancelar = getString(R.string.global_cancelar);
		String hacer = getString(R.string.player_haceroffline);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setMessage(hacer)
				.setCancelable(false)
				.setPositiveButton(continuar,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {

								Model.getInstance().global.trackEvent("download","manual", "auto",1);

								Model.getInstance().global.getDatabaseService()
										.updateStationForceOffline(
												Model.getInstance().slots
														.get(slotId).getStationId());
								buttonIsOffline
										.setBackgroundResource(R.drawable.bt_offline_offlineparcial);

								Model.getInstance().global
										.cancelTimer(Model.getInstance().slots
												.get(slotId).getStationId());

								Intent event = new Intent(
										"fm.biit.biitfm.service.ActionManager.TIME_TO_RENEW");
								event.putExtra("stationId", Model.getInstance().slots
										.get(slotId).getStationId());
								sendBroadcast(event);
							}
						})
				.setNegativeButton(cancelar,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		return alert;
	}
	
	/**
	 * slotId here is Slot.getSlotId(), passed to Payment as the "slot" extra. Continue opens
	 * Payment only with a connection and otherwise shows a message; cancel just closes the dialog.
	 */
	public AlertDialog isExpiredDialog(Context ctx, final int slotId) {

		String continuar = getString(R.string.global_continuar);
		String cancelar = getString(R.string.global_cancelar);
		String renovar = getString(R.string.player_renovar);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setMessage(renovar)
				.setCancelable(false)
				.setPositiveButton(continuar,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {

								if(Utils.isConnected()){
									Model.getInstance().global.trackEvent("player", "renew-slot","show-products", 1);

									
									Intent intent = new Intent(FavoritesPlayer.this,
											Payment.class);
									intent.putExtra("slot", slotId);
									startActivity(intent);
									overridePendingTransition(R.anim.fadein, R.anim.fadeout);
								} else{
									String nocon = getString(R.string.player_sinconexionpararenovar);
									Utils.genericDialog(FavoritesPlayer.this, nocon).show();
								}
							}
						})
				.setNegativeButton(cancelar,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {
								
							}
						});

		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Opens the configuration screen with a fade.
	 */
	public void configuracion(View view) {
		Intent intent = new Intent(this, Config2.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * Changing a slot's content needs a connection, and blocked slots only show a message. If the
	 * content expiry differs from the slot expiry, the user first confirms overwriting it;
	 * otherwise the recommendations screen opens and this activity finishes.
	 */
	public void newplayer(View view) {
		if(Utils.isConnected())
		{

			// Like popUpOffline, this relies on slotSelected being a valid index.
			Slot slot=Model.getInstance().slots.get(Model.getInstance().slotSelected);

			String msg = getString(R.string.player_contenidobloqueado);
			if(slot.getSlotTypeId() == Slot.SLOT_BLOKED)
			{
				Utils.genericDialog(this, msg).show();
			}
			else
			{
				if(!slot.getContentExpirationDate().equals(slot.getExpirationDate())){
					pisarContenido(this).show();
					
				}else
				{

					Model.getInstance().global.trackEvent("player", "change-content", Integer.toString(Model.getInstance().slotSelected), 1);

					Intent intent = new Intent(this, Recomended2.class);
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_left_out);
					finish();
				}
			}
	}else
		Utils.noConecctionAlert(this).show();
	}

	/**
	 * Confirmation before replacing a slot's content. Continue records the event, opens the
	 * recommendations screen and finishes this activity; cancel just closes the dialog.
	 */
	public AlertDialog pisarContenido(Context ctx) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		String borrar = getString(R.string.player_borrarcontenido);
		String continuar = getString(R.string.global_continuar);
		String cancelar = getString(R.string.global_cancelar);

		builder.setMessage(borrar)
				.setCancelable(false)
				.setPositiveButton(continuar,

						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {

								Model.getInstance().global.trackEvent("player", "change-content", Integer.toString(Model.getInstance().slotSelected), 1);

								Intent intent = new Intent(FavoritesPlayer.this, Recomended2.class);
								startActivityForResult(intent, 1);
								overridePendingTransition(R.anim.slide_left_in,
										R.anim.slide_left_out);
								finish();
								dialog.cancel();

							}
						})
				.setNegativeButton(cancelar,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Highlights the selected slot button. First every shadow is shown and each button gets the
	 * unselected padding; then the chosen one loses its shadow and gets an even 6 dp padding. A
	 * num outside 0 to 4 leaves every button unselected.
	 */
	public void putShadows(int num) {

		final int pix = 6;
		final int toleft = 4;
		final int toright = 5;
		final int toup = 3;
		final int todown = 10;

		// Sizes are given in dp and converted to pixels. At a density of 2.0 the selected padding
		// is 12 px and the others get 8, 6, 10 and 20 px for left, top, right and bottom.
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, pix, getResources()
						.getDisplayMetrics());
		int padLeft = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, toleft, getResources()
						.getDisplayMetrics());
		int padRight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, toright, getResources()
						.getDisplayMetrics());
		
		int padTop = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, toup, getResources()
						.getDisplayMetrics());
		
		int padBottom = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, todown, getResources()
						.getDisplayMetrics());
		
		// On screens Utils.isXtraNormal accepts, the unselected padding grows to 5, 3, 6 and 11 dp
		// for left, top, right and bottom.
		if(Utils.isXtraNormal(this)){
			 padLeft = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
							.getDisplayMetrics());
			 padRight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 6, getResources()
							.getDisplayMetrics());
			 
			 padTop = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, toup, getResources()
								.getDisplayMetrics());
				
				 padBottom = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 11, getResources()
								.getDisplayMetrics());
				
				
		}
		shadow1.setVisibility(View.VISIBLE);
		shadow2.setVisibility(View.VISIBLE);
		shadow3.setVisibility(View.VISIBLE);
		shadow4.setVisibility(View.VISIBLE);
		shadow5.setVisibility(View.VISIBLE);
		
		slot1.setPadding(padLeft, padTop, padRight, padBottom);
		slot2.setPadding(padLeft, padTop, padRight, padBottom);
		slot3.setPadding(padLeft, padTop, padRight, padBottom);
		slot4.setPadding(padLeft, padTop, padRight, padBottom);
		slot5.setPadding(padLeft, padTop, padRight, padBottom);
		
		switch(num)
		{
		case 0:
			shadow1.setVisibility(View.GONE);
			slot1.setPadding(px, px, px, px);
			
			break;
		case 1:
			shadow2.setVisibility(View.GONE);
			slot2.setPadding(px, px, px, px);
			break;
		case 2:
			shadow3.setVisibility(View.GONE);
			slot3.setPadding(px, px, px, px);
			break;
		case 3:
			shadow4.setVisibility(View.GONE);
			slot4.setPadding(px, px, px, px);
			break;
		case 4:
			shadow5.setVisibility(View.GONE);
			slot5.setPadding(px, px, px, px);
			break;
		}

	}
}
