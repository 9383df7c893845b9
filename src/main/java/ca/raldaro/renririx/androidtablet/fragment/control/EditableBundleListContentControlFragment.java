/*
 * Shows the control bar for an editable bundle list and switches it between a normal state and an
 * edit state. Once the activity exists, it registers with the data manager and enters the normal
 * state, where only the edit button is shown. setEditMode hides that button and shows the delete
 * and done buttons, the bundle and track counters, and two dividers; finishEditMode reverses this.
 * Every button listener comes from the PMPEFragment two levels up the parent chain, so this
 * fragment must sit inside a fragment that is itself inside a PMPEFragment. updateNumSelected
 * writes the counts that the caller passes in.
 */
package ca.raldaro.renririx.androidtablet.fragment.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.fragment.PMPEFragment;

import com.renririx.androidtablet.R;

public class EditableBundleListContentControlFragment extends PMPEContentControlFragment {
    private int wrapperId;
    private ImageView deleteButton;
    private ImageView editButton;
    private TextView doneButton;
    private TextView bundlesSelected;
    private TextView tracksSelected;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.editable_bundle_list_content_control_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onCreateView has returned the inflated layout, so getView() is non-null
        // for the lookups that finishEditMode makes next.
        getDataManager().addUpdatableFragment(this);
        // Sets the normal-state visibility explicitly instead of relying on whatever the layout
        // XML declares.
        finishEditMode();
        updateUI(DataManager.UPDATE_BUNDLES);
    }

    @Override
    public void updateUI(int updateType) {
        switch (updateType) {
        case DataManager.UPDATE_BUNDLES:
            // Returns early when the fragment is not attached to an activity; any other update
            // type passes through the switch with no effect.
            if (!isAdded()) return;
            break;
        }
    }

    @Override
    public void performListItemClick(int position) {
    }

    @Override
    public void setWrapperId(int wid) {
        wrapperId = wid;
    }

    /**
     * Each view is looked up only when its field is still null, so either mode method can run
     * first. The listeners are set again on every call, and the cast throws ClassCastException if
     * the grandparent fragment is not a PMPEFragment.
     */
    @Override
    public void setEditMode() {
        if (editButton == null) {
            editButton = (ImageView)getView().findViewById(R.id.edit_button);
        }
        editButton.setOnClickListener(((PMPEFragment)getParentFragment().getParentFragment()).getEditButtonClickListener());
        // The edit button is hidden while editing because the done button takes over its role.
        editButton.setVisibility(View.GONE);

        if (deleteButton == null) {
            deleteButton = (ImageView)getView().findViewById(R.id.delete_button);
        }
        deleteButton.setOnClickListener(((PMPEFragment)getParentFragment().getParentFragment()).getDeleteButtonClickListener());
        deleteButton.setVisibility(View.VISIBLE);

        if (doneButton == null) {
            doneButton = (TextView)getView().findViewById(R.id.done_button);
        }
        doneButton.setOnClickListener(((PMPEFragment)getParentFragment().getParentFragment()).getDoneButtonClickListener());
        doneButton.setVisibility(View.VISIBLE);

        if (bundlesSelected == null) {
            bundlesSelected = (TextView)getView().findViewById(R.id.bundles_selected);
        }
        bundlesSelected.setVisibility(View.VISIBLE);

        if (tracksSelected == null) {
            tracksSelected = (TextView)getView().findViewById(R.id.tracks_selected);
        }
        tracksSelected.setVisibility(View.VISIBLE);

        // The dividers are not cached, so they are looked up again on every call.
        getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.divider2).setVisibility(View.VISIBLE);
    }

    @Override
    public void finishEditMode() {
        // Mirrors setEditMode with every visibility inverted: edit is shown, and delete, done,
        // both counters and both dividers are GONE.
        if (editButton == null) {
            editButton = (ImageView)getView().findViewById(R.id.edit_button);
        }
        editButton.setOnClickListener(((PMPEFragment)getParentFragment().getParentFragment()).getEditButtonClickListener());
        editButton.setVisibility(View.VISIBLE);

        if (deleteButton == null) {
            deleteButton = (ImageView)getView().findViewById(R.id.delete_button);
        }
        deleteButton.setOnClickListener(((PMPEFragment)getParentFragment().getParentFragment()).getDeleteButtonClickListener());
        deleteButton.setVisibility(View.GONE);

        if (doneButton == null) {
            doneButton = (TextView)getView().findViewById(R.id.done_button);
        }
        doneButton.setOnClickListener(((PMPEFragment)getParentFragment().getParentFragment()).getDoneButtonClickListener());
        doneButton.setVisibility(View.GONE);

        // Uses the same lazy lookup as the other fields, written on one line.
        if (bundlesSelected == null) bundlesSelected = (TextView)getView().findViewById(R.id.bundles_selected);
        bundlesSelected.setVisibility(View.GONE);

        if (tracksSelected == null) tracksSelected = (TextView)getView().findViewById(R.id.tracks_selected);
        tracksSelected.setVisibility(View.GONE);

        getView().findViewById(R.id.divider).setVisibility(View.GONE);
        getView().findViewById(R.id.divider2).setVisibility(View.GONE);
    }

    /**
     * The counter fields are only assigned by setEditMode or finishEditMode, so this must run
     * after onActivityCreated. For example, (3, 12) sets the two labels to "3 selected" and "12
     * selected".
     */
    @Override
    public void updateNumSelected(int bundleNum, int trackNum) {
        bundlesSelected.setText(bundleNum + " selected");
        tracksSelected.setText(trackNum + " selected");
    }

    @Override
    public void updateNumSelected(int bundleNum) {
        bundlesSelected.setText(bundleNum + " selected");
        // INVISIBLE keeps the track counter's space in the layout, whereas GONE would not. The
        // two-argument overload only changes text, so only setEditMode makes the counter visible
        // again.
        tracksSelected.setVisibility(View.INVISIBLE);
    }
}
