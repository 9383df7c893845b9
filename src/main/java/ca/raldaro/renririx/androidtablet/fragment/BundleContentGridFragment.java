/*
 * Shows the bundles of one data wrapper in a GridView and puts a content-control child fragment
 * into R.id.content_control. setWrapperId and setContentControlType have to be called before
 * onActivityCreated, because that is where the control type is switched on and the first updateUI
 * builds the adapter from wrapperId. The DataManager later calls updateUI with an update type, and
 * only bundle and icon updates refresh the grid. Click, long-click and scroll handling come from
 * the parent fragment. The edit-mode and selection-count methods switch the grid's choice mode and
 * forward to the control fragment.
 */
package ca.raldaro.renririx.androidtablet.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import ca.raldaro.renririx.androidtablet.adapter.BundleGridViewAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.DataManager.DataWrapper;
import ca.raldaro.renririx.androidtablet.fragment.control.EditableBundleListContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.EditablePlaylistContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.LabelContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.PMPEContentControlFragment;
import ca.raldaro.renririx.androidtablet.utils.ViewUtil;

import com.renririx.androidtablet.R;

public class BundleContentGridFragment extends PMPEFragment {
    private GridView gridView;
    private BundleGridViewAdapter mAdapter;
    /**
     * -1 until setWrapperId is called; it is passed unchanged to the DataManager's bundle lookups.
     */
    private int wrapperId = -1;
    private PMPEContentControlFragment contentControlFragment;
    /**
     * -1 means unset, which the switch in onActivityCreated treats as the label control.
     */
    private int contentControlType = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bundle_content_grid_fragment, container, false);
    }

    public BundleContentGridFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers with the DataManager so that later data changes reach updateUI.
        getDataManager().addUpdatableFragment(this);
        // Uses the type constants from BundleContentListFragment; any other value, including the
        // unset -1, falls back to the label control.
        switch (contentControlType) {
            case BundleContentListFragment.CONTROL_TYPE_LABEL_SORT:
                contentControlFragment = new LabelContentControlFragment();
                break;
            case BundleContentListFragment.CONTROL_TYPE_EDITABLE_PLAYLIST:
                contentControlFragment = new EditablePlaylistContentControlFragment();
                break;
            case BundleContentListFragment.CONTROL_TYPE_EDITABLE_BUNDLE_LIST:
                contentControlFragment = new EditableBundleListContentControlFragment();
                break;
            default:
                contentControlFragment = new LabelContentControlFragment();
                break;
        }
        // The control is nested through the child fragment manager, so it lives and dies with this
        // fragment.
        replaceFragment(R.id.content_control, contentControlFragment);
        // Fills the grid right away instead of waiting for the first DataManager notification.
        updateUI(DataManager.UPDATE_BUNDLES);
    }

    public void setWrapperId(int id) {
        wrapperId = id;
    }

    /**
     * A filter set before updateUI has created the adapter is dropped, not stored.
     */
    public void setLabelFilter(String filter) {
        if (mAdapter != null) {
            mAdapter.setLabelFilter(filter);
        }
    }

    public void setContentControlType(int type) {
        contentControlType = type;
    }

    @Override
    public void updateUI(int type) {
        // Any other update type, such as a track update, leaves the grid untouched.
        if (type == DataManager.UPDATE_BUNDLES ||
            type == DataManager.UPDATE_ICONS) {

            // getView, getMainActivity and getDataManager-backed views are only usable while the
            // fragment is attached, so updates that arrive before attach or after detach are
            // skipped.
            if (isAdded()) {
                // Built once around the list returned for the current wrapperId; changing
                // wrapperId afterwards does not rebuild it.
                if (mAdapter == null) {
                    mAdapter = new BundleGridViewAdapter(getMainActivity(),
                            R.layout.bundle_gridview_item, getDataManager().getBundleWrapperArrayList(wrapperId));
                }
                gridView = (GridView) getView().findViewById(R.id.releases_grid_view);

                // Wiring happens only on the first pass, when the grid has no adapter yet, so
                // listeners are not replaced on every update.
                if (gridView.getAdapter() == null) {
                    gridView.setAdapter(mAdapter);
                    gridView.setRecyclerListener(mAdapter);
                    // The parent must be a PMPEFragment, or this cast throws ClassCastException.
                    gridView.setOnItemClickListener(((PMPEFragment) getParentFragment()).getListItemClickListener());
                    gridView.setOnItemLongClickListener(((PMPEFragment) getParentFragment()).getBundleContentLongClickListener());
                    gridView.setOnScrollListener(((PMPEFragment) getParentFragment()).getOnScrollListener());

                }

                // Recomputed on every bundle or icon update so the grid picks up items added since
                // the last pass.
                mAdapter.determineItemCount();

                // With data present, the spinner is hidden. With no data, the spinner is hidden
                // and an empty view is shown only when the current wrapper is My Library or the
                // local playlist. For any other wrapper, the spinner is left as it is.
                if (getDataManager().hasBundleData(wrapperId)) {
                    setLoadingActive(false);
                }
                else if (getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.MY_LIBRARY)) ||
                        getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.LOCAL_PLAYLIST))) {
                    setLoadingActive(false);
                    ViewUtil.setEmptyView(gridView, R.layout.empty_data_view);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the scroll position each time the fragment comes back to the foreground.
        refreshPosition();
    }

    public void refreshPosition() {
        if (isAdded()) {
            // Jumps to the DataManager's selection index first, then smooth-scrolls so the
            // activity's currentBundleSelection sits at the top (offset 0). The two indices come
            // from different sources and may differ. This relies on gridView having been set by
            // updateUI.
            gridView.setSelection(getMainActivity().getDataManager().getCurrentSelectionIndex());
            gridView.smoothScrollToPositionFromTop(getMainActivity().currentBundleSelection, 0);
        }
    }

    /**
     * Needs the fragment's view, so it must not run before onCreateView has returned.
     */
    @Override
    public void setLoadingActive(boolean isActive) {
        if (isActive) {
            getView().findViewById(R.id.release_list_progress).setVisibility(View.VISIBLE);
        }
        else {
            getView().findViewById(R.id.release_list_progress).setVisibility(View.GONE);
        }
    }

    public void replaceFragment (int viewID, PMPEFragment fragment){
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(viewID, fragment);
        transaction.commit();
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * Looks up the grid if updateUI has not run yet. clearChoices drops the single selection left
     * over from normal mode. contentControlFragment only exists after onActivityCreated.
     */
    public void setEditMode () {
        if (gridView == null) {
            gridView = (GridView) getView().findViewById(R.id.releases_grid_view);
        }
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        gridView.clearChoices();
        contentControlFragment.setEditMode();
    }

    public void finishEditMode () {
        if (gridView == null) {
            gridView = (GridView) getView().findViewById(R.id.releases_grid_view);
        }
        // Back to single choice. Clearing afterwards means no item stays highlighted from the edit
        // session.
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.clearChoices();
        contentControlFragment.finishEditMode();
    }

    @Override
    public void performListItemClick(int position) {
        // Builds a throwaway item view with null convertView and parent only so performItemClick
        // can pass the position and id to the listener installed from the parent fragment.
        gridView.performItemClick(gridView.getAdapter().getView(position, null, null), position, gridView.getAdapter().getItemId(position));
    }

    public void updateNumSelected(int num) {
        contentControlFragment.updateNumSelected(num);
    }

    /**
     * Two-count form for selections that mix bundles and tracks; it is forwarded unchanged.
     */
    public void updateNumSelected(int bundles, int tracks) { contentControlFragment.updateNumSelected(bundles, tracks); }

    public BundleGridViewAdapter getListAdapter() {
        return mAdapter;
    }

    /**
     * Ignored until updateUI has created the adapter.
     */
    public void setScrolling (boolean isScrolling) {
        if (mAdapter != null) {
            mAdapter.setScrolling(isScrolling);
        }
    }
}
