/*
 * Screen where the user redeems promo codes and friend codes, and shares their own friend code
 * through Facebook, Twitter or the system share chooser. onResume registers a single receiver and,
 * when Utils.serviceUp() holds, asks the model's global object for status on a background task.
 * The receiver then shows the no-friends, friends or congrats panel, or opens dialogs for code
 * failure, code success and busy slots. changeView puts the friend code into textNumber, and the
 * Facebook, Twitter and share messages read it from there. When a promo code is answered with
 * BUSY_SLOT, busySlots lets the user pick a slot and sends the code again with the chosen id held
 * in newSlot.
 */
package fm.rockola.rockolafm.activity.promotions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fm.rockola.R;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.base.ResetBaseActivity;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.Slot;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.social.Facebook.BaseDialogListener;
import fm.rockola.rockolafm.social.Facebook.SessionStore;
import fm.rockola.rockolafm.social.Twitter.PrepareRequestTokenActivity;
import fm.rockola.rockolafm.social.Twitter.TwitterUtils;
import fm.rockola.rockolafm.util.Utils;
import fm.rockola.rockolafm.view.NovecentoButton;
import fm.rockola.rockolafm.view.NovecentoTextView;
import fm.rockola.rockolafm.view.specialTextViewBlue;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Activity built on ResetBaseActivity. Its three content panels start hidden, and only broadcasts
 * handled by the receiver make one of them visible.
 */
public class CodesAndFriends extends ResetBaseActivity {

	/**
	 * noFriends, friends and congrats are mutually exclusive panels: every state change sets one
	 * of them VISIBLE and the other two GONE.
	 */
	RelativeLayout noFriends;
	RelativeLayout friends;
	RelativeLayout congrats;
	/**
	 * Overlay that is never hidden in onCreate. Each broadcast that picks a panel hides it, so it
	 * covers the screen until the first such broadcast.
	 */
	RelativeLayout loading;
	/**
	 * Holds the user's own friend code once changeView has run. facebook, sendTweetDialog and
	 * compartir format their messages from its current text.
	 */
	specialTextViewBlue textNumber;
	EditText promoCodeText;
	EditText friendsText;
	/**
	 * Static, so it is shared by every instance and keeps its value after the dialog closes. A
	 * slot tap in busySlots sets it, and the accept button sends it.
	 */
	public static int newSlot=0;
	ImageView photos;
	// mensajes amigos
	public static final String CODE_FAIL = "fm.biit.biitfm.CODE_FAIL";
	/**
	 * Action names handled by the receiver. CODE_FAIL carries an "error" extra and BUSY_SLOT
	 * carries a "promotion" extra.
	 */
	public static final String CODE_SUCCESS = "fm.biit.biitfm.CODE_SUCCESS";
	public static final String BUSY_SLOT = "fm.biit.biitfm.BUSY_SLOT";
	
	/**
	 * Created with the activity on the main thread, so runnables posted from the tweet thread run
	 * where Toast and views may be touched.
	 */
	private final Handler mTwitterHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codigosyamigos);
		noFriends = (RelativeLayout) findViewById(R.id.noFriendsLayout);
		friends = (RelativeLayout) findViewById(R.id.friendsLayout);
		congrats = (RelativeLayout) findViewById(R.id.congratsLayout);
		loading = (RelativeLayout) findViewById(R.id.transparentLayout);
		// Only the three content panels are hidden here. Which one appears is decided later by the
		// receiver.
		noFriends.setVisibility(View.GONE);
		friends.setVisibility(View.GONE);
		congrats.setVisibility(View.GONE);
		
		promoCodeText = (EditText) findViewById(R.id.promoCode);
		friendsText = (EditText) findViewById(R.id.friendsText);
		textNumber = (specialTextViewBlue) findViewById(R.id.textNumber);
		photos = (ImageView) findViewById(R.id.imagePhotos);

		// The same bold font is applied to both input fields.
		Typeface typeface = Typeface.createFromAsset(this.getAssets(),
				"Novecentowide-Bold.otf");
		promoCodeText.setTypeface(typeface);
		friendsText.setTypeface(typeface);
		
		if(Utils.log("Codes"))Log.i("Player","restore fb ID on create"+Model.getInstance().mFacebook);
		// The Facebook session is restored only when the model already holds a Facebook object;
		// otherwise this step is skipped.
		if(Model.getInstance().mFacebook!=null)
		SessionStore.restore(Model.getInstance().mFacebook, this);

	}



	@Override
	protected void onResume() {
		super.onResume();
		
		// One filter covers all seven actions the receiver tests, so they all reach the same
		// onReceive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("fm.biit.biitfm.service.GlobalService.NOFRIENDSCODE");
		filter.addAction("fm.biit.biitfm.service.GlobalService.HASFRIENDS");
		filter.addAction("fm.biit.biitfm.service.GlobalService.CONGRATSFRIENDS");
		filter.addAction(CODE_FAIL);
		filter.addAction(BUSY_SLOT);
		filter.addAction(CODE_SUCCESS);
		filter.addAction("fm.biit.biitfm.service.GlobalService.LOGIN");
		// LOGIN calls this again, and a pause without a stop leaves the receiver registered, so
		// it is dropped first and each broadcast arrives once.
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){}
		registerReceiver(receiver, filter);
		
		// The status request runs on an AsyncTask so it stays off the main thread. Its return
		// value is ignored, and this screen changes only through the receiver.
		if(Utils.serviceUp()){
			(new AsyncTask<Void,Void,Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Model.getInstance().global.getStatusCode();
					return null;
				}						
			}).execute();
			
		}
	}
	
	/**
	 * Each action is tested with its own if, but an intent has a single action, so at most one
	 * branch runs per broadcast.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("fm.biit.biitfm.service.GlobalService.LOGIN")){	
				// Runs the whole onResume again: the receiver is re-registered and, if the service
				// is up, the status is requested again.
				CodesAndFriends.this.onResume();	
			}
			if (action.equals("fm.biit.biitfm.service.GlobalService.NOFRIENDSCODE")){
				loading.setVisibility(View.GONE);
				congrats.setVisibility(View.GONE);
				noFriends.setVisibility(View.VISIBLE);
				friends.setVisibility(View.GONE);
				// Every trackEvent call in this class passes the value 1. The event names follow a
				// category, action, label order.
				Model.getInstance().global.trackEvent("friendship", "insert", "",1);
			}
			if(action.equals(CODE_FAIL)){
				// The error text comes straight from the broadcast extras and is shown in the
				// app's generic dialog.
				String error = intent.getExtras().getString("error");
				Utils.genericDialog(CodesAndFriends.this, error).show();
			}
			if(action.equals(CODE_SUCCESS)){
				CodeSucess(CodesAndFriends.this).show();	
			}
			if(action.equals(BUSY_SLOT)){
				String campaign = intent.getExtras().getString("promotion");
				busySlots(campaign);
			}
			if (action.equals("fm.biit.biitfm.service.GlobalService.HASFRIENDS")){
				
				int nFriends = intent.getExtras().getInt("friends");
				String code = intent.getExtras().getString("code");
				// When the "first" extra is missing it defaults to false. In that case the friends
				// panel is shown at once instead of waiting behind a confirmation dialog.
				boolean first = intent.getExtras().getBoolean("first",false); 
				if(first){
					// In the first-time case changeView runs only when the user presses Continue
					// in the dialog.
					friendSucess(CodesAndFriends.this,nFriends,code).show();
				}else{
					changeView(nFriends, code);
				}
				Model.getInstance().global.trackEvent("friendship", "publish", "",1);
			}
			if (action.equals("fm.biit.biitfm.service.GlobalService.CONGRATSFRIENDS")){
				Model.getInstance().global.trackEvent("friendship", "success", "",1);
				loading.setVisibility(View.GONE);
				congrats.setVisibility(View.VISIBLE);
				noFriends.setVisibility(View.GONE);
				friends.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onStop() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// so the call is wrapped and the error ignored. super.onStop runs either way.
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the on-screen back control, which includes the fade transition.
		volver(null);
	}

	public void insertPromoCode(View view) {

		// With no connection, only the alert is shown and nothing is tracked or sent.
		if (Utils.isConnected()) {
			Model.getInstance().global.trackEvent("promotion", "insert-code-intent", promoCodeText.getText().toString(),1);
			// The code is sent with no slot id. If the answer is BUSY_SLOT, busySlots sends the
			// same field text again together with the chosen slot.
			Model.getInstance().global.insertPromoCode(promoCodeText.getText()
					.toString());
		} else {
			Utils.noConecctionAlert(this).show();
		}
	}

	public void getPromos(View view) {

		// Tracked before the connection check, so offline taps are counted too.
		Model.getInstance().global.trackEvent("promotion", "find-promos", "",1);
		if (Utils.isConnected()) {
			String url = Model.getInstance().global.getConfigWithName("CONFIG_PROMO_CODES");
		    // When the config value is absent, nothing is opened and the user gets no message.
		    if(url!=null){
		    	Intent i = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(url));
			    startActivity(i);
		    }
		} else {
			Utils.noConecctionAlert(this).show();
		}
		
	}

	public void getFriendCode(View view) {

		if (Utils.isConnected()) {
			Model.getInstance().global.trackEvent("friendship", "insert-code-intent", "",1);
			// Sends whatever the friend code field holds, with no trimming or empty check here.
			Model.getInstance().global.getFriendCode(friendsText.getText()
					.toString());
		} else {
			Utils.noConecctionAlert(this).show();
		}
	}

	public void facebook(View view) {
		Model.getInstance().global.trackEvent("friendship", "facebook", "",1);
		
		if(Utils.isConnected()){
			// The user's own friend code, taken from textNumber, is formatted into the post title.
			String message =   String.format(this.getString(R.string.codigosamigos_publicarcodigoenfacebook_text), textNumber.getText().toString()); 
		    Bundle parameters = new Bundle();
	        
	        String link = getString(R.string.codigosamigos_publicarcodigoenfacebook_url);
	        String caption = getString(R.string.codigosamigos_publicarcodigoenfacebook_caption);
	        String description = getString(R.string.codigosamigos_publicarcodigoenfacebook_description);
	        // The picture URL is the model's base rockolaURL with a fixed image path appended.
	        String urlImg = Model.getInstance().rockolaURL+"img/facebook_default.jpg";
	        
   	        parameters.putString("link", link);
   	        parameters.putString("name",message);
   	        parameters.putString("caption",caption);
   	        parameters.putString("picture",urlImg);
   	        parameters.putString("description",description);
   	        
   	     // When there is no Facebook object, the tap is tracked and nothing more happens.
   	     if(Model.getInstance().mFacebook!=null)
   	    	 Model.getInstance().mFacebook.dialog(this, "feed", new SampleDialogListener(),parameters);
	   
			 
		}else{
			Utils.noConecctionAlert(this).show();
		}	
	}
	
	/**
	 * Feed dialog listener whose onComplete does nothing. Any other callbacks are left to
	 * BaseDialogListener.
	 */
	public class SampleDialogListener extends BaseDialogListener{

	    @Override
	    public void onComplete(Bundle values) {
	    }
	}

	public void twitter(final View view) {
		Model.getInstance().global.trackEvent("friendship", "twitter", "",1);
		if(Utils.isConnected()){
			// When already authenticated, the compose dialog opens. Otherwise the token activity
			// is started with request code 101, and the tweet is not sent in this call.
			if (TwitterUtils.isAuthenticated(this)) {
				sendTweetDialog();
			} else {
				Intent i = new Intent(getApplicationContext(),
						PrepareRequestTokenActivity.class);
				startActivityForResult(i, 101);
			}	
		}else{
			Utils.noConecctionAlert(this).show();
		}
	}

	private void sendTweetDialog() {

		// The dialog is shown before its views are looked up and filled, so the text appears right
		// after it opens.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.post_view);
		dialog.show();
		
		final EditText tweetText = ((EditText) dialog.findViewById(R.id.tweetText));	
	    // The prefilled tweet contains the friend code, and the user may edit it before sending.
	    String text = String.format(getString(R.string.codigosamigos_publicarcodigoentwitter),textNumber.getText().toString());
	   
	    tweetText.setText(text);
		NovecentoButton sendButton = (NovecentoButton) dialog.findViewById(R.id.btEnviar);
		NovecentoButton cancelButton = (NovecentoButton) dialog.findViewById(R.id.btCancel);
	    NovecentoButton clearButton = (NovecentoButton) dialog.findViewById(R.id.btBorrar);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The edited text is sent, and the dialog closes without waiting for the result.
				sendTweet(tweetText.getText().toString());
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear opens a separate confirmation and closes the compose dialog. Nothing is
				// sent.
				clearCredentials(CodesAndFriends.this).show();
				dialog.dismiss();
			}
		});
	}
	
	public AlertDialog clearCredentials(Context ctx) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    String borrar = getString(R.string.publicar_twitter_borrarcredenciales);
	    String continuar = getString(R.string.global_continuar);
	    String cancelar = getString(R.string.global_cancelar);
		// The confirmation cannot be dismissed by back or by touching outside. Only Continue or
		// Cancel closes it.
		builder.setMessage(borrar)
	    .setCancelable(false)
	    .setPositiveButton(continuar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// On Continue, the stored Twitter credentials are cleared through TwitterUtils.
				// Cancel leaves them untouched.
				TwitterUtils.clearCredentials(getBaseContext());
			}
		})
	    .setNegativeButton(cancelar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}

	public void sendTweet(final String msg) {
		{
			
			// Tracking and sending run on a plain background thread so the network call does not
			// block the UI.
			Thread t = new Thread() {
				public void run() {
					try {
						Model.getInstance().global.trackEvent("player", "publish.twitter", "",1);
						// The confirmation toast is posted only when sendTweet returns true. A
						// false result, or an exception (which is only printed), shows the user
						// nothing.
						if (TwitterUtils.sendTweet(getBaseContext(), msg))
							mTwitterHandler.post(mUpdateTwitterNotification);
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			t.start();
		}
	}
	
	/**
	 * Posted through mTwitterHandler, so the Toast is built on the main thread.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {

			String text = getString(R.string.publicar_twitter_enviado);
			Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show();
		}
	};

	public void compartir(View view) {
		if (Utils.isConnected()) {
			// A plain-text ACTION_SEND is wrapped in a chooser, so the user picks the app each
			// time. The event is tracked after the chooser starts.
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
	        String subject = getString(R.string.codigosamigos_compartir_subject);	
			String title = getString(R.string.codigosamigos_compartir_title);
			String text = String.format(getString(R.string.codigosamigos_compartir_text), textNumber.getText().toString()); 
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
			i.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(i, title));
			Model.getInstance().global.trackEvent("friendship", "share", "",1);
		} else {
			Utils.noConecctionAlert(this).show();
		}
	}

	public void getSlot(View view) {
		// getSlots is called directly on the thread that handles the click. JSON and IO failures
		// are only printed, and the screen still finishes.
		try {
			Model.getInstance().global.getApiService().getSlots();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Model.getInstance().global.trackEvent("friendship", "show-slot", "",1);
		finish();
	}

	public void volver(View view) {
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * Non-cancelable dialog. Continue opens FavoritesPlayer on top of this screen; this screen
	 * does not finish.
	 */
	public AlertDialog CodeSucess(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		String text = getString(R.string.codigosamigos_promocionvalido);
		String continuar = getString(R.string.global_continuar);
		builder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(continuar,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent player = new Intent(CodesAndFriends.this,
										FavoritesPlayer.class);
								startActivity(player);
							}
						});
		AlertDialog alert = builder.create();
		return alert;
	}

	public void changeView(int friendsN, String code) {

		// Only counts 1 to 4 have an image. For any other count, such as 0 or 5, the picture set
		// earlier stays in place.
		switch (friendsN) {
		case 1:
			photos.setImageResource(R.drawable.onefriend);
			break;
		case 2:
			photos.setImageResource(R.drawable.twofriends);
			break;
		case 3:
			photos.setImageResource(R.drawable.threefriends);
			break;
		case 4:
			photos.setImageResource(R.drawable.fourfriends);
			break;
		}
		// The code is always written and the friends panel always shown, whatever the count.
		textNumber.setText(code);
		loading.setVisibility(View.GONE);
		congrats.setVisibility(View.GONE);
		noFriends.setVisibility(View.GONE);
		friends.setVisibility(View.VISIBLE);
	}

	public AlertDialog friendSucess(Context ctx, final int friendsN,
			final String code) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		String text = getString(R.string.codigosamigos_amigovalido);
		String continuar = getString(R.string.global_continuar);
		builder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(continuar,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								changeView(friendsN, code);
							}
						});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Builds the busy-slot dialog: five rows, each tied to the model slot at the same index, with
	 * a hidden marker that shows the current choice.
	 */
	private void busySlots(String campaign) {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fullslot);
		dialog.show();
		NovecentoTextView promotion = (NovecentoTextView) dialog.findViewById(R.id.textPromotion);
		// The campaign name is shown inside literal double quotes.
		promotion.setText("\""+campaign+"\"");
		// These lists are parallel: index i in each list belongs to row i, which shows
		// Model.getInstance().slots.get(i).
		ArrayList<ImageView> images = new ArrayList<ImageView>();
		images.add((ImageView) dialog.findViewById(R.id.cover1));
		images.add((ImageView) dialog.findViewById(R.id.cover2));
		images.add((ImageView) dialog.findViewById(R.id.cover3));
		images.add((ImageView) dialog.findViewById(R.id.cover4));
		images.add((ImageView) dialog.findViewById(R.id.cover5));
		ArrayList<RelativeLayout> mixes = new ArrayList<RelativeLayout>();
		ArrayList<RelativeLayout> artist = new ArrayList<RelativeLayout>();
		ArrayList<NovecentoTextView> mixText = new ArrayList<NovecentoTextView>();
		ArrayList<NovecentoTextView> artistText = new ArrayList<NovecentoTextView>();
		ArrayList<NovecentoTextView> similarText = new ArrayList<NovecentoTextView>();
		mixes.add((RelativeLayout) dialog.findViewById(R.id.mixLayout1));
		mixes.add((RelativeLayout) dialog.findViewById(R.id.mixLayout2));
		mixes.add((RelativeLayout) dialog.findViewById(R.id.mixLayout3));
		mixes.add((RelativeLayout) dialog.findViewById(R.id.mixLayout4));
		mixes.add((RelativeLayout) dialog.findViewById(R.id.mixLayout5));
		artist.add((RelativeLayout) dialog.findViewById(R.id.artistLayout1));
		artist.add((RelativeLayout) dialog.findViewById(R.id.artistLayout2));
		artist.add((RelativeLayout) dialog.findViewById(R.id.artistLayout3));
		artist.add((RelativeLayout) dialog.findViewById(R.id.artistLayout4));
		artist.add((RelativeLayout) dialog.findViewById(R.id.artistLayout5));
		mixText.add((NovecentoTextView) dialog.findViewById(R.id.mixText1));
		mixText.add((NovecentoTextView) dialog.findViewById(R.id.mixText2));
		mixText.add((NovecentoTextView) dialog.findViewById(R.id.mixText3));
		mixText.add((NovecentoTextView) dialog.findViewById(R.id.mixText4));
		mixText.add((NovecentoTextView) dialog.findViewById(R.id.mixText5));
		artistText.add((NovecentoTextView) dialog.findViewById(R.id.artistText1));
		artistText.add((NovecentoTextView) dialog.findViewById(R.id.artistText2));
		artistText.add((NovecentoTextView) dialog.findViewById(R.id.artistText3));
		artistText.add((NovecentoTextView) dialog.findViewById(R.id.artistText4));
		artistText.add((NovecentoTextView) dialog.findViewById(R.id.artistText5));
		similarText.add((NovecentoTextView) dialog.findViewById(R.id.similarText1));
		similarText.add((NovecentoTextView) dialog.findViewById(R.id.similiarText2));
		similarText.add((NovecentoTextView) dialog.findViewById(R.id.similiarText3));
		similarText.add((NovecentoTextView) dialog.findViewById(R.id.similiarText4));
		similarText.add((NovecentoTextView) dialog.findViewById(R.id.similiarText5));
		
		RelativeLayout slot1 = (RelativeLayout) dialog.findViewById(R.id.slot1);
		RelativeLayout slot2 = (RelativeLayout) dialog.findViewById(R.id.slot2);
		RelativeLayout slot3 = (RelativeLayout) dialog.findViewById(R.id.slot3);
		RelativeLayout slot4 = (RelativeLayout) dialog.findViewById(R.id.slot4);
		RelativeLayout slot5 = (RelativeLayout) dialog.findViewById(R.id.slot5);
		final RelativeLayout select1= (RelativeLayout) dialog.findViewById(R.id.select1);
		final RelativeLayout select2= (RelativeLayout) dialog.findViewById(R.id.select2);
		final RelativeLayout select3= (RelativeLayout) dialog.findViewById(R.id.select3);
		final RelativeLayout select4= (RelativeLayout) dialog.findViewById(R.id.select4);
		final RelativeLayout select5= (RelativeLayout) dialog.findViewById(R.id.select5);
		// All selection markers start hidden, because no slot is chosen yet.
		select1.setVisibility(View.GONE);
		select2.setVisibility(View.GONE);
		select3.setVisibility(View.GONE);
		select4.setVisibility(View.GONE);
		select5.setVisibility(View.GONE);
		NovecentoButton cancelar = (NovecentoButton) dialog
				.findViewById(R.id.buttonCancelar);
		final NovecentoButton aceptar = (NovecentoButton) dialog
				.findViewById(R.id.buttonAceptar);
		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the promo code field again, now with the chosen slot id, and closes the
				// dialog without waiting for the answer.
				Model.getInstance().global.insertPromoCode(promoCodeText.getText().toString(),newSlot);
				dialog.dismiss();
			}
		});
		// Accept stays disabled until a slot row is tapped, so newSlot is always set from this
		// dialog before it is sent.
		aceptar.setEnabled(false);
		slot1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Row 1 reads list index 0, and so on up to row 5 and index 4. Each tap shows only
				// its own marker and enables Accept.
				newSlot = Model.getInstance().slots.get(0).getSlotId();
				select1.setVisibility(View.VISIBLE);
				select2.setVisibility(View.GONE);
				select3.setVisibility(View.GONE);
				select4.setVisibility(View.GONE);
				select5.setVisibility(View.GONE);
				aceptar.setEnabled(true);
			}
		});
		slot2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newSlot = Model.getInstance().slots.get(1).getSlotId();
				select1.setVisibility(View.GONE);
				select2.setVisibility(View.VISIBLE);
				select3.setVisibility(View.GONE);
				select4.setVisibility(View.GONE);
				select5.setVisibility(View.GONE);
				aceptar.setEnabled(true);
			}
		});
		slot3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newSlot = Model.getInstance().slots.get(2).getSlotId();
				select1.setVisibility(View.GONE);
				select2.setVisibility(View.GONE);
				select3.setVisibility(View.VISIBLE);
				select4.setVisibility(View.GONE);
				select5.setVisibility(View.GONE);
				aceptar.setEnabled(true);
			}
		});
		slot4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newSlot = Model.getInstance().slots.get(3).getSlotId();
				select1.setVisibility(View.GONE);
				select2.setVisibility(View.GONE);
				select3.setVisibility(View.GONE);
				select4.setVisibility(View.VISIBLE);
				select5.setVisibility(View.GONE);
				aceptar.setEnabled(true);
			}
		});
		slot5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newSlot = Model.getInstance().slots.get(4).getSlotId();
				select1.setVisibility(View.GONE);
				select2.setVisibility(View.GONE);
				select3.setVisibility(View.GONE);
				select4.setVisibility(View.GONE);
				select5.setVisibility(View.VISIBLE);
				aceptar.setEnabled(true);
			}
		});
		// Rows past the owned slots have no slot to read, so they are hidden.
		RelativeLayout[] rows = {slot1, slot2, slot3, slot4, slot5};
		// With 3 slots, the loop starts at 3 and hides slot4 and slot5. With 5 or more slots, no
		// row is hidden.
		for(int i=Model.getInstance().slots.size();i<rows.length;i++) rows[i].setVisibility(View.GONE);
		
		String creado = getString(R.string.codigosamigos_creador);
		
		// Fills each row that belongs to a slot. Which sub-layout stays visible depends on the
		// station type.
		for(int i=0;i<Model.getInstance().slots.size();i++){
			Slot slot = Model.getInstance().slots.get(i);
			int stationId = slot.getStationId();
			// The cached cover name is built from the station id: station 12 gives "s-12.jpgrck".
			String fileName = "s-"+stationId+".jpgrck";
			Bitmap bm = Model.getInstance().global.getStorageService().getOfflineImage(fileName);
			// When no offline image is found, the default artist drawable is used instead.
			if(bm==null){
				bm =  BitmapFactory.decodeResource(getResources(),R.drawable.artista_default);
			}
			
			
			// A stationId of 0 or less skips all text and image setup, so the row keeps whatever
			// its layout defines.
			if(stationId>0){
				Station station = Model.getInstance().global.getDatabaseService().getStationWithStationId(stationId);
				// The type id is stored as a string and parsed on each comparison. A mix row hides
				// the artist layout and shows only the name.
				if(Integer.parseInt(station.getStationTypeId())==Station.STATION_TYPE_MIX){
					//mix
					artist.get(i).setVisibility(View.GONE);
					mixText.get(i).setText(station.getName());
					
				}else if(Integer.parseInt(station.getStationTypeId())==Station.STATION_TYPE_SPONSORED){
					//similar
					mixes.get(i).setVisibility(View.GONE);
					artistText.get(i).setText(station.getName());
					similarText.get(i).setText(creado+station.getCreator());
					
				}else{
					//station /live
					mixes.get(i).setVisibility(View.GONE);
					artistText.get(i).setText(station.getName());
					
				}
				// The cover is set only for rows with a positive station id, using the cached
				// image or the default.
				images.get(i).setImageBitmap(bm);
			}
		}
		
		
		
	}
}
