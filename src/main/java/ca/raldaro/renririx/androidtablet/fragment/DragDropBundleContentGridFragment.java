/*
 * Shows the bundles of one data wrapper in a drag-and-drop grid, beneath a control fragment picked
 * by the content control type. Callers set wrapperId and contentControlType before the activity is
 * created. onActivityCreated then registers for updates, builds the control fragment, commits it
 * into content_control through a child transaction, and runs the first bundle update. Every grid
 * listener comes from the parent PMPEFragment, which feeds drag events back in through the
 * handleDrag methods. Edit-mode changes and selection counts are passed on to the control
 * fragment.
 */
package ca.raldaro.renririx.androidtablet.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import ca.raldaro.renririx.androidtablet.adapter.BundleGridViewAdapter;
import ca.raldaro.renririx.androidtablet.adapter.DragDropBundleGridViewAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.DataManager.DataWrapper;
import ca.raldaro.renririx.androidtablet.fragment.control.EditableBundleListContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.EditablePlaylistContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.LabelContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.PMPEContentControlFragment;
import ca.raldaro.renririx.androidtablet.utils.DragDropBundleGridView;
import ca.raldaro.renririx.androidtablet.utils.ViewUtil;

import com.renririx.androidtablet.R;

public class DragDropBundleContentGridFragment extends PMPEFragment {

	private DragDropBundleGridViewAdapter mAdapter;
	private DragDropBundleGridView gridView;
	
	/**
	 * Stays -1 until setWrapperId; it picks the bundle list given to the adapter and the wrapper
	 * checked for bundle data.
	 */
	private int wrapperId = -1;
	/**
	 * Stays -1 unless setContentControlType is called, in which case the switch below takes its
	 * default.
	 */
	private int contentControlType = -1;
	
	private PMPEContentControlFragment contentControlFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.drag_drop_bundle_content_grid_fragment, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDataManager().addUpdatableFragment(this); 
		// Uses the list fragment's constants; -1 or any unknown value yields a label control
		// fragment.
		switch(contentControlType)
		{
		case DragDropBundleContentListFragment.CONTROL_TYPE_EDITABLE_BUNDLE_LIST:
			contentControlFragment = new EditableBundleListContentControlFragment();		
			break;
		case DragDropBundleContentListFragment.CONTROL_TYPE_EDITABLE_PLAYLIST:
			contentControlFragment  = new EditablePlaylistContentControlFragment();
			break;
		case DragDropBundleContentListFragment.CONTROL_TYPE_LABEL_SORT:
			contentControlFragment = new LabelContentControlFragment();
			break;
		default:
			contentControlFragment = new LabelContentControlFragment();
			break;						
		}
  		// The wrapper id is handed over before the transaction commits, so the control fragment
  		// has it from the start.
  		contentControlFragment.setWrapperId(wrapperId);
  		replaceFragment(R.id.content_control, contentControlFragment);
		
		updateUI(DataManager.UPDATE_BUNDLES);
	}
	
	public void setWrapperId(int wrapperID)
	{
		wrapperId = wrapperID;
		// Once the control fragment exists, later ids reach it too. The adapter keeps the list it
		// was built with.
		if(contentControlFragment != null)
 		{
 			contentControlFragment.setWrapperId(wrapperId);
  		}
	}
	
	public void setContentControlType(int controlType)
	{
		contentControlType = controlType;
	}
	
	@Override
	public void updateUI(int type) {
		// Only bundle and icon updates are handled, and only while the fragment is added.
		if((type == DataManager.UPDATE_BUNDLES || type == DataManager.UPDATE_ICONS) && isAdded()){
			if(mAdapter == null){
				mAdapter = new DragDropBundleGridViewAdapter(getMainActivity(), R.layout.drag_drop_bundle_gridview_item, getDataManager().getBundleWrapperArrayList(wrapperId));
			}
			gridView = (DragDropBundleGridView) getView().findViewById(R.id.drag_drop_grid_view);
			// Listeners are attached only while the grid has no adapter, so repeated updates do
			// not wire them twice.
			if(gridView.getAdapter() == null){
				gridView.setAdapter(mAdapter);
				gridView.setRecyclerListener(mAdapter);
				gridView.setOnItemClickListener(((PMPEFragment) getParentFragment()).getListItemClickListener());
				gridView.setOnItemLongClickListener(((PMPEFragment) getParentFragment()).getBundleContentLongClickListener());
				gridView.setOnDragListener(((PMPEFragment) getParentFragment()).getOnDragListener());
				gridView.setOnScrollListener(((PMPEFragment) getParentFragment()).getOnScrollListener());
			}
			// Recounts items after each update, before the loading state is decided.
			mAdapter.determineItemCount();
			// With bundle data the spinner is hidden. Without data, only the library and
			// local-playlist wrappers hide it and show the empty layout; for other wrappers the
			// spinner is left as it was.
			if(getDataManager().hasBundleData(wrapperId)){
				setLoadingActive(false);
			}else if(getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.MY_LIBRARY)) || getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.LOCAL_PLAYLIST))){	
				setLoadingActive(false);
				ViewUtil.setEmptyView(gridView, R.layout.empty_data_view);
			}	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Relies on updateUI having set gridView during onActivityCreated.
		refreshPosition();
	}
	
	public void refreshPosition(){
		if(isAdded()){
			// Selection comes from the data manager's index, but the scroll target is the
			// activity's currentBundleSelection; these are separate values.
			gridView.setSelection(getMainActivity().getDataManager().getCurrentSelectionIndex());
			gridView.smoothScrollToPositionFromTop(getMainActivity().currentBundleSelection, 0);
		}
	}	
	
	@Override
	public void setLoadingActive(boolean active) {
		// Shows or hides the release_list_progress spinner in this fragment's view.
		if(active){
			getView().findViewById(R.id.release_list_progress).setVisibility(View.VISIBLE);
		}else{
			getView().findViewById(R.id.release_list_progress).setVisibility(View.GONE);
		}
	}
	
	public void replaceFragment(int container, PMPEFragment fragmentToReplace)
	{
		// The child manager keeps the control fragment inside this fragment's view. replace
		// removes whatever the container held before.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    ft.replace(container, fragmentToReplace);
	    ft.commit();
	}
	
	@Override
	public void performListItemClick(int position) {
		// Builds a fresh row view (no recycled view, no parent) and passes the position and item
		// id, so the click listener runs as if the cell were tapped.
		gridView.performItemClick(gridView.getAdapter().getView(position, null, null), position, gridView.getAdapter().getItemId(position));
	}
	
	public GridView getGridView() {
		return gridView;
	}
	
	public void setLabelFilter(String label)
	{
		// A label set before the adapter exists is dropped.
		if(mAdapter != null)
 		{
 			mAdapter.setLabelFilter(label);
 		}
	}
	
	public void setEditMode() {
    	// The lookup covers a call made before updateUI has set gridView. The control fragment is
    	// used unchecked, so onActivityCreated must already have run.
    	if(gridView == null)
		{
			gridView = (DragDropBundleGridView) getView().findViewById(R.id.drag_drop_grid_view);
		}
    	gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
    	gridView.clearChoices();
 		contentControlFragment.setEditMode();
	}

	/**
	 * Returns the grid to single choice with no checked cells, and tells the control fragment that
	 * editing is over.
	 */
	public void finishEditMode() {
		if(gridView == null)
		{
			gridView = (DragDropBundleGridView) getView().findViewById(R.id.drag_drop_grid_view);
		}
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
 		gridView.clearChoices();
 		contentControlFragment.finishEditMode();
	}

	/**
	 * Both overloads pass selection counts straight to the control fragment for display.
	 */
	public void updateNumSelected(int numSelected) {
		contentControlFragment.updateNumSelected(numSelected);	
	}
	
	public void updateNumSelected(int numSelectedLists, int numSelectedTracks) {
		contentControlFragment.updateNumSelected(numSelectedLists, numSelectedTracks);
	}

	public BundleGridViewAdapter getListAdapter() {
		return mAdapter;
	}
	
	/**
	 * Records where the drag began; the grid view's later drag handling works from this index.
	 */
	public void handleDragStarted(int location)
	{
		gridView.setStartDragIndex(location);
	}
	
	public void handleDragEntered(DragEvent event) {
		gridView.handleDragEntered(event);
	}
	
	public void handleDragLocation(DragEvent event) {
		gridView.handleDragLocation(event);
	}
	
	/**
	 * The event is not passed on; the grid view works from the drag state it already holds.
	 */
	public void handleDragDropped(DragEvent event) {
		gridView.handleDragDropped();
	}
	
	/**
	 * Returns whatever int the grid view's drag handling produces.
	 */
	public int handleDragFinished()
	{
		return gridView.handleDragFinished();
	}

	/**
	 * Passes the scroll state from the parent's scroll listener to the adapter.
	 */
	public void setScrolling(boolean isScrolling) {
		mAdapter.setScrolling(isScrolling);
	}

}
