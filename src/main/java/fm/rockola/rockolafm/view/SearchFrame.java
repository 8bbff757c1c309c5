/*
 * Watches its own height changes to tell when the soft keyboard opens or closes. On those changes
 * it swaps between the sponsor area, the results list, the no-result panel and the menu bar. init
 * must supply those views before the first size change that has a non-zero old height, because
 * list and menuBar are used without null checks. setVacio records whether the current search has
 * no results.
 */
package fm.rockola.rockolafm.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import fm.rockola.rockolafm.modelo.Model;

public class SearchFrame extends FrameLayout {
	RelativeLayout menuBar, noResult, sponsorScroll;
	ListView list;

	boolean empty=true;

	public SearchFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public SearchFrame(Context context) {
		super(context);
	}


	// Shows or hides the sponsor area and menu bar when the soft keyboard opens or closes
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout reports an old height of 0, so there is nothing to compare against.
		if (oldh==0){
			return;
		}
		else
			if (Model.getInstance().getHeightWidget()+oldh+1<h){

				if (sponsorScroll!=null){
					if (Model.getInstance().search!=null){
						// The sponsor area only replaces the list when there are no results or the
						// frame is flagged empty.
						if (Model.getInstance().search.size()<1 || empty==true){
							sponsorScroll.setVisibility(View.VISIBLE);
							list.setVisibility(View.GONE);
							noResult.setVisibility(View.GONE);
						}
					}
					else{
						sponsorScroll.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
						noResult.setVisibility(View.GONE);
					}
				}


				if (!Model.getInstance().isWizzard) 
					menuBar.setVisibility(View.VISIBLE);

			} else if (Model.getInstance().getHeightWidget()+h+1<oldh){
				
				Log.i("TestEstupidos", "valor"+sponsorScroll);
					if (sponsorScroll!=null)
					sponsorScroll.setVisibility(View.GONE);
				
				menuBar.setVisibility(View.INVISIBLE);

			}
			else
				return;

		// Posting defers requestLayout until the current layout pass, which called onSizeChanged,
		// has finished.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				requestLayout();
			}
		});

	}


	public void init(RelativeLayout noResult, RelativeLayout sponsorScroll, ListView list ,
			RelativeLayout menuBar){
		this.noResult= noResult;
		this.sponsorScroll = sponsorScroll;
		this.list = list;
		this.menuBar = menuBar;
	}

	public void setVacio(boolean empty){
		this.empty=empty;
	}

}
