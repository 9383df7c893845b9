/*
 * A GridView that reorders the items of its DragDropBundleGridViewAdapter by drag and drop. The
 * caller records the start index, then passes entered, location and dropped events in turn. The
 * adapter holds both the start index and the "empty" index, the cell where the item would land,
 * and this view moves the item there on drop. While the pointer sits in the top or bottom 30% of
 * the view, a Handler loop keeps scrolling the grid every 25 ms until the pointer leaves that band
 * or the drag ends.
 */
package ca.raldaro.renririx.androidtablet.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.adapter.DragDropBundleGridViewAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;

public class DragDropBundleGridView extends GridView {
	
	private DragDropBundleGridViewAdapter adapter;
	private boolean isScrolling;
	private float dragLocationX;
	private float dragLocationY;
	
	private final static int SCROLL_DISTANCE_INCREMENT = 20;
	private final static int MINIMUM_SCROLL_VALUE = 5;
	private final static int MESSAGE_DRAG_SCROLL = 0;
	
	public DragDropBundleGridView(Context context) {
		super(context);
	}
	
	public DragDropBundleGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DragDropBundleGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init(MainActivity main, DataManager dataManager, int downImgRes) {
	}
	
	@Override
	public void setAdapter(ListAdapter adapt) {
		super.setAdapter(adapt);
		// The cast makes DragDropBundleGridViewAdapter the only adapter type accepted; any other
		// type throws ClassCastException.
		adapter = (DragDropBundleGridViewAdapter)adapt;
	}
	
	public void setStartDragIndex(int pos) {
		adapter.setDragStartIndex(pos);
	}
	
	public void handleDragEntered(DragEvent event) {
		// Clears any gap left over from an earlier drag, so a drag that never hovers a cell drops
		// at the end.
		adapter.setDragEmptyIndex(-1);
	}
	
	public void handleDragLocation(DragEvent event) {
		// The scroll band is the outer 30% at each end of the view's height.
		if (event.getY() < (0.3 * getHeight()) || event.getY() > (0.7 * getHeight())) {
			isScrolling = true;
			dragLocationX = event.getX();
			dragLocationY = event.getY();
			// Only one scroll message is queued at a time; after that, performScroll re-posts
			// itself for as long as isScrolling holds.
			if (!dragHandler.hasMessages(MESSAGE_DRAG_SCROLL)) {
				Message msg = dragHandler.obtainMessage(MESSAGE_DRAG_SCROLL);
				dragHandler.sendMessage(msg);
			}
		} else {
			isScrolling = false;
			dragLocationX = -1;
			dragLocationY = -1;
			dragHandler.removeMessages(MESSAGE_DRAG_SCROLL);
		}
		// Returns -1 between cells or outside them, and in that case the last gap is kept.
		int curIndex = findViewIndexByCoordinates(event.getX(), event.getY());
		if (curIndex != adapter.getDragEmptyIndex() && curIndex != -1) {
			adapter.setDragEmptyIndex(curIndex);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Stops auto-scroll, clears the gap and returns the drop position: the gap index, or the
	 * adapter count (append) if no gap was set.
	 */
	public int handleDragFinished() {
		isScrolling = false;
		dragLocationX = -1;
		dragLocationY = -1;
		dragHandler.removeMessages(MESSAGE_DRAG_SCROLL);
		int ret = adapter.getDragEmptyIndex();
		
		// reset the drag empty index to default value
		adapter.setDragEmptyIndex(-1);
		
		if (ret == -1) {
			ret = adapter.getCount();
		}
		adapter.notifyDataSetChanged();
		return ret;
	}
	
	/**
	 * Moves the item from the start index to the drop spot. The spot is clamped because the
	 * removal leaves one item fewer. With 5 items and no gap, the spot is 5; after the removal the
	 * count is 4, so the item is appended at index 4.
	 */
	public void handleDragDropped() {
		int spot = handleDragFinished();
		PMPEBundleWrapper item = adapter.getWrapperData(adapter.getDragStartIndex());
		adapter.remove(item);
		if (spot > adapter.getCount()) {
			spot = adapter.getCount();
		}
		adapter.insert(item, spot);
		adapter.notifyDataSetChanged();
	}
	
	// MARK:- Dragging image over gridview
	private int findViewIndexByCoordinates(float x, float y) {
		// Hit-tests the visible children in view coordinates using strict bounds, so a point on a
		// cell edge matches nothing. Adding the first visible position turns the child index into
		// an adapter position.
		int foundIndex = -1;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			boolean truex = false;
			boolean truey = false;
			if (child.getX() < x && x < (child.getX() + child.getWidth()))
				truex = true;
			if (child.getY() < y && y < (child.getY() + child.getHeight()))
				truey = true;
			if (truex && truey) {
				foundIndex = i + getFirstVisiblePosition();
				break;
			}
		}
		return foundIndex;
	}
	
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates the view, and performScroll runs there.
	 */
	Handler dragHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_DRAG_SCROLL:
					performScroll();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Speed grows in 5 px steps for each started 20 px past the 30% or 70% line. With a height of
	 * 1000 and y = 250, dist is 50, ceil(2.5) = 3, and the grid scrolls by -15 px every 25 ms.
	 */
	private void performScroll() {
		if (isScrolling) {
			if (dragLocationY < 0.3f * getHeight()) {
				float dist = (0.3f * getHeight() - dragLocationY); // how far it is away from threshold
				int scrollFactor = (int)Math.ceil(dist / (float)SCROLL_DISTANCE_INCREMENT);
				scrollByY(scrollFactor * MINIMUM_SCROLL_VALUE * -1);
			} else if (dragLocationY > 0.7f * getHeight()) {
				float dist = (dragLocationY - 0.7f * getHeight()); // how far it is away from threshold
				int scrollFactor = (int)Math.ceil(dist / (float)SCROLL_DISTANCE_INCREMENT);
				scrollByY(scrollFactor * MINIMUM_SCROLL_VALUE);
			}
			Message msg = dragHandler.obtainMessage(MESSAGE_DRAG_SCROLL);
			dragHandler.sendMessageDelayed(msg, 25);
		} else {
			dragHandler.removeMessages(MESSAGE_DRAG_SCROLL);
		}
	}
	
	
	/**
	 * Needs at least one child for getChildAt(0). The value passed to setSelection is position
	 * itself, which the grid treats as an adapter position.
	 */
	public void scrollToY(int position) {
		int item = (int) Math.floor(position / getChildAt(0).getHeight());
		int top = getChildAt(0).getHeight() * item - position;
		setSelection(position);
	}
	
	/**
	 * Scrolls by scrollVal pixels over 25 ms, the same period as the performScroll loop. It also
	 * needs at least one child for getChildAt(0).
	 */
	public void scrollByY(int scrollVal) {
		int item = (int) Math.floor(scrollVal / getChildAt(0).getHeight());
		int top = getChildAt(0).getHeight() * item - scrollVal;
		smoothScrollBy(scrollVal, 25);
	}

	/**
	 * Estimates the offset as first visible position x first child height - that child's top,
	 * which assumes every child has the same height. Position 3, height 100 and top -20 give 320.
	 * With no children the exception is swallowed and 0 is returned.
	 */
	public int getListScrollY() {
		int scrollY = 0;
		try {
			View v = getChildAt(0);
			scrollY = (getFirstVisiblePosition() * v.getHeight()) - v.getTop();
		} catch (Exception e) {
		}
	    return scrollY;
	}
	
}
