/*
 * A horizontal scroll view that, after a fling or a finger lift, watches whether the scroll
 * position has moved into a margin of realGAP pixels at either end and animates it back out. Every
 * constructor sizes realGAP from the density class held by Model. fling and onTouchEvent both
 * start checkingFling, which polls the position every 10 ms and, once inside a margin, runs three
 * chained CountDownTimers that nudge the view with smoothScrollBy, rechecking when the result is
 * still more than marginAllowed pixels off. animateToLeft jumps to the far right, returns to the
 * left edge and then runs the same correction.
 */
package fm.rockola.rockolafm.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import fm.rockola.rockolafm.modelo.Density;
import fm.rockola.rockolafm.modelo.Model;

/**
 * Horizontal scroll view that bounces back to keep a gap at both ends.
 */

public class BouncingTest extends HorizontalScrollView {
	private String TAG = "Bounce";
	public static final int GAP = 60;
	/**
	 * Width in pixels of the margin kept at each end, computed in every constructor from 100 dp
	 * scaled by the density class.
	 */
	public int realGAP;
	/**
	 * Length in milliseconds of the first correction phase; the second and third phases last two
	 * and four times as long.
	 */
	private long time=800;
	/**
	 * Tick spacing of every correction timer: 800 / 40 = 20 ms, so the first phase ticks about 40
	 * times.
	 */
	private long interval=time/40;
	/**
	 * Pixels of error tolerated after the last phase before another check is scheduled.
	 */
	private int marginAllowed=5;
	private Density dens;

	public BouncingTest(Context context) {
		super(context);
		// Scale factor by density class: xlarge 2, large 1.5, small 0.8, anything else 1; for
		// example large gives 150 dp, which applyDimension turns into 300 px on a display density
		// of 2.0.
		float percent=1;
		dens=Model.getInstance().density;
		if(dens==Density.xlarge)
			percent=2;
		if(dens==Density.large)
			percent=1.5f;
		if(dens==Density.small)
			percent=0.8f;
		Resources r = getResources();
		realGAP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100*percent,r.getDisplayMetrics());
	}

	public BouncingTest(Context context, AttributeSet attrs) {
		super(context, attrs);
		float percent=1;
		dens=Model.getInstance().density;
		if(dens==Density.xlarge)
			percent=2;
		if(dens==Density.large)
			percent=1.5f;
		if(dens==Density.small)
			percent=0.8f;
		Resources r = getResources();
		realGAP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100*percent,r.getDisplayMetrics());
	}

	public BouncingTest(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		float percent=1;
		dens=Model.getInstance().density;
		if(dens==Density.xlarge)
			percent=2;
		if(dens==Density.large)
			percent=1.5f;
		if(dens==Density.small)
			percent=0.8f;
		Resources r = getResources();
		realGAP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100*percent,r.getDisplayMetrics());

	}

    @Override
    public void fling(int velocity){
        super.fling(velocity);
        Log.d("Velocdity", "v: "+velocity);
        calculate(velocity, 0);
    	// A budget of 28000 shrinks by 200 per retry and stops once it reaches 200, so the
    	// position is polled up to 140 times about 10 ms apart while the fling settles.
    	checkingFling(28000);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if(ev.getAction()==MotionEvent.ACTION_UP){
    		Log.d("TAG","action: "+ev.getAction());
            int scrollX = getScrollX();
            View view = getChildAt(0);
            // Positive when the visible right edge lies inside the right margin; for example child
            // 1000, width 400, realGAP 100, scrollX 550 gives 950 - 900 = 50.
            int diff = (scrollX + getWidth()) - (view.getWidth()-realGAP);
            if(scrollX<realGAP||diff>0){
            	checkingFling(28000);
            }
    	}
        // The event still goes to the superclass, so normal dragging and flinging keep working
        // alongside the correction.
        return super.onTouchEvent(ev);
    }
    /**
     * Runs 10 ms after the call; either starts a correction toward the left or right margin, or,
     * when the position is already outside both, retries with duration reduced by 200 until it
     * would reach zero.
     */
    private void checkingFling(final int duration){
        postDelayed( new Runnable() {

            @Override
            public void run() {
            	boolean accion=false;
            	final int x = getScrollX();
            	if (x < realGAP) {
            		new CountDownTimer(time,interval) {
            			int times=0;
						@Override
						public void onTick(long arg0) {
							// Number of ticks in this phase, 800 / 20 = 40; medium density halves
							// it, so each step of realGAP / cad is twice as large, e.g. realGAP
							// 200 gives 5 px, or 10 px on medium.
							long cad=time/interval;
			    			if(dens==Density.medium){
			    				cad=cad/2;
			    			}
			    			if(getScrollX()<realGAP){
		    					smoothScrollBy((int)(realGAP/cad), 0);
			    			}
						}
						
						@Override
						public void onFinish() {
			    			// Second phase: 80 ticks, so each step is half the size of the first
			    			// phase's step for the same realGAP.
			    			new CountDownTimer(time*2,interval) {
								@Override
								public void onTick(long arg0) {
									long cad=time*2/interval;
					    			if(dens==Density.medium){
					    				cad=cad/2;
					    			}
					    			if(getScrollX()<realGAP){
				    					smoothScrollBy((int)(realGAP/cad), 0);
					    			}
								}
								
								@Override
								public void onFinish() {
					    			// Third phase: 160 ticks with still smaller integer steps,
					    			// which shrink toward zero as realGAP gets small.
					    			new CountDownTimer(time*4,interval) {
										@Override
										public void onTick(long arg0) {
											long cad=time*4/interval;
							    			if(dens==Density.medium)
							    				cad=cad/2;
							    			if(getScrollX()<realGAP){
						    					smoothScrollBy((int)(realGAP/cad), 0);
							    			}
										}
										
										@Override
										public void onFinish() {
											// Still more than marginAllowed short of realGAP: a
											// new check with budget 100 runs once and does not
											// retry, since 100 - 200 is not positive.
											if(realGAP-getScrollX()>marginAllowed)
												checkingFling(100);
										}
					    			}.start();
								}
			    			}.start();
						}
            		}.start();
            		accion=true;
            	} else {
	                View view = getChildAt(0);
	                int scrollX = getScrollX();
	                int diff = (scrollX + getWidth()) - (view.getWidth()-realGAP);
	                // Target scroll position at which the visible right edge sits exactly realGAP
	                // pixels inside the child's right edge.
	                final int finalValue = getScrollX() - diff;
	                if (diff > 0) {
	                	new CountDownTimer(time,interval) {
	                		int times=0;
	    						@Override
	    						public void onTick(long arg0) {
	    							long cad=time/interval;
	    							if(dens==Density.medium)
	    								cad=cad/2;
	    							if(getScrollX()>finalValue){
	    								// Negative steps move the view left; ticks stop stepping
	    								// once the position is at or below finalValue.
	    								smoothScrollBy((int)(-realGAP/cad), 0);
	    							}
	    						}
	    						
	    						@Override
	    						public void onFinish() {
	    							new CountDownTimer(time*2,interval) {
	    								@Override
	    								public void onTick(long arg0) {
	    									long cad=time*2/interval;
	    									if(dens==Density.medium)
	    										cad=cad/2;
	    									if(getScrollX()>finalValue){
	    										smoothScrollBy((int)(-realGAP/cad), 0);
	    									}
	    								}
	    								
	    								@Override
	    								public void onFinish() {
	    									new CountDownTimer(time*4,interval) {
	    										@Override
	    										public void onTick(long arg0) {
	    											long cad=time*4/interval;
	    											if(dens==Density.medium)
	    												cad=cad/2;
	    											if(getScrollX()>finalValue){
	    												smoothScrollBy((int)(-realGAP/cad), 0);
	    											}
	    										}
	    										
	    										@Override
	    										public void onFinish() {
	    											// Still more than marginAllowed past the target
	    											// after all three phases, so another single check
	    											// runs.
	    											if(getScrollX()-finalValue>marginAllowed)
	    											checkingFling(100);
	    										}
	    									}.start();
	    								}
	    							}.start();
	    						}
	                	}.start();
		        		accion=true;
	                }
            	}
            	// No correction started because the position is outside both margins; keep polling
            	// while the budget allows.
            	if(!accion){
        			if(duration-200>0)
        				checkingFling(duration-200);
        		}
            }
        }, 10);        
    }
    /**
     * Takes the speed as the hypotenuse of both components, scales it by 1000 and divides by a
     * deceleration built from pixels per inch (density × 160) and the system scroll friction.
     */
    private int  calculate(int velocityX, int velocityY) {
        float mPpi = getContext().getResources().getDisplayMetrics().density * 160.0f;
        float mDeceleration = 385.826f * mPpi * ViewConfiguration.getScrollFriction();
        float velocity = (float) Math.hypot(velocityX, velocityY);
        velocity = velocity * 1000.0f / mDeceleration;
        return (int) velocity;
    }
    @Override
    public void scrollBy(int x, int y) {
    	super.scrollBy(x, y);
        // Logs the position and child width 10 ms after the scroll has been applied.
        postDelayed( new Runnable() {

            @Override
            public void run() {
            	int x = getScrollX();
                View view = getChildAt(0);
                Log.d("bounce","x:"+x+" ancho "+view.getWidth());
        	}
        },10);
    }

    public void adjustLeft(){
        checkingFling(500);
    }
    /**
     * Each step is posted 10 ms later so it runs after the preceding scroll call on the UI thread;
     * scrollTo with the child width lands at the far right, then fullScroll goes to the left edge
     * before adjustLeft checks the margin.
     */
    public void animateToLeft(){
        postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = BouncingTest.this.getChildAt(0);
                BouncingTest.this.scrollTo(view.getWidth(), 0);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BouncingTest.this.fullScroll(View.FOCUS_LEFT);
                        BouncingTest.this.adjustLeft();
                    }
                }, 10);
            }
        }, 10);
    }
}
