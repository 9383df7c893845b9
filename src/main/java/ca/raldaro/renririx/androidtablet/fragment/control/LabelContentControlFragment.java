/*
 * Fills a spinner with the record labels of the RELEASES data wrapper. After the activity is
 * created, it registers with the data manager and calls updateUI with UPDATE_LABELS. When the
 * fragment is attached, that call reads bundleLabelList and passes it to setLabelListItems. That
 * method builds a fresh adapter each time and routes selection events to the spinner listener of
 * the grandparent PMPEFragment.
 */
package ca.raldaro.renririx.androidtablet.fragment.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import ca.raldaro.renririx.PMPERecordLabel;
import ca.raldaro.renririx.androidtablet.adapter.LabelSpinnerAdapter;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.DataManager.DataWrapper;
import ca.raldaro.renririx.androidtablet.fragment.PMPEFragment;

import com.renririx.androidtablet.R;

import java.util.ArrayList;

public class LabelContentControlFragment extends PMPEContentControlFragment {
    private Spinner labelSpinner;
    private int wrapperId;
    private ArrayList<PMPERecordLabel> recordLabels;
    private LabelSpinnerAdapter spinnerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.label_content_control_fragment, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDataManager().addUpdatableFragment(this);

        updateUI(DataManager.UPDATE_LABELS);
    }

    @Override
    public void performListItemClick(int position) {
    }

    @Override
    public void setWrapperId(int wid) {
        wrapperId = wid;
    }

    @Override
    public void updateUI(int updateType) {
        switch (updateType) {
        case DataManager.UPDATE_LABELS:
            // A detached fragment has no view for setLabelListItems to search, so the method
            // returns early.
            if (!isAdded()) return;
            else {
                setLabelListItems(getDataManager().getDataWrapper(DataWrapper.RELEASES).bundleLabelList);
            }
        }
    }

    @Override
    public void setLabelListItems(ArrayList<PMPERecordLabel> labels) {
        // The field keeps the caller's list reference, and the adapter receives that same
        // reference.
        recordLabels = labels;

        // Every call replaces the previous adapter and looks the spinner up again instead of
        // caching it.
        spinnerAdapter = new LabelSpinnerAdapter(getMainActivity(), R.layout.label_spinner_item, recordLabels);
        labelSpinner = (Spinner) getView().findViewById(R.id.labels_spinner);
        labelSpinner.setAdapter(spinnerAdapter);
        // The grandparent fragment must be a PMPEFragment, or the cast throws.
        labelSpinner.setOnItemSelectedListener(((PMPEFragment)getParentFragment().getParentFragment()).getSpinnerItemClickListener());
        spinnerAdapter.notifyDataSetChanged();
    }
}
