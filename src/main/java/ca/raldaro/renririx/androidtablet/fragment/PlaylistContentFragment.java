/*
 * Shows a playlist as a list pane next to a details pane, using two child fragments that are
 * created and placed when the activity is created. In normal mode, tapping a row selects it, fills
 * the details pane from the row's first track, plays that track and narrows the list pane so the
 * details show. In edit mode, taps toggle rows into a position-keyed selection that Delete removes
 * from the playlist and Done re-sorts, and drags from a long press are forwarded to the child
 * list. Pane widths are measured once from the child list's view and then reused for resizing,
 * panel animation and icon scaling.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class PlaylistContentFragment extends PMPEFragment {
	
	/**
	 * The mode decides what a row tap does: normal selects and plays, edit toggles membership in
	 * selectedEditItems.
	 */
	public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;
    /**
     * LIST_VIEW is the only case any switch on currentView handles; with another value those
     * switches do nothing and getSelectedPMPEBundleWrapper returns null.
     */
    public static final int LIST_VIEW = 0;
    
    /**
     * -1 means not yet measured, and updateWidthOfDataPane and setImageMatrix do nothing while it
     * holds; dataWidth follows listWidth, e.g. a 1200 px list gives a 600 px data pane.
     */
    private int listWidth = -1;
    private int dataWidth = -1;
    /**
     * Integer.MIN_VALUE marks "no selection", so updateUI skips refreshing the details pane.
     */
    private int lastSelectionPosition=Integer.MIN_VALUE;
    private int currentView = LIST_VIEW;
    private Matrix imageMatrix;
    
    private RecyclableImageView dataBundleIcon;
    private TextView dataBundleTitle;
    private TextView dataArtistTitle;
    
    private DragDropBundleContentListFragment bundleContentListFragment;
    private BundleDetailsFragment bundleDetailsFragment;
    
    private int mode;
    /**
     * Keyed by adapter position, so tapping the same row twice removes it again; it stays null
     * until onActivityCreated and is emptied by finishEditMode.
     */
    private HashMap<Integer,PMPEBundleWrapper> selectedEditItems;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("BundleContentFragment","onCreateView()");
		return inflater.inflate(R.layout.playlist_content_fragment, container, false);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Mode, view and edit selection are reset each time the activity is created, while
        // measured widths stay on the instance.
        mode = MODE_NORMAL;
        currentView = LIST_VIEW;
        selectedEditItems = new HashMap<Integer,PMPEBundleWrapper>();
        Log.i("BundleContentFragment","onActivityCreated()");
        // Registering makes the DataManager call updateUI on this fragment when its data changes.
        getDataManager().addUpdatableFragment(this);
        getDataManager().setCurrentWrapper(DataWrapper.PLAYLIST);
        dataBundleIcon = (RecyclableImageView) getView().findViewById(R.id.data_bundle_icon);
        dataBundleTitle = (TextView) getView().findViewById(R.id.data_bundle_title);
        dataArtistTitle = (TextView) getView().findViewById(R.id.data_artist_title);
        // The list child is tied to the playlist data wrapper and its editable control type before
        // it is placed in its pane.
        bundleContentListFragment = new DragDropBundleContentListFragment();
        bundleContentListFragment.setWrapperId(DataWrapper.PLAYLIST);
        bundleContentListFragment.setContentControlType(DragDropBundleContentListFragment.CONTROL_TYPE_EDITABLE_PLAYLIST);
        bundleDetailsFragment = new BundleDetailsFragment();
        replaceFragment(R.id.playlist_list_pane,bundleContentListFragment);
        replaceFragment(R.id.playlist_data_content,bundleDetailsFragment);
        // On a new instance listWidth is still -1 and this does nothing; it only reapplies a width
        // measured before.
        updateWidthOfDataPane();
    }

	/**
	 * commit() is asynchronous, so the child's view may not exist right after, which is why
	 * updateUI checks it for null.
	 */
	public void replaceFragment(int viewID, PMPEFragment fragment) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(viewID, fragment);
        ft.commit();
	}
	
	@Override
	public void clearSelection() {
		// Only the stored position is reset; row views keep whatever selected state they had.
		lastSelectionPosition = Integer.MIN_VALUE;
	}
    
	@Override
	public void updateUI(int type) {
		// Bundle updates are handled even when the fragment is not added, while icon updates need
		// it added.
		if (type == DataManager.UPDATE_BUNDLES || (type == DataManager.UPDATE_ICONS && isAdded())){
			// If the child view is not ready, listWidth stays -1 and dataWidth becomes
			// (int)(-0.5f) = 0; measuring retries on the next update.
			if (listWidth <= 0){
				switch (currentView) {
				case LIST_VIEW:
					if (bundleContentListFragment != null && bundleContentListFragment.getView() != null) {
						listWidth = bundleContentListFragment.getView().getWidth();
					}
					break;
				}
				// The data pane takes half of the list width
				dataWidth = (int)(listWidth*0.5f);
			}
			updateWidthOfDataPane();
			if (type == DataManager.UPDATE_BUNDLES){
				// The row is re-read at the stored position, so if rows shifted the details show
				// whatever now sits there.
				if (getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.PLAYLIST)) && lastSelectionPosition != Integer.MIN_VALUE){
					 updateBundleContent(getSelectedPMPEBundleWrapper(lastSelectionPosition));
				}
			}
		}
	}
    
	public void updateWidthOfDataPane(){
        if (getView() != null && listWidth != -1) {
        	LinearLayout dataPane = (LinearLayout) getView().findViewById(R.id.playlist_data_pane);
            dataPane.getLayoutParams().width = dataWidth;
            dataPane.requestLayout();
        }
	}
	
	/**
	 * Scales both axes by the same factor so the bitmap fills the data pane width, e.g. dataWidth
	 * 600 and a 300 px bitmap give 2.0.
	 */
	public void setImageMatrix(Bitmap bmp){
    	if (listWidth != -1){
	    	imageMatrix = new Matrix();
	        float scaleVal = (float)dataWidth/(float)bmp.getWidth();
	        imageMatrix.setScale(scaleVal, scaleVal);
	        dataBundleIcon.setImageMatrix(imageMatrix);
	        dataBundleIcon.invalidate();
    	}
    }
	
	private void updateBundleContent(PMPEBundleWrapper bundle){
		// An empty bundle leaves the previous details in place; a null large icon is still set,
		// clearing the image, but no matrix is built.
		if (bundle.getTracks().size() > 0){
			PMPETrack track = bundle.getTracks().get(0).getTrack();
	    	dataBundleIcon.setImageBitmap(bundle.getIconLarge());
	    	if (bundle.getIconLarge() != null){
	        	setImageMatrix(bundle.getIconLarge());
	    	}
	        // Titles and artists go through Html.fromHtml, so markup and entities in them are
	        // rendered, not shown raw.
	        dataBundleTitle.setText(Html.fromHtml(track.getTitle()));
	        dataArtistTitle.setText(Html.fromHtml(track.getArtist()));
		}
	}
	
	/**
	 * Each getter returns a new listener; these inner classes read mode and currentView at event
	 * time, not when created.
	 */
	@Override
	public ListItemClickListener getListItemClickListener(){
		return new ListItemClickListener();
	}
	
	@Override
	public BundleContentLongClickListener getBundleContentLongClickListener(){
		return new BundleContentLongClickListener();
	}
	
	@Override
	public BundleTrackListLongClickListener getBundleTrackListLongClickListener(){
		return new BundleTrackListLongClickListener();
	}
	
	@Override
	public EditButtonClickListener getEditButtonClickListener(){
		return new EditButtonClickListener();
	}
	
	@Override
	public DeleteButtonClickListener getDeleteButtonClickListener(){
		return new DeleteButtonClickListener();
	}
	
	@Override
	public DoneButtonClickListener getDoneButtonClickListener(){
		return new DoneButtonClickListener();
	}
	
	public PMPEBundleWrapper getSelectedPMPEBundleWrapper(int pos) {
		PMPEBundleWrapper wrapperData = null;
        switch (currentView){
        	case LIST_VIEW:
        		wrapperData = bundleContentListFragment.getListAdapter().getWrapperData(pos);
        		break;
        }
        return wrapperData;
	}
	
	/**
	 * Animates the list pane back to its full measured width over 750 ms, hiding the data pane.
	 */
	public void closePanel(){
        ViewUtil.expandWidth((LinearLayout) getView().findViewById(R.id.playlist_list_pane), listWidth, 750);
    }
    
    /**
     * Narrows the list pane to leave room for the data pane, e.g. 1200 - 600 = 600 px, over 750
     * ms.
     */
    public void openPanel(){
        ViewUtil.collapseWidth((LinearLayout) getView().findViewById(R.id.playlist_list_pane), listWidth - dataWidth, 750);
    }
    
    @Override
    public void setLoadingActive(boolean isActive){
    	switch (currentView){
    	case LIST_VIEW:
    		bundleContentListFragment.setLoadingActive(isActive);
    		break;
    	}
    }
    
    /**** Edit Mode methods ****/
    
    public void setEditMode(){
    	// Any prior selection is dropped, and the child is shown the current edit count, normally
    	// 0 since finishEditMode empties the map.
    	mode = MODE_EDIT;
    	clearSelection();
    	switch (currentView){
    	case LIST_VIEW:
    		bundleContentListFragment.setEditMode();
    		bundleContentListFragment.updateNumSelected(selectedEditItems.size());
    		break;
    	}
    }
    
    /**
     * Outside edit mode nothing is deleted, but finishEditMode still runs.
     */
    public void deleteItems(){
    	if (mode == MODE_EDIT){
    		Collection<PMPEBundleWrapper> items = selectedEditItems.values();
    		Iterator<PMPEBundleWrapper> it = items.iterator();
    		PMPEBundleWrapper bundleWrapper;
    		// The items are copied into their own list, so the argument no longer depends on the
    		// map that finishEditMode clears right after.
    		ArrayList<PMPEBundleWrapper> returnVals = new ArrayList<PMPEBundleWrapper>();
    		while (it.hasNext()){
    			bundleWrapper = it.next();
    			// If a selected row's first track is the one streaming, the stream is stopped
    			// before the row is deleted.
    			if (bundleWrapper.getTracks().get(0).getTrack().equals(getDataManager().getStreamManager().getCurrentTrack())){
    				getDataManager().getStreamManager().processStopStream();
    			}
    			returnVals.add(bundleWrapper);
    		}
    		getDataManager().deleteFromPlaylist(returnVals);
    	}
	    finishEditMode();
    }
    
    /**
     * Animates the list pane back, then resets mode, the edit selection and the stored position
     * before the child leaves edit mode.
     */
    public void finishEditMode(){
	    closePanel();
	    mode = MODE_NORMAL;
	    selectedEditItems.clear();
	    clearSelection();
	    switch (currentView){
	    	case LIST_VIEW:
	            bundleContentListFragment.finishEditMode();
	            break;
	    }
    }
    
    @Override
    public MyDragListener getOnDragListener(){
    	return new MyDragListener();
    }
    
    /**
     * Returns true for every action, which keeps the view receiving the rest of the drag's events
     * after ACTION_DRAG_STARTED.
     */
    public boolean onDragListView(View v, DragEvent event){
        int action = event.getAction();
        switch (action) {
	        case DragEvent.ACTION_DRAG_STARTED:
	        	break;
	        case DragEvent.ACTION_DRAG_ENTERED:
	        	if (v.getId() == R.id.drag_drop_list_view){
	        		bundleContentListFragment.handleDragEntered(event);
	        	}
	            break;
	        case DragEvent.ACTION_DRAG_LOCATION:
	        	if (v.getId() == R.id.drag_drop_list_view){
	        		bundleContentListFragment.handleDragLocation(event);
	        	}
	            break;
	        case DragEvent.ACTION_DRAG_EXITED:
	        	if (v.getId() == R.id.drag_drop_list_view){
	        		bundleContentListFragment.handleDragFinished();
	        	}
	            break;
	        case DragEvent.ACTION_DROP:
	        	if (v.getId() == R.id.drag_drop_list_view){
	        		bundleContentListFragment.handleDragDropped(event);
	        	}
	        	break;
	        // Drag end is forwarded whatever the view's id, so the child clears its drag state
	        // even after a drop elsewhere.
	        case DragEvent.ACTION_DRAG_ENDED:
	        	bundleContentListFragment.handleDragFinished();
	        	break;
	        default:
	            break;
        }
        return true;
	}
    
    @Override
    public PageScrollListener getOnScrollListener(){
    	return new PageScrollListener();
    }
    
    @Override
    public void performListItemClick(int position){
    	switch (currentView){
    	case LIST_VIEW:
    		bundleContentListFragment.performListItemClick(position);
    		break;
    	}
    }
	
	/*********************** Bundle Content Listeners **********************/
	
	private final class BundleContentLongClickListener implements AdapterView.OnItemLongClickListener {
		
		/**
		 * The dragged track and the drag state and type are stored on the activity before
		 * startDrag, so drop handlers can read them; the ClipData is empty and no local state is
		 * passed.
		 */
		@Override
		public boolean onItemLongClick( AdapterView<?> adapter, final View view, final int position, long id) {
			@SuppressWarnings("unchecked")
			PMPEListViewAdapter<?> listAdapter = (PMPEListViewAdapter<PMPETrackWrapper>)adapter.getAdapter();
			// Each playlist row holds one track, and that track is what the drag carries.
			PMPEBundleWrapper row = listAdapter.getWrapperData(position);
			getMainActivity().setCurrentDraggedProperties(null, row.getTracks().get(0));
			getMainActivity().setCurrentDragStateAndType(MainActivity.DRAG_STATE_PLAYLIST, MainActivity.DRAG_TYPE_TRACK);
			ClipData data = ClipData.newPlainText("", "");
			// As for the other lists' drags, the download bundle is set where the drag starts.
			getMainActivity().getDataManager().getDownloadManager().createNewDownloadBundle(row);
			View.DragShadowBuilder shadowBuilder = listAdapter.getDragShadowBuilder(view,position);
			view.startDrag( data, shadowBuilder, null, 0 );
			switch (currentView){
			case LIST_VIEW:
				// The child is told which position is being dragged only after the system drag has
				// begun.
				bundleContentListFragment.handleDragStarted(position);
				break;
			}
			return true;
		}
	}
	
	private final class BundleTrackListLongClickListener implements AdapterView.OnItemLongClickListener {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
			// Returns false, leaving the long press unconsumed, so no drag starts from this list.
			return false;
		}
	}
	
	private final class MyDragListener implements View.OnDragListener{
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// Outside edit mode it returns false, and a view that rejects ACTION_DRAG_STARTED gets
			// no further events for that drag.
			boolean handled = true;
			if (mode == MODE_EDIT){
				switch (currentView){
				case LIST_VIEW:
		        	handled = onDragListView(v, event);
		            break;
				}
			} else {
				handled = false;
			}
			return handled;
		}
	}
    
    private final class EditButtonClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		setEditMode();
    	}
    }
    
    private final class DeleteButtonClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		deleteItems();
    	}
    }
    
    private final class DoneButtonClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		// Done re-sorts the playlist before leaving edit mode; Delete finishes without
    		// re-sorting.
    		getDataManager().reSortPlaylist();
    		finishEditMode();
    	}
    }
    
    private final class ListItemClickListener implements AdapterView.OnItemClickListener {
        
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
        	PMPEBundleWrapper bundleWrapper;
        	switch (mode){
	        	// The current bundle, track list and index are set in the DataManager before the
	        	// first track is played.
	        	case MODE_NORMAL:
	        		bundleDetailsFragment.setProgressBarVisibility(View.VISIBLE);
	        		bundleDetailsFragment.clearFields();
	                PMPEListViewAdapter<PMPEBundleWrapper> listAdapter = (PMPEListViewAdapter<PMPEBundleWrapper>) parent.getAdapter();
	                bundleWrapper = listAdapter.getWrapperData(pos);
	            	getDataManager().setCurrentBundleWrapper(DataWrapper.PLAYLIST,bundleWrapper.getBundle().getBundleId());
	                getDataManager().setCurrentTracklist(bundleWrapper.getTracks());
	                getDataManager().setCurrentSelectionIndex(pos);
	                lastSelectionPosition = pos;
		    		updateBundleContent(bundleWrapper);
		            view.setSelected(true);
	                PMPETrackWrapper trackWrapper = bundleWrapper.getTracks().get(0);
	                getDataManager().playTrack(trackWrapper.getTrack());
	                // With no measured width yet, updateUI measures it and, if the playlist
	                // wrapper is current, refreshes the details again from the position stored
	                // above, so openPanel gets real widths.
	                if (listWidth == -1){
	                	updateUI(DataManager.UPDATE_BUNDLES);
	                } else {
	                	updateWidthOfDataPane();
	                }
	                openPanel();
	                break;
	        	case MODE_EDIT:
	        		// Tapping a selected position unselects its view and drops it; otherwise the
	        		// row's wrapper is looked up and stored under that position.
	        		if (selectedEditItems.containsKey(pos)){
	        			view.setSelected(false);
	        			selectedEditItems.remove(pos);
	        		} else {
	        			PMPEListViewAdapter<PMPEBundleWrapper> editAdapter = (PMPEListViewAdapter<PMPEBundleWrapper>) parent.getAdapter();
	         	        bundleWrapper = editAdapter.getWrapperData(pos);
	        			view.setSelected(true);
	        			selectedEditItems.put(pos, bundleWrapper);
	        		}
	                switch (currentView){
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
    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    	@Override
    	public void onScrollStateChanged(AbsListView view, int scrollState) {
    		// Idle means not scrolling and touch or fling means scrolling; any other state leaves
    		// it false before it is passed to the child list.
    		boolean isScrolling = false;
			switch (scrollState){
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				Log.v("onScrollStateChanged()","************SCROLL STATE IDLE***************");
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
	        switch (currentView){
	    	case LIST_VIEW:
	    		bundleContentListFragment.setScrolling(isScrolling);
	    	}
    	}
    }
}
