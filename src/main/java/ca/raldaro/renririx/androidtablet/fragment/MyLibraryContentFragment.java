/*
 * Runs the library screen: a list pane shows the library's bundles in a grid or a list child
 * fragment, and a data pane shows the selected bundle's large icon, title, artist, track count and
 * a tracklist or details tab. The listener getters hand out inner listeners that route item
 * clicks, long presses, scrolls and the edit, delete and done buttons back into this fragment's
 * state. Pane widths are measured once, after the active child's first layout pass (onResume, then
 * listenForLayout, then updateUI), and cached in listWidth and dataWidth. The panel animations,
 * the data pane width and the icon's scale matrix all read those cached widths. currentView picks
 * which child receives each forwarded call, and mode decides whether clicks toggle multi-selection
 * and whether long presses start drags.
 */
package ca.raldaro.renririx.androidtablet.fragment;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.adapter.PMPEListViewAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.DataManager.DataWrapper;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.androidtablet.utils.ViewUtil;

import com.renririx.androidtablet.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MyLibraryContentFragment extends PMPEFragment {
	/**
	 * In MODE_EDIT, item clicks toggle entries in selectedEditItems and long presses do nothing;
	 * in MODE_NORMAL, long presses start drags.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;
	
	/**
	 * Values for currentView; each forwarding method switches on it to reach either
	 * bundleContentListFragment or bundleContentGridFragment.
	 */
	public static final int LIST_VIEW = 0;
	public static final int GRID_VIEW = 1;

	private BundleContentListFragment bundleContentListFragment;
	private BundleContentGridFragment bundleContentGridFragment;
	private BundleTracklistFragment bundleTracklistFragment;
	private BundleDetailsFragment bundleDetailsFragment;
	private ImageView dataBundleIcon;     // Bundle's Large Image
	private TextView dataBundleTitle;     // Bundle's Title
	private TextView dataArtistTitle;     // Bundle's Artist
	private TextView dataTracksCount;     // Bundle's Number of Tracks
	
	private LinearLayout tabBar;
	/**
	 * -1 means not yet measured. updateUI re-measures while this is <= 0, but
	 * updateWidthOfDataPane and setImageMatrix skip only on exactly -1, so a measured width of 0
	 * still reaches them.
	 */
	private int listWidth = -1;
	/**
	 * Half of listWidth, e.g. a 1200 px list pane gives 600 px; openPanel shrinks the list pane by
	 * this amount.
	 */
	private int dataWidth = -1;
	private Matrix imageMatrix;
	private int mode;
	/**
	 * Integer.MIN_VALUE marks "nothing selected"; updateUI restores the data pane only when a real
	 * position is stored.
	 */
	private int lastSelectionPosition = Integer.MIN_VALUE;
	/**
	 * Keyed by adapter position, so clicking the same position again removes its entry.
	 * deleteItems deletes the values, and finishEditMode deselects them and empties the map.
	 */
	private HashMap<Integer,PMPEBundleWrapper> selectedEditItems;
	/**
	 * Overwritten with GRID_VIEW in onActivityCreated, which matches the grid child being placed
	 * in the list pane first.
	 */
	private int currentView = LIST_VIEW;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		Log.i("MyLibraryContentFragment", "onCreateView()");
		View view = inflater.inflate(R.layout.my_library_content_fragment, container, 
				false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mode = MODE_NORMAL;
		currentView = GRID_VIEW;
		selectedEditItems = new HashMap<Integer,PMPEBundleWrapper>();
		Log.i("MyLibraryContentFragment", "onActivityCreated()");
		getDataManager().addUpdatableFragment(this);
		// updateUI later compares the current wrapper with the MY_LIBRARY wrapper before restoring
		// a selection, so this must be set for that restore to happen.
		getDataManager().setCurrentWrapper(DataWrapper.MY_LIBRARY);
		
		//data panel setup
		dataBundleIcon = (ImageView) getView().findViewById(R.id.data_bundle_icon);
		dataBundleTitle = (TextView) getView().findViewById(R.id.data_bundle_title);
		dataArtistTitle = (TextView) getView().findViewById(R.id.data_artist_title);
		dataTracksCount = (TextView) getView().findViewById(R.id.data_track_count);
		
		//fragment setup
		bundleContentListFragment = new BundleContentListFragment();
		// Both children are built here and kept, so toggleViewMode swaps the same instances in and
		// out instead of creating new ones.
		bundleContentListFragment.setWrapperId(DataWrapper.MY_LIBRARY);
		bundleContentListFragment.setContentControlType(BundleContentListFragment.CONTROL_TYPE_EDITABLE_BUNDLE_LIST);
		bundleContentGridFragment = new BundleContentGridFragment();
		bundleContentGridFragment.setWrapperId(DataWrapper.MY_LIBRARY);
		bundleContentGridFragment.setContentControlType(BundleContentListFragment.CONTROL_TYPE_EDITABLE_BUNDLE_LIST);
		bundleTracklistFragment = new BundleTracklistFragment();
		bundleDetailsFragment = new BundleDetailsFragment();
		tabBar = (LinearLayout)getView().findViewById(R.id.tab_bar);
		
		// Grid first, consistent with currentView = GRID_VIEW; the tracklist is the initial
		// data-pane tab.
		replaceFragment(R.id.my_library_list_pane, bundleContentGridFragment);
		replaceFragment(R.id.my_library_data_content, bundleTracklistFragment);
		
		Button tracklistButton = (Button) getView().findViewById(R.id.bundle_tracklist_button);
		// The two tab buttons swap the data-pane child and set the tab bar background to the left
		// or right active image.
		tracklistButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				replaceFragment(R.id.my_library_data_content, 
						bundleTracklistFragment);
				switchTabBackground(R.drawable.tab_left_active);
			}
		});
		
		Button detailsButton = (Button) getView().findViewById(R.id.bundle_details_button);
		detailsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				replaceFragment(R.id.my_library_data_content, 
						bundleDetailsFragment);
				switchTabBackground(R.drawable.tab_right_active);
			}
		});
	}
	
	/**
	 * Widths cannot be read before layout because getWidth() is 0 until then. This adds a one-shot
	 * global layout listener to the active child's view, so onResume needs that child's view to
	 * exist already. When the listener fires it removes itself and calls updateUI to measure.
	 */
	private void listenForLayout() {
		switch (currentView) {
		case LIST_VIEW:
			final ViewTreeObserver vto = bundleContentListFragment.getView()
				.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	
				public void onGlobalLayout() {
					// isAlive() is checked because removing a listener from a dead observer throws
					// IllegalStateException. In this list branch updateUI runs even when that
					// check fails.
					if (getView() != null && vto.isAlive()) {
						vto.removeGlobalOnLayoutListener(this);
					}
					updateUI(DataManager.UPDATE_BUNDLES);
				}
			});
			break;
		case GRID_VIEW:
			final ViewTreeObserver vtoGrid = bundleContentGridFragment.getView()
					.getViewTreeObserver();
			vtoGrid.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
									
				public void onGlobalLayout() {
					// In the grid branch, updateUI runs only after the listener has been removed
					// from a live observer.
					if (getView() != null && vtoGrid.isAlive()) {
						
						vtoGrid.removeGlobalOnLayoutListener(this);
						updateUI(DataManager.UPDATE_BUNDLES);
					}
				}
			});
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		listenForLayout();
	}

	public void replaceFragment(int viewID, PMPEFragment fragment) {
		// No back stack entry is added, so Back does not undo pane swaps; commit() schedules the
		// change rather than applying it at once.
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
				transaction.replace(viewID, fragment);
				transaction.commit();
	}
	
	@Override
	public void clearSelection() {
		lastSelectionPosition = Integer.MIN_VALUE;
	}
	
	@Override
	public void updateUI(int type) {
		// UPDATE_BUNDLES is always handled, UPDATE_ICONS only while the fragment is added, and any
		// other type is ignored.
		if (type == DataManager.UPDATE_BUNDLES 
				|| (type == DataManager.UPDATE_ICONS && isAdded())) {
			//Set the listWidth and dataWidth
			if (listWidth <= 0) { //Only do if something is UNSET
				switch (currentView) {
				case LIST_VIEW:
					//Since we are inflating two views we need to check to make sure bundleContentListFragment was created
					if (bundleContentListFragment != null 
							&& bundleContentListFragment.getView() != null) {
						listWidth = bundleContentListFragment.getView().getWidth();
					}
					break;
				case GRID_VIEW:
					if (bundleContentGridFragment != null 
							&& bundleContentGridFragment.getView() != null) {
						listWidth = bundleContentGridFragment.getView().getWidth();
					}					
					break;
				}
				// With a 1200 px grid, this gives dataWidth = 600. If the child's view was
				// missing, listWidth stays -1 and (int)(-0.5f) truncates to 0.
				dataWidth = (int) ((float)listWidth*0.5f);
			}
			// Update width UI
			updateWidthOfDataPane();
			// Restore the selected bundle's content, only for type 0
			if (type == DataManager.UPDATE_BUNDLES) {
				if (getDataManager().getCurrentDataWrapper().equals(
						getDataManager().getDataWrapper(DataWrapper.MY_LIBRARY))) {
					if (lastSelectionPosition != Integer.MIN_VALUE) {
						updateBundleContent(getSelectedPMPEBundleWrapper(lastSelectionPosition));
					}
				}
			}
			// Every handled update ends by hiding the active child's loading state.
			setLoadingActive(false);
		}
	}

	public void updateWidthOfDataPane() {
		// Does nothing before the first measurement, leaving the layout's own width in place.
		if (getView() != null && listWidth != -1) {
			LinearLayout dataPane = (LinearLayout) getView().findViewById(
					R.id.my_library_data_pane);
			dataPane.getLayoutParams().width = dataWidth;
			dataPane.requestLayout();		
		}
	}

	public void setImageMatrix(Bitmap bmp) {
		if (listWidth != -1) {
			imageMatrix = new Matrix();
			// Scales the bitmap so its width fills the data pane, with the same factor on both
			// axes to keep the aspect ratio; e.g. dataWidth 600 and a 300 px wide bitmap give
			// scale 2.0.
			float scaleVal = (float)dataWidth / (float)bmp.getWidth();
			imageMatrix.setScale(scaleVal, scaleVal);
			dataBundleIcon.setImageMatrix(imageMatrix);
			dataBundleIcon.invalidate();
		}
	}

	private void updateBundleContent(PMPEBundleWrapper wrapper) {
		// A null large icon clears the image, and the matrix is computed only for a non-null
		// bitmap.
		dataBundleIcon.setImageBitmap(wrapper.getIconLarge());
		if (wrapper.getIconLarge() != null) {
			setImageMatrix(wrapper.getIconLarge());
		}
		// Title and artist go through Html.fromHtml, so markup and entities in them are rendered
		// rather than shown raw.
		dataBundleTitle.setText(Html.fromHtml(wrapper.getBundle().getTitle()));
		dataArtistTitle.setText(Html.fromHtml(wrapper.getBundle().getArtist()));
		dataTracksCount.setText(wrapper.getTracks().size() + "  Tracks");
	}

	//Listeners 
	@Override
	public ListItemClickListener getListItemClickListener() {
		// Each getter builds a new listener on every call; all of them act on this fragment's
		// shared fields rather than holding their own state.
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
	 * Resolves the position against the active child's adapter, so pos must be valid for the view
	 * currently shown; returns null if currentView matches neither case.
	 */
	public PMPEBundleWrapper getSelectedPMPEBundleWrapper(int pos) {
		PMPEBundleWrapper wrapperData = null;
		switch (currentView) {
		case LIST_VIEW:
			wrapperData = bundleContentListFragment.getListAdapter().getWrapperData(pos);				
			break;
		case GRID_VIEW:
			wrapperData = bundleContentGridFragment.getListAdapter().getWrapperData(pos);	
			break;
		}
		return wrapperData;
	}

	@Override
	public void toggleViewMode() {
		// Ends edit mode before swapping, because the positions in selectedEditItems belong to the
		// adapter of the view being replaced.
		if (mode == MODE_EDIT) {
			finishEditMode();
		}
		
		switch (currentView) {
		case LIST_VIEW:
			// Swap to GRID_VIEW
			currentView = GRID_VIEW;
			bundleContentGridFragment.refreshPosition();
			replaceFragment(R.id.my_library_list_pane, bundleContentGridFragment);
			break;
		case GRID_VIEW:
			currentView = LIST_VIEW;
			bundleContentListFragment.refreshPosition();
			replaceFragment(R.id.my_library_list_pane, bundleContentListFragment);
			break;
		}
	}
	
	@Override
	public void setLoadingActive(boolean isActive) {
		switch (currentView) {
		case LIST_VIEW:
			bundleContentListFragment.setLoadingActive(isActive);
			break;
		case GRID_VIEW:
			bundleContentGridFragment.setLoadingActive(isActive);
			break;
		}
	}
	
	@Override
	public BundleTracklistFragment getTrackListFragment() {
		return bundleTracklistFragment;
	}
	
	public void closePanel() {		
		// Widens the list pane back to the full listWidth, hiding the data pane; 750 is passed to
		// the ViewUtil animation helper.
		LinearLayout listPane = (LinearLayout)getView().findViewById(R.id.my_library_list_pane);
		ViewUtil.expandWidth(listPane, listWidth, 750);
	}
	
	public void openPanel() {		
		LinearLayout listPane = (LinearLayout) getView().findViewById(R.id.my_library_list_pane);
		// Shrinks the list pane to make room for the data pane, e.g. 1200 - 600 = 600 px.
		ViewUtil.collapseWidth(listPane, (listWidth - dataWidth), 750);
	}
	
	/**
	 * Drops the single selection and tells the active child and the tracklist to enter edit mode,
	 * passing the current selection count (0 after a prior finishEditMode).
	 */
	public void setEditMode() {
		mode = MODE_EDIT;
		clearSelection();
		switch (currentView) {
		case LIST_VIEW:
			bundleContentListFragment.setEditMode();
			bundleContentListFragment.updateNumSelected(selectedEditItems.size());
			break;
		case GRID_VIEW:
			bundleContentGridFragment.setEditMode();
			bundleContentGridFragment.updateNumSelected(selectedEditItems.size());
			break;
		}
		bundleTracklistFragment.setEditMode(); 
	}
	
	/**
	 * Deletes only while in edit mode, but in every case it then leaves edit mode, closes the
	 * panel and re-requests the library bundles so the list reloads.
	 */
	public void deleteItems() {
		if (mode == MODE_EDIT) {
			Collection<PMPEBundleWrapper> items = selectedEditItems.values();
			Iterator<PMPEBundleWrapper> it = items.iterator();
			while (it.hasNext()) {
				getDataManager().deleteBundleFromMyLibrary(it.next());
			}
		}
		finishEditMode();
		getDataManager().getMyLibraryBundles();
	}
	
	public void finishEditMode() {
		closePanel();
		mode = MODE_NORMAL;
		// Each wrapper is deselected before the map is cleared; clearing first would leave their
		// edit flags set with nothing left to reach them.
		Collection<PMPEBundleWrapper> items = selectedEditItems.values();
		Iterator<PMPEBundleWrapper> it = items.iterator();
		while (it.hasNext()) {
			it.next().deselectForEdit();
		}
		selectedEditItems.clear();
		clearSelection();
		switch (currentView) {
		case LIST_VIEW:
			bundleContentListFragment.finishEditMode();
			break;
		case GRID_VIEW:
			bundleContentGridFragment.finishEditMode();
			break;
		}
		bundleTracklistFragment.finishEditMode();
	}
	
	public void switchTabBackground(int resId) {
		tabBar.setBackgroundResource(resId);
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
		case GRID_VIEW:
			bundleContentGridFragment.performListItemClick(position);
			break;
		}
	}

	private final class BundleTrackListLongClickListener implements 
			AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> adapter, View view, 
				int position, long id) {
			// Returning true below consumes the long press in both modes, so no item click follows
			// it.
			switch (mode) {
			case MyLibraryContentFragment.MODE_NORMAL:
				final PMPEListViewAdapter<?> listAdapter = (PMPEListViewAdapter<?>) 
					adapter.getAdapter();
				// A long press in normal mode starts dragging a single track (DRAG_STATE_MY_LIBRARY,
				// DRAG_TYPE_TRACK); in edit mode it is consumed and does nothing.
				getMainActivity().setCurrentDraggedProperties(null, listAdapter.getTrackData(position));
				getMainActivity().setCurrentDragStateAndType(MainActivity.DRAG_STATE_MY_LIBRARY, MainActivity.DRAG_TYPE_TRACK);
				// The clip carries only empty strings; the dragged bundle or track is stored on
				// MainActivity just before startDrag.
				ClipData data = ClipData.newPlainText("", "");
				View.DragShadowBuilder shadowBuilder = listAdapter.getDragShadowBuilder(view, 
						position);
				view.startDrag(data, shadowBuilder, null, 0);
				
				break;
			case MyLibraryContentFragment.MODE_EDIT:
				//no op
				break;
			}
				
			return true;
		}
	}
	
	private final class BundleContentLongClickListener implements 
			AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> adapter, View view, 
				int position, long id) {
			switch(mode) {
			case MyLibraryContentFragment.MODE_NORMAL:
				final PMPEListViewAdapter<?> listAdapter = (PMPEListViewAdapter<?>) 
					adapter.getAdapter();
				final PMPEBundleWrapper wrap = listAdapter.getWrapperData(position);
				// Loads the local tracklist first when the bundle has none, so the dragged bundle
				// carries its tracks (DRAG_TYPE_BUNDLE).
				if(wrap.getTracks().size()<=0) {
					// A bundle with no tracks gets its local tracklist loaded here before it is
					// handed to MainActivity as the dragged item.
					getDataManager().getLocalWrapperTracklist("mylibrary", wrap);
				}
				getMainActivity().setCurrentDraggedProperties(wrap, null);
				getMainActivity().setCurrentDragStateAndType(MainActivity.DRAG_STATE_MY_LIBRARY, MainActivity.DRAG_TYPE_BUNDLE);
				ClipData data = ClipData.newPlainText("", "");
				View.DragShadowBuilder shadowBuilder = listAdapter.getDragShadowBuilder(view, 
						position);
				view.startDrag(data, shadowBuilder, null, 0);
				break;
			case MyLibraryContentFragment.MODE_EDIT:
				//no op
				break;
			}
			return true;
		}
	}

	private final class PageScrollListener implements AbsListView.OnScrollListener {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			boolean isScrolling = false;
			// Idle counts as not scrolling, while touch scrolling and flinging count as scrolling;
			// the result goes only to the active child.
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				Log.v("onScrollStateChanged()", "************SCROLL STATE IDLE***************");
				isScrolling = false;
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				Log.v("onScrollStateChanged()", "************SCROLL STATE TOUCH SCROLL***************");
				isScrolling = true;
				break;
			case SCROLL_STATE_FLING:
				Log.v("onScrollStateChanged()", "************SCROLL STATE FLING***************");
				isScrolling = true;
				break;
			}
			switch (currentView) {
			case LIST_VIEW:
				bundleContentListFragment.setScrolling(isScrolling);
				break;
			case GRID_VIEW:
				bundleContentGridFragment.setScrolling(isScrolling);
				break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	}
	
	private final class ListItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int pos, 
				long id) {
			// Reset and show progress bar
	    	bundleTracklistFragment.setProgressBarVisibility(View.VISIBLE);
	    	bundleDetailsFragment.setProgressBarVisibility(View.VISIBLE);
	    	// Clear the fields of the details
	    	bundleDetailsFragment.clearFields();
	    	final PMPEListViewAdapter<?> listAdapter = (PMPEListViewAdapter<?>) 
				parent.getAdapter();
	    	PMPEBundleWrapper wrapper = listAdapter.getWrapperData(pos);
	    	getDataManager().setCurrentBundleWrapper(DataWrapper.MY_LIBRARY, 
	    	        wrapper.getBundle().getBundleId());
	    	getDataManager().setCurrentMyLibraryTracklist(wrapper);
	    	getDataManager().setCurrentSelectionIndex(pos);
	    	// Stored so that a later updateUI(UPDATE_BUNDLES) can redraw the data pane for this
	    	// position.
	    	lastSelectionPosition = pos;
	    	updateBundleContent(wrapper);
	    	view.setSelected(true);
	    	// Toggles membership by position: clicking position 3 adds it (count 1), and clicking
	    	// 3 again removes it and clears the selected state set just above (count 0).
	    	if (mode == MODE_EDIT) {
				if (selectedEditItems.containsKey(pos)) {
					view.setSelected(false);
					selectedEditItems.remove(pos);
					wrapper.deselectForEdit();
				}
				else {
					view.setSelected(true);
					selectedEditItems.put(pos, wrapper);
					wrapper.selectForEdit();
				}
				switch (currentView) {
				case LIST_VIEW:
					bundleContentListFragment.updateNumSelected(selectedEditItems.size());
					break;
				case GRID_VIEW:
					bundleContentGridFragment.updateNumSelected(selectedEditItems.size());
					break;
				}
			}
	    	
	    	// When widths were never measured, updateUI measures them and also restores content
	    	// for the position just stored; otherwise only the cached width is reapplied.
	    	if (listWidth == -1) {
	    		updateUI(DataManager.UPDATE_BUNDLES);
	    	}
	    	else {
	    		updateWidthOfDataPane();
	    	}
	    	// Opens the data pane on every click, in either mode.
	    	openPanel();
		}
	}
	
	private final class EditButtonClickListener implements View.OnClickListener {
		public void onClick(View view) {
			setEditMode();		
		}
	}
	
	private final class DeleteButtonClickListener implements View.OnClickListener {
		public void onClick(View view) {
			deleteItems();
		}
	}
	
	private final class DoneButtonClickListener implements View.OnClickListener {
		public void onClick(View view) {
			finishEditMode();
		}
	}
}
