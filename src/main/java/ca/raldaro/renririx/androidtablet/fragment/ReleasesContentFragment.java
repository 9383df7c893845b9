/*
 * Drives a two-pane releases screen: a list or grid of release bundles sits next to a data pane
 * showing the selected release's cover, title, artist and track count, with tabs swapping a
 * tracklist and a details child fragment. onActivityCreated builds the child fragments and
 * registers with the data manager, which later calls updateUI to measure the panes and refresh the
 * shown release. The click, long-click, spinner and scroll listeners are handed out through
 * getters and update that shared state or ask the data manager for downloads. currentView decides
 * which of the list and grid children receives each delegated call.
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

import ca.raldaro.renririx.PMPERecordLabel;
import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.adapter.LabelSpinnerAdapter;
import ca.raldaro.renririx.androidtablet.adapter.PMPEListViewAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.DataManager.DataWrapper;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.androidtablet.utils.ViewUtil;

import com.renririx.androidtablet.R;

public class ReleasesContentFragment extends PMPEFragment {
	private BundleContentListFragment bundleContentListFragment;
	private BundleContentGridFragment bundleContentGridFragment;
	private BundleTracklistFragment bundleTracklistFragment;
	private BundleDetailsFragment bundleDetailsFragment;
	private LinearLayout tabBar;
	private TextView dataBundleTitle;
	private TextView dataArtistTitle;
	private TextView dataTracksCount;
	private ImageView dataBundleIcon;
	/**
	 * -1 means the list pane has not been measured yet; updateUI fills it in once the active child
	 * has a view, and updateWidthOfDataPane and setImageMatrix do nothing until then.
	 */
	private int listWidth = -1;
	private int dataWidth = -1;
	private Matrix imageMatrix;
	/**
	 * Integer.MIN_VALUE marks "no release selected", so updateUI skips refreshing the data pane
	 * until a list item is clicked.
	 */
	private int lastSelectionPosition = Integer.MIN_VALUE;
	private String currentLabelId;
	/**
	 * Holds LIST_VIEW or GRID_VIEW; every switch on it has exactly these two cases, so any other
	 * value would make those methods do nothing.
	 */
	private int currentView = LIST_VIEW;
	public final static int LIST_VIEW = 0;
	public final static int GRID_VIEW = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("BundleContentFragment", "onCreateView()");
		return inflater.inflate(R.layout.releases_content_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("BundleContentFragment", "onActivityCreated()");

		// The grid starts active, which matches the grid fragment placed in the list pane below,
		// whatever the field initializer says.
		currentView = GRID_VIEW;
		// Registering makes the data manager call updateUI on this fragment, and marking RELEASES
		// current is what the UPDATE_BUNDLES branch of updateUI checks before refreshing the
		// selection.
		getDataManager().addUpdatableFragment(this);
		getDataManager().setCurrentWrapper(DataWrapper.RELEASES);

		dataBundleIcon = (ImageView) getView().findViewById(R.id.data_bundle_icon);
		dataBundleTitle = (TextView) getView().findViewById(R.id.data_bundle_title);
		dataArtistTitle = (TextView) getView().findViewById(R.id.data_artist_title);
		dataTracksCount = (TextView) getView().findViewById(R.id.data_track_count);

		// Both list and grid children are built up front even though only one is shown, so
		// toggleViewMode can swap them without rebuilding; the listeners and delegates below use
		// these fields, so this method must run before any of them.
		bundleContentListFragment = new BundleContentListFragment();
		bundleContentListFragment.setWrapperId(DataWrapper.RELEASES);
		bundleContentListFragment.setContentControlType(BundleContentListFragment.CONTROL_TYPE_LABEL_SORT);

		bundleContentGridFragment = new BundleContentGridFragment();
		bundleContentGridFragment.setWrapperId(DataWrapper.RELEASES);
		bundleContentGridFragment.setContentControlType(BundleContentListFragment.CONTROL_TYPE_LABEL_SORT);

		bundleTracklistFragment = new BundleTracklistFragment();
		bundleDetailsFragment = new BundleDetailsFragment();

		tabBar = (LinearLayout) getView().findViewById(R.id.tab_bar);

		replaceFragment(R.id.releases_list_pane, bundleContentGridFragment);
		replaceFragment(R.id.releases_data_content, bundleTracklistFragment);

		Button tracklistButton = (Button) getView().findViewById(R.id.bundle_tracklist_button);
		tracklistButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				replaceFragment(R.id.releases_data_content, bundleTracklistFragment);
				switchTabBackground(R.drawable.tab_left_active);
			}
		});

		Button detailsButton = (Button) getView().findViewById(R.id.bundle_details_button);
		detailsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				replaceFragment(R.id.releases_data_content, bundleDetailsFragment);
				switchTabBackground(R.drawable.tab_right_active);
			}
		});

		// At this point listWidth is usually still -1, so this call normally does nothing until
		// updateUI has measured the list.
		updateWidthOfDataPane();
	}

	/**
	 * Each call commits a separate child transaction, so tab and view-mode switches replace
	 * whatever fragment currently fills the given container.
	 */
	public void replaceFragment(int viewID, PMPEFragment fragment) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(viewID, fragment);
		transaction.commit();
	}

	@Override
	public ListItemClickListener getListItemClickListener() {
		return new ListItemClickListener();
	}

	/**
	 * A click shows progress in both data tabs, fills the header at once from the clicked wrapper,
	 * then records the bundle as current and starts downloading its tracks.
	 */
	private final class ListItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			bundleTracklistFragment.setProgressBarVisibility(View.VISIBLE);
			bundleDetailsFragment.setProgressBarVisibility(View.VISIBLE);
			bundleDetailsFragment.clearFields();

			PMPEBundleWrapper wrapper = getSelectedPMPEBundleWrapper(pos);
			updateBundleContent(wrapper);
			getDataManager().setCurrentBundleWrapper(DataWrapper.RELEASES, wrapper.getBundle().getBundleId());
			getDataManager().downloadReleaseTracks(wrapper.getBundle().getBundleId());
			// Recorded both in the data manager and locally, because updateUI reads
			// lastSelectionPosition.
			getDataManager().setCurrentSelectionIndex(pos);
			lastSelectionPosition = pos;

			// Marking the clicked view selected keeps the highlight on the chosen release.
			view.setSelected(true);

			// Shrink the list pane to make room for the data pane
			ViewUtil.collapseWidth((LinearLayout)getView().findViewById(R.id.releases_list_pane), listWidth - dataWidth, 750);
		}
	}

	@Override
	public void clearSelection() {
		// Only the local marker is reset; the index already given to the data manager is left as
		// it was.
		lastSelectionPosition = Integer.MIN_VALUE;
	}

	@Override
	public void updateUI(int updateScope) {
		// Only bundle and icon updates touch this pane; other scopes are ignored.
		if (updateScope == DataManager.UPDATE_BUNDLES || updateScope == DataManager.UPDATE_ICONS && this.isAdded()) {
			// The list width is measured once, from whichever child is active; if that child has
			// no view yet, listWidth keeps its old value and the next update tries again.
			if (listWidth <= 0) {
				switch(currentView) {
					case LIST_VIEW:
						if (bundleContentListFragment != null && bundleContentListFragment.getView() != null) {
							listWidth = bundleContentListFragment.getView().getWidth();
						}
						break;
					case GRID_VIEW:
						if (bundleContentGridFragment != null && bundleContentGridFragment.getView() != null) {
							listWidth = bundleContentGridFragment.getView().getWidth();
						}
						break;
				}

				// The data pane takes half of the list width
				dataWidth = (int) (listWidth * 0.5F);

			}

			// Runs on every matching update, so the data pane width is applied as soon as a
			// measurement exists.
			updateWidthOfDataPane();

			// Refreshing the header is limited to bundle updates while the releases wrapper is
			// current and a release is selected, re-reading the wrapper at the saved position from
			// the active child's adapter.
			if (updateScope == DataManager.UPDATE_BUNDLES && getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.RELEASES)) && lastSelectionPosition != Integer.MIN_VALUE) {
				updateBundleContent(getSelectedPMPEBundleWrapper(lastSelectionPosition));
			}
		}
	}

	public void updateWidthOfDataPane() {
		Log.v("ReleasesContentFragment.updateWidthOfDataPane()", "listWidth = " + listWidth);
		// Needs both an attached view and a measured list; with listWidth 800 the data pane is set
		// to 400 pixels wide.
		if (getView() != null && listWidth != -1) {
			LinearLayout dataPane = (LinearLayout) getView().findViewById(R.id.releases_data_pane);
			dataPane.getLayoutParams().width = dataWidth;
			dataPane.requestLayout();
		}
	}

	/**
	 * The cover is scaled so its width fills the data pane: dataWidth 400 and a 200-pixel-wide
	 * bitmap give a uniform scale of 2.0.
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

	private void updateBundleContent(PMPEBundleWrapper wrapper) {
		// A null wrapper leaves the header showing the previous release.
		if (wrapper != null) {
			dataBundleIcon.setImageBitmap(wrapper.getIconLarge());
			// The matrix is only applied when a large icon exists, since the scale is derived from
			// the bitmap width.
			if (wrapper.getIconLarge() != null) {
				setImageMatrix(wrapper.getIconLarge());
			}
			// Title and artist are parsed as HTML, so entities and markup in the bundle text
			// render rather than show raw.
			dataBundleTitle.setText(Html.fromHtml(wrapper.getBundle().getTitle()));
			dataArtistTitle.setText(Html.fromHtml(wrapper.getBundle().getArtist()));
			dataTracksCount.setText(wrapper.getBundle().getTrackCount() + "  Tracks");
		}
	}

	@Override
	public BundleContentLongClickListener getBundleContentLongClickListener() {
		return new BundleContentLongClickListener();
	}

	private final class BundleContentLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The whole release is recorded as the dragged item with DRAG_TYPE_BUNDLE, and a
			// download bundle is prepared for it before the drag starts.
			PMPEListViewAdapter<?> listAdapter = (PMPEListViewAdapter<?>) parent.getAdapter();
			getMainActivity().setCurrentDraggedProperties(listAdapter.getWrapperData(position), null);
			getMainActivity().setCurrentDragStateAndType(MainActivity.DRAG_STATE_RELEASES, MainActivity.DRAG_TYPE_BUNDLE);
			// The drag carries empty clip data; drop targets learn what is dragged from the state
			// stored on the main activity.
			ClipData data = ClipData.newPlainText("", "");
			getMainActivity().getDataManager().getDownloadManager().createNewDownloadBundle(listAdapter.getWrapperData(position));
			View.DragShadowBuilder shadowBuilder = listAdapter.getDragShadowBuilder(view, position);
			view.startDrag(data, shadowBuilder, null, 0);
			// Returning true consumes the long press so no ordinary click follows it.
			return true;
		}
	}

	@Override
	public BundleTrackListLongClickListener getBundleTrackListLongClickListener() {
		return new BundleTrackListLongClickListener();
	}

	private final class BundleTrackListLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			PMPEListViewAdapter<?> listAdapter = (PMPEListViewAdapter<?>) parent.getAdapter();
			// The download bundle is created from the release the pressed track was loaded for
			PMPEBundleWrapper wrap = listAdapter.getTrackData(position).getBundleWrapper();
			// The track is passed as the dragged item with no release wrapper, as DRAG_TYPE_TRACK;
			// the release long-click above passes the wrapper as DRAG_TYPE_BUNDLE.
			getMainActivity().setCurrentDraggedProperties(null, listAdapter.getTrackData(position));
			getMainActivity().setCurrentDragStateAndType(MainActivity.DRAG_STATE_RELEASES, MainActivity.DRAG_TYPE_TRACK);
			ClipData data = ClipData.newPlainText("", "");
			// The download bundle is built from the track's parent release, not from the track
			// alone.
			getMainActivity().getDataManager().getDownloadManager().createNewDownloadBundle(wrap);
			View.DragShadowBuilder shadowBuilder = listAdapter.getDragShadowBuilder(view, position);
			view.startDrag(data, shadowBuilder, null, 0);
			return true;
		}
	} 

	@Override
	public SpinnerItemClickListener getSpinnerItemClickListener() {
		return new SpinnerItemClickListener();
	}

	private final class SpinnerItemClickListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			LabelSpinnerAdapter labelAdapter = (LabelSpinnerAdapter)parent.getAdapter();
			PMPERecordLabel label = labelAdapter.getLabelData(pos);
			// Picking the label already shown does nothing; a new label clears the selection and
			// requests page 1 of its releases.
			if (currentLabelId == null || !currentLabelId.equals(label.getLabelId())) {
				clearSelection();
				currentLabelId = label.getLabelId();
				getDataManager().downloadReleaseBundles(currentLabelId, 1, true, false, "onItemSelected");
				setLoadingActive(true);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	}

	/**
	 * Reads from the adapter of the active child, so a position is only meaningful for the view
	 * that produced it.
	 */
	public PMPEBundleWrapper getSelectedPMPEBundleWrapper(int position) {
		PMPEBundleWrapper wrapperData = null;
		switch (currentView) {
			case LIST_VIEW:
				wrapperData = bundleContentListFragment.getListAdapter().getWrapperData(position);
				break;
			case GRID_VIEW:
				wrapperData = bundleContentGridFragment.getListAdapter().getWrapperData(position);	
				break;
		}
		return wrapperData;
	}

	@Override
	public void toggleViewMode() {
		// The incoming child refreshes its position before it replaces the outgoing one in the
		// list pane.
		switch (currentView) {
			case LIST_VIEW: 
				currentView = GRID_VIEW;
				bundleContentGridFragment.refreshPosition();
				replaceFragment(R.id.releases_list_pane, bundleContentGridFragment);
				break;
			case GRID_VIEW:
				currentView = LIST_VIEW;
				bundleContentListFragment.refreshPosition();
				replaceFragment(R.id.releases_list_pane, bundleContentListFragment);
				break;
		}
	}

	@Override
	public void setLoadingActive(boolean isActive) {
		// Only the active child shows the loading state.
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

	/**
	 * The tab bar uses one background drawable per active tab, tab_left_active for the tracklist
	 * and tab_right_active for details.
	 */
	public void switchTabBackground(int resId) {
		tabBar.setBackgroundResource(resId);
	}

	@Override
	public PageScrollListener getOnScrollListener() {
		return new PageScrollListener();
	}

	private final class PageScrollListener implements AbsListView.OnScrollListener {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Load the next page once the end of the list is visible
			if (getDataManager().releasesHasMoreResults) {
				// The totalItemCount guard stops an empty list from requesting a page, since 0 + 0
				// >= 0; with 10 visible from item 10 of 20, page currentReleasesPage + 1 is
				// requested.
				if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
					setLoadingActive(true);
					getDataManager().downloadReleaseBundles(currentLabelId, getDataManager().currentReleasesPage + 1, true, false, "onScroll");
				}
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fling and touch scroll both count as scrolling; idle and any other state leave it
			// false.
			boolean isScrolling = false;
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					Log.v("onScrollStateChanged()", "************SCROLL STATE FLING***************");
					isScrolling = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					Log.v("onScrollStateChanged()", "************SCROLL STATE IDLE***************");
					isScrolling = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Log.v("onScrollStateChanged()", "************SCROLL STATE TOUCH SCROLL***************");
					isScrolling = true;
					break;
			}

			// The scrolling flag goes only to the active child.
			switch (currentView) {
				case LIST_VIEW:
					bundleContentListFragment.setScrolling(isScrolling);
					break;
				case GRID_VIEW:
					bundleContentGridFragment.setScrolling(isScrolling);
					break;
			}
		}
	}

	@Override
	public void performListItemClick(int position) {
		// Forwards a programmatic click to whichever child currently fills the list pane.
		switch (currentView) {
			case LIST_VIEW:
				bundleContentListFragment.performListItemClick(position);
				break;
			case GRID_VIEW:
				bundleContentGridFragment.performListItemClick(position);
				break;
		}
	}

}
