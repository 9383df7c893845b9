/*
 * A ListView of playlist tracks that acts as a drop target. While something is dragged over it, a
 * blank gap row opens where the drop would land. The view owns the wrappers list and the gap
 * index, and its inner adapter reads both to draw the gap row and shift the real rows around it.
 * init must run before setPlaylistItems, and setPlaylistItems before any drag callback, because
 * they create the list and the adapter. handleDragFinished only reports the insert position; the
 * caller does the insert. The same 25 ms Handler auto-scroll as the bundle lists runs while the
 * pointer is in the outer 20%.
 */
package ca.raldaro.renririx.androidtablet.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.adapter.RecyclableImageView;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;

import com.renririx.androidtablet.R;

import java.util.ArrayList;
import java.util.List;

public class DragDropListView extends ListView {
	
	private PlaylistDropAdapter adapter;
	private boolean isScrolling;
	private float dragLocationX;
	private float dragLocationY;
	
	/**
	 * The adapter is built on this same list object, so clearing and refilling it here changes the
	 * adapter's contents as well.
	 */
	private ArrayList<PMPEBundleWrapper> wrappers;
	private MainActivity mainActivity;
	private DataManager dataManager;
	
	private boolean isDragging;
	/**
	 * -1 means no gap row. Otherwise it is the adapter position of the gap, and getCount and
	 * getView both read it.
	 */
	private int dragEmptyIndex = -1;
	
	private final static int SCROLL_DISTANCE_INCREMENT = 20;
	private final static int MINIMUM_SCROLL_VALUE = 5;
	private final static int MESSAGE_DRAG_SCROLL = 0;
	
	public DragDropListView(Context context) {
		super(context);
	}
	
	public DragDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DragDropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Creates the wrappers list, so it must run before setPlaylistItems.
	 */
	public void init(MainActivity main, DataManager dataManager) {
		mainActivity = main;
		this.dataManager = dataManager;
		wrappers = new ArrayList<PMPEBundleWrapper>();
		isDragging = false;
	}
	
	/**
	 * The adapter is created only once, on the first call. Calling setAdapter again on each refill
	 * makes the list reload its rows from the refilled wrappers.
	 */
	public void setPlaylistItems(ArrayList<PMPETrack> playlist) {
		wrappers.clear();
		setBundleWrappersAsTracks(playlist);
		if (adapter == null) {
			adapter = new PlaylistDropAdapter(mainActivity, R.layout.drop_list_item, wrappers);
		}
		setAdapter(adapter);
	}
	
	private void setBundleWrappersAsTracks(ArrayList<PMPETrack> playlist) {
		for (PMPETrack b : playlist) {
			PMPEBundleWrapper bwrapper = new PMPEBundleWrapper(dataManager, b);
			wrappers.add(bwrapper);
		}
	}
	
	/**
	 * Drops any old gap, so a drag that never hovers a row drops at the end.
	 */
	public void handleDragEntered() {
		isDragging = true;
		dragEmptyIndex = -1;
	}
	
	public void handleDragLocation(DragEvent event) {
		// On an empty playlist the scroll state is left as it was, because there is nothing to
		// scroll.
		if (wrappers.size() > 0) {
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
		}
		int curIndex = findViewIndexByCoordinates(event.getX(), event.getY());
		// Positions here include the gap row itself, and each change of gap redraws every row.
		if (curIndex != dragEmptyIndex && curIndex != -1) {
			dragEmptyIndex = curIndex;
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the gap position or, with no gap, wrappers.size(), the index for appending.
	 */
	public int handleDragFinished() {
		isScrolling = false;
		dragLocationX = -1;
		dragLocationY = -1;
		dragHandler.removeMessages(MESSAGE_DRAG_SCROLL);
		int ret = dragEmptyIndex;
		
		// reset the drag empty index to default value
		dragEmptyIndex = -1;
		
		if (ret == -1) {
			ret = wrappers.size();
		} else {
			// The gap row goes, so the list is told that getCount shrank.
			adapter.notifyDataSetChanged();
		}
		return ret;
	}
	
	
	// MARK:- Dragging image over listview
	private int findViewIndexByCoordinates(float x, float y) {
		// Hit-tests rows by y with strict bounds. The result is an adapter position, so it counts
		// the gap row.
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
	 * Uses the 30% and 70% lines, so a pointer at y = 150 in a view 1000 high gives ceil(150 / 20)
	 * = 8 and a step of -40 px.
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
	 * Pixel offset to row and top under uniform row height: 250 with a row height of 100 gives row
	 * 2 shifted up by 50 px.
	 */
	public void scrollToY(int position) {
		int item = (int) Math.floor(position / getChildAt(0).getHeight());
		int top = getChildAt(0).getHeight() * item - position;
		setSelectionFromTop(item, top);
	}
	
	/**
	 * Moves relative to the estimated offset from getListScrollY. Needs at least one visible
	 * child.
	 */
	public void scrollByY(int scrollVal) {
		int targetY = scrollVal + getListScrollY();
		int item = (int) Math.floor(targetY / getChildAt(0).getHeight());
		int top = getChildAt(0).getHeight() * item - targetY;
		setSelectionFromTop(item, top);
	}

	/**
	 * Assumes equal row heights. Returns 0 when there are no children.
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
	
	
	// MARK:- PlaylistDropAdapter
	
	public class PlaylistDropAdapter extends ArrayAdapter<PMPEBundleWrapper> implements AbsListView.RecyclerListener {
		
		private int layoutResourceId;
		
		public PlaylistDropAdapter(Context context, int textViewResourceId, List<PMPEBundleWrapper> items) {
	        super(context, textViewResourceId, items);
	        layoutResourceId = textViewResourceId;
	    }

	    @Override
	    public int getCount() {
	    	// Adds one row while a gap is open, so 4 wrappers with the gap at 1 give 5 rows.
	    	return dragEmptyIndex > -1 ? wrappers.size() + 1 : wrappers.size();
	    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if (position != dragEmptyIndex) {
				// Maps a row position back to a wrapper index by skipping the gap. With the gap at
				// 1, rows 0, 2 and 4 read wrappers 0, 1 and 3.
				int normalizedPos = dragEmptyIndex == -1 ? position : position > dragEmptyIndex ? position - 1 : position;
				PMPEBundleWrapper wrapper = wrappers.get(normalizedPos);
				if (wrapper != null) {
					LayoutInflater inflater = mainActivity.getLayoutInflater();
					// Inflates a fresh row on every call; convertView is never reused.
					v = inflater.inflate(layoutResourceId, parent, false);
					RecyclableImageView ic = (RecyclableImageView)v.findViewById(R.id.list_item_icon);
	
					// The wrapper keeps references to the title and icon views of the row built
					// last for it.
					wrapper.title = (TextView)v.findViewById(R.id.list_track_title);
					wrapper.title.setText(Html.fromHtml(wrapper.getBundle().getTitle()));
					boolean imageLoaded= wrapper.isImageLoaded();
					
					// The single & evaluates both sides. The icon shows only while auto-scroll is
					// off and the wrapper reports its image loaded; otherwise the spinner shows in
					// its place.
					if (!isScrolling & imageLoaded) {
						if (!wrapper.hasImages()) {
							// Reloads images that were freed earlier, before the small icon is
							// read.
							wrapper.loadImagesForMemory();
						}
						wrapper.progress.setVisibility(View.GONE);
						ic.setIsRecycled(false);
						Log.v("DragDropListView.getView()", "icon = " + wrapper.icon);
						ic.setImageBitmap(wrapper.getIconSmall());
						ic.setVisibility(View.VISIBLE);
					} else {
						wrapper.progress.setVisibility(View.VISIBLE);
						ic.setVisibility(View.GONE);
					}
					
					wrapper.icon = ic;
				} else {
					// A null wrapper still gets an empty view, so the row count and positions stay
					// the same.
					v = new View(mainActivity);
				}
			} else {
				// The gap row: a separate empty layout with no data bound.
				LayoutInflater inflater = mainActivity.getLayoutInflater();
				v = inflater.inflate(R.layout.empty_list_item, parent, false);
			}
			return v;
		}
		
		/**
		 * Only the switch to not scrolling has an effect, rebinding every row so the icons can
		 * appear; true is ignored and isScrolling is not changed.
		 */
		public void setScrolling(boolean scrolling) {
			if (!scrolling) {
				notifyDataSetChanged();
			}
		}

		@Override
		public void onMovedToScrapHeap(View view) {
			// Frees a wrapper's images only during auto-scroll, and only for a row whose tag holds
			// that wrapper.
			if (isScrolling) {
				if (view.getTag() != null) {
					PMPEBundleWrapper wrap = (PMPEBundleWrapper)view.getTag();
					wrap.freeImagesForMemory();
					((RecyclableImageView)wrap.icon).setIsRecycled(true);
				}
			}
		}
	    
	}
	
}
