/*
 * Shows every adapter item in one left-to-right row and scrolls its own content with scrollTo.
 * setAdapter creates all child views at once, onMeasure adds up their natural widths, and onLayout
 * places them in order. clamp keeps the scroll offset between zero and maxScroll. A
 * GestureDetector gets every touch: drags scroll, flings run on an OverScroller that computeScroll
 * advances each frame, and a tap is matched to the child under it.
 */
package ws.evvirex.loyalty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A horizontal strip of every adapter item, asked for in ascending order. Dragging and flinging
 * scroll it; a tap on an item calls the item click listener with that item's position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Started by onFling, stopped by onDown and advanced by computeScroll.
	 */
	private final OverScroller scroller;
	private final GestureDetector gestures;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling, so the content halts under the finger.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx is the distance since the previous scroll event and is positive when the
				// finger moves left. For example, scrollX 100 plus a 30 px leftward drag gives
				// 130, then clamped.
				scrollTo(clamp(getScrollX() + (int) dx), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// The velocity is negated because a leftward fling (negative vx) must raise
				// scrollX, and the bounds 0 to maxScroll stop it at either end.
				scroller.fling(getScrollX(), 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
				// Schedules a frame, whose draw calls computeScroll to move the fling forward.
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adds the scroll offset because the children are laid out in content coordinates:
				// a tap at 50 with scrollX 200 hits x 250, which is inside a child spanning 240 to
				// 360.
				int x = (int) e.getX() + getScrollX();
				// A child's index is its adapter position, because setAdapter adds exactly one
				// child per position in order.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						click(child, i);
						break;
					}
				}
				return true;
			}
		});
	}

	private void click(View child, int position) {
		performItemClick(child, position, adapter.getItemId(position));
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// The old children are dropped and the strip goes back to its start before the new items
		// are added.
		removeAllViewsInLayout();
		scrollTo(0, 0);
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// No recycling happens: every position gets a fresh view at once, so a large
				// adapter creates many views.
				final View child = adapter.getView(i, null, this);
				final int position = i;
				// Also lets a click performed on the item itself reach the listener.
				child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						click(child, position);
					}
				});
				// Layout requests are suppressed while each child is added, and a single
				// requestLayout follows the loop.
				addViewInLayout(child, -1, new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT), true);
			}
		}
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// An unspecified width lets each child take its natural width, while its height
			// follows this view's height spec.
			measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(
				resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Clamps again after layout, because a narrower strip or fewer children can lower
		// maxScroll below the current offset.
		scrollTo(clamp(getScrollX()), 0);
	}

	private int maxScroll() {
		int right = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight();
		// For example, a last child ending at 900 with right padding 10 in a 400 px wide view
		// gives 510; content that fits gives 0.
		return Math.max(0, right + getPaddingRight() - getWidth());
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(x, maxScroll()));
	}

	@Override
	public void computeScroll() {
		// Returns true while the fling is still moving, and each step asks for another frame until
		// it stops.
		if (scroller.computeScrollOffset()) {
			scrollTo(clamp(scroller.getCurrX()), 0);
			postInvalidateOnAnimation();
		}
	}

	/** Items never take the touch: the strip scrolls and picks the tapped item itself. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event goes to the detector, and returning true keeps the following move and up
		// events coming to this view.
		gestures.onTouchEvent(ev);
		return true;
	}
}
