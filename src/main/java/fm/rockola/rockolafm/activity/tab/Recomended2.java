/*
 * Runs a station-discovery screen with two views: a search box whose matches fill a ListView, and
 * a panel of up to three horizontal rows of station tiles built from the recommended, manual and
 * automatic lists of the shared Model singleton. Typing asks the global service to look up the
 * term. The service's broadcasts, received between onResume and onStop, rebuild the result list or
 * the tile rows. A row is built once by inflateViews, which keeps its views in an ImageText list;
 * later redraws reattach those same views through shuffleView, and cargadoR and cargadoS record
 * which rows exist. Model.numMix picks either the normal header and menu bar or a mix header with
 * a back button, and volver decrements it.
 */
package fm.rockola.rockolafm.activity.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fm.rockola.R;
import fm.rockola.rockolafm.activity.emisoras.Emisora;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.activity.promotions.CodesAndFriends;
import fm.rockola.rockolafm.base.BaseActivity;
import fm.rockola.rockolafm.modelo.Density;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.util.Utils;
import fm.rockola.rockolafm.view.LoaderImageButton;
import fm.rockola.rockolafm.view.NovecentoButton;
import fm.rockola.rockolafm.view.NovecentoTextView;
import fm.rockola.rockolafm.view.SearchFrame;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class Recomended2 extends BaseActivity{
	
	SearchFrame frame;
	RelativeLayout menuBar;
	RelativeLayout menuBar2;
	ListView list;
	RelativeLayout content;
	EditText textBox;
	SearchAdapter adapter;
	boolean textPredictive = false;
	/**
	 * Multiplier for the size of the result request. Each new term resets it to 1, and each press
	 * of the "more" row raises it by one.
	 */
	int moreResult = 0;
	/**
	 * List position that reloadSearch restores with setSelection. It is 0 for a new term, and it
	 * becomes the first visible row before a "more" request so the list does not jump back to the
	 * top.
	 */
	int index = 0;
	RelativeLayout noResult;
	RelativeLayout topView;
	ImageView biitLogo;
	NovecentoButton buttonVolver;
	NovecentoTextView textMezclar;
	NovecentoButton toFavorites;
	RelativeLayout recomendationScroll1;
	RelativeLayout canalesScroll1,canalesScroll2;
	RelativeLayout loading;
	HorizontalScrollView scrollCanales1,scrollCanales2,scrollFirst;
	/**
	 * Text of the box at its last change while connected; the "more" request re-queries this term.
	 */
	String lastSearch;
	/**
	 * Views built by inflateViews for each row, in row order, so shuffleView can reattach them
	 * without creating tiles or loading images again.
	 */
	ArrayList<ImageText> canalesList1,canalesList2,recommendation;
	/**
	 * Width in pixels of the blank spacer views at each end of a row, set to 100 dp in onCreate.
	 * onResume declares locals with the same name, which shadow this field there.
	 */
	int margin;
	/**
	 * Footer row added to the results when the server reports more matches than are loaded. A tap
	 * on it lands in the else branch of the item-click listener.
	 */
	NovecentoTextView more;
	/**
	 * Whether the recommendation row and the sponsored rows have been built at least once. While
	 * false, the next reload inflates new views; once true, it reuses the stored ones.
	 */
	boolean cargadoR,cargadoS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recomended2);
		this.noResult=(RelativeLayout)this.findViewById(R.id.noResults);
		this.topView=(RelativeLayout)this.findViewById(R.id.linearLayout1);
		this.menuBar=(RelativeLayout)this.findViewById(R.id.relativeLayoutButtons);
		this.menuBar2=(RelativeLayout)this.findViewById(R.id.relativeLayoutButtonsEmpty);
		this.frame=(SearchFrame)this.findViewById(R.id.FrameLayout1);
		this.list=(ListView)this.findViewById(R.id.list);
		this.content=(RelativeLayout)this.findViewById(R.id.ContentLayout);
		this.textBox=(EditText)this.findViewById(R.id.searchBox);
		this.toFavorites=(NovecentoButton)this.findViewById(R.id.buttonSonando);
		this.textBox.setTypeface(Typeface.createFromAsset(getAssets(), "Novecentowide-Bold.otf"));
		// A slot counts as filled when its station id is positive. If any slot is filled, the
		// regular menu bar shows; otherwise the alternative bar shows. onResume and the rotation
		// broadcasts repeat the same check.
		boolean thereIsSlot=false;
		for(int count=0;count<Model.getInstance().slots.size();count++)
		{
				int stationId=Model.getInstance().slots.get(count).getStationId();
				if(stationId>0){
					thereIsSlot=true;
					break;
				}
		}
		if(!thereIsSlot)
		{
			this.menuBar.setVisibility(View.GONE);
			this.menuBar2.setVisibility(View.VISIBLE);
		}
		else{
			this.menuBar2.setVisibility(View.GONE);
			this.menuBar.setVisibility(View.VISIBLE);
		}
		// The search frame receives whichever bar was just made visible.
		if(thereIsSlot)this.frame.init(noResult,content,list,menuBar);
		else this.frame.init(noResult,content, list, menuBar2);
		this.noResult.setVisibility(View.GONE);
		// onResume runs after this and sets the list GONE and the tile panel VISIBLE.
		this.list.setVisibility(View.INVISIBLE);
		this.biitLogo=(ImageView)findViewById(R.id.imageBiit);
		this.textMezclar=(NovecentoTextView)findViewById(R.id.textMezclar);
		this.buttonVolver=(NovecentoButton)findViewById(R.id.buttonVolver);
		// The footer is made in code rather than in the layout; reloadSearch removes it and adds
		// it back as needed.
		this.more=new NovecentoTextView(this);
		this.more.setText(R.string.buscar_verrestoresultados);
        this.textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                // && binds tighter than ||, so this reads: SEARCH, or DONE, or (event present and
                // Enter key-down). The keyboard's actions pass no event. Anything else returns
                // false, which leaves the default handling in place.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                	 InputMethodManager imm = (InputMethodManager)getSystemService(
                		      Context.INPUT_METHOD_SERVICE);
                		imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
                    // Returning true consumes the action, so the keyboard is hidden and no default
                    // action follows.
                    handled = true;
                }
                return handled;
            }
        });
        textBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				// While connected, touching the box swaps the tile panel for the result list.
				if(Utils.isConnected()){
					list.setVisibility(View.VISIBLE);
					content.setVisibility(View.GONE);
				}
		        // Returning false lets the touch still reach the EditText, so it gains focus and
		        // shows its cursor.
		        return false;
		    }
		});
        textBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Offline, a click shows the no-connection alert and hides the keyboard.
            	if(!Utils.isConnected()){
            		Utils.noConecctionAlert(Recomended2.this).show();
            		InputMethodManager imm = (InputMethodManager)getSystemService(
              		      Context.INPUT_METHOD_SERVICE);
              		imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
            	}
            }
         });
        this.textBox.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable s) {
    			
    		}	
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    			
    		}	
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    			// Offline, text changes are ignored completely: lastSearch keeps its old value and
    			// no lookup is sent.
    			if(Utils.isConnected()){
    			if(Utils.log("Search"))Log.i("Search", s+"");
    			lastSearch=s.toString();
    			
    			// Empty text replaces Model.search with a new empty list and redraws the list at
    			// once, without a service call. Clearing the box in the item-click listener or in
    			// onBackPressed also lands here.
    			if(lastSearch.equals("")){
    				frame.setVacio(true);
    				Model.getInstance().search=new ArrayList<Station>();
    				reloadSearch(true,"");
    			}
    			else{
    				frame.setVacio(false);
    				// A new term starts at the top of the list, and the first "more" press asks
    				// for (1+1)*25 = 50 items.
    				index=0;
    				list.setVisibility(View.VISIBLE);
    				moreResult=1;
    				if(lastSearch!=null){
    					// A lookup is sent only when the service is up. The matches are shown when
    					// the FIND_TERMS broadcast reaches the receiver, which calls reloadSearch.
    					if(Utils.serviceUp())Model.getInstance().global.findTerms(lastSearch);
    				}
    				textPredictive=true;
    			}
    			
    			}
    		}
    	});
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
        	@Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
					// Station rows occupy positions 0 to search.size()-1. The footer comes after
					// them at position search.size(), so it falls through to the else branch.
					if(position<Model.getInstance().search.size()){
						// The station id is stored as a string and parsed here. An offline station
						// is one that can be opened without a connection.
						boolean offline=Utils.isStationOffline(Integer.parseInt(Model.getInstance().search.get(position).getStationId()));
						
							// Without a connection, only offline stations open, and they are read
							// from the local database rather than taken from the search result.
							if(!Utils.isConnected()&&!offline){
			            		Utils.noConecctionAlert(Recomended2.this).show();
			            	}else{
								if(!Utils.isConnected()){
									Station station = Model.getInstance().global.getDatabaseService().getStationWithStationId(
											Integer.parseInt(Model.getInstance().search.get(position).getStationId()));
									Model.getInstance().global.setCurrentStationView(station,null);
								}
								else{
									Model.getInstance().global.setCurrentStationView(Model.getInstance().search.get(position),null);	
								}
								// The terms and the station name are read before setText("")
								// below. While connected, that call fires onTextChanged, which
								// replaces Model.search with an empty list.
								String terms=textBox.getText().toString();
								Model.getInstance().global.trackEvent("search-success",terms,
										Model.getInstance().search.get(position).getName(),terms.length());
								Recomended2.this.getIntent().putExtra("busqueda", true);
								textBox.setText("");
								Intent intent = new Intent(Recomended2.this, Emisora.class);
								intent.putExtra("search", true);
								startActivityForResult(intent, 1);
								overridePendingTransition( R.anim.slide_up_in, R.anim.slide_up_out);
			            	}
					}
					else{
						// This branch handles the footer "more" row.
						if(Utils.isConnected()){
					   	 	textPredictive=false;
					   	 	getResources();
					   	 	// Once the server reports 2000 or more total matches, no further pages
					   	 	// are requested.
					   	 	if(Model.getInstance().searchTotalResult<2000){
					   	 		// The first visible row is kept so that reloadSearch can return to
					   	 		// it when the larger list arrives.
					   	 		index=list.getFirstVisiblePosition();
					   	 		
								try {
									// Each press re-requests from offset 0 up to (moreResult+1)*25
									// items: 50 on the first press, 75 on the second, and so on.
									// The whole list grows rather than a page being appended.
									// Presses stop having an effect once searchTotalResult reaches
									// 2000.
									Model.getInstance().global.findTerms(lastSearch,0,(moreResult+1)*25);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
			
								InputMethodManager imm = (InputMethodManager)getSystemService(
			                		      Context.INPUT_METHOD_SERVICE);
			                		imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
								// This runs even when findTerms threw, since both exceptions are
								// caught above.
								moreResult++;
							}
			            		
						 }
						else{
			            		Utils.noConecctionAlert(Recomended2.this).show();
			            	}
						}
               }  
          }); 
        // Converts 100 dp to pixels for the row spacers; at a density of 1.5 this gives 150 px.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
        this.recomendationScroll1=(RelativeLayout) this.findViewById(R.id.Recomendation);
        this.canalesScroll1=(RelativeLayout) this.findViewById(R.id.canales);
        this.canalesScroll2=(RelativeLayout) this.findViewById(R.id.canales2);
        this.loading=(RelativeLayout) this.findViewById(R.id.transparentLayout);
        // Both flags start false, so the first reload after this inflates every row.
        cargadoR=false;
        cargadoS=false;
        canalesList1=new ArrayList<ImageText>();
        canalesList2=new ArrayList<ImageText>();
        recommendation=new ArrayList<ImageText>();
        this.scrollFirst=(HorizontalScrollView)this.findViewById(R.id.firstLineScroll);
        this.scrollCanales1=(HorizontalScrollView)this.findViewById(R.id.canalesScroll);
        this.scrollCanales2=(HorizontalScrollView)this.findViewById(R.id.canalesScroll2);
	
    }
	 @Override
	  protected void onStop() {
	      // The receiver is registered in onResume. unregisterReceiver throws
	      // IllegalArgumentException for a receiver that is not registered, and the empty catch
	      // discards it.
	      try {
	    	  unregisterReceiver(receiver);
	      }
	      catch (Exception e) {

	      }
	      super.onStop();
	  }
	  
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			
			// One receiver handles three groups of the actions registered in onResume, matching
			// each by string equality.
			String action = intent.getAction();
			if (action.equals("fm.biit.biitfm.service.GlobalService.FIND_TERMS")) 
			{
				String terms="";
				// The terms default to "" when the broadcast carries no extras.
				if (intent.getExtras() != null){
					terms = intent.getExtras().getString("terms");
				}
				// With vacio false, reloadSearch decides whether the query is empty from the
				// current box text.
				reloadSearch(false,terms);
				
			}
			if (action.equals("fm.biit.biitfm.service.GlobalService.ROTATION_SAVED")||action.equals("fm.biit.biitfm.service.GlobalService.ROTATION_LOADED")) 
	 		{
				// The rotation data may have changed the slots, so the menu bar choice from
				// onCreate is made again.
				boolean thereIsSlot=false;
				for(int count=0;count<Model.getInstance().slots.size();count++)
				{
						int stationId=Model.getInstance().slots.get(count).getStationId();
						if(stationId>0){
							thereIsSlot=true;
							break;
						}
				}
				if(!thereIsSlot)
				{
					menuBar.setVisibility(View.GONE);
					menuBar2.setVisibility(View.VISIBLE);
				}
				else{
					menuBar2.setVisibility(View.GONE);
					menuBar.setVisibility(View.VISIBLE);
				}
				// After the first build this reattaches the stored tiles rather than reading new
				// Model lists.
				ReloadSponsored();
				Utils.updateLoading(loading);
	 		}
			if (action.equals("fm.biit.biitfm.service.GlobalService.RECOMENDED_SAVED_SAVED")||action.equals("fm.biit.biitfm.service.GlobalService.RECOMENDED_LOADED")) 
	 		{
				// force=true throws away the old recommendation tiles and inflates them again from
				// current Model data.
				ReloadRecomendation(true);
				Utils.updateLoading(loading);
	 		}
		}
	};
	@Override
	protected void onResume() 
	{
	    // Registration here pairs with the unregister in onStop, so broadcasts are handled only
	    // between resume and stop.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("fm.biit.biitfm.service.GlobalService.FIND_TERMS");
	    filter.addAction("fm.biit.biitfm.service.GlobalService.RECOMENDED_SAVED_SAVED");
	    filter.addAction("fm.biit.biitfm.service.GlobalService.ROTATION_SAVED");
	    filter.addAction("fm.biit.biitfm.service.GlobalService.ROTATION_LOADED");
	    filter.addAction("fm.biit.biitfm.service.GlobalService.RECOMENDED_LOADED");
	    registerReceiver(receiver, filter);
		// The loading overlay is updated here only when recommendations exist.
		if(Model.getInstance().recomended!=null)if(Model.getInstance().recomended.size()>0) Utils.updateLoading(loading);
		// Rows are drawn only while the service is up. The null checks matter because
		// ReloadRecomendation reads recomended.size() without a check of its own.
		if(Utils.serviceUp()){
			if(Model.getInstance().recomended!=null)ReloadRecomendation(false);
			if(Model.getInstance().manual!=null)ReloadSponsored();
		}
		// Each resume returns to the tile panel and hides the results and the no-result message.
		this.content.setVisibility(View.VISIBLE);
		this.list.setVisibility(View.GONE);
		this.noResult.setVisibility(View.GONE);
		// numMix below 1 is the normal mode with the logo header and a menu bar; otherwise the mix
		// header is shown.
		if(Model.getInstance().numMix<1){
			this.biitLogo.setVisibility(View.VISIBLE);
			this.textMezclar.setVisibility(View.GONE);
			this.buttonVolver.setVisibility(View.GONE);
			this.topView.setBackgroundResource(R.drawable.bg_player_title);
			boolean thereIsSlot=false;
			for(int count=0;count<Model.getInstance().slots.size();count++)
			{
					int stationId=Model.getInstance().slots.get(count).getStationId();
					if(stationId>0){
						thereIsSlot=true;
						break;
					}
			}
			if(!thereIsSlot)
			{
				this.menuBar.setVisibility(View.GONE);
				this.menuBar2.setVisibility(View.VISIBLE);
			}
			else{
				this.menuBar2.setVisibility(View.GONE);
				this.menuBar.setVisibility(View.VISIBLE);
			}
			// Default rows are 112 dp tall with a 13 dp gap on top. isNormalMedium screens use 100
			// dp and 6 dp, and isXtraNormal screens use 140 dp tall rows.
			int heightScroll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112, this.getResources().getDisplayMetrics());
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, this.getResources().getDisplayMetrics());
			if(Utils.isNormalMedium(this)){
				margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getResources().getDisplayMetrics());
				heightScroll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
			}else if(Utils.isXtraNormal(this)){
				heightScroll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, this.getResources().getDisplayMetrics());
			}
			// The rows are chained vertically: the first has the top margin, the second sits BELOW
			// the first, and the third BELOW the second. The third is skipped on small screens,
			// where ReloadSponsored leaves its row empty too.
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightScroll);
			lp.setMargins(0, margin, 0, 0);
			this.scrollFirst.setLayoutParams(lp);
			RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightScroll);
			lp2.setMargins(0, 0, 0, 0);
			lp2.addRule(RelativeLayout.BELOW,this.scrollFirst.getId());
			this.scrollCanales1.setLayoutParams(lp2);
			RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightScroll);
			lp3.setMargins(0, 0, 0, 0);
			lp3.addRule(RelativeLayout.BELOW,this.scrollCanales1.getId());
			if(!Density.isSmall(this))this.scrollCanales2.setLayoutParams(lp3);
		}
		else{
			this.biitLogo.setVisibility(View.GONE);
			this.textMezclar.setVisibility(View.VISIBLE);
			this.buttonVolver.setVisibility(View.VISIBLE);
			this.topView.setBackgroundResource(R.drawable.top_mix);
			// Mix mode hides both menu bars.
			this.menuBar.setVisibility(View.GONE);
			this.menuBar2.setVisibility(View.GONE);
			/*Reposicionamos los scroll*/
			int heightScroll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112, this.getResources().getDisplayMetrics());
			// Mix-mode gap is 30 dp by default, 15 dp with 100 dp rows on isNormalMedium, 40 dp on
			// small screens, and 30 dp with 140 dp rows on isXtraNormal. The branches are
			// exclusive, so the first matching test wins.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics());
			if(Utils.isNormalMedium(this)){
				margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
				heightScroll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
			}
			else if(Density.isSmall(this)){
				margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics());
			}
			else if(Utils.isXtraNormal(this)){
				heightScroll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, this.getResources().getDisplayMetrics());
			}
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightScroll);
			// The first two rows get half the gap and the third a third of it; for 30 dp that is
			// 15, 15 and 10 dp, with integer division on pixels.
			lp.setMargins(0, margin/2, 0, 0);
			this.scrollFirst.setLayoutParams(lp);
			RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightScroll);
			lp2.setMargins(0, margin/2, 0, 0);
			lp2.addRule(RelativeLayout.BELOW,this.scrollFirst.getId());
			this.scrollCanales1.setLayoutParams(lp2);
			RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightScroll);
			lp3.setMargins(0, margin/3, 0, 0);
			lp3.addRule(RelativeLayout.BELOW,this.scrollCanales1.getId());
			if(!Density.isSmall(this))this.scrollCanales2.setLayoutParams(lp3);
		}
		// super.onResume runs after all view setup here.
		super.onResume();
	}
	@Override
	public void onBackPressed() {
	    // A back press first clears the search text and stays on the screen. In normal mode it
	    // then goes back as usual; in mix mode it calls volver, which decrements numMix.
	    if (textBox.length() > 0) {
	    	textBox.setText("");
	    } else if(Model.getInstance().numMix<1){
	        super.onBackPressed();
	    }
	    else{
	    	this.volver(null);
	    }
	}
	
	public void codigosamigos(View v){
		// Codes and friends opens only with a connection; configuracion below has no such check.
		if(Utils.isConnected()){
			  Intent intent = new Intent(this, CodesAndFriends.class);
			  startActivity(intent);
			  overridePendingTransition( R.anim.fadein, R.anim.fadeout);
		  }else{
			  Utils.noConecctionAlert(Recomended2.this).show();
		  }
	}
	public void configuracion(View v){
		  Intent intent = new Intent(this, Config2.class);
		  startActivity(intent);
		  overridePendingTransition( R.anim.fadein, R.anim.fadeout);
	  }
	
	/**
	 * player and newplayer do the same thing: open FavoritesPlayer and finish this activity.
	 */
	public void player(View v){
		  Intent intent = new Intent(this, FavoritesPlayer.class);
		  startActivityForResult(intent, 1);
		  overridePendingTransition( R.anim.slide_right_in, R.anim.slide_right_out);
		  finish();
		  }
	public void newplayer(View v){
		
		Intent intent = new Intent(this, FavoritesPlayer.class);
		  startActivityForResult(intent, 1);
		  overridePendingTransition( R.anim.slide_right_in, R.anim.slide_right_out);
		  finish();
	}
	/**
	 * Reattaches the stored views stations[inicio, fin) to scroll in stored order, without loading
	 * images again. The caller removes the old children first.
	 */
	private void shuffleView(int inicio,int fin,RelativeLayout scroll,ArrayList<ImageText> stations,boolean withText)
	{
		RelativeLayout marginLeft = new RelativeLayout(this);
		RelativeLayout.LayoutParams lParam=this.getMarginParams();
		// The ids chain the row. The left spacer gets inicio+1 and each tile gets count+2, placed
		// RIGHT_OF count+1, which is the previous tile or the spacer. For inicio 0 and fin 3:
		// spacer 1, tiles 2, 3 and 4, and the right spacer goes right of 4. RelativeLayout
		// resolves these ids only among this container's children, so rows can reuse the numbers.
		marginLeft.setId(inicio+1);
		scroll.addView(marginLeft, lParam);
		for(int count=inicio;count<fin;count++){
			ImageText station=stations.get(count);
			NovecentoTextView texto=null;
			// texto stays null when withText is false, and each use of it below is guarded.
			if(withText)texto=station.getText();
			if(withText)texto.setTextColor(Recomended2.this.getResources().getColor(R.color.Black));
			if(withText)texto.setSingleLine();
			if(withText)texto.setEllipsize(TextUtils.TruncateAt.END);
			if(withText)texto.setGravity(Gravity.CENTER);
			LoaderImageButton imageView = station.getImage();
			imageView.setId(count+2);
			RelativeLayout.LayoutParams tileParams=this.getParams(false);
			RelativeLayout.LayoutParams captionParams=this.getParams(true);
			tileParams.addRule(RelativeLayout.RIGHT_OF, count+1);
			captionParams.addRule(RelativeLayout.RIGHT_OF, count+1);
			// The caption sits under its own tile, with the same left anchor as the tile.
			captionParams.addRule(RelativeLayout.BELOW,count+2);
			int textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
			if(Density.isLarge(this)||Density.isXlarge(this)){
				textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
			}
			if(Density.isMedium(this)){
				textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, this.getResources().getDisplayMetrics());
			}
			int captionShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
			if(Utils.isXtraNormal(this)){
				captionShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics());
			}
			// The negative margins pull the caption up over the bottom of the tile by textMargin,
			// and left by captionShift. textMargin is 15 dp, or 13 on medium density; captionShift
			// is 2 dp, or 4 on isXtraNormal.
			captionParams.setMargins(-captionShift, -textMargin, 0, 0);
			int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getResources().getDisplayMetrics());
			if(Density.getValue(this)==Density.medium)sideMargin=0;
			// RelativeLayout adds the anchor's right margin to this view's left margin, so each
			// tile's +6 dp cancels the next tile's -6 dp and the tiles touch. The first tile
			// overlaps the left spacer by 6 dp. Medium density uses no offset.
			tileParams.setMargins(-sideMargin, 0, sideMargin, 0);
			scroll.addView(imageView, tileParams);
			if(withText)scroll.addView(texto, captionParams);
			
		}
		RelativeLayout marginRight = new RelativeLayout(this);
		RelativeLayout.LayoutParams rParam=this.getMarginParams();
		// fin+1 is the id of the last tile. For an empty range, such as 0 to 0, it is the left
		// spacer's id 1.
		rParam.addRule(RelativeLayout.RIGHT_OF, fin+1);
		scroll.addView(marginRight, rParam);
	}
	/**
	 * Builds new tiles from stations[inicio, fin), appends each as an ImageText to list and starts
	 * its image load. It uses the same id chain and margins as shuffleView. Because it only
	 * appends, a rebuild must clear list first.
	 */
	private void inflateViews(int inicio,int fin,RelativeLayout scroll,ArrayList<Station> stations,ArrayList<ImageText> list,boolean withText)
	{
		RelativeLayout marginLeft = new RelativeLayout(this);
		RelativeLayout.LayoutParams lParam=this.getMarginParams();
		marginLeft.setId(inicio+1);
		scroll.addView(marginLeft, lParam);
		for(int count=inicio;count<fin;count++){
			Station station=stations.get(count);
			final String coverUrl = Model.getInstance().IMAGE_BASE_PATH + station.getImageRelativePath();
			RelativeLayout.LayoutParams tileParams=this.getParams(false);
			RelativeLayout.LayoutParams captionParams=this.getParams(true);
			// The image view is given the tile height computed by getParams.
			LoaderImageButton imageView = new LoaderImageButton(this, coverUrl, station,0,tileParams.height);
			imageView.setId(count+2);
			// A caption is made even without text so that every ImageText holds a pair. When
			// withText is false it is hidden and never added to the row.
			NovecentoTextView texto=new NovecentoTextView(this.getBaseContext());
			if(withText){
				texto.setGravity(Gravity.CENTER_HORIZONTAL);
				texto.setText(station.getName());
				texto.setTextColor(Recomended2.this.getResources().getColor(R.color.Black));
				texto.setSingleLine();
				texto.setEllipsize(TextUtils.TruncateAt.END);
				texto.setGravity(Gravity.CENTER);
				// Caption size is 7 by default and 5 on isXtraNormal. The isNormalMedium (8) and
				// small (15) checks come afterwards, so they win where several tests match.
				texto.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, this.getResources().getDisplayMetrics()));
				if(Utils.isXtraNormal(Recomended2.this)){
					texto.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics()));
				}
				if(Utils.isNormalMedium(Recomended2.this)){
					texto.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics()));
				}
				else if(Density.isSmall(this)){
					texto.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics()));
				}
			}
			else texto.setVisibility(View.GONE);
			imageView.setBackgroundColor(0);
			tileParams.addRule(RelativeLayout.RIGHT_OF, count+1);
			captionParams.addRule(RelativeLayout.RIGHT_OF, count+1);
			captionParams.addRule(RelativeLayout.BELOW,count+2);
			int textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
			if(Density.isLarge(this)||Density.isXlarge(this)){
				textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
			}
			if(Density.isMedium(this)){
				textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, this.getResources().getDisplayMetrics());
			}
			int captionShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
			if(Utils.isXtraNormal(this)){
				captionShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics());
			}
			// On isNormalMedium screens the caption has no left shift and overlaps the tile by 16
			// dp.
			if(Utils.isNormalMedium(Recomended2.this)){
				captionShift = 0;
				textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
			}
			captionParams.setMargins(-captionShift, -textMargin, 0, 0);
			int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getResources().getDisplayMetrics());
			if(Density.getValue(this)==Density.medium)sideMargin=0;
			tileParams.setMargins(-sideMargin, 0, sideMargin, 0);
			scroll.addView(imageView, tileParams);
			if(withText)scroll.addView(texto, captionParams);
			// The pair is kept so later redraws reuse these views.
			ImageText pack=new ImageText(imageView, texto);
			list.add(pack);
			// The load starts after the view is added, keyed by the station id parsed to an int.
			imageView.loadImage(Integer.parseInt(station.getStationId()));
		}
		RelativeLayout marginRight = new RelativeLayout(this);
		RelativeLayout.LayoutParams rParam=this.getMarginParams();
		rParam.addRule(RelativeLayout.RIGHT_OF, fin+1);
		scroll.addView(marginRight, rParam);
	}
	private void ReloadSponsored(){
		// When Model.manual is null, nothing is drawn and no centering is posted.
		if(Model.getInstance().manual!=null){
			final int sizeManual=Model.getInstance().manual.size();
			// A null automatic list counts as size 0, so the second row gets only its two spacers.
			final int sizeAutomatic = Model.getInstance().automatic!=null?Model.getInstance().automatic.size():0;
			if(!cargadoS){
				cargadoS=true;
				// The casts need the Model lists to be ArrayList instances at run time.
				this.inflateViews(0, sizeManual, this.canalesScroll1, (ArrayList<Station>) Model.getInstance().manual,this.canalesList1,false);
				if(!Density.isSmall(this))this.inflateViews(0, sizeAutomatic, this.canalesScroll2, (ArrayList<Station>) Model.getInstance().automatic,this.canalesList2,false);
			}
			else{
				// Later calls reattach the stored tiles. Changes to Model.manual or
				// Model.automatic after the first build create no new tiles here, while the
				// centering below uses the Model sizes.
				int size1=this.canalesList1.size();
				int size2=this.canalesList2.size();
				this.canalesScroll1.removeAllViews();
				this.shuffleView(0, size1, this.canalesScroll1, this.canalesList1,false);
				if(!Density.isSmall(this)){
					this.canalesScroll2.removeAllViews();
					this.shuffleView(0, size2, this.canalesScroll2, this.canalesList2,false);
				}
			}
			
			// centramos los scroll una vez medidos
	        // Posted so it runs after layout, when both widths are known. The scroll offset
	        // centres the row: a 1000 px row in a 480 px scroller gives 260. With an even tile
	        // count the centre falls between two tiles, so an extra 49 dp (half a 98 dp tile)
	        // moves it onto a tile.
	        this.scrollCanales1.post(new Runnable() {
	            public void run() {
	            	int adjust=0;
	                if(sizeManual%2==0)adjust=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, getResources().getDisplayMetrics());
	                scrollCanales1.scrollTo(canalesScroll1.getWidth()/2-scrollCanales1.getWidth()/2+adjust, 0);
	            }
	        });
	        // The second row is centred the same way, except on small screens where it is not
	        // drawn.
	        if(!Density.isSmall(this))this.scrollCanales2.post(new Runnable() {
	            public void run() {
	            	int adjust=0;
	                if(sizeAutomatic%2==0)adjust=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, getResources().getDisplayMetrics());
	                scrollCanales2.scrollTo(canalesScroll2.getWidth()/2-scrollCanales2.getWidth()/2+adjust, 0);
	            }
	        });

		}
	}
	/**
	 * This expects Model.recomended to be non-null; onResume checks that before it calls.
	 */
	private void ReloadRecomendation(boolean force){
		int size = Model.getInstance().recomended.size();
		// A forced rebuild resets Model.migrated and empties the stored list before inflating,
		// because inflateViews appends. The two density branches do the same thing.
		if(force){
			Model.getInstance().migrated=false;
			this.cargadoR=true;
			this.recommendation.clear();
			if(Density.isSmall(this)){
				this.recomendationScroll1.removeAllViews();
				this.inflateViews(0, size, this.recomendationScroll1, (ArrayList<Station>) Model.getInstance().recomended,this.recommendation,true);
			}
			else{
				this.recomendationScroll1.removeAllViews();
				this.inflateViews(0, size, this.recomendationScroll1, (ArrayList<Station>) Model.getInstance().recomended,this.recommendation,true);
			}
		}
		else if(!this.cargadoR){
			this.cargadoR=true;
			if(Density.isSmall(this)){
				this.inflateViews(0, size, this.recomendationScroll1, (ArrayList<Station>) Model.getInstance().recomended,this.recommendation,true);
			}
			else{
				this.inflateViews(0, size, this.recomendationScroll1, (ArrayList<Station>) Model.getInstance().recomended,this.recommendation,true);
			}
		}
		else{
			// Later unforced calls reattach stored views. Small screens show at most 9, while size
			// keeps the full stored count.
			size=this.recommendation.size();
			this.recomendationScroll1.removeAllViews();
			if(!Density.isSmall(this)) {
				this.shuffleView(0, size, this.recomendationScroll1, this.recommendation,true);
			}
			else if(size<9){
				this.shuffleView(0, size, this.recomendationScroll1, this.recommendation,true);
			}
			else{
				this.shuffleView(0, 9, this.recomendationScroll1, this.recommendation,true);
			}
		}
		// centramos el scroll una vez medido
        final int rowSize=size;
        this.scrollFirst.post(new Runnable() {
            public void run() {
            	int adjust=0;
                if(rowSize%2==0)adjust=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, getResources().getDisplayMetrics());
                scrollFirst.scrollTo(recomendationScroll1.getWidth()/2-scrollFirst.getWidth()/2+adjust, 0);
            }
        });

	}
	/**
	 * Gives each end of a row a blank view as wide as the margin field, 100 dp.
	 */
	private RelativeLayout.LayoutParams getMarginParams()
	{
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.width=this.margin;
		return lp;
	}
	/**
	 * Tiles are 98 dp square with 90×25 dp captions. Medium density uses 91 dp tiles and 88×23
	 * captions, and isXtraNormal uses 107 dp tiles and 103×27 captions. At a density of 2.0, a 98
	 * dp tile is 196 px.
	 */
	private RelativeLayout.LayoutParams getParams(boolean text)
	{
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 98, this.getResources().getDisplayMetrics());
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 98, this.getResources().getDisplayMetrics());
		int heightT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, this.getResources().getDisplayMetrics());
		int widthT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, this.getResources().getDisplayMetrics());
		if(Density.isMedium(this)){
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 91, this.getResources().getDisplayMetrics());
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 91, this.getResources().getDisplayMetrics());
			heightT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, this.getResources().getDisplayMetrics());
			widthT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, this.getResources().getDisplayMetrics());
		}else if(Utils.isXtraNormal(this)){
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 107, this.getResources().getDisplayMetrics());
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 107, this.getResources().getDisplayMetrics());
			heightT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, this.getResources().getDisplayMetrics());
			widthT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 103, this.getResources().getDisplayMetrics());
		}
		lp.height=height;
		lp.width=width;
		if(text)lp.height=heightT;
		if(text)lp.width=widthT;
		
		return lp;
	}
	/*
	 * Resta una mezcla y vuelve a Emisora
	 */
	 public void volver(View v)
	  {
		  // numMix is lowered before Emisora opens, and onResume and onBackPressed test it against
		  // 1. This activity is not finished. v is unused, so onBackPressed passes null.
		  Model.getInstance().numMix--;
		  Intent intent = new Intent(this, Emisora.class);
		  intent.putExtra("volver", true);
		  startActivityForResult(intent, 1);
		  overridePendingTransition( R.anim.slide_up_in, R.anim.slide_up_out);
	  }
	 private void reloadSearch(boolean vacio,String terms)
	 {
		 String termsActual = textBox.getText().toString();
		 // The footer is removed first so repeated calls never add it twice; it is added back
		 // below only when more matches exist.
		 list.removeFooterView(more);
      	// The current box text is checked too, so a FIND_TERMS broadcast that arrives after the
      	// box was cleared shows the empty list, not old matches.
      	if(vacio||(termsActual.equals(""))){
        	this.noResult.setVisibility(View.GONE);
        	// Model.search here is the empty list the text listener just set.
        	adapter = new SearchAdapter(Recomended2.this,(ArrayList<Station>) Model.getInstance().search);
      		list.setAdapter(adapter);
      		list.setVisibility(View.VISIBLE);
      	}
      	else{
      	adapter = new SearchAdapter(Recomended2.this,(ArrayList<Station>) Model.getInstance().search);
      	this.noResult.setVisibility(View.GONE);
      		// With no matches, the no-result view is shown and a search-failure event is recorded
      		// with the broadcast terms.
      		if(Model.getInstance().search.size()<1) {
      			noResult.setVisibility(View.VISIBLE);
      			Model.getInstance().global.trackEvent("search-failure", terms, "",terms.length());
      		}
      		// The footer is added before setAdapter because older Android versions reject
      		// addFooterView on a ListView that already has an adapter.
      		if(Model.getInstance().searchTotalResult>Model.getInstance().search.size())list.addFooterView(more);
      		list.setAdapter(adapter);
      		// This returns to row 0 for a new term, or to the row that was visible when "more" was
      		// pressed.
      		list.setSelection(index);
      		list.setVisibility(View.VISIBLE);
      	}
	 }
}
