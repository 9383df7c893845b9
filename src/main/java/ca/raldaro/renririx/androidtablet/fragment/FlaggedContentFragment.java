/*
 * Shows flagged bundles in a list pane, held by either a list or a grid child fragment, beside a
 * data pane with the picked bundle's icon, title, artist and track count and a tracklist/details
 * tab area. The fragment registers with the data manager, so updateUI first measures the list pane
 * and gives the data pane half of its width, then refreshes the data pane. A tap fills the data
 * pane, asks the data manager to download the bundle's tracks and slides the list pane narrower.
 * In edit mode, taps toggle bundles into a position-keyed set, which delete hands to the data
 * manager. Long presses start a bundle or track drag through the main activity; most calls go to
 * whichever child fragment currentView names.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class FlaggedContentFragment extends PMPEFragment
{
	/**
	 * Only MODE_NORMAL lets a long press start a drag; in MODE_EDIT a tap toggles the item in
	 * selectedEditItems.
	 */
	public final static int MODE_NORMAL = 0;
	public final static int MODE_EDIT 	 = 1;
	
	/**
	 * currentView holds one of these, and every switch in this class routes calls to the list or
	 * grid child fragment by it.
	 */
	public final static int LIST_VIEW    = 0;
	public final static int GRID_VIEW    = 1;
	
	private BundleContentListFragment bundleContentListFragment;
	private BundleContentGridFragment bundleContentGridFragment;
	private BundleDetailsFragment bundleDetailsFragment;
	private BundleTracklistFragment bundleTracklistFragment;

	/**
	 * -1 means not yet measured, and the width methods do nothing until updateUI measures the
	 * visible child; e.g. a list width of 1000 gives a dataWidth of 500.
	 */
	private int listWidth = -1;
	private int dataWidth = -1;
	/**
	 * Integer.MIN_VALUE is the sentinel for no selected row, so updateUI refreshes the data pane
	 * only after a tap.
	 */
	private int lastSelectionPosition = Integer.MIN_VALUE;
	
	private int mode;
	private int currentView = LIST_VIEW;
	/**
	 * Keyed by adapter position, so a second tap on the same position finds the key and removes
	 * it.
	 */
	private HashMap<Integer, PMPEBundleWrapper> selectedEditItems;
	
	private ImageView dataBundleIcon;
	private TextView dataBundleTitle;
	private TextView dataArtistTitle;
	private TextView dataTracksCount;
	private Matrix imageMatrix;
	private LinearLayout tabBar;
	
	/**
	 * Passing false leaves attaching the inflated view to the fragment manager.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("FlaggedContentFragment", "onCreateView()");
		return inflater.inflate(R.layout.flagged_content_fragment, container, false);
	}
	
	/**
	 * The view lookups here need onCreateView to have run; currentView becomes GRID_VIEW to match
	 * the grid fragment placed in the list pane below.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mode 		  = MODE_NORMAL;	
		currentView   = GRID_VIEW;
		selectedEditItems = new HashMap<Integer, PMPEBundleWrapper>();

		Log.i("FlaggedContentFragment", "onActivityCreated()");

		// Registration is what makes the data manager call updateUI on this fragment.
		getDataManager().addUpdatableFragment(this);
		getDataManager().setCurrentWrapper(DataWrapper.FLAGGED);

		dataBundleIcon  = (ImageView)getView().findViewById(R.id.data_bundle_icon);
		dataBundleTitle = (TextView)getView().findViewById(R.id.data_bundle_title);
		dataArtistTitle = (TextView)getView().findViewById(R.id.data_artist_title);
		dataTracksCount = (TextView)getView().findViewById(R.id.data_track_count);

		// The list and grid fragments get the same wrapper id and control type, so toggling
		// between them shows the same flagged data.
		bundleContentListFragment = new BundleContentListFragment();
		bundleContentListFragment.setWrapperId(DataWrapper.FLAGGED);
		bundleContentListFragment.setContentControlType(BundleContentListFragment.CONTROL_TYPE_EDITABLE_BUNDLE_LIST);
		
		bundleContentGridFragment = new BundleContentGridFragment();
		bundleContentGridFragment.setWrapperId(DataWrapper.FLAGGED);
		bundleContentGridFragment.setContentControlType(BundleContentListFragment.CONTROL_TYPE_EDITABLE_BUNDLE_LIST);
		
		bundleTracklistFragment = new BundleTracklistFragment();

		bundleDetailsFragment = new BundleDetailsFragment();
		
		tabBar = (LinearLayout)getView().findViewById(R.id.tab_bar);
		
		replaceFragment(R.id.flagged_list_pane, bundleContentGridFragment);
		replaceFragment(R.id.flagged_data_content, bundleTracklistFragment);
		
		Button tracklistButton = (Button)getView().findViewById(R.id.bundle_tracklist_button);
		tracklistButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				replaceFragment(R.id.flagged_data_content, bundleTracklistFragment);
				switchTabBackground(R.drawable.tab_left_active);
			}
		});
		
		Button detailsButton = (Button)getView().findViewById(R.id.bundle_details_button);
		detailsButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				replaceFragment(R.id.flagged_data_content, bundleDetailsFragment);
				switchTabBackground(R.drawable.tab_right_active);
			}
		});

		// listWidth is still -1 on this first call, so no resize happens; the real sizing comes
		// from updateUI.
		updateWidthOfDataPane();
	}
	
	/**
	 * Uses the child fragment manager because the panes are nested inside this fragment's own
	 * layout; commit only schedules the swap.
	 */
	public void replaceFragment(int viewID, PMPEFragment fragment)
	{
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();	
		transaction.replace(viewID, fragment);
		transaction.commit();
	}
	
	@Override
	public void clearSelection()
	{
		// Resetting the sentinel stops updateUI from refreshing the data pane for a position that
		// no longer applies.
		lastSelectionPosition = Integer.MIN_VALUE;
	}

	@Override
	public void updateUI(int type)
	{
		// Since && binds tighter than ||, isAdded() is checked only for UPDATE_ICONS;
		// UPDATE_BUNDLES enters regardless.
		if((type == DataManager.UPDATE_BUNDLES) ||
				(type == DataManager.UPDATE_ICONS) && isAdded())
		{
			// Measurement is retried on each update while the width is still zero or negative,
			// e.g. before the child has been laid out.
			if(listWidth <= 0)
			{
				switch(currentView)
				{
					case LIST_VIEW:
						if(bundleContentListFragment != null && 
							bundleContentListFragment.getView() != null)
						{
							listWidth = bundleContentListFragment.getView().getWidth();
						}
						break;
					case GRID_VIEW:
						if(bundleContentGridFragment != null && 
								bundleContentGridFragment.getView() != null)
							{
								listWidth = bundleContentGridFragment.getView().getWidth();
							}
						break;
				}
				
				// The data pane takes half the list width: 1000 gives 500.
				dataWidth = (int)((float)listWidth * .5f);
			}

			updateWidthOfDataPane();
			
            // The data pane is refreshed only on bundle updates, only while the flagged wrapper is
            // current, and only if a row was tapped.
            if(type == DataManager.UPDATE_BUNDLES)
            {
                if(getDataManager().getCurrentDataWrapper().equals(
                        getDataManager().getDataWrapper(DataWrapper.FLAGGED)))
                {
                    if(lastSelectionPosition != Integer.MIN_VALUE)
                    {
                        updateBundleContent(getSelectedPMPEBundleWrapper(lastSelectionPosition));
                    }
                }
            }
		}
	}
	
	/**
	 * Writes dataWidth into the data pane's layout params; requestLayout makes the change take
	 * effect.
	 */
	public void updateWidthOfDataPane()
	{
		if(getView() != null)
		{
			if(listWidth != -1)
			{
				LinearLayout dataPane = (LinearLayout)getView().findViewById(R.id.flagged_data_pane);
				dataPane.getLayoutParams().width = dataWidth;
				dataPane.requestLayout();
			}
		}
	}
	
	/**
	 * Uniform scale so the bitmap's width fills the data pane: dataWidth 500 with a 250-pixel-wide
	 * bitmap gives 2.0 on both axes, keeping the aspect ratio. bmp must not be null.
	 */
	public void setImageMatrix(Bitmap bmp)
	{
		if(listWidth != -1)
        {       
            imageMatrix = new Matrix();
    		
    		float scaleVal = (float)dataWidth / (float)bmp.getWidth();
    		imageMatrix.setScale(scaleVal, scaleVal);
    		
    		dataBundleIcon.setImageMatrix(imageMatrix);
            dataBundleIcon.invalidate();	
        }
	}
	
	private void updateBundleContent(PMPEBundleWrapper bundleWrapper)
	{
		// The bitmap is set even when null, which clears the previous bundle's icon; the matrix is
		// only built for a real bitmap.
		dataBundleIcon.setImageBitmap(bundleWrapper.getIconLarge());

		if(bundleWrapper.getIconLarge() != null)
		{
			setImageMatrix(bundleWrapper.getIconLarge());
		}

		// Html.fromHtml renders markup and entities held in the title and artist strings.
		dataBundleTitle.setText(Html.fromHtml(bundleWrapper.getBundle().getTitle()));
		dataArtistTitle.setText(Html.fromHtml(bundleWrapper.getBundle().getArtist()));
		dataTracksCount.setText(bundleWrapper.getBundle().getTrackCount() + "  Tracks");
		
	}

	@Override
	public ListItemClickListener getListItemClickListener()
	{
		return new ListItemClickListener();
	}
	
	/**
	 * Progress bars are shown and details cleared before the data pane is filled and the download
	 * started, so the tabs show loading rather than the previous bundle.
	 */
	private final class ListItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			bundleTracklistFragment.setProgressBarVisibility(View.VISIBLE);
			bundleDetailsFragment.setProgressBarVisibility(View.VISIBLE);
			bundleDetailsFragment.clearFields();
			
			PMPEBundleWrapper wrapper = getSelectedPMPEBundleWrapper(pos);
			updateBundleContent(wrapper);
			
			getDataManager().setCurrentBundleWrapper(DataWrapper.FLAGGED,
					wrapper.getBundle().getBundleId());
			getDataManager().downloadFlaggedTracks(wrapper.getBundle().getBundleId());
			getDataManager().setCurrentSelectionIndex(pos);
			// Remembering the position lets updateUI refresh this bundle when new bundle data
			// arrives.
			lastSelectionPosition = pos;
			view.setSelected(true);
			
			// Edit Mode visual
			if(mode == MODE_EDIT)
			{
				// In edit mode this overrides the selection set above, so tapping an already
				// chosen position deselects it.
				if(selectedEditItems.containsKey(pos))
				{
					view.setSelected(false);
					selectedEditItems.remove(pos);
					wrapper.deselectForEdit();
				}
				else
				{
					view.setSelected(true);
					selectedEditItems.put(pos, wrapper);
					wrapper.selectForEdit();
				}
				
				// Only the visible child fragment is told the new count.
				switch(currentView)
				{
					case LIST_VIEW:
						bundleContentListFragment.updateNumSelected(selectedEditItems.size());
						break;
					case GRID_VIEW:
						bundleContentGridFragment.updateNumSelected(selectedEditItems.size());
						break;
				}
			}
			
			// The list pane is narrowed on every tap, in edit mode too.
			openPanel();
		}
	}
	
	/**
	 * Reads from the adapter of the child fragment currentView names; pos must be valid for that
	 * adapter, and the result is null if currentView matches neither case.
	 */
	public PMPEBundleWrapper getSelectedPMPEBundleWrapper(int pos)
	{
		PMPEBundleWrapper wrapper = null;
		
		switch(currentView)
		{
			case LIST_VIEW:
				wrapper = bundleContentListFragment.getListAdapter().getWrapperData(pos);
				break;
			case GRID_VIEW:
				wrapper = bundleContentGridFragment.getListAdapter().getWrapperData(pos);
				break;
		}
	
		return wrapper;
	}

	@Override
	public BundleContentLongClickListener getBundleContentLongClickListener()
	{
		return new BundleContentLongClickListener();
	}
	
	/**
	 * Returns true in every mode, so a long press is consumed even when edit mode starts no drag.
	 */
	private final class BundleContentLongClickListener implements AdapterView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
		{
			switch(mode)
			{
				case MODE_NORMAL:
					PMPEListViewAdapter<?> listAdapter = (PMPEListViewAdapter<?>)adapter.getAdapter();
					
					// DRAG_TYPE_BUNDLE carries a whole bundle, and the download bundle is the one under
					// the finger.
					getMainActivity().setCurrentDraggedProperties(listAdapter.getWrapperData(position), null);
					getMainActivity().setCurrentDragStateAndType(MainActivity.DRAG_STATE_FLAGGED, MainActivity.DRAG_TYPE_BUNDLE);
					
					// The clip is empty; what is dragged travels through the main activity's
					// dragged properties and drag state set above.
					ClipData data = ClipData.newPlainText("", "");

					// Set Download Bundle for position where drag is initiated
					getMainActivity().getDataManager().getDownloadManager().createNewDownloadBundle(
							listAdapter.getWrapperData(position));
					
					// The adapter supplies the shadow for the pressed item; no local state is
					// passed to startDrag.
					View.DragShadowBuilder shadowBuilder = listAdapter.getDragShadowBuilder(view, position);
					view.startDrag(data, shadowBuilder, null, 0);
					break;
			}
			
			return true;
		}
	}

	@Override
	public BundleTrackListLongClickListener getBundleTrackListLongClickListener()
	{
		return new BundleTrackListLongClickListener();
	}
	
	/**
	 * Same drag sequence as the bundle drag, but for a row of the tracklist.
	 */
	private final class BundleTrackListLongClickListener implements AdapterView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
		{
			switch(mode)
			{
				case MODE_NORMAL:
					PMPEListViewAdapter<?> listAdapter = (PMPEListViewAdapter<?>)adapter.getAdapter();
					
					// A track drag belongs to the bundle that the pressed track was loaded for.
					PMPEBundleWrapper wrap = listAdapter.getTrackData(position).getBundleWrapper();
					
					// A null bundle with a track tells the main activity a single track is
					// dragged.
					getMainActivity().setCurrentDraggedProperties(null, listAdapter.getTrackData(position));
					// DRAG_TYPE_TRACK carries a single track, and the download bundle is the track's
					// bundle.
					getMainActivity().setCurrentDragStateAndType(MainActivity.DRAG_STATE_FLAGGED, MainActivity.DRAG_TYPE_TRACK);
					
					ClipData data = ClipData.newPlainText("", "");
					
					// Set Download Bundle to the track's bundle
					getMainActivity().getDataManager().getDownloadManager().createNewDownloadBundle(wrap);
					
					View.DragShadowBuilder shadowBuilder = listAdapter.getDragShadowBuilder(view, position);
					view.startDrag(data, shadowBuilder, null, 0);
					break;
			}
			
			return true;
		}
	}
	
	@Override
	public EditButtonClickListener getEditButtonClickListener()
	{
		return new EditButtonClickListener();
	}
	
	private final class EditButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			setEditMode();	
		}
	}
	
	@Override
	public DeleteButtonClickListener getDeleteButtonClickListener()
	{
		return new DeleteButtonClickListener();
	}
	
	private final class DeleteButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			deleteItems();					
		}
	}
	
	@Override
	public DoneButtonClickListener getDoneButtonClickListener()
	{
		return new DoneButtonClickListener();
	}
	
	private final class DoneButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			finishEditMode();					
		}
	}
	
	/**
	 * refreshPosition runs on the incoming fragment before it replaces the other in the list pane.
	 */
	@Override
	public void toggleViewMode()
	{
		switch(currentView)
		{
			case LIST_VIEW:
				currentView = GRID_VIEW;
				bundleContentGridFragment.refreshPosition();
				replaceFragment(R.id.flagged_list_pane, bundleContentGridFragment);
				break;
			case GRID_VIEW:
				currentView = LIST_VIEW;
				bundleContentListFragment.refreshPosition();
				replaceFragment(R.id.flagged_list_pane, bundleContentListFragment);
				break;
		}
	}
	
	@Override
	public void setLoadingActive(boolean isActive)
	{
		switch(currentView)
		{
			case LIST_VIEW:
				bundleContentListFragment.setLoadingActive(isActive);
				break;
			case GRID_VIEW:
				bundleContentGridFragment.setLoadingActive(isActive);
				break;
		}
	}

	@Override
	public PageScrollListener getOnScrollListener()
	{
		return new PageScrollListener();
	}
	
	/**
	 * Idle maps to not scrolling; touch scroll and fling both map to scrolling, passed to the
	 * visible child fragment.
	 */
	private final class PageScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		{
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			boolean isScrolling = false;
			
			switch(scrollState)
			{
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
			
			switch(currentView)
			{
				case LIST_VIEW:
					bundleContentListFragment.setScrolling(isScrolling);
					break;
				case GRID_VIEW:
					bundleContentGridFragment.setScrolling(isScrolling);
					break;
			}
		}
	}
	
	/**
	 * Forwards a programmatic click to whichever child fragment is showing.
	 */
	@Override
	public void performListItemClick(int position)
	{
		switch(currentView)
		{
			case LIST_VIEW:
				bundleContentListFragment.performListItemClick(position);
				break;
			case GRID_VIEW:
				bundleContentGridFragment.performListItemClick(position);
				break;
		}
	}
	
	@Override
	public BundleTracklistFragment getTrackListFragment()
	{
		return bundleTracklistFragment;
	}

	/**
	 * Restores the list pane to its full measured width with duration 750; needs the view to
	 * exist.
	 */
	public void closePanel()
	{
		ViewUtil.expandWidth((LinearLayout)getView().findViewById(R.id.flagged_list_pane), listWidth, 750);
	}
	
	/**
	 * Shrinks the list pane by the data pane's width: 1000 minus 500 leaves 500, with duration
	 * 750.
	 */
	public void openPanel()
	{
		ViewUtil.collapseWidth((LinearLayout)getView().findViewById(R.id.flagged_list_pane),
				listWidth - dataWidth, 750);
	}
	
	/**
	 * Clears the tapped-row sentinel so updateUI stops refreshing the data pane, then shows the
	 * current count, which may be zero.
	 */
	public void setEditMode()
	{
		mode = MODE_EDIT;
		
		clearSelection();
		
		switch(currentView)
		{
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
	
	public void deleteItems()
	{
		// Each selected bundle must hold at least one track, since its first track is compared
		// with the streaming track and playback stops if they match.
		if(mode == MODE_EDIT)
		{
			Collection<PMPEBundleWrapper> items = selectedEditItems.values();
			Iterator<PMPEBundleWrapper> it = items.iterator();
			
			ArrayList<PMPEBundleWrapper> returnVals = new ArrayList<PMPEBundleWrapper>();
			
			while(it.hasNext())
			{
				PMPEBundleWrapper wrap = it.next();
				
				if(wrap.getTracks().get(0).getTrack().equals(
						getDataManager().getStreamManager().getCurrentTrack()))
				{
					getDataManager().getStreamManager().processStopStream();
				}
					
				returnVals.add(wrap);
			}
			
			getDataManager().deleteBundlesFromFlagged(returnVals);
		}
		
		// Runs in any mode, so Delete also leaves edit mode and closes the panel.
		finishEditMode();
	}
	
	/**
	 * Each wrapper is deselected before the map is cleared, so no bundle keeps its edit selection
	 * after leaving edit mode.
	 */
	public void finishEditMode()
	{
		closePanel();
		
		mode = MODE_NORMAL;
		
		Collection<PMPEBundleWrapper> items = selectedEditItems.values();
		Iterator<PMPEBundleWrapper> it = items.iterator();
		
		while(it.hasNext())
		{
			it.next().deselectForEdit();
		}
		
		selectedEditItems.clear();
		
		clearSelection();
		
		switch(currentView)
		{
			case LIST_VIEW:
				bundleContentListFragment.finishEditMode();
				break;
			case GRID_VIEW:
				bundleContentGridFragment.finishEditMode();
				break;
		}
		
		bundleTracklistFragment.finishEditMode();
	}
	
	/**
	 * One background on the tab bar shows which of the two tabs is active.
	 */
	public void switchTabBackground(int resId)
	{
		tabBar.setBackgroundResource(resId);
	}
}
