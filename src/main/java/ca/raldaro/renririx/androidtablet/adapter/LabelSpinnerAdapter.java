package ca.raldaro.renririx.androidtablet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ca.raldaro.renririx.PMPERecordLabel;
import ca.raldaro.renririx.androidtablet.MainActivity;

import com.renririx.androidtablet.R;

import java.util.ArrayList;

/**
 * Spinner adapter showing record label names; the dropdown uses the same row layout as the closed
 * spinner.
 */
public class LabelSpinnerAdapter extends ArrayAdapter<PMPERecordLabel> implements SpinnerAdapter {
	private int layoutResourceId;
	private ArrayList<PMPERecordLabel> data = null;
	private MainActivity mainActivity;

	/**
	 * Constructor sets instance member values, uses main activity layout inflater
	 * @param mainActivity
	 * @param layoutResourceId
	 * @param Data
	 */
	public LabelSpinnerAdapter(MainActivity mainActivity, int layoutResourceId, ArrayList<PMPERecordLabel> Data) {
		super(mainActivity, layoutResourceId, Data);
		this.layoutResourceId = layoutResourceId;
		this.mainActivity = mainActivity;
		data = Data; 
	}
	
	/**
	 * Returns the view for an item in the spinner.  The drop down view is the same as the regular view.
	 */
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		PMPERecordLabel label = data.get(position);
		
		// If the provided row view is null (we couldn't reuse one), then inflate
		// one from the layout XML
		if (row == null) {
			LayoutInflater inflater = mainActivity.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}

		// The layout must contain a TextView with id label_title, or this cast fails.
		TextView tv = ((TextView)row.findViewById(R.id.label_title));
			
		tv.setText(label.getName());

		return row;
	}
	
	/**
	 * Returns a generated view for the spinner dropdown item.  Same as regular view.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Sharing getView means dropdown rows are recycled and filled the same way as the selected
		// view.
		return getView(position, convertView, parent);
	}
	
	/**
	 * Convenience method to return the underlying PMPERecordLabel at a specific spinner position.
	 * @param position
	 * @return PMPERecordLabel
	 */
	public PMPERecordLabel getLabelData(int position) {
		// Indexes the list directly; an out-of-range position throws.
		return data.get(position);
	}
	

}
