/*
 * Runs one step of building a station mix: each time this screen is created it raises the shared
 * `Model.numMix`, and it shows one to four cover images and artist labels to match. All state
 * lives in the `Model` singleton. `onPostResume` loads the current station info, from the cache or
 * through a background request answered by the `INFO_SAVED` broadcast. `Reload` then adds the
 * station to the mix or starts playback, and `instantiateImages` fills the covers. The screen
 * stays blocked by a loading overlay until both the new cover image and the song report ready.
 * Saving goes through the `SAVEIT` broadcast to `afterguardar` and, once the data is added, to
 * `afterFavorite`; cancel and back go through `breakMix`, which resets the mix state.
 */
package fm.rockola.rockolafm.activity.emisoras;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import fm.rockola.R;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.base.ResetBaseActivity;
import fm.rockola.rockolafm.modelo.Density;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.modelo.Slot;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.modelo.StationInfo;
import fm.rockola.rockolafm.social.Facebook.SessionStore;
import fm.rockola.rockolafm.util.ActionExecuter;
import fm.rockola.rockolafm.util.Cache;
import fm.rockola.rockolafm.util.Utils;
import fm.rockola.rockolafm.view.LoaderImageView;
import fm.rockola.rockolafm.view.NovecentoTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The views below are bound in `asyncCreate`; the receiver, `onResume`, `onPostResume` and the
 * button handlers share the flags declared here.
 */
public class Emisora extends ResetBaseActivity{

	Button cancelar;
	Button volver;

	NovecentoTextView title;

	/**
	 * Only the covers and labels in the inflated layout are bound. With one cover, every view here
	 * except `firstCover` stays null, and `instantiateImages` touches only that one.
	 */
	LoaderImageView firstCover;
	LoaderImageView secondCover;
	LoaderImageView thirdCover;
	LoaderImageView fourthCover;
	NovecentoTextView firstArtist;
	NovecentoTextView secondArtist;
	NovecentoTextView thirdArtist;
	NovecentoTextView fourthArtist;

	/** CoverContainer. */
	RelativeLayout coverContainer;

	/** Botones de Guardar y Mezcla. */
	Button play;
	Button mix;

	NovecentoTextView relatedArtist;

	/**
	 * Action sent by `guardar` and caught by this activity's own receiver, which then calls
	 * `afterguardar`.
	 */
	public static final String SAVEIT = "fm.biit.biitfm.SAVEIT";

	/** Max Cover size. */
	public int CoverMaxSize = 100;
	
	/** Transparent Loading Screen. */
	RelativeLayout loading;
	/**
	 * True when the screen may be used; `readyNotReady` reads it to switch the buttons and the
	 * loading overlay.
	 */
	boolean ready;
	
	/**
	 * True when the screen is shown again rather than new: set from the "volver" extra or by
	 * `onPause`. `Reload` then skips adding the station and starting music, and clears the flag
	 * afterwards.
	 */
	boolean volverB;
	/**
	 * Set when the song reports ready; the `IMAGE_SAVED` branch needs it only for cover position 0
	 * or an unnumbered image.
	 */
	boolean songLoaded;

	/**
	 * Read from the "search" extra in `onResume`; `onBackPressed` turns it into `Model.wasSearch`.
	 */
	boolean stationFromId;
	boolean test = true;
	
	/**
	 * Set by `breakMix` so that the `onPause` caused by leaving does not mark the screen as
	 * returned; `guardar` and `wizzard` clear it.
	 */
	boolean hasToStop = false;
	
	NovecentoTextView textRelatedTitle;

	GestureDetector mGestureDetector;
	Animation s_din;
	Animation s_dout;
	Animation s_in;
	Animation s_out;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		volverB = false;
		songLoaded = false;

		// A "volver" extra means the screen was rebuilt on the way back. The song is treated as
		// already loaded, so a single cover image is enough to unblock the screen.
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			// / Esto es para cuando se vuelve desde una activity seünda pero
			// no
			// se limpia la stack y se recarga la activity original
			volverB = bun.getBoolean("volver", false);
			if (volverB) {
				songLoaded = true;
			}

		}
		// A direct call on the UI thread; it binds all views before `onResume` and `onPostResume`
		// run.
		asyncCreate();
		imageLoaded=false;
	}

	FrameLayout frame;

	boolean imageLoaded;
	
	private void asyncCreate() {

		// The count grows by one per creation, so it equals the number of stations in the mix
		// including this one. `breakMix` and `afterFavorite` set it back to 0.
		Model.getInstance().numMix++;

		frame = (FrameLayout) findViewById(R.id.FrameLayoutMarco);

		Model.getInstance().StationTemporal = this;

		relatedArtist = (NovecentoTextView) findViewById(R.id.textRelated);
		textRelatedTitle = (NovecentoTextView)findViewById(R.id.textRelatedTitle);
		relatedArtist.setVisibility(View.INVISIBLE);

		// When returning, the related artists are restored from the volatile station's origin at
		// once, since `Reload` may not run again.
		if (volverB) {
			String text = Utils.relatedValues(Model.getInstance().currentVolatileStation.getOriginStation()
						.getRelatedStations());
			
			relatedArtist.setText(text);
			relatedArtist.setVisibility(View.VISIBLE);
		}

		coverContainer = (RelativeLayout) findViewById(R.id.mixCover);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int covers = Model.getInstance().numMix;
		View addView;

		// Negative top margin that pulls `textRelatedTitle` up under the frame: 10dp by default,
		// 50dp on normal-medium screens, 45dp on small ones. At a density of 2.0, 10dp becomes
		// 20px, giving a top margin of -20.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

		if(Utils.isNormalMedium(this)){
			margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());	
		}

		else if (Density.isSmall(this)) {
			margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, -margin, 0, 0);
		lp.addRule(RelativeLayout.BELOW, frame.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		

		// Picks the layout by mix size. One cover keeps the title where it is and has no artist
		// labels. Two to four covers use the matching layout, and any larger count falls back to
		// the four-cover layout.
		switch (covers) {

		case 1:

			addView = inflater.inflate(R.layout.one_cover, null);

			firstCover = (LoaderImageView) addView.findViewById(R.id.imageView1);

			break;
		case 2:

			textRelatedTitle.setLayoutParams(lp);
			addView = inflater.inflate(R.layout.two_covers, null);
			firstCover = (LoaderImageView) addView.findViewById(R.id.imageView1);
			secondCover = (LoaderImageView) addView.findViewById(R.id.imageView2);

			firstArtist = (NovecentoTextView) addView.findViewById(R.id.textView1);
			secondArtist = (NovecentoTextView) addView.findViewById(R.id.textView2);
			thirdArtist = (NovecentoTextView) addView.findViewById(R.id.textView3);
			fourthArtist = (NovecentoTextView) addView.findViewById(R.id.textView4);

			break;
		case 3:

			textRelatedTitle.setLayoutParams(lp);
			addView = inflater.inflate(R.layout.three_covers, null);
			firstCover = (LoaderImageView) addView.findViewById(R.id.imageView1);
			secondCover = (LoaderImageView) addView.findViewById(R.id.imageView2);
			thirdCover = (LoaderImageView) addView.findViewById(R.id.imageView3);

			firstArtist = (NovecentoTextView) addView.findViewById(R.id.textView1);
			secondArtist = (NovecentoTextView) addView.findViewById(R.id.textView2);
			thirdArtist = (NovecentoTextView) addView.findViewById(R.id.textView3);
			fourthArtist = (NovecentoTextView) addView.findViewById(R.id.textView4);

			break;
		case 4:

			textRelatedTitle.setLayoutParams(lp);
			addView = inflater.inflate(R.layout.four_covers, null);
			firstCover = (LoaderImageView) addView.findViewById(R.id.imageView1);
			secondCover = (LoaderImageView) addView.findViewById(R.id.imageView2);
			thirdCover = (LoaderImageView) addView.findViewById(R.id.imageView3);
			fourthCover = (LoaderImageView) addView.findViewById(R.id.imageView4);

			firstArtist = (NovecentoTextView) addView.findViewById(R.id.textView1);
			secondArtist = (NovecentoTextView) addView.findViewById(R.id.textView2);
			thirdArtist = (NovecentoTextView) addView.findViewById(R.id.textView3);
			fourthArtist = (NovecentoTextView) addView.findViewById(R.id.textView4);

			break;
		default:
			textRelatedTitle.setLayoutParams(lp);
			addView = inflater.inflate(R.layout.four_covers, null);
			firstCover = (LoaderImageView) addView.findViewById(R.id.imageView1);
			secondCover = (LoaderImageView) addView.findViewById(R.id.imageView2);
			thirdCover = (LoaderImageView) addView.findViewById(R.id.imageView3);
			fourthCover = (LoaderImageView) addView.findViewById(R.id.imageView4);

			firstArtist = (NovecentoTextView) addView.findViewById(R.id.textView1);
			secondArtist = (NovecentoTextView) addView.findViewById(R.id.textView2);
			thirdArtist = (NovecentoTextView) addView.findViewById(R.id.textView3);
			fourthArtist = (NovecentoTextView) addView.findViewById(R.id.textView4);

			break;
		}
		coverContainer.addView(addView);

		if (Utils.log("Station")) {

			Log.i("Station", "restore fb ID on create" + Model.getInstance().mFacebook);

		}

		// Restores the stored Facebook session only when a client object already exists in the
		// model.
		if (Model.getInstance().mFacebook != null) {

			SessionStore.restore(Model.getInstance().mFacebook, this);

		}

		cancelar = (Button) findViewById(R.id.button1);
		volver = (Button) findViewById(R.id.btnVolver);
		title = (NovecentoTextView) findViewById(R.id.textView1);
		play = (Button) findViewById(R.id.play);
		mix = (Button) findViewById(R.id.mix);
		
		loading = (RelativeLayout) findViewById(R.id.transparentLayout);

		// From the second station on, the back button is hidden and the two buttons get mix
		// labels; for the first station, the cancel button is hidden instead.
		if (Model.getInstance().numMix > 1) {

			volver.setVisibility(View.GONE);

			mix.setText(getString(R.string.wizzard_mezclar));
			play.setText(getString(R.string.wizzard_guardar));

		}

		else {

			cancelar.setVisibility(View.GONE);

		}
		
		// Stays false until the receiver sees the cover image and, where needed, the song.
		ready = false;
		
		// With four or more covers, the mix button is greyed out and disabled. Its text size is 9
		// by default, 15 on small screens and 6 on xlarge screens; xlarge is checked last, so it
		// wins.
		if (Model.getInstance().numMix > 3) {
			
			// Cuando se alcanza el 4to cover ya no se puede guardar en más mezclas (pantalla mezclarsefull).
			mix.setText(getString(R.string.wizzard_mezclarfull));
			mix.setTextColor(getResources().getColor(R.color.gray2t));
			
			mix.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics()));
			
			if (Density.isSmall(this)) {
				mix.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
			}
			
			if (Density.isXlarge(this)) {
				mix.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
			}
			
			mix.setEnabled(false);
			
		}
	}
	
	/**
	 * Used only for the first station of a mix. It switches the player to the viewed station in a
	 * background task, and errors are only printed.
	 */
	private void startMusic() {
		
		// `parseInt` throws `NumberFormatException` here if the stored id is not numeric; -1 skips
		// the switch.
		int stationId = Integer.parseInt(Model.getInstance().currentStationView.getStationId());
		if (stationId != -1) {
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Model.getInstance().global.setStation(stationId);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}
		
	}
	
	/**
	 * Called by the `INFO_SAVED` broadcast, or straight from `onPostResume` on a cache hit, once
	 * `currentStationInfo` is set. It also makes the screen usable.
	 */
	public void Reload() {

		ready = true;
		
		int numCover = Model.getInstance().numMix;

		// In a mix, the title becomes the generic mix label and the station is sent to the mix.
		// For a single station, playback and music start and the station name becomes the title;
		// both are skipped when returning.
		if (numCover > 1) {
			
			title.setText(getString(R.string.global_mezcla));

			if (!volverB) {
				addStation();
			}

		} else {
			
			if(!volverB){
				Model.getInstance().playOrPause(true);	
			}
			String text = Utils.relatedValues((ArrayList) Model.getInstance().currentStationInfo.getRelatedStation());
			relatedArtist.setText(text);
			relatedArtist.setVisibility(View.VISIBLE);

			if (!volverB) {
				startMusic();
			}

			title.setText(Model.getInstance().currentStationInfo.getName());
		}

		instantiateImages(this);

		if (Utils.log("Reload")) {
			Log.i("Reload", "Reload de emisora " + Model.getInstance().currentStationInfo.getName());
		}

		// Cleared so that a later `Reload` caused by a new broadcast acts as a fresh load.
		volverB = false;

	}

	/**
	 * Adds the current station to the server-side mix at most once per mix, using `mixesIds` as
	 * the set of ids already sent.
	 */
	private void addStation() {

		int id = Model.getInstance().currentStationInfo.getStationId();

		boolean exist = Model.getInstance().mixesIds.contains(id);

		if (!exist) {
			try {
				Model.getInstance().global.addStation(id);

				// The id is recorded only after `addStation` returns without an exception, so a
				// failed attempt is retried on the next `Reload`.
				Model.getInstance().mixesIds.add(id);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Earlier positions show the bitmaps saved in `MixBitmaps`, with their artists from
	 * `MixArtists`. The last position, index `numCover - 1`, loads the current station's image and
	 * passes that index on; the `IMAGE_SAVED` broadcast later reports it back as "number". Counts
	 * above 4 match no case.
	 */
	private void instantiateImages(Emisora emisora) {

		int numCover = Model.getInstance().numMix;

		// A count of 0 or less is treated as 1, so the single-cover branch runs.
		if (numCover < 1)
			numCover = 1;

		switch (numCover) {

		case 1:

			firstCover.instantiate(emisora, Model.getInstance().currentStationInfo.getImageRelativePath(), Model.getInstance().currentStationInfo.getStationTypeId(), 0);
			firstCover.loadImage();
			

			break;
		case 2:

			firstCover.instantiateOldCover(emisora);
			firstCover.putOldImage(Model.getInstance().MixBitmaps[0]);

			secondCover.instantiate(emisora, Model.getInstance().currentStationInfo.getImageRelativePath(), Model.getInstance().currentStationInfo.getStationTypeId(), 1);
			secondCover.loadImage();
	
			firstArtist.setText(Model.getInstance().MixArtists[0]);
			secondArtist.setText(Model.getInstance().currentStationInfo.getName());

			thirdArtist.setVisibility(View.INVISIBLE);
			fourthArtist.setVisibility(View.INVISIBLE);

			break;
		case 3:

			firstCover.instantiateOldCover(emisora);
			firstCover.putOldImage(Model.getInstance().MixBitmaps[0]);

			secondCover.instantiateOldCover(emisora);
			secondCover.putOldImage(Model.getInstance().MixBitmaps[1]);

			thirdCover.instantiate(emisora, Model.getInstance().currentStationInfo.getImageRelativePath(), Model.getInstance().currentStationInfo.getStationTypeId(), 2);
			thirdCover.loadImage();

			firstArtist.setText(Model.getInstance().MixArtists[0]);
			secondArtist.setText(Model.getInstance().MixArtists[1]);
			thirdArtist.setText(Model.getInstance().currentStationInfo.getName());

			fourthArtist.setVisibility(View.INVISIBLE);

			break;
		case 4:

			firstCover.instantiateOldCover(emisora);
			firstCover.putOldImage(Model.getInstance().MixBitmaps[0]);

			secondCover.instantiateOldCover(emisora);
			secondCover.putOldImage(Model.getInstance().MixBitmaps[1]);

			thirdCover.instantiateOldCover(emisora);
			thirdCover.putOldImage(Model.getInstance().MixBitmaps[2]);

			fourthCover.instantiate(emisora, Model.getInstance().currentStationInfo.getImageRelativePath(), Model.getInstance().currentStationInfo.getStationTypeId(), 3);
			fourthCover.loadImage();
			
			firstArtist.setText(Model.getInstance().MixArtists[0]);
			secondArtist.setText(Model.getInstance().MixArtists[1]);
			thirdArtist.setText(Model.getInstance().MixArtists[2]);
			fourthArtist.setText(Model.getInstance().currentStationInfo.getName());

			break;

		}

		// Stores the current station's name at its own index so that the next mix screen shows it
		// as an earlier artist; for example, numCover 2 writes `MixArtists[1]`. This is skipped at
		// 4, and any exception is only logged with the count.
		if (numCover < 4) {
			try {

				Model.getInstance().MixArtists[numCover - 1] = Model.getInstance().currentStationInfo.getName();

			} catch (Exception e) {

				Log.e("Array", "numCover : " + numCover);

			}
		}
	}

	/** Indica si la estación actual no se puede agregar a la mezcla. */
	private boolean cantMix() {

		/**
		 * Si no hay conexión a Web no se puede guardar. Si hay 0 contenidos (no
		 * deberia pasar). Si el contenido es el mismo que la estación a ser
		 * agregada a la mezcla no se debe guardar. Si es un mix no se debe
		 * guardar. Si es un after party no se debe guardar. Si es un
		 * before/after no se debe guardar.
		 */
		return (!Utils.isConnected()
				|| !Model.getInstance().stationSet
				|| Model.getInstance().currentVolatileStation == null
				|| Model.getInstance().currentVolatileStation.getOriginStation().getStationId().equals("")
				|| Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationId()) == Model.getInstance().currentStationInfo.getStationId()
				|| Model.getInstance().currentStationInfo.getStationTypeId() == Station.STATION_TYPE_MIX
				|| Model.getInstance().currentStationInfo.getStationTypeId() == Station.STATION_TYPE_SPONSORED
				|| Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationTypeId()) == Station.STATION_TYPE_SPONSORED
				||
		(
			Model.getInstance().currentStationIsMix() 
				&& (!Model.getInstance().currentVolatileStation.getOriginStation().isOwner() || hasInsideStation(Model.getInstance().currentVolatileStation.getStations(),Model.getInstance().currentStationInfo)) 
			)
		);
	}

	/**
	 * Linear search that compares each station's string id, parsed to an int, with the info's int
	 * id. It returns false for a null list or station, and throws `NumberFormatException` on a
	 * non-numeric id.
	 */
	public boolean hasInsideStation(List<Station> list, StationInfo station) {
		if (list == null || station == null) {

			return false;

		} else {

			for (int i = 0; i < list.size(); i++) {
				if (Integer.parseInt(list.get(i).getStationId()) == station.getStationId()) {
					return true;
				}

			}

			return false;

		}
	}

	/**
	 * Counts only slots that have not expired, so a station in an expired slot may be saved again.
	 * `afterguardar` uses this to reject duplicates.
	 */
	public boolean hasInsideStation(List<Slot> list, int station) {
		if (list == null) {

			return false;

		} else {

			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).isExpired() && list.get(i).getStationId() == station) {
					return true;
				}
			}

			return false;
		}

	}

	/**
	 * Blocks input while loading by making both buttons unclickable and showing the transparent
	 * overlay; it reverses both once ready.
	 */
	private void readyNotReady() {
		
		if (ready) {

			play.setClickable(true);
			mix.setClickable(true);
			
			loading.setVisibility(View.GONE);
			
		} else {
			
			play.setClickable(false);
			mix.setClickable(false);
			
			loading.setVisibility(View.VISIBLE);
			
		}
		
	}

	/**
	 * Each action is tested in its own `if`, and an intent carries one action, so at most one
	 * branch runs. Receivers registered with `registerReceiver` run on the main thread, so the UI
	 * calls here are made on that thread.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Station info has arrived: wizard time is added first, then the screen is rebuilt
			// with the new info.
			if (action.equals("fm.biit.biitfm.service.GlobalService.INFO_SAVED")) {

				// Se acumula el tiempo del wizard.
				Model.getInstance().global.accumulateWizzarTime();

				Reload();
			}

			if (action.equals(Emisora.SAVEIT)) {

				afterguardar();
			}

			if (action.equals("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED")) {

				if (Utils.log("Player")) {
					Log.i("Player", "restore fb ID reconected" + Model.getInstance().mFacebook);
				}

				if (Model.getInstance().mFacebook != null) {
					SessionStore.restore(Model.getInstance().mFacebook, Emisora.this);

				}
			}

			// The page is tracked only when the volatile station holds exactly two stations, so it
			// fires when the mix first reaches two.
			if (action.equals("fm.biit.biitfm.service.GlobalService.STATION_ADD")) {

				String text = Utils.relatedValues(Model.getInstance().currentVolatileStation.getOriginStation().getRelatedStations());

				relatedArtist.setText(text);
				relatedArtist.setVisibility(View.VISIBLE);
				
				if (Model.getInstance().currentVolatileStation.getStations().size() == 2) {

					Model.getInstance().global.trackPage("/player/online/volatile");
				}

			}
			
			// When the wizard limit is reached, the mix is saved as if the save button had been
			// pressed.
			if (action.equals("fm.biit.biitfm.service.playerservice.LIMIT_WIZZARD")) {
				
				Model.getInstance().global.trackEvent("wizard", "limit-reached", "", 1);
				guardar(null);
			}

			if (action.equals("fm.biit.biitfm.service.ActionManager.ACTION_ADD_DATA")) {
				
				// A missing extra reads as 0; only an id that matches the origin station finishes
				// the flow.
				int sId = intent.getIntExtra("stationId", 0);
				if (Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationId()) == sId) {
					afterFavorite();
				}
				
			}

			// `imageLoaded` is set for any image. For a mix position (`num` > 0), only the newest
			// cover unblocks the screen: with `numMix` 3, only `num` 2 does. For position 0, or a
			// missing number (-1), the song must also be ready.
			if (action.equals("fm.biit.biitfm.LoaderImageView.IMAGE_SAVED")) {
				
				// Se habilita la pantalla cuando la imagen nueva y la canción están listas.
				imageLoaded = true;
				
				int num = intent.getIntExtra("number", -1);
				
				if(num > 0){
					if ((Model.getInstance().numMix - 1) == num) {
						ready = true;
						readyNotReady();
					} 
				}else{
					if(songLoaded){
						ready = true;
						readyNotReady();
					}
				}

			}
			// If the song is ready before the image, the screen waits, and the `IMAGE_SAVED`
			// branch unblocks it later.
			if (action.equals("fm.biit.biitfm.service.playerservice.EVENT_SONG_READY_TO_PLAY")) {
				
				songLoaded = true;
				if (imageLoaded) {
					ready = true;
					readyNotReady();
				} 
			}
			

		}
	};

	@Override
	protected void onStop() {

		super.onStop();
		
		// Matches the registration in `onResume`. The current station info and view are then
		// handed to the model for storage.
		unregisterReceiver(receiver);
		savePlayer();
	}

	@Override
	protected void onResume() {

		Model.getInstance().wasWizzard = false;
		Model.getInstance().forbidenListen = false;
		// Marks the wizard as active and lifts the listening block that `breakMix` sets.
		Model.getInstance().isWizzard = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction("fm.biit.biitfm.service.GlobalService.INFO_SAVED");
		filter.addAction("fm.biit.biitfm.service.GlobalService.SERVICES_CONNECTED");
		filter.addAction("fm.biit.biitfm.service.GlobalService.FAV_ADDED");
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATION_ADD");
		filter.addAction("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_SAVED");
		filter.addAction("fm.biit.biitfm.service.ActionManager.ACTION_ADD_DATA");
		filter.addAction("fm.biit.biitfm.service.playerservice.LIMIT_WIZZARD");
		filter.addAction(Emisora.SAVEIT);
		filter.addAction("fm.biit.biitfm.service.GlobalService.FAV_OFFLINE_ADDED");
		filter.addAction("fm.biit.biitfm.LoaderImageView.IMAGE_SAVED");
		filter.addAction("fm.rockola.rockolafm.social.Twitter.TWITTER_TOKEN");
		filter.addAction("fm.biit.biitfm.service.playerservice.EVENT_SONG_READY_TO_PLAY");

		// Registered before `super.onResume`, so broadcasts sent while resuming are already
		// received.
		registerReceiver(receiver, filter);

		if (Model.getInstance().pestañaBack) {
			finish();
		}

		Bundle bun = getIntent().getExtras();

		if (bun != null) {
			stationFromId = bun.getBoolean("search", false);
		}

		super.onResume();
	}

	/**
	 * Runs only while the service is up. When offline, the station info is built from the current
	 * view and the screen is left as it is.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (Utils.serviceUp()) {

			if (Model.getInstance().networkStatus == NetworkStatus.NotReachable) {

				Model.getInstance().currentStationInfo = StationInfo.Transform(Model.getInstance().currentStationView);

			} else {

				// When online, the screen is blocked until the info, image and song arrive.
				ready = false;
				
				readyNotReady();
				
				int station = Integer.parseInt(Model.getInstance().global.getCurrentStationId());

				// Cache key for the info request; for station 42 it is
				// "&action=getStationInfo&maxRelatedStations=5&stationId=42", passed through
				// `Utils.fullUrl`.
				String url = "&action=getStationInfo&maxRelatedStations=5&stationId=" + station;

				Object saved = Cache.getInstance().getObject(Utils.fullUrl(url));

				if (saved == null) {

					// On a cache miss, the info is requested in the background and nothing here
					// calls `Reload`; the receiver's `INFO_SAVED` branch does.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {

							int station = Integer.parseInt(Model.getInstance().global.getCurrentStationId());
							Model.getInstance().global.getStationInfo(station);
							return null;
						}
					}.execute();

				} else {

					Model.getInstance().currentStationInfo = (StationInfo) saved;
					Reload();

				}
			}

			
			if (Model.getInstance().currentStationInfo != null
					&& hasInsideStation(Model.getInstance().favorites,Model.getInstance().currentStationInfo)
					&& Model.getInstance().global.getActionManager().getStationStatus(Model.getInstance().currentStationInfo.getStationId()) == ActionExecuter.StationStatusFinished) {

			}
		}
	}

	// PAUSE
	@Override
	protected void onPause() {
		// Unless `breakMix` ran, pausing marks the screen as returned, so a later `Reload` does
		// not add the station again or restart music.
		if(!hasToStop){	
			volverB = true;
		}

		super.onPause();
	}

	/**
	 * Runs on the main thread from the `SAVEIT` branch, with the screen already blocked by
	 * `guardar`. It builds the slot image and related text in the model, then saves the mix into
	 * the selected slot.
	 */
	private void afterguardar() {

		if (Model.getInstance().numMix > 1) {
			Model.getInstance().auxImage = combineImages();
			Model.getInstance().temporalRelatedArtist = Utils.relatedValues(Model.getInstance().currentVolatileStation.getOriginStation().getRelatedStations());
		}

		else {

			// A single station already held by a non-expired slot is rejected with a dialog, and
			// the screen is unblocked.
			if (hasInsideStation(Model.getInstance().slots,Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationId()))) {

				Utils.genericDialog(Emisora.this, getString(R.string.wizzard_contenidorepetido)).show();
				// Terminar la sincronizacion habilitando los botones.
				ready = true;
				readyNotReady();
				return;
			}

			else {

				Model.getInstance().temporalRelatedArtist = Utils.relatedValues((ArrayList) Model.getInstance().currentStationInfo.getRelatedStation());
			}
			
			// A single station's image is its first saved bitmap, scaled to `CoverMaxSize` square;
			// a null bitmap gives null.
			Model.getInstance().auxImage = makeSquare(Model.getInstance().MixBitmaps[0], CoverMaxSize);
		}

		try {

			
			// On success the selected slot takes the origin station id and the overlay stays up;
			// only the failure paths unblock the screen here.
			if (Model.getInstance().global.saveStation(Model.getInstance().slots.get(Model.getInstance().slotSelected).getSlotId())) {
				Model.getInstance().slots.get(Model.getInstance().slotSelected).setStationId(Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationId()));
			} 
			
			else {
				Utils.genericDialog(Emisora.this, getString(R.string.global_error_generico)).show();
				// Terminar la sincronizacion habilitando los botones.
				ready = true;
				readyNotReady();
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handler for the save button, also called with null for `LIMIT_WIZZARD`. It does nothing when
	 * there is no volatile station.
	 */
	public void guardar(View v) {

		
			if (Model.getInstance().currentVolatileStation != null) {
				if (Utils.isConnected()) {
					hasToStop = false;
					
					ready = false;
					readyNotReady();
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {

							// The broadcast is sent from a background thread, but the receiver
							// runs `afterguardar` on the main thread.
							sendBroadcast(new Intent(Emisora.SAVEIT));

							return null;
						}
					}.execute();

				} else {

					AlertDialog alert = Utils.noConecctionAlert(this);
					alert.show();

				}

				if (Model.getInstance().slots == null) {

				}

			}
	}

	boolean tweetSuccess;

	/**
	 * Called when the added data matches the origin station. It records the station in the
	 * selected slot and closes the mix: counters are cleared and the wizard timer and player
	 * notification start. It then opens the favorites player with request code 1 and finishes this
	 * screen.
	 */
	public void afterFavorite() {

		int sID = Integer.parseInt(Model.getInstance().currentVolatileStation.getOriginStation().getStationId());

		Model.getInstance().slots.get(Model.getInstance().slotSelected).setStationId(sID);
		Model.getInstance().numMix = 0;
		Model.getInstance().isMixing = false;
		Model.getInstance().isWizzard = false;

		Model.getInstance().global.goWizzardTimerForStationId(Model.getInstance().slots.get(Model.getInstance().slotSelected).getStationId());
		Model.getInstance().global.getPlayerService().startForegroundAndShowNotification();

		// --- GoToSlot Player --- //
		Intent intent = new Intent(this, FavoritesPlayer.class);
		startActivityForResult(intent, 1);
		finish();
	}

	/**
	 * Returns a `CoverMaxSize` square made from the mix covers, or null when no position has an
	 * image.
	 */
	private Bitmap combineImages() {
		Bitmap cs = Bitmap.createBitmap(CoverMaxSize, CoverMaxSize, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(cs);
		boolean hasCover = false;
		for (int i = 0; i < Model.getInstance().numMix; i++) {
			
			if (!(Model.getInstance().noImage[i])) {
				
				hasCover = true;
				
			}
		}

		if (hasCover) {

			// Moves covers forward over empty positions and marks each source as empty. It changes
			// `MixBitmaps` and `noImage` in the model. For example, [empty, A, empty, B] becomes
			// [A, B, empty, empty], and two covers are drawn.
			for (int i = 0; i < Model.getInstance().numMix; i++) {
				
				if (Model.getInstance().noImage[i]) {
					
					for (int j = i + 1; j < Model.getInstance().numMix; j++) {
						
						if (!(Model.getInstance().noImage[j])) {
							
							Model.getInstance().MixBitmaps[i] = Model.getInstance().MixBitmaps[j];
							Model.getInstance().noImage[i] = false;
							Model.getInstance().noImage[j] = true;
							break;
							
						}
					}
				}
			}

			int auxMix = 0;
			for (int i = 0; i < Model.getInstance().numMix; i++) {
				
				if (!(Model.getInstance().noImage[i])) {
					
					auxMix++;
					
				}
			}

			/** Si es una sola hay que hacerlo cuadrado si o si. */
			if (auxMix == 1) {
				
				// With one cover, the blank canvas is replaced by that cover scaled to full size.
				cs = makeSquare(Model.getInstance().MixBitmaps[0], CoverMaxSize);
				
			}

			else if (auxMix == 2) {

				Bitmap one = makeSquare(Model.getInstance().MixBitmaps[0], CoverMaxSize);
				Bitmap two = makeSquare(Model.getInstance().MixBitmaps[1], CoverMaxSize);

				// Each cover is scaled to 100, and a strip from x=33 with width 50 is cut from it.
				// The two strips sit side by side at x=0 and x=50.
				Bitmap oneCombo = Bitmap.createBitmap(one, one.getWidth() / 3, 0, one.getWidth() / 2, one.getHeight());
				Bitmap twoCombo = Bitmap.createBitmap(two, one.getWidth() / 3, 0, two.getWidth() / 2, two.getHeight());

				comboImage.drawBitmap(oneCombo, 0f, 0f, null);
				comboImage.drawBitmap(twoCombo, CoverMaxSize / 2, 0f, null);

				
				
			}

			else if (auxMix == 3) {

				// Three covers: the first two are drawn as 50-pixel squares stacked on the left,
				// and a 50-wide strip of the third fills the right half.
				Bitmap one = makeSquare(Model.getInstance().MixBitmaps[0], CoverMaxSize / 2);
				Bitmap two = makeSquare(Model.getInstance().MixBitmaps[1], CoverMaxSize / 2);
				Bitmap three = makeSquare(Model.getInstance().MixBitmaps[2], CoverMaxSize);

				Bitmap threeCombo = Bitmap.createBitmap(three, three.getWidth() / 3, 0, three.getWidth() / 2, three.getHeight());

				comboImage.drawBitmap(one, 0f, 0f, null);
				comboImage.drawBitmap(two, 0f, CoverMaxSize / 2, null);
				comboImage.drawBitmap(threeCombo, CoverMaxSize / 2, 0f, null);

				
				
			}

			else {

				// Four or more covers are drawn as a two-by-two grid of half-size squares; covers
				// past the fourth are not drawn.
				Bitmap one = makeSquare(Model.getInstance().MixBitmaps[0], CoverMaxSize / 2);
				Bitmap two = makeSquare(Model.getInstance().MixBitmaps[1], CoverMaxSize / 2);
				Bitmap three = makeSquare(Model.getInstance().MixBitmaps[2], CoverMaxSize / 2);
				Bitmap four = makeSquare(Model.getInstance().MixBitmaps[3], CoverMaxSize / 2);

				comboImage.drawBitmap(one, 0f, 0f, null);
				comboImage.drawBitmap(two, CoverMaxSize / 2, 0f, null);
				comboImage.drawBitmap(three, 0f, CoverMaxSize / 2, null);
				comboImage.drawBitmap(four, CoverMaxSize / 2, CoverMaxSize / 2, null);

				
			}

		} else {

			cs = null;
			
		}

		return cs;
	}

	/**
	 * Returns null for a null input. A `top` above 1 stretches the input to `top` by `top` without
	 * keeping its aspect ratio. Otherwise the input is scaled to a square of its longer side: 200
	 * by 100 becomes 200 by 200.
	 */
	public Bitmap makeSquare(Bitmap input, int top) {
		Bitmap square = null;
		if (input != null) {

			if (top > 1) {
				square = Bitmap.createScaledBitmap(input, top, top, true);
			}

			else {
				int w = input.getWidth();
				int h = input.getHeight();

				int max = Math.max(w, h);

				if (max <= 0)
					max = 1;

				square = Bitmap.createScaledBitmap(input, max, max, true);

			}
		}
		return square;
	}

	/**
	 * Handler that leaves this screen with a slide-down animation and keeps the mix state. It
	 * needs a volatile station and a connection.
	 */
	public void wizzard(View v) {

		if (Model.getInstance().currentVolatileStation != null) {
			if (Utils.isConnected()) {
				
				hasToStop = false;
				
				finish();
				overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);

			} 
			else {

				AlertDialog alert = Utils.noConecctionAlert(this);
				alert.show();

			}

		}
	}

	// / Al cancelar se muestra un dialog para confirmar que se quiere
	// cancelar la mezcla.

	public void cancelar(View v) {
		// Cancelling asks for confirmation first; only the positive choice resets the mix.
		cancelMix(this).show();
	}
	
	public void volver(View v){
		// Resets the mix and leaves, with no confirmation.
		restart();
	}

	private void savePlayer() {

		// Hands an editor on the "MyModel" preferences to the model, which writes the current
		// station info and view.
		SharedPreferences settings = getSharedPreferences("MyModel", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		Model.getInstance().saveCurrentStationInfo(editor);
		Model.getInstance().saveCurrentStationView(editor);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Result 1987 passes the chosen "tab" on to this screen's caller and closes; `data` must
		// not be null for this path. Result 2015 shows a playback error.
		if (resultCode == 1987) {

			int tab = data.getExtras().getInt("tab");
			Intent in = new Intent();
			in.putExtra("tab", tab);
			setResult(1987, in);
			finish();

		}

		if (resultCode == 2015) {

			String error = getString(R.string.global_error);
			String problems = getString(R.string.global_error_tenemosproblemasparareproducir);
			Utils.genericTitleDialog(this, error, problems).show();
		}
	}

	/**
	 * The dialog cannot be dismissed with back or a touch outside it. "Continue" resets the mix
	 * and leaves; the other button only closes the dialog.
	 */
	public AlertDialog cancelMix(Context ctx) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		String continuar = getString(R.string.global_continuar);
		String cancelar = getString(R.string.global_cancelar);
		String text = getString(R.string.wizzard_cancelarmezcla);
		String title = getString(R.string.wizzard_cancelarmezcla_title);

		builder.setMessage(text).setTitle(title).setCancelable(false).setPositiveButton(continuar, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				restart();

			}
		}).setNegativeButton(cancelar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

			}
		});

		AlertDialog alert = builder.create();

		return alert;
	}

	@Override
	public void onBackPressed() {

		// Coming from a search, the model is told so before the mix is reset and the screen
		// closes.
		if (stationFromId) {
			Model.getInstance().wasSearch = true;
		}

		volver(null);

	}

	/**
	 * `breakMix` must run before `finish`, so that `hasToStop` is already set when the resulting
	 * `onPause` runs.
	 */
	private void restart() {
		
		breakMix();
		finish();
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
	}

	/**
	 * Resets the shared mix state: playback is paused, the notification is removed, and the count
	 * and sent ids are cleared. The next mix screen therefore counts from 1, and `addStation`
	 * sends stations again.
	 */
	private void breakMix() {
		
		hasToStop = true;
		
		Model.getInstance().forbidenListen = true;
		Model.getInstance().songsListenedInWizzard = 0;
		Model.getInstance().isWizzard = false;
		Model.getInstance().wasWizzard = true;
		Model.getInstance().global.playOrPause(true);
		Model.getInstance().global.getPlayerService().stopForegroundAndRemoveNotification();
		Model.getInstance().numMix = 0;
		Model.getInstance().isMixing = false;
		Model.getInstance().mixesIds.clear();
	}
}
