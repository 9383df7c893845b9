/*
 * Base for the app's fragments: typed access to the hosting MainActivity and its DataManager,
 * unregistration from the DataManager on destroy, and default hooks that return null or do nothing
 * until a subclass overrides them. updateUI and performListItemClick are abstract, so every
 * subclass must supply them.
 */
package ca.raldaro.renririx.androidtablet.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.data.DataManager;

import java.lang.reflect.Field;

public abstract class PMPEFragment extends Fragment {
	
	protected MainActivity getMainActivity() {
		// Throws ClassCastException if the host activity is not a MainActivity.
		return (MainActivity) getActivity();
	}

	protected DataManager getDataManager() {
		return ((MainActivity) getActivity()).getDataManager();
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	
	    try {
	        // Uses reflection to null the support Fragment's private child manager after detach,
	        // so the next getChildFragmentManager() builds a new one instead of reusing the old
	        // instance. If the field is absent, the wrapped RuntimeException crashes the detach.
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);
	
	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy runs before onDetach, so getActivity() still returns the host here.
		getDataManager().removeUpdatableFragment(this);
	}
	
	public abstract void updateUI(int type);
	public void setLoadingActive(boolean isActive) {}
	public void clearSelection() {}
	//Listeners	
	public AdapterView.OnItemClickListener getListItemClickListener() {
		// A null from these defaults means the fragment offers no listener for that control.
		return null;
	}
	public AdapterView.OnItemLongClickListener getBundleContentLongClickListener() {
		return null;
	}
	public AdapterView.OnItemLongClickListener getBundleTrackListLongClickListener() {
		return null;
	}
	public View.OnClickListener getEditButtonClickListener() {
		return null;
	}
	public View.OnClickListener getDeleteButtonClickListener() {
		return null;
	}
	public View.OnClickListener getDoneButtonClickListener() {
		return null;
	}
	public AdapterView.OnItemSelectedListener getSpinnerItemClickListener() {
		return null;
	}
	public View.OnDragListener getOnDragListener() {
		return null;
	}
	public AbsListView.OnScrollListener getOnScrollListener() {
		return null;
	}
	public void toggleViewMode() {}
	
	public abstract void performListItemClick(int position);
	public BundleTracklistFragment getTrackListFragment() {
		return null;
	}
}
