/*
 * Shows the bundles of one data wrapper in a drag-and-drop list, beneath a control fragment picked
 * by the content control type. Set wrapperId and contentControlType first. onActivityCreated then
 * registers for updates, creates the control fragment, commits it into content_control through a
 * child transaction, and performs the first bundle update. Click, long-click, drag and scroll
 * listeners all come from the parent PMPEFragment, which forwards drag events back through the
 * handleDrag methods to the list view. Edit mode and selection counts go on to the control
 * fragment.
 */
package ca.raldaro.renririx.androidtablet.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.raldaro.renririx.androidtablet.adapter.BundleListViewAdapter;
import ca.raldaro.renririx.androidtablet.adapter.DragDropBundleListViewAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.DataManager.DataWrapper;
import ca.raldaro.renririx.androidtablet.fragment.control.EditableBundleListContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.EditablePlaylistContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.LabelContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.PMPEContentControlFragment;
import ca.raldaro.renririx.androidtablet.utils.DragDropBundleListView;
import ca.raldaro.renririx.androidtablet.utils.ViewUtil;

import com.renririx.androidtablet.R;

public class DragDropBundleContentListFragment extends PMPEFragment {
	
	/**
	 * Values for setContentControlType, also read by the grid fragment; each maps to one control
	 * fragment class in onActivityCreated.
	 */
	public static final int CONTROL_TYPE_EDITABLE_BUNDLE_LIST = 2;
	public static final int CONTROL_TYPE_EDITABLE_PLAYLIST = 1;
	public static final int CONTROL_TYPE_LABEL_SORT = 0;
	
	private DragDropBundleListViewAdapter mAdapter; 
	private DragDropBundleListView listView;
 
	/**
	 * Stays -1 until setWrapperId; it selects the bundle list given to the adapter and the wrapper
	 * checked for data.
	 */
	private int wrapperId = -1;
	private int contentControlType = -1;
	
	private PMPEContentControlFragment contentControlFragment;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.drag_drop_bundle_content_list_fragment, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDataManager().addUpdatableFragment(this); 
		// When no type was set (-1) or the value is unknown, the editable bundle list control is
		// used.
		switch(contentControlType)
		{
		case CONTROL_TYPE_EDITABLE_BUNDLE_LIST:
			contentControlFragment = new EditableBundleListContentControlFragment();		
			break;
		case CONTROL_TYPE_EDITABLE_PLAYLIST:
			contentControlFragment  = new EditablePlaylistContentControlFragment();
			break;
		case CONTROL_TYPE_LABEL_SORT:
			contentControlFragment = new LabelContentControlFragment();
			break;
		default:
			contentControlFragment = new EditableBundleListContentControlFragment();
			break;
		}
  		// Set before the commit so the control fragment starts with the current wrapper id.
  		contentControlFragment.setWrapperId(wrapperId);
		replaceFragment(R.id.content_control, contentControlFragment); 
 		
		updateUI(DataManager.UPDATE_BUNDLES);
	}
	
	public void setWrapperId(int id)
	{
		wrapperId = id;
		// After the control fragment exists it is kept in step; before that, onActivityCreated
		// passes the stored id. The adapter keeps the list it was built with.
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
		// Other update types are ignored, and nothing runs while the fragment is not added.
		if((type == DataManager.UPDATE_BUNDLES || type == DataManager.UPDATE_ICONS) && isAdded()){
			if(mAdapter == null){
				mAdapter = new DragDropBundleListViewAdapter(getMainActivity(), R.layout.drag_drop_bundle_listview_item, getDataManager().getBundleWrapperArrayList(wrapperId));
			}
			listView = (DragDropBundleListView) getView().findViewById(R.id.drag_drop_list_view);
			// The adapter, recycler and parent listeners are attached once, while the list view
			// has no adapter.
			if(listView.getAdapter() == null){
				listView.setAdapter(mAdapter);
				listView.setRecyclerListener(mAdapter);
				listView.setOnItemClickListener(((PMPEFragment) getParentFragment()).getListItemClickListener());
				listView.setOnItemLongClickListener(((PMPEFragment) getParentFragment()).getBundleContentLongClickListener());
				listView.setOnDragListener(((PMPEFragment) getParentFragment()).getOnDragListener());
				listView.setOnScrollListener(((PMPEFragment) getParentFragment()).getOnScrollListener());
			}
			// The item count is recomputed on every handled update.
			mAdapter.determineItemCount();
			// Bundle data present hides the spinner. With no data, only the library or
			// local-playlist wrapper hides it and installs the empty layout; any other wrapper
			// leaves the spinner unchanged.
			if(getDataManager().hasBundleData(wrapperId)){
				setLoadingActive(false);
			}else if(getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.MY_LIBRARY)) || getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.LOCAL_PLAYLIST))){	
				setLoadingActive(false);
				ViewUtil.setEmptyView(listView, R.layout.empty_data_view);
			}	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Needs listView, which updateUI sets during onActivityCreated.
		refreshPosition();
	}
	
	public void refreshPosition(){
		if(isAdded()){
			// The selected row comes from the data manager, while the smooth scroll targets the
			// activity's currentBundleSelection.
			listView.setSelection(getMainActivity().getDataManager().getCurrentSelectionIndex());
			listView.smoothScrollToPositionFromTop(getMainActivity().currentBundleSelection, 0);
		}
	}	
	
	@Override
	public void setLoadingActive(boolean active) {
		// Switches the release_list_progress spinner between visible and gone.
		if(active){
			getView().findViewById(R.id.release_list_progress).setVisibility(View.VISIBLE);
		}else{
			getView().findViewById(R.id.release_list_progress).setVisibility(View.GONE);
		}
	}
	
	public void replaceFragment(int container, PMPEFragment fragmentToReplace)
	{
		// The child manager keeps the control fragment inside this fragment's view. replace drops
		// the container's previous fragment.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    ft.replace(container, fragmentToReplace);
	    ft.commit();
	}
	
	@Override
	public void performListItemClick(int position) {
		// Builds an unrecycled row view for the position and passes it with the item id, so the
		// click listener fires as for a real tap.
		listView.performItemClick(listView.getAdapter().getView(position, null, null), position, listView.getAdapter().getItemId(position));
	}
	
	public ListView getListView() {
		return listView;
	}
	
	public void setLabelFilter(String label)
	{
		// If the adapter has not been built yet, the label is ignored.
		if(mAdapter != null)
 		{
 			mAdapter.setLabelFilter(label); 
 		}
	}

	/**
	 * The lookup handles a call made before updateUI. contentControlFragment is used unchecked, so
	 * onActivityCreated must have run first.
	 */
	public void setEditMode() {
    	if(listView == null)
		{
			listView = (DragDropBundleListView) getView().findViewById(R.id.drag_drop_list_view);
		}
    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    	listView.clearChoices();
 		contentControlFragment.setEditMode();
	}

	/**
	 * Back to single choice with all checks cleared, and the control fragment leaves edit mode.
	 */
	public void finishEditMode() {
		if(listView == null)
		{
			listView = (DragDropBundleListView) getView().findViewById(R.id.drag_drop_list_view);
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
 			listView.clearChoices();
 		contentControlFragment.finishEditMode();
	}
	
	/**
	 * Both overloads hand selection counts to the control fragment to display.
	 */
	public void updateNumSelected(int num) {
		contentControlFragment.updateNumSelected(num);
	}
	
	public void updateNumSelected(int numSelectedLists, int numSelectedTracks) {
		contentControlFragment.updateNumSelected(numSelectedLists, numSelectedTracks);
	}

	public BundleListViewAdapter getListAdapter() {
		return mAdapter;
	}
	
	/**
	 * Stores the row the drag began on for the list view's later drag handling.
	 */
	public void handleDragStarted(int location)
	{
		listView.setStartDragIndex(location);
	}
	
	public void handleDragEntered(DragEvent event) {
		listView.handleDragEntered(event);
	}
	
	public void handleDragLocation(DragEvent event) {
		listView.handleDragLocation(event);
	}
	
	/**
	 * The event is unused; the list view acts on its own stored drag state.
	 */
	public void handleDragDropped(DragEvent event) {
		listView.handleDragDropped();
	}

	/**
	 * Returns the list view's int result for the finished drag.
	 */
	public int handleDragFinished() {
		return listView.handleDragFinished();
	}

	/**
	 * Forwards the scroll state from the parent's scroll listener to the adapter.
	 */
	public void setScrolling(boolean isScrolling) {
		mAdapter.setScrolling(isScrolling);
	}

}
