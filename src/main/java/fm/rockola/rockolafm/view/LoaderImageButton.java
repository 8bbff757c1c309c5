/*
 * A RelativeLayout that shows a station cover in an ImageButton with a small centred spinner, and
 * opens the station screen when tapped. Only the five-argument constructor calls instantiate,
 * which builds both children and the touch handler. loadImage shows the spinner when the shared
 * Cache has no entry for url, then DownloadImageTask gets the bitmap from the cache, offline
 * storage or the network, makes it square, caches it and puts it on the button. The touch handler
 * tracks a press in wasDown, switches pressed and normal backgrounds by click mode, and on release
 * checks the current mix and connectivity before starting Emisora.
 */
package fm.rockola.rockolafm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import fm.rockola.R;
import fm.rockola.rockolafm.activity.emisoras.Emisora;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.util.Cache;
import fm.rockola.rockolafm.util.Utils;

import java.util.List;

public class LoaderImageButton extends RelativeLayout {

	private String url;
	private Context mContext;
	private ImageButton mButton;
	private ProgressBar mSpinner;
	/**
	 * Last scaled cover, passed along when the station is set as the current view.
	 */
	Bitmap bitmap;
	Cache cache = Cache.getInstance();
	private Activity parent;
	private Station station;
	private boolean first=true;
	/**
	 * Set on ACTION_DOWN and cleared on cancel, outside, moving off the image or release; only a
	 * release while it is still set opens the station.
	 */
	boolean wasDown = false;
	/**
	 * Click mode from the constructor: 1 and 2 choose their own backgrounds, 0 and 1 choose which
	 * event is tracked.
	 */
	int activity;

	/**
	 * Neither this constructor nor the next one builds the button or spinner, so loadImage needs
	 * the five-argument constructor.
	 */
	public LoaderImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoaderImageButton(Context context, AttributeSet attrSet,ImageButton imageButton) {
		super(context, attrSet);
	}
	public LoaderImageButton(Context context, String url, Station station,int click,int sizeImage) {
		super(context);
		// Stored before instantiate because instantiate reads it to pick the initial background.
		activity=click;
		this.station = station;
		instantiate(context, url, sizeImage);
	}

	@SuppressWarnings("deprecation")
	private void instantiate(Context context, String imageUrl, int sizeImage) {
		// The context must be an Activity, since it is cast here and later used to start Emisora
		// for a result.
		parent=(Activity)context;
		mContext = context;
		mButton = new ImageButton(context);
		mButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mButton.setBackgroundResource(R.drawable.bg_cover_station_new);
		if(activity == 1)
			mButton.setBackgroundResource(R.drawable.bg_recomendacion21);
		if(activity == 2)
			mButton.setBackgroundResource(R.drawable.bg_recomendacion_sponsor);

		LayoutParams rl = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		mButton.setLayoutParams(rl);

		mSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmallInverse);

		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mSpinner.setLayoutParams(rp);
		mSpinner.setIndeterminate(true);

		this.addView(mButton);
		if(first)
		this.addView(mSpinner);

		this.url = imageUrl;
		// Hidden until loadImage finds that the image is not cached.
		mSpinner.setVisibility(View.GONE);

		mButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event first shows the pressed background; the branches below restore
				// the normal one where needed.
				mButton.setBackgroundResource(R.drawable.bg_recomendacion_selected2);
				if(activity == 2)
					mButton.setBackgroundResource(R.drawable.bg_recomendacion_sponsor_selected);

				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mButton.setBackgroundResource(R.drawable.bg_cover_station_new);
					if(activity == 2)
						mButton.setBackgroundResource(R.drawable.bg_recomendacion_sponsor);
					if(activity == 1)
						mButton.setBackgroundResource(R.drawable.bg_recomendacion21);

					wasDown = false;

				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					mButton.setBackgroundResource(R.drawable.bg_cover_station_new);
					if(activity == 2)
						mButton.setBackgroundResource(R.drawable.bg_recomendacion_sponsor);
					if(activity == 1)
						mButton.setBackgroundResource(R.drawable.bg_recomendacion21);

					if (wasDown) {
						// A station whose id is already in the current mix only triggers a dialog.
						boolean hasStation = Model.getInstance().currentVolatileStation != null
								&& hasInsideStation(Model.getInstance().currentVolatileStation.getStations(), station);
						if(hasStation){
							AlertDialog alert = Utils.genericDialog(mContext, "Emisora ya en la mezcla");
							alert.show();
						}
						else{
							// Proceeds when online or when this station is stored offline;
							// offline, the station is read from the database and set as the
							// current view without a bitmap.
							if(Utils.isConnected()||Utils.isStationOffline(Integer.parseInt(station.getStationId()))){
								if(!Utils.isConnected()){
									Station s = Model.getInstance().global.getDatabaseService().getStationWithStationId(Integer.parseInt(station.getStationId()));
									Model.getInstance().global.setCurrentStationView(s, null);
								}
								if(activity == 0){
									station.getExtraInfo();
									Model.getInstance().global.trackEvent("recommendation-click",station.getExtraInfo(), station.getName(), 1);
					    		}else if(activity == 1){
					    			if(Integer.parseInt(station.getStationTypeId()) == Station.STATION_TYPE_AUTOMATIC_ROTATION)
										Model.getInstance().global.trackEvent("hits-click", station.getName(), "", 1);
					    			else
										Model.getInstance().global.trackEvent("latests-click", station.getName(), "", 1);
					    		}
								// Online, the current view is set with this station and its loaded
								// cover.
								if(Utils.isConnected())Model.getInstance().global.setCurrentStationView(station, bitmap);
								mButton.setBackgroundResource(R.drawable.bg_cover_station_new);
								if(activity == 1)
									mButton.setBackgroundResource(R.drawable.bg_recomendacion21);

					    		Intent i = new Intent(mContext, Emisora.class);
					    		// Starts the station screen with request code 1.
					    		parent.startActivityForResult(i, 1);
					    		parent.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
							}
							else{
								AlertDialog alert = Utils.noConecctionAlert(mContext);
								alert.show();
							}
						}	
						
					}
					wasDown = false;

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if(mButton != null && mButton.getDrawable() != null)
					{
						// Moving outside the drawable's bounds cancels the press, so the later
						// release does nothing.
						Rect r = mButton.getDrawable().getBounds();
						
						boolean inside = r.contains((int)event.getX(), (int)event.getY());
						
						if (inside == false) {
							mButton.setBackgroundResource(R.drawable.bg_cover_station_new);
				    		if(activity == 1)
								mButton.setBackgroundResource(R.drawable.bg_recomendacion21);
				    		if(activity == 2)
								mButton.setBackgroundResource(R.drawable.bg_recomendacion_sponsor);
							
							wasDown = false;
	
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {				
					wasDown = true;
				}

				// Every event is consumed, so the button's own click handling never runs.
				return true;
			}
		});
		

	}

	/**
	 * cacheId selects the cached station row and names the offline image file.
	 */
	public void loadImage(int cacheId) {
		
		Object checkImage = cache.getObject(this.url);
		// show the spinner while the image isn't cached
		if (checkImage == null) {
			mSpinner.setVisibility(View.VISIBLE);
		}
		DownloadImageTask task = new DownloadImageTask();
		task.execute(cacheId);

	}

	private class DownloadImageTask extends AsyncTask<Integer, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Integer... cacheIds) {
			int cacheid = cacheIds[0];
			
			Station myCachedStation = Model.getInstance().global.getDatabaseService().getCachedStationWithCachedStationId(cacheid);
			
			Object checkImage = cache.getObject(url);
			
			// not cached: use the offline image if downloaded, otherwise fetch it
			if(checkImage == null)
			{
				
				// The offline image is used only when the cached row has its download flag at 1;
				// for cacheid 42 the file name is "s-42.jpgrck".
				if(myCachedStation != null && myCachedStation.getImage_downloaded() == 1)
				{
					String name = "s-" + cacheid + ".jpgrck";
					checkImage = Model.getInstance().global.getStorageService().getOfflineImage(name);
				}
				else
					checkImage = Utils.getBitmapFromURL(url);
				
			}
			else
			{
				// A cache hit is returned as is; onPostExecute squares it again but finds the
				// entry present and does not store it again.
				return (Bitmap) checkImage;
			}
			
			return (Bitmap) checkImage;

		}

		@Override
		protected void onPostExecute(Bitmap result) {

			Bitmap scaled = null;

			if (result != null){

                int w = result.getWidth();
                int h = result.getHeight();
                // Side of the square output: a 300×200 image is stretched to 300×300; a side of 0
                // or less becomes 1.
                int n = Math.max(w, h);
                if(n<=0){
                    n = 1;
                }

                scaled = Bitmap.createScaledBitmap(result, n, n, true);
            }
			if (scaled != null) {				
				Object checkImage = cache.getObject(url);
				
				// Stored only when no entry exists yet for url.
				if(checkImage == null)
				cache.putObject(scaled, url, 2592000L);

				mButton.setImageBitmap(scaled);
				bitmap = scaled;

			}

			// Runs even when no bitmap was produced, so the spinner always goes away and the
			// button keeps its background.
			mButton.setVisibility(View.VISIBLE);
			mSpinner.setVisibility(View.GONE);
		}

	}
	/**
	 * Shows a one-button alert with the given text; the button's handler is empty.
	 */
	public void sacaMsg(String s){
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(mContext).create();
		alertDialog.setTitle("Alert 1");
		alertDialog.setMessage(s);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		   }
		});
		alertDialog.show();
		
	}
	
	/**
	 * True only when both arguments are non-null, Model's numMix is not zero and some station in
	 * mix has an equal station id string.
	 */
	public boolean hasInsideStation(List<Station> mix, Station s) {
		Model m = Model.getInstance();
		if (mix != null && s != null && m.numMix != 0) {
			for (int i = 0; i < mix.size(); i++) {
				if (mix.get(i).getStationId().equals(s.getStationId()))
					return true;
			}
			return false;
		}
		return false;
	}

}
