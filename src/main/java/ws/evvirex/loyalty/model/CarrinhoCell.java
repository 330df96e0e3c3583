/*
 * Builds and drives one shopping cart row. getView inflates the row for a package, wires its
 * delete button to the cart manager, the adapter and the owning activity, and attaches a gesture
 * detector that reveals or hides that button on horizontal flings. Revealing animates the right
 * margin of an inner layout between a negative offset of OFFSET_MARGEM dp and 0, where 0 means the
 * button shows. The show and hide methods act on the row last inflated into vi, so getView must
 * run first.
 */
package ws.evvirex.loyalty.model;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.CarrinhoActivity;
import ws.evvirex.loyalty.util.CarrinhoManager;

public class CarrinhoCell extends View {
	
	private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    /**
     * Holds the last row built by getView; every show and hide method reads it.
     */
    private View vi;
    private CarrinhoManager carrinhoManager;
    private Activity activity;
    private ViewGroup parentView;
    private CarrinhoActivity.CarrinhoAdapter adapter;
    private EvvirexCommons evvirex;

	/**
	 * The activity must be a CarrinhoActivity, because the delete handler casts it to one to
	 * refresh the total.
	 */
	public CarrinhoCell(Activity activityQueCriou, CarrinhoManager manager, CarrinhoActivity.CarrinhoAdapter carrinhoAdapter, ViewGroup parent) {
		super(activityQueCriou);
		this.activity = activityQueCriou;
		this.carrinhoManager = manager; 
		this.adapter = carrinhoAdapter;
		this.parentView = parent;
		this.evvirex = new EvvirexCommons(this.activity);
	}
	
	public View getView(final Package atual) {
		vi = ((LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_carrinho, this.parentView, false);
        
        TextView txtDescription = (TextView) vi.findViewById(R.id.carrinhoRowDesc);
        TextView txtPrice = (TextView) vi.findViewById(R.id.carrinhoRowValue);
        
        ImageView btDelete = (ImageView) vi.findViewById(R.id.carrinhoRowBtDelete);
        // The package is stored in the button's tag so the click handler can read it back from the
        // clicked view.
        btDelete.setTag(atual);
        btDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Package pkg = (Package) v.getTag();
				// The package is removed from the cart and from the adapter's map before the total
				// is refreshed and the list redrawn, so both see the reduced cart. The activity
				// closes once the cart is empty.
				CarrinhoCell.this.carrinhoManager.removeFromCart(pkg);
				CarrinhoCell.this.adapter.removePackageFromMap(pkg);
				((CarrinhoActivity)CarrinhoCell.this.activity).refreshTotal(CarrinhoCell.this.carrinhoManager.getCartList());
    			CarrinhoCell.this.adapter.notifyDataSetChanged();
    			if (CarrinhoCell.this.carrinhoManager.getCartList().size() == 0) {
    				CarrinhoCell.this.activity.finish();
    			}
			}
		});
        
        // Add gesture detection
        gestureDetector = new GestureDetector(this.activity, new MyGestureDetector());
        // Hands every touch on the row to the detector, which calls back into MyGestureDetector.
        gestureListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                }
        };
        
        vi.setOnTouchListener(gestureListener);
        
        evvirex.setBoldFont(txtPrice);
        
        // String.format without a Locale uses the default one, so 12.5 shows as R$ 12,50 under a
        // Brazilian locale and R$ 12.50 under a US one.
        txtPrice.setText(String.format("R$ %.2f", atual.getCurrencyValue()));
        txtDescription.setText(atual.getName());
        return vi;
	}
	
	/**
	 * Thresholds are in pixels and pixels per second. A fling counts when it moves more than 10 px
	 * sideways at over 10 px/s and drifts no more than 600 px vertically.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MAX_OFF_PATH = 600;
		private static final int SWIPE_MIN_DISTANCE = 10;
		private static final int SWIPE_THRESHOLD_VELOCITY = 10;
	
	    @Override
	    public boolean onDown(MotionEvent e) {
	       // Returning true here lets GestureDetector go on to report the fling.
	       return true;
	    }
	     
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	    	try {
	    		// A left fling reveals the button and a right fling hides it. Any exception is
	    		// swallowed, and false is returned in every case.
	    		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
	    			// too far off the horizontal path: ignore
	    		}else{
	    			// right to left swipe
	    			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	    				showDeleteButton();
	    			}else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	    				hideDeleteButton();
	    			}
	    		}
	        } catch (Exception e) {
	                // nothing
	        }
	        return false;
	    }
	
	}
	
	
	/**
	 * A right margin of 0 means the button is already showing, so nothing runs then. Otherwise the
	 * animation below shrinks the margin towards 0.
	 */
	public void showDeleteButton() {
        final LinearLayout l = (LinearLayout)vi.findViewById(R.id.carrinhoRowMargem);
        vi.requestFocus();
        if(l != null) {
        
        	l.requestFocus();
        	boolean cellIsShowingDeleteButton;
            ViewGroup.MarginLayoutParams l2 = (ViewGroup.MarginLayoutParams) l.getLayoutParams();
            int margemAtual = l2.rightMargin;
            if(margemAtual == 0) {
                cellIsShowingDeleteButton = true;
            } else {
                cellIsShowingDeleteButton = false;
            }
            
            if(!cellIsShowingDeleteButton) {
                Animation a = new Animation()
               {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t)
                    {
                    	ViewGroup.MarginLayoutParams r = (ViewGroup.MarginLayoutParams)l.getLayoutParams();
                    	int margemAtual = r.rightMargin;
                    	// Each frame scales the margin the layout has now, not the starting one,
                    	// so the shrink compounds. From -130 px, t 0.5 gives -65, then t 0.6 gives
                    	// -65 × 0.4 = -26, and t 1 reaches 0.
                    	r.rightMargin = (int) (margemAtual * (1 - interpolatedTime));
                        l.setLayoutParams(r);
                    }
                };
                
                // Keeps the end state after the 300 ms run. The margin itself is changed on every
                // frame through setLayoutParams.
                a.setFillAfter(true);
                a.setDuration(300);
                l.startAnimation(a);
            }
        }
    }
    
	/**
	 * Only runs when the margin is 0, that is when the button shows.
	 */
	public void hideDeleteButton() {
        vi.requestFocus();
        final LinearLayout l = (LinearLayout)vi.findViewById(R.id.carrinhoRowMargem);
        if(l != null) {
                
                l.requestFocus();
                boolean cellIsShowingDeleteButton;
                ViewGroup.MarginLayoutParams l2 = (ViewGroup.MarginLayoutParams) l.getLayoutParams();
                int margemAtual = l2.rightMargin;
                if(margemAtual == 0) {
                    cellIsShowingDeleteButton = true;
                } else {
                    cellIsShowingDeleteButton = false;
                }
                
                if(cellIsShowingDeleteButton) {
                    Animation a = new Animation()
                    {
                        @Override
                        protected void applyTransformation(float interpolatedTime,
                                Transformation t)
                        {
                                ViewGroup.MarginLayoutParams r = (ViewGroup.MarginLayoutParams)l.getLayoutParams();
                                // Unlike the show animation, this sets the margin from a fixed
                                // target on each frame. If dipsToPixels(65) returns 130, t 0.5
                                // gives -65 px and the run ends at -130 px.
                                r.rightMargin = (int) (-evvirex.dipsToPixels(OFFSET_MARGEM) * interpolatedTime);
                                l.setLayoutParams(r);
                        }
                    };
                    
                    a.setFillAfter(true);
                    a.setDuration(300);
                    l.startAnimation(a);
                }
        }
    }
	
	/**
	 * The last two X and Y positions seen in MOVE events. As fields, they persist from one touch
	 * to the next.
	 */
	private int currentDragViewX = 0;
    private int oldDragViewX = 0;
    private int currentDragViewY = 0;
    private int oldDragViewY = 0;
    /**
     * The number of dp that the hidden row is shifted by through a negative right margin.
     */
    private static final int OFFSET_MARGEM = 65;
    /**
     * Set when a slide left reveals the button and cleared when a slide right hides it, so each
     * direction fires once until the other occurs.
     */
    private boolean alreadySlided = false;
    
    /**
     * Returns true for every event, so it consumes everything it receives.
     */
    private OnTouchListener viewTouchListener = new View.OnTouchListener()
    {
            public boolean onTouch(View v, MotionEvent event) {
                    v.requestFocus();

                    if(event != null && event.getAction() == MotionEvent.ACTION_MOVE) {
                            oldDragViewX = currentDragViewX;
                            oldDragViewY = currentDragViewY;
                            currentDragViewX = (int)event.getX();
                            currentDragViewY = (int)event.getY();
                            
                            // A step counts as a slide only when it moves at most 10 px vertically
                            // and at least 20 px horizontally since the previous MOVE event. From
                            // (100, 50) to (75, 55) is a slide left.
                            int yThreshold = Math.abs(currentDragViewY - oldDragViewY);
                            int xThreshold = Math.abs(currentDragViewX - oldDragViewX);
                            
                            boolean allowByY;
                            boolean allowByX;
                            if(yThreshold <= 10) {
                            	allowByY = true;
                            } else {
                            	allowByY = false;
                            }
                            
                            if(xThreshold >= 10*2) {
                            	allowByX = true;
                            } else {
                            	allowByX = false;
                            }
                            
                            if(currentDragViewX < oldDragViewX && allowByY && allowByX) {
                                    // detected slide left
                                    if(!alreadySlided) {
                                            alreadySlided = true;
                                            showDeleteButton();
                                            // The X pair is zeroed after a reveal or hide, so the
                                            // next MOVE is measured against 0.
                                            oldDragViewX = 0;
                                            currentDragViewX = 0;
                                    } 
                            } else if(currentDragViewX > oldDragViewX && allowByY && allowByX) {
                                    // detected slide right
                                    if(alreadySlided) {
                                            hideDeleteButton();
                                            alreadySlided = false;
                                            oldDragViewX = 0;
                                            currentDragViewX = 0;
                                    }
                            }
                    }

                    return true;
            }
    };
    
    /**
     * Sets the margin to 0 at once. getView must have run first, and unlike the animated
     * versions there is no null check on the layout.
     */
    public void showDeleteButtonWithoutAnimation() {
        LinearLayout l = (LinearLayout)vi.findViewById(R.id.carrinhoRowMargem);
        ViewGroup.MarginLayoutParams r = (ViewGroup.MarginLayoutParams)l.getLayoutParams();
        r.rightMargin = 0;
        l.setLayoutParams(r);
    }
    
    /**
     * Sets the margin back to -65dp at once. It has the same precondition on getView as the method
     * above.
     */
    public void hideDeleteButtonWithoutAnimation() {
        LinearLayout l = (LinearLayout)vi.findViewById(R.id.carrinhoRowMargem);
        ViewGroup.MarginLayoutParams r = (ViewGroup.MarginLayoutParams)l.getLayoutParams();
        r.rightMargin = -this.evvirex.dipsToPixels(OFFSET_MARGEM);
        l.setLayoutParams(r);
    }
}
