/*
 * Shows the control bar for an editable playlist, with a single selection counter and one divider.
 * After the activity is created, it registers with the data manager and enters the normal state,
 * where only the edit button is visible. setEditMode swaps that button for delete and done and
 * shows the counter and the divider; finishEditMode reverses this. Each view is looked up once and
 * kept in a field. The click listeners are fetched again on every mode change from the
 * PMPEFragment that is the grandparent of this fragment.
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

public class EditablePlaylistContentControlFragment extends PMPEContentControlFragment {
    private int wrapperId;
    private ImageView deleteButton;
    private ImageView editButton;
    private TextView doneButton;
    private TextView numSelected;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.editable_playlist_content_control_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the view that finishEditMode searches
        // already exists.
        getDataManager().addUpdatableFragment(this);
        // Forces the normal state so the layout's default visibility does not matter.
        finishEditMode();
        updateUI(DataManager.UPDATE_BUNDLES);
    }

    @Override
    public void updateUI(int updateType) {
        switch (updateType) {
        case DataManager.UPDATE_BUNDLES:
            // Returns early when the fragment is detached; bundle updates need no further work
            // here.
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
     * Fields stay null until the first mode change, so each branch looks its view up on demand.
     * The grandparent cast throws ClassCastException if the hierarchy is not fragment, then
     * fragment, then PMPEFragment.
     */
    @Override
    public void setEditMode() {
        if (editButton == null) {
            editButton = (ImageView)getView().findViewById(R.id.edit_button);
        }
        editButton.setOnClickListener(((PMPEFragment)getParentFragment().getParentFragment()).getEditButtonClickListener());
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

        if (numSelected == null) {
            numSelected = (TextView)getView().findViewById(R.id.num_selected);
        }
        numSelected.setVisibility(View.VISIBLE);

        // The divider is not cached, so it is looked up on each call.
        getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
    }

    /**
     * Applies the inverse of setEditMode's visibility: edit is shown, and delete, done, the
     * counter and the divider are GONE.
     */
    @Override
    public void finishEditMode() {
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

        if (numSelected == null) {
            numSelected = (TextView)getView().findViewById(R.id.num_selected);
        }
        numSelected.setVisibility(View.GONE);

        getView().findViewById(R.id.divider).setVisibility(View.GONE);
    }

    /**
     * numSelected is only assigned by a mode method, so this must follow onActivityCreated. For
     * example, 5 shows "5 selected".
     */
    @Override
    public void updateNumSelected(int num) {
        numSelected.setText(num + " selected");
    }
}
