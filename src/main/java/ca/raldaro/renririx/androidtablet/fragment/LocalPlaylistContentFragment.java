/*
 * Shows the local playlist as two panes. A child list fragment on the left and a details fragment
 * on the right are created in onActivityCreated. After the list's first layout pass, its width is
 * measured and the details pane is sized to half of it. A normal click fills the details, plays
 * the bundle's first track and slides the list narrower to reveal the details. Edit mode instead
 * collects clicked rows into selectedEditItems for deleting, and also allows drag reordering.
 * Shared state ties these together: the mode flag, the measured widths, and the last selected
 * position. Each listener getter returns a fresh inner listener bound to that state.
 */
package ca.raldaro.renririx.androidtablet.fragment;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.adapter.PMPEListViewAdapter;
import ca.raldaro.renririx.androidtablet.adapter.RecyclableImageView;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.DataManager.DataWrapper;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;
import ca.raldaro.renririx.androidtablet.utils.ViewUtil;

import com.renririx.androidtablet.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class LocalPlaylistContentFragment extends PMPEFragment {
	/**
	 * Stays -1 until the list child has been measured. Any value of 0 or less makes updateUI
	 * measure again.
	 */
	private int listWidth = -1;
	/**
	 * Derived from listWidth in updateUI. It is used both as the details pane width and as the
	 * target width when scaling the large icon.
	 */
	private int dataWidth = -1;
	/**
	 * MIN_VALUE means nothing is selected. Otherwise it is the adapter position that updateUI
	 * reloads into the details pane on UPDATE_BUNDLES.
	 */
	private int lastSelectionPosition = Integer.MIN_VALUE;
	private DragDropBundleContentListFragment bundleContentListFragment;
	private BundleDetailsFragment bundleDetailsFragment;
	private RecyclableImageView dataBundleIcon;
	private TextView dataBundleTitle, dataArtistTitle;
	/**
	 * Holds MODE_NORMAL or MODE_EDIT. This decides whether a row click selects and plays, or
	 * toggles a delete selection, and whether drags are handled.
	 */
	private int mode;
	private Matrix imageMatrix;
	/**
	 * Only LIST_VIEW is ever assigned. Every switch on it below does nothing for any other value,
	 * so getSelectedPMPEBundleWrapper would return null.
	 */
	private int currentView = LIST_VIEW;
	/**
	 * Keyed by adapter position, so clicking the same row again removes it. It is emptied in
	 * finishEditMode.
	 */
	private HashMap<Integer, PMPEBundleWrapper> selectedEditItems;
	public static final int LIST_VIEW = 0;
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("BundleContentFragment", "onCreateView()");
		return inflater.inflate(R.layout.local_playlist_content_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset on every activity creation, so edit mode and its selections never survive
		// re-creation.
		mode = MODE_NORMAL;
		currentView = LIST_VIEW;
		selectedEditItems = new HashMap<Integer, PMPEBundleWrapper>();
		Log.i("BundleContentFragment", "onActivityCreated()");
		getDataManager().addUpdatableFragment(this);
		// 3 is the local playlist data wrapper
		getDataManager().setCurrentWrapper(DataWrapper.LOCAL_PLAYLIST);
		dataBundleIcon = (RecyclableImageView)getView().findViewById(R.id.data_bundle_icon);
		dataBundleTitle = (TextView)getView().findViewById(R.id.data_bundle_title);
		dataArtistTitle = (TextView)getView().findViewById(R.id.data_artist_title);
		// The list child is configured with its wrapper and editable control type before it is
		// added, so those values are in place before it is attached.
		bundleContentListFragment = new DragDropBundleContentListFragment();
		bundleContentListFragment.setWrapperId(DataWrapper.LOCAL_PLAYLIST);
		bundleContentListFragment.setContentControlType(DragDropBundleContentListFragment.CONTROL_TYPE_EDITABLE_PLAYLIST);
		bundleDetailsFragment = new BundleDetailsFragment();

		// Both children go through the child fragment manager. Their views are created only after
		// these commits run, which is why measuring waits for a layout pass.
		replaceFragment(R.id.local_playlist_list_pane, bundleContentListFragment);
		replaceFragment(R.id.local_playlist_data_content, bundleDetailsFragment);
	}
	
	private void listenForLayout() {
		switch(currentView) {
			case LIST_VIEW:
				// Requires the list child's view to exist by the time onResume runs; a null view
				// here would throw.
				final ViewTreeObserver vto = bundleContentListFragment.getView().getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						// The fragment may be detached by the time layout fires, so the update is
						// skipped when this fragment has no view.
						if(getView() != null) {
							if(vto.isAlive()) {
								// Removed on its first call, so each resume triggers exactly one
								// updateUI, made after the list has a real width.
								vto.removeGlobalOnLayoutListener(this);
								updateUI(DataManager.UPDATE_BUNDLES);
							}
						}
					}
				});
				
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Adds a new one-shot layout listener on each resume.
		listenForLayout();
		
	}
	
	public void replaceFragment(int viewID, PMPEFragment fragment) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(viewID, fragment);
		ft.commit();
	}
	
	@Override
	public void clearSelection() {
		lastSelectionPosition = Integer.MIN_VALUE;
	}
	

	@Override
	public void updateUI(int updateType) {
		// UPDATE_BUNDLES always runs. UPDATE_ICONS runs only while the fragment is added. Any
		// other update type is ignored.
		if (updateType == DataManager.UPDATE_BUNDLES || (updateType == DataManager.UPDATE_ICONS && this.isAdded())) {

			// If the child view is still missing, listWidth stays -1 and dataWidth becomes
			// (int)(-0.5F) = 0. With a measured list width of 1200, dataWidth becomes 600.
			if (listWidth <= 0) {
				switch (currentView) {
					case LIST_VIEW:
						if (bundleContentListFragment != null) {
							if (bundleContentListFragment.getView() != null) {
								listWidth = bundleContentListFragment.getView().getWidth();
							}
						}
						break;
				}

				// data pane takes half of the list width
				dataWidth = (int)(listWidth * 0.5F);
			}
			updateWidthOfDataPane();

			// The details are refreshed only when the local playlist is the data manager's current
			// wrapper and a row has been selected.
			if (updateType == DataManager.UPDATE_BUNDLES &&
					getDataManager().getCurrentDataWrapper().equals(
							getDataManager().getDataWrapper(DataWrapper.LOCAL_PLAYLIST)) &&
							(lastSelectionPosition != Integer.MIN_VALUE)) {
				updateBundleContent(getSelectedPMPEBundleWrapper(lastSelectionPosition));

			}
			setLoadingActive(false);


		}
	}
	
	public void updateWidthOfDataPane() {
		if (getView() != null) {
			// Skipped until the list is measured. A measured width of 0 still passes and sets the
			// pane width to 0.
			if (listWidth != -1) {
				LinearLayout ll = (LinearLayout)getView().findViewById(R.id.local_playlist_data_pane);
				ll.getLayoutParams().width = dataWidth;
				ll.requestLayout();
			}
		}
	}
	
	/**
	 * Scales the icon uniformly so its width fills the data pane. For example, a 300-wide bitmap
	 * with dataWidth 600 gives a scale of 2.0 on both axes.
	 */
	public void setImageMatrix(Bitmap bmp) {
		if (listWidth != -1) {
			imageMatrix = new Matrix();
			float scaleVal = ((float)dataWidth / (float)bmp.getWidth());
			imageMatrix.setScale(scaleVal, scaleVal);
			dataBundleIcon.setImageMatrix(imageMatrix);
			dataBundleIcon.invalidate();
		}
	}
	
	private void updateBundleContent(PMPEBundleWrapper bundle) {
		// For a bundle with no tracks nothing changes, and the previous title, artist and icon
		// stay on screen.
		if(bundle.getTracks().size()>0) {
            PMPETrack track= bundle.getTracks().get(0).getTrack();

            // The bitmap is set even when it is null, which clears the icon. The matrix is only
            // computed for a real bitmap.
            dataBundleIcon.setImageBitmap(bundle.getIconLarge());
			if (bundle.getIconLarge() != null) {
				setImageMatrix(bundle.getIconLarge());
			}

            // Title and artist are parsed as HTML, so entities and tags in them are rendered, not
            // shown literally.
            dataBundleTitle.setText(Html.fromHtml(track.getTitle()));

            dataArtistTitle.setText(Html.fromHtml(track.getArtist()));
        }
	}
	
	@Override
	public ListItemClickListener getListItemClickListener() {
		return new ListItemClickListener();
	}
	
	@Override
	public BundleContentLongClickListener getBundleContentLongClickListener() {
		return new BundleContentLongClickListener();
	}
	
	@Override
	public BundleTrackListLongClickListener getBundleTrackListLongClickListener() {
		return new BundleTrackListLongClickListener();
	}
	
	@Override
	public EditButtonClickListener getEditButtonClickListener() {
		return new EditButtonClickListener();
	}
	
	@Override
	public DeleteButtonClickListener getDeleteButtonClickListener() {
		return new DeleteButtonClickListener();
	}
	
	@Override
	public DoneButtonClickListener getDoneButtonClickListener() {
		return new DoneButtonClickListener();
	}
	
	/**
	 * Reads from the list child's adapter at the given position. Returns null when currentView is
	 * not LIST_VIEW.
	 */
	public PMPEBundleWrapper getSelectedPMPEBundleWrapper(int pos) {
		PMPEBundleWrapper item = null;
		switch (currentView) {
			case LIST_VIEW:
				item = bundleContentListFragment.getListAdapter().getWrapperData(pos);
				break;
		}
		return item;
	}
	
	@Override
	public void setLoadingActive(boolean isActive) {
		switch (currentView) {
			case LIST_VIEW:
				bundleContentListFragment.setLoadingActive(isActive);
				break;
		}
	}
	
	public void closePanel() {
		LinearLayout fullPanel = (LinearLayout)getView().findViewById(R.id.local_playlist_list_pane);
		// Animates the list pane back to its full measured width, hiding the details pane; 750 is
		// passed to ViewUtil as the animation length.
		ViewUtil.expandWidth(fullPanel, listWidth, 750);
	}
	
	public void openPanel() {
		LinearLayout fullPanel = (LinearLayout)getView().findViewById(R.id.local_playlist_list_pane);
		// The list shrinks by the data pane's width. For example, 1200 - 600 = 600 is left for the
		// list.
		int adjustedWidth = listWidth - dataWidth;
		ViewUtil.collapseWidth(fullPanel, adjustedWidth, 750);
	}
	
	public void setEditMode() {
		mode = MODE_EDIT;
		// Entering edit mode drops the normal selection, so updateUI stops reloading details, and
		// the child shows the current selection count.
		clearSelection();
		switch (currentView) {
			case LIST_VIEW:
				bundleContentListFragment.setEditMode();
				bundleContentListFragment.updateNumSelected(selectedEditItems.size());
				break;
		}
		
	}
	
	public void deleteItems() {
		// Deletes only when in edit mode. Finishing edit mode and reloading the playlist happen in
		// either mode.
		if (mode == MODE_EDIT) {
			Collection<PMPEBundleWrapper> items = selectedEditItems.values();
			Iterator<PMPEBundleWrapper> iter = items.iterator();
			while (iter.hasNext()) {
				getDataManager().deleteBundleFromLocalPlaylist(iter.next());
			}
		}
		finishEditMode();
		// Reloads the playlist after the deletions so the list reflects them.
		getDataManager().getLocalPlaylistBundles();
	}
	
	public void finishEditMode() {
		// Restores the list to full width before clearing the mode, the selections and the child's
		// edit state.
		closePanel();
		mode = MODE_NORMAL;
		selectedEditItems.clear();
		clearSelection();
		switch (currentView) {
			case LIST_VIEW:
				bundleContentListFragment.finishEditMode();
				break;
		}

	}
	
	@Override
	public MyDragListener getOnDragListener() {
		return new MyDragListener();
	}
	
	public boolean onDragListView(View v, final DragEvent event) {
		int action = event.getAction();
		switch (action) {
		
			// Enter, location, exit and drop are forwarded only for events on the drag-drop list
			// view. Drag-ended is forwarded from any view, so the child always resets.
			case DragEvent.ACTION_DRAG_ENTERED:
				if (v.getId() == R.id.drag_drop_list_view) {
					bundleContentListFragment.handleDragEntered(event);
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				bundleContentListFragment.handleDragFinished();
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				if (v.getId() == R.id.drag_drop_list_view) {
					bundleContentListFragment.handleDragFinished();
				}
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				if (v.getId() == R.id.drag_drop_list_view) {
					bundleContentListFragment.handleDragLocation(event);
				}
				break;
			case DragEvent.ACTION_DROP:
				if (v.getId() == R.id.drag_drop_list_view) {
					bundleContentListFragment.handleDragDropped(event);
				}
				break;
			case DragEvent.ACTION_DRAG_STARTED:
				break;
			default:
				break;
		}
		// Returning true for every action, including ACTION_DRAG_STARTED, keeps the view receiving
		// the rest of the drag's events.
		return true;
	}
	
	@Override
	public PageScrollListener getOnScrollListener() {
		return new PageScrollListener();
	}

	@Override
	public void performListItemClick(int position) {
		switch (currentView) {
			case LIST_VIEW:
				bundleContentListFragment.performListItemClick(position);
				break;
		}
	}
	
	private final class ListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
	     public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
	    	 // In normal mode a click records the bundle as current in the data manager, fills the
	    	 // details and plays the bundle's first track. It then ensures the pane is sized
	    	 // before sliding the list open.
	    	 switch(mode) {
	    	 	case MODE_NORMAL:
                    bundleDetailsFragment.setProgressBarVisibility(View.VISIBLE);
                    bundleDetailsFragment.clearFields();
	 	            PMPEListViewAdapter listAdapter = (PMPEListViewAdapter)parent.getAdapter();
                    PMPEBundleWrapper bundle=listAdapter.getWrapperData(pos);
                    getDataManager().setCurrentBundleWrapper(DataWrapper.LOCAL_PLAYLIST,bundle.getBundle().getBundleId());
                    getDataManager().setCurrentLocalPlaylistTrack(bundle);
                    getDataManager().setCurrentSelectionIndex(pos);
                    lastSelectionPosition = pos;
					updateBundleContent(bundle);
                    view.setSelected(true);
                    PMPETrackWrapper trackWrap= bundle.getTracks().get(0);
                    getDataManager().playTrack(trackWrap.getTrack());
			 		// A click that comes before any measurement triggers one now. Otherwise only
			 		// the pane width is reapplied.
			 		if (listWidth == -1) {
			 			updateUI(DataManager.UPDATE_BUNDLES);
			 		}
	 		 		else {
	 		 			updateWidthOfDataPane();
	 		 		}
	 		 		openPanel();
                    break;
	 	 		case MODE_EDIT:
		 	 		// Toggles the row. A selected position is removed and its view deselected; an
		 	 		// unselected one is added with its bundle.
		 	 		if (selectedEditItems.containsKey(pos)) {
		 	 			view.setSelected(false);
		 	 			selectedEditItems.remove(pos);
		 	 		}
		 	 		else {
	 	 	            PMPEListViewAdapter adapter = (PMPEListViewAdapter)parent.getAdapter();
	                    PMPEBundleWrapper wrappBundle=adapter.getWrapperData(pos);
		 	 			view.setSelected(true);
		 	 			selectedEditItems.put(pos, wrappBundle);
		 	 		}
		 	 		switch (currentView) {
		 	 			case LIST_VIEW:
		 	 				bundleContentListFragment.updateNumSelected(selectedEditItems.size());
		 	 				break;
		 	 		}
		 	 		break;
			}
	    }
	}
	
	private final class PageScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Idle, or any unrecognised state, counts as not scrolling. Touch-scroll and fling
			// both count as scrolling for the list child.
			boolean isScrolling = false;
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					Log.v("onScrollStateChanged()", "************SCROLL STATE IDLE***************");
					isScrolling = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Log.v("onScrollStateChanged()", "************SCROLL STATE TOUCH SCROLL***************");
					isScrolling = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					Log.v("onScrollStateChanged()", "************SCROLL STATE FLING***************");
					isScrolling = true;
					break;
			}
			switch (currentView) {
				case LIST_VIEW:
					bundleContentListFragment.setScrolling(isScrolling);
					break;
			}
		}
		
	}
	
	private final class MyDragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean handled = true;
			// Drags are handled only in edit mode. Returning false otherwise declines the drag, so
			// the view gets no further events for it.
			if (mode == MODE_EDIT) {
				switch (currentView) {
					case LIST_VIEW:
						handled = onDragListView(v, event);
						break;
				}
			}
			else {
				handled = false;
			}
			return handled;
		}
	}
	
	private final class BundleContentLongClickListener implements AdapterView.OnItemLongClickListener  {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			PMPEListViewAdapter listAdapter = (PMPEListViewAdapter)parent.getAdapter();
			// The dragged track and the local-playlist drag state are stored on the main activity.
			// The ClipData itself is an empty placeholder text.
			getMainActivity().setCurrentDraggedProperties(null, listAdapter.getTrackData(position));
			getMainActivity().setCurrentDragStateAndType(MainActivity.DRAG_STATE_LOCAL_PLAYLIST, MainActivity.DRAG_TYPE_TRACK);
			ClipData data = ClipData.newPlainText("", "");
			View.DragShadowBuilder shadowBuilder = listAdapter.getDragShadowBuilder(view, position);
			// No local state object is attached and no flags are set. Receivers read the dragged
			// item from the main activity.
			view.startDrag(data, shadowBuilder, null, 0);
			switch(currentView) {
				case LIST_VIEW:
					bundleContentListFragment.handleDragStarted(position);
					break;
			}
			return true;
		}
	}
	
	private final class EditButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			setEditMode();
		}
	}
	
	private final class DeleteButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			deleteItems();
		}
	}

	
	private final class DoneButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The playlist is re-sorted before edit mode is closed and the selections are cleared.
			getDataManager().reSortLocalPlaylist();
			finishEditMode();
		}
	}
	
	private final class BundleTrackListLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returns false, so long presses on the bundle track list are not consumed and start
			// no drag.
			return false;
		}
	}
	
}
