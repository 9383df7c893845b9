/*
 * Abstract array-adapter base for list and grid views, so callers can fetch a bundle wrapper, a
 * track wrapper or a drag shadow by row position without knowing which subclass backs the view.
 */
package ca.raldaro.renririx.androidtablet.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;

import java.util.List;

public abstract class PMPEListViewAdapter<T> extends ArrayAdapter<T> {
	
	/**
	 * Trivial constructor simply runs the ArrayAdapter's.
	 * @param context
	 * @param textViewResourceId
	 * @param objects
	 */
	public PMPEListViewAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
	}
	
	/**
	 * Position is the shown row index; subclasses map it to their data and may return null for
	 * positions they do not hold.
	 */
	public abstract PMPEBundleWrapper getWrapperData(int position);
	public abstract PMPETrackWrapper getTrackData(int position);
	public abstract View.DragShadowBuilder getDragShadowBuilder(View row, int position);
	
}
