/*
 * Shows the data manager's current tracklist in a single-choice list. In normal mode a tapped
 * track plays; in edit mode a tap toggles that track's edit flag. onActivityCreated registers the
 * fragment for data updates and runs a first update. Each later UPDATE_TRACKS notice comes back
 * through updateUI, which builds the adapter once, wires it and its listeners, and hides the
 * spinner. The click listener and the edit-mode switches share mode and currentSelection.
 * setEditMode and finishEditMode use the adapter directly, so updateUI must have built it first.
 */
package ca.raldaro.renririx.androidtablet.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import ca.raldaro.renririx.androidtablet.adapter.TracklistListViewAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;

import com.renririx.androidtablet.R;

public class BundleTracklistFragment extends PMPEFragment {

	/**
	 * Row index of the last normal-mode tap; refreshPosition selects and scrolls to it, and
	 * clearSelection resets it to row 0.
	 */
	private int currentSelection;
	private TracklistListViewAdapter mAdapter;
	private ListView listView;
	
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;
	/**
	 * Holds MODE_NORMAL or MODE_EDIT; an int field starts at 0, so a new fragment is in normal
	 * mode until setEditMode runs.
	 */
	private int mode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bundle_tracklist_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		currentSelection = 0;
		listView = (ListView) getView().findViewById(R.id.bundle_tracklist_list_view);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
		// Registering before the first update lets the data manager route later track updates to
		// updateUI.
		getDataManager().addUpdatableFragment(this); 
		updateUI(DataManager.UPDATE_TRACKS);
	}
	
	@Override
	public void updateUI(int updateType) {
		if(updateType == DataManager.UPDATE_TRACKS){
			if(isAdded()){	 
				Log.v("BundleTracklistFragment.updateUI", "mAdapter = " + mAdapter);
				listView = (ListView) getView().findViewById(R.id.bundle_tracklist_list_view);
				
				// The adapter is created once, over the tracklist returned at that moment; later
				// updates only call notifyDataSetChanged on it.
				if(mAdapter == null){
					mAdapter = new TracklistListViewAdapter(getMainActivity(), R.layout.bundle_tracklist_listview_item, getDataManager().getCurrentTracklist(), listView);
				}
				
				mAdapter.notifyDataSetChanged();
				// Wiring happens only while the list view has no adapter, so repeated updates do
				// not re-add listeners. The long-click listener comes from the parent, which must
				// be a PMPEFragment.
				if(listView.getAdapter() == null){
					listView.setAdapter(mAdapter);
					listView.setOnItemClickListener(new ListItemClickListener());
					listView.setOnItemLongClickListener(((PMPEFragment) getParentFragment()).getBundleTrackListLongClickListener());
				}
				setProgressBarVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void clearSelection() {
		currentSelection = 0;
	}
	
	public void setProgressBarVisibility(int visibility){
		// Skipped when the fragment is not added, so no view lookup is attempted then.
		if(isAdded()){
			ProgressBar loadingSpinner = (ProgressBar) getView().findViewById(R.id.bundle_tracklist_progress);		
			loadingSpinner.setVisibility(visibility);
		}	
	}
	
	public void refreshPosition() {
		if(isAdded()){
			listView = (ListView) getView().findViewById(R.id.bundle_tracklist_list_view);
			// setSelection jumps to the row at once; the smooth scroll then settles it at the top
			// edge (offset 0).
			listView.setSelection(currentSelection);
			listView.smoothScrollToPositionFromTop(currentSelection, 0);
		}
	}
	
	public ListView getListView() {
		return listView;
	}
	
	public TracklistListViewAdapter getListAdapter() {
		return mAdapter;
	}
	
	private final class ListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{ 
			PMPETrackWrapper t = mAdapter.getTrackData(position);
			switch(mode)
			{
			case MODE_NORMAL: 
				// A normal tap stores the position, plays the wrapped track and redraws the rows.
				currentSelection = position;
				getDataManager().playTrack(t.getTrack());
				mAdapter.notifyDataSetChanged();	
				break;
			case MODE_EDIT:
				// An edit tap only flips the flag on the wrapper itself; nothing plays and
				// currentSelection is unchanged.
				t.isSelectedForEdit = !t.isSelectedForEdit;
				Log.v("BundleTracklistFragment.onItemClick()", "t.isSelectedForEdit = "+t.isSelectedForEdit);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void performListItemClick(int position) {
		
	}
	
	/**
	 * Returns null when the track's row is off screen, since getChildAt indexes visible children
	 * only, counted from the first visible position.
	 */
	public View getViewFromTrack(PMPETrackWrapper t)
	{
		// Worked case: adapter position 12 with first visible position 10 gives child index 2.
		int pos = mAdapter.getPosition(t);
		return listView.getChildAt(pos - listView.getFirstVisiblePosition()); 
	}

	/**
	 * Resets the selection, switches the list to multiple choice and drops its checked rows, then
	 * puts the adapter in edit mode. The lookup covers a call made before updateUI has set
	 * listView.
	 */
	public void setEditMode() {
		mode = MODE_EDIT;
		clearSelection();
		if(listView == null)
		{
			listView = (ListView) getView().findViewById(R.id.bundle_tracklist_list_view);
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		Log.v("BundleTracklistFragment.setEditMode()", "clearing choices");
		listView.clearChoices();
		mAdapter.setEditMode();
	}

	/**
	 * Mirror of setEditMode: returns to single choice, clears checks and the stored selection, and
	 * takes the adapter out of edit mode.
	 */
	public void finishEditMode() {
		mode = MODE_NORMAL;
		clearSelection();	
		if(listView == null)
		{
			listView = (ListView) getView().findViewById(R.id.bundle_tracklist_list_view);
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Log.v("BundleTracklistFragment.finishEditMode()", "clearing choices");
		listView.clearChoices();
		mAdapter.finishEditMode();
	}
	
	
	
	
	

}
