/*
 * Shows a station cover image in a RelativeLayout, with a small spinner while the image loads.
 * instantiate must run first: it builds the ImageView and spinner, adds them to the layout and
 * normalizes the url. loadImage then checks the shared Cache; a hit is shown at once, while a miss
 * starts DownloadImageTask, which fetches the image or picks a bundled default. On both paths the
 * bitmap is stored in Model.MixBitmaps at numStation when that index is not -1, and an IMAGE_SAVED
 * broadcast carries the station number.
 */
package fm.rockola.rockolafm.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import fm.rockola.R;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.util.Cache;
import fm.rockola.rockolafm.util.Utils;

public class LoaderImageView extends RelativeLayout {

	/**
	 * Broadcast action sent once a bitmap is on screen; receivers read the station index from the
	 * "number" extra.
	 */
	public static final String  IMAGE_SAVED = "fm.biit.biitfm.LoaderImageView.IMAGE_SAVED";

	/**
	 * Nothing in this class sets this to false, so instantiate always adds the spinner.
	 */
	private boolean first  = true;
	Cache cache = Cache.getInstance();
	/**
	 * Only consulted in doInBackground to choose the default drawable for a blank url; any value
	 * other than 1 or 5 gives cover_default.
	 */
	private int typeStation;							// Tipo de estación (1-Artista / 5-Mezcla)

	private ProgressBar mSpinner;
	private Context mContext;
	private ImageView image ;
	Bitmap bitmap;
	private String url;	

	/**
	 * Index into Model.noImage and Model.MixBitmaps; -1 means no slot, as set by
	 * instantiateOldCover.
	 */
	private int numStation;


	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}



	public void instantiate(Context context, String url, int typeStation, int numStation){

		this.mContext= context;
		this.numStation=numStation;
		this.typeStation=typeStation;

		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mSpinner = new ProgressBar(context,null,android.R.attr.progressBarStyleSmallInverse);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        mSpinner.setLayoutParams(params);
		mSpinner.setIndeterminate(true);	

		// The spinner is added before the image, so the image is drawn on top of it.
		if(first)
			addView(mSpinner);
		addView(image);
		this.url=url;

		// replace swaps every occurrence, so "img//5.png" becomes "img/5.png"; url must not be
		// null here or this call throws.
		this.url=this.url.replace("//", "/");
		// Both children stay hidden until loadImage decides which one to show.
		image.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}

	public void loadImage(){

		Bitmap imagen =  (Bitmap) cache.getObject(this.url);
		// On a miss the method returns early, so the broadcast below is sent later by
		// onPostExecute instead.
		if (imagen==null){
			mSpinner.setVisibility(View.VISIBLE);
			new DownloadImageTask().execute();
			return;
		}
		else {
			// "", or the literal "null", marks the station as having no real cover; the bound
			// check keeps out-of-range indexes from touching the array.
			if (this.url.equals("") || this.url==null || this.url.equals("null") ) {
				if (numStation>-1 && numStation<Model.getInstance().noImage.length)
					Model.getInstance().noImage[numStation]=true;
			}
			else{
				if (numStation>-1 && numStation<Model.getInstance().noImage.length)
					Model.getInstance().noImage[numStation]=false;
			}

			// cached for 30 days
			if (cache.getObject(this.url)==null)
				cache.putObject(imagen, this.url,2592000L);
			image.setImageBitmap(imagen);
			image.setVisibility(View.VISIBLE);
			mSpinner.setVisibility(View.GONE);

			bitmap=imagen;
			if (numStation>-1)
				Model.getInstance().MixBitmaps[numStation]=this.bitmap;
		}

		// Runs on a cache hit. On a cache miss, onPostExecute sends it once the bitmap is there.
		Intent saved = new Intent(IMAGE_SAVED);
		saved.putExtra("number", numStation);		
		mContext.sendBroadcast(saved);
	}



	/**
	 * Ignores its varargs and reads the outer url, typeStation and numStation fields directly.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {


		@Override
		protected Bitmap doInBackground(String... urls) {
			// Runs on a background thread and checks the cache again before doing any network
			// work.
			Bitmap icon = (Bitmap) cache.getObject(url);

			if (icon == null){

				// A blank url never reaches the network; a bundled drawable is decoded instead.
				if (url.equals("") || url==null || url.equals("null") ) {
					cache.removeObject(url);
					if (numStation>-1 && numStation<Model.getInstance().noImage.length)
						Model.getInstance().noImage[numStation]=true;
					// If there is not cover, load the 'default cover'

					switch (typeStation) {
					case 1:
						icon = BitmapFactory.decodeResource(getResources(), R.drawable.artista_default);
						break;
					case 5:
						icon = BitmapFactory.decodeResource(getResources(), R.drawable.mezcla_default);
						break;
					default:
						icon = BitmapFactory.decodeResource(getResources(), R.drawable.cover_default);
						break;
					}

				} else {
					if (numStation>-1 && numStation<Model.getInstance().noImage.length)
						Model.getInstance().noImage[numStation]=false;

					//Normal download images 
					String realURL = Model.getInstance().IMAGE_BASE_PATH+url;
					icon =  Utils.getBitmapFromURL(realURL);

				}
			} else {
				if (numStation>-1 && numStation<Model.getInstance().noImage.length)
					Model.getInstance().noImage[numStation]=false;
			}


			return icon;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// cached for 30 days
			if (cache.getObject(url)==null)
				cache.putObject(result, url,2592000L);

			image.setImageBitmap(result);
			image.setVisibility(View.VISIBLE);
			mSpinner.setVisibility(View.GONE);
			bitmap=result;
			if (numStation>-1)
				Model.getInstance().MixBitmaps[numStation]=bitmap;

			Intent saved = new Intent(IMAGE_SAVED);
			saved.putExtra("number", numStation);		
			mContext.sendBroadcast(saved);


		}
	}


	public void instantiateOldCover(Context context){
		// "empty" as url, type 0 and index -1, so no Model slot is written and any broadcast
		// carries -1.
		instantiate(context, "empty",0,-1);
	}
	
	
	/**
	 * Works without instantiate: it builds a fresh ImageView with no spinner and falls back to
	 * cover_default when bit is null.
	 */
	public void setOfflineImage(Context context, Bitmap bit){

		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if (bit!=null){
			image.setImageBitmap(bit);
		}
		else{
			image.setImageResource(R.drawable.cover_default);
		}

		image.setVisibility(View.VISIBLE);
		addView(image);
		
	}	
	
	/**
	 * Needs instantiate first, because it uses mSpinner; a null bitmap leaves the view unchanged.
	 */
	public void putOldImage(Bitmap bit){

		if(bit!=null) {
			image.setImageBitmap(bit);
			image.setVisibility(View.VISIBLE);
			mSpinner.setVisibility(View.GONE);
			
			bitmap=bit;
		} 
	}
	
	/**
	 * Only the displayed image is reset; the bitmap field keeps its previous value.
	 */
	public void clearImage(){
		if(image!=null) {
			image.setImageResource(R.drawable.cover_default);
		} 
	}

	public LoaderImageView(Context context) {
		super(context);
	}

}
