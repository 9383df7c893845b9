/*
 * Shows the bundles of one data wrapper in a ListView and puts a content-control child fragment
 * into R.id.content_control. Its control-type constants are also used by the grid variant. The
 * caller sets the wrapper id and control type before onActivityCreated. That method picks the
 * control, hands it the wrapper id, and runs the first updateUI, which builds the adapter once and
 * wires the parent fragment's listeners. Later bundle and icon updates from the DataManager
 * recount items and toggle the spinner or empty view. The edit-mode methods switch choice mode and
 * forward to the control fragment.
 */
package ca.raldaro.renririx.androidtablet.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.raldaro.renririx.androidtablet.adapter.BundleListViewAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.DataManager.DataWrapper;
import ca.raldaro.renririx.androidtablet.fragment.control.EditableBundleListContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.EditablePlaylistContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.LabelContentControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.PMPEContentControlFragment;
import ca.raldaro.renririx.androidtablet.utils.ViewUtil;

import com.renririx.androidtablet.R;

public class BundleContentListFragment extends PMPEFragment {
    /**
     * Values for setContentControlType; BundleContentGridFragment switches on the same constants.
     */
    public static final int CONTROL_TYPE_LABEL_SORT = 0;
    public static final int CONTROL_TYPE_EDITABLE_PLAYLIST = 1;
    public static final int CONTROL_TYPE_EDITABLE_BUNDLE_LIST = 2;
    private ListView listView;
    private BundleListViewAdapter mAdapter;
    /**
     * -1 until setWrapperId is called; it is handed to both the DataManager lookups and the
     * control fragment.
     */
    private int wrapperId = -1;
    private PMPEContentControlFragment contentControlFragment;
    /**
     * -1 means unset and selects the editable bundle list control in onActivityCreated.
     */
    private int contentControlType = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bundle_content_list_fragment, container, false);
    }

    public BundleContentListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //add this to the updatable fragments list
        getDataManager().addUpdatableFragment(this);
        // Unset or unknown types fall back to the editable bundle list control, whereas the grid
        // fragment falls back to the label control.
        switch (contentControlType) {
            case CONTROL_TYPE_LABEL_SORT:
                contentControlFragment = new LabelContentControlFragment();
                break;
            case CONTROL_TYPE_EDITABLE_PLAYLIST:
                contentControlFragment = new EditablePlaylistContentControlFragment();
                break;
            case CONTROL_TYPE_EDITABLE_BUNDLE_LIST:
                contentControlFragment = new EditableBundleListContentControlFragment();
                break;
            default:
                contentControlFragment = new EditableBundleListContentControlFragment();
                break;
        }

        // The control gets the wrapper id before it is committed, so it has the id by the time its
        // own lifecycle starts.
        contentControlFragment.setWrapperId(wrapperId);
        replaceFragment(R.id.content_control, contentControlFragment);
        updateUI(DataManager.UPDATE_BUNDLES);
    }

    public void setWrapperId(int id) {
        wrapperId = id;
        // Keeps an existing control in step with a later id change. Before onActivityCreated, the
        // id is passed to the control at creation instead. The adapter is not rebuilt here.
        if (contentControlFragment != null) {
            contentControlFragment.setWrapperId(wrapperId);
        }
    }

    public void setContentControlType(int type) {
        contentControlType = type;
    }

    @Override
    public void updateUI(int type) {
        // Track and other update types are ignored by this list.
        if (type == DataManager.UPDATE_BUNDLES ||
            type == DataManager.UPDATE_ICONS ) {

            // Skips updates while the fragment is detached, since getView and the activity are not
            // available then.
            if (isAdded()) {
                if (mAdapter == null) {
                    // Created once for the list that wrapperId selects at that moment.
                    mAdapter = new BundleListViewAdapter(getMainActivity(), R.layout.bundle_listview_item, getDataManager().getBundleWrapperArrayList(wrapperId));
                }

                listView = (ListView) getView().findViewById(R.id.releases_list_view);

                // Wiring happens only on the first pass. The parent must be a PMPEFragment or the
                // casts throw ClassCastException.
                if (listView.getAdapter() == null) {
                    listView.setAdapter(mAdapter);
                    listView.setRecyclerListener(mAdapter);
                    listView.setOnItemClickListener(((PMPEFragment) getParentFragment()).getListItemClickListener());
                    listView.setOnItemLongClickListener(((PMPEFragment) getParentFragment()).getBundleContentLongClickListener());
                    listView.setOnScrollListener(((PMPEFragment) getParentFragment()).getOnScrollListener());
                }

                // Recounts on each update so newly arrived bundles appear.
                mAdapter.determineItemCount();

                // With data present, the spinner is hidden. With no data, the spinner is hidden
                // and the empty layout is shown only for My Library or the local playlist. For any
                // other wrapper, the spinner keeps its current state.
                if (getDataManager().hasBundleData(wrapperId)) {
                    setLoadingActive(false);
                }
                else if (getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.MY_LIBRARY)) ||
                        getDataManager().getCurrentDataWrapper().equals(getDataManager().getDataWrapper(DataWrapper.LOCAL_PLAYLIST))) {
                    setLoadingActive(false);
                    ViewUtil.setEmptyView(listView, R.layout.empty_data_view);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the list position on every resume.
        refreshPosition();
    }

    public void refreshPosition() {
        if (isAdded()) {
            // Sets the DataManager's selection index immediately, then smooth-scrolls the
            // activity's currentBundleSelection to the top edge (offset 0). listView is assigned
            // in updateUI, which runs from onActivityCreated before the first resume.
            listView.setSelection(getMainActivity().getDataManager().getCurrentSelectionIndex());
            listView.smoothScrollToPositionFromTop(getMainActivity().currentBundleSelection, 0);
        }
    }

    @Override
    public void setLoadingActive(boolean isActive) {
        // Toggles between VISIBLE and GONE, so the hidden spinner takes no layout space.
        if (isActive) {
            getView().findViewById(R.id.release_list_progress).setVisibility(View.VISIBLE);
        }
        else {
            getView().findViewById(R.id.release_list_progress).setVisibility(View.GONE);
        }
    }

    public void replaceFragment (int viewID, PMPEFragment fragment){
        // The child fragment manager keeps the control fragment owned by this fragment rather than
        // by the activity.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(viewID, fragment);
        transaction.commit();
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void performListItemClick(int position) {
        // Passes a freshly built item view (null convertView and parent) plus the adapter's
        // position and id, so the parent's click listener runs as if the row were tapped.
        listView.performItemClick(listView.getAdapter().getView(position, null, null), position, listView.getAdapter().getItemId(position));
    }

    public void setLabelFilter(String filter) {
        if (mAdapter != null) {
            mAdapter.setLabelFilter(filter);
        }
    }

    /**
     * Finds the list if updateUI has not yet stored it. Switching to multiple choice and clearing
     * choices starts the edit session with nothing checked. It must run after onActivityCreated,
     * which creates contentControlFragment.
     */
    public void setEditMode () {
        if (listView == null) {
            listView = (ListView) getView().findViewById(R.id.releases_list_view);
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.clearChoices();
        contentControlFragment.setEditMode();
    }

    public void finishEditMode () {
        if (listView == null) {
            listView = (ListView) getView().findViewById(R.id.releases_list_view);
        }
        // Returning to single choice and clearing choices leaves no rows checked from the edit
        // session.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.clearChoices();
        contentControlFragment.finishEditMode();
    }

    public void updateNumSelected(int num) {
        contentControlFragment.updateNumSelected(num);
    }

    /**
     * Forwards separate bundle and track counts to the control fragment.
     */
    public void updateNumSelected(int bundles, int tracks) { contentControlFragment.updateNumSelected(bundles, tracks); }

    public BundleListViewAdapter getListAdapter() {
        return mAdapter;
    }

    /**
     * Expects updateUI to have created the adapter already.
     */
    public void setScrolling (boolean isScrolling) {
        mAdapter.setScrolling(isScrolling);
    }
}
