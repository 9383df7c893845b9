/*
 * A ListView that reorders the items of its DragDropBundleListViewAdapter by drag and drop. It
 * follows the same call order as the grid variant: set the start index, then pass entered,
 * location and dropped events. The adapter stores the start and gap indices, and the drop moves
 * the item into the gap. Auto-scroll starts once the pointer passes 20% from either end. Its speed
 * is measured from the 30% and 70% lines and is applied by jumping the list with
 * setSelectionFromTop every 25 ms.
 */
package ca.raldaro.renririx.androidtablet.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.adapter.DragDropBundleListViewAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;

public class DragDropBundleListView extends ListView {
	
	private DragDropBundleListViewAdapter adapter;
	private boolean isScrolling;
	private float dragLocationX;
	private float dragLocationY;
	
	private final static int SCROLL_DISTANCE_INCREMENT = 20;
	private final static int MINIMUM_SCROLL_VALUE = 5;
	private final static int MESSAGE_DRAG_SCROLL = 0;
	
	public DragDropBundleListView(Context context) {
		super(context);
	}
	
	public DragDropBundleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DragDropBundleListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init(MainActivity main, DataManager dataManager, int downImgRes) {
	}

	@Override
	public void setAdapter(ListAdapter adapt) {
		super.setAdapter(adapt);
		// The cast makes DragDropBundleListViewAdapter the only adapter type accepted; any other
		// type throws ClassCastException.
		adapter = (DragDropBundleListViewAdapter)adapt;
	}
	
	public void setStartDragIndex(int pos) {
		adapter.setDragStartIndex(pos);
	}
	
	public void handleDragEntered(DragEvent event) {
		adapter.setDragEmptyIndex(-1);
	}
	
	public void handleDragLocation(DragEvent event) {
		// The band that starts scrolling is the outer 20%, narrower than the 30% lines that
		// performScroll measures from, so every point in the band is also past those lines.
		if (event.getY() < (0.2 * getHeight()) || event.getY() > (0.8 * getHeight())) {
			isScrolling = true;
			dragLocationX = event.getX();
			dragLocationY = event.getY();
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
		// Returns -1 when the pointer is over no row, and in that case the last gap is kept.
		int curIndex = findViewIndexByCoordinates(event.getX(), event.getY());
		if (curIndex != adapter.getDragEmptyIndex() && curIndex != -1) {
			adapter.setDragEmptyIndex(curIndex);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the gap index, or the adapter count (append) when no gap was set. It also stops the
	 * scroll loop and clears the gap.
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
	 * The clamp covers the removal shrinking the count by one. With 5 items and no gap, spot 5
	 * becomes 4 after the removal.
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
	
	// MARK:- Dragging image over listview
	private int findViewIndexByCoordinates(float x, float y) {
		// Matches on the y coordinate only, since each row spans the full width, and uses strict
		// bounds so row edges match nothing.
		int foundIndex = -1;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getY() < y && y < (child.getY() + child.getHeight())) {
				foundIndex = i + getFirstVisiblePosition();
				break;
			}
		}
		return foundIndex;
	}
	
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
	 * With a height of 1000 and y = 150, dist is 300 - 150 = 150, ceil(7.5) = 8, and the list
	 * moves by -40 px on each 25 ms tick.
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
	 * Treats position as a pixel offset under uniform row height. With height 100 and position
	 * 250, the target is item 2 with top -50, so row 2 is shown shifted up by 50 px.
	 */
	public void scrollToY(int position) {
		int item = (int) Math.floor(position / getChildAt(0).getHeight());
		int top = getChildAt(0).getHeight() * item - position;
		setSelectionFromTop(item, top);
	}
	
	/**
	 * Adds scrollVal to the estimated current offset and jumps there. From offset 320 with
	 * scrollVal 15, the target is 335, which gives item 3 with top -35. Needs at least one child.
	 */
	public void scrollByY(int scrollVal) {
		int targetY = scrollVal + getListScrollY();
		int item = (int) Math.floor(targetY / getChildAt(0).getHeight());
		int top = getChildAt(0).getHeight() * item - targetY;
		setSelectionFromTop(item, top);
	}

	/**
	 * Assumes uniform row heights: first visible position x row height - top of the first child.
	 * Returns 0 when there is no child.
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
