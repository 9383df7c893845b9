package ca.raldaro.renririx.androidtablet.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;

import com.renririx.androidtablet.R;

import java.util.ArrayList;

/**
 * List used while reordering: shows every bundle unfiltered and draws a blank row at
 * dragEmptyIndex, shifting the others around it.
 */
public class DragDropBundleListViewAdapter extends BundleListViewAdapter implements AbsListView.RecyclerListener {
	private int dragStartIndex;
	/**
	 * -1 means no blank row and no shifting.
	 */
	private int dragEmptyIndex = -1;

	public DragDropBundleListViewAdapter(MainActivity mainActivity, int layoutResourceId, ArrayList<PMPEBundleWrapper> dt) {
		super(mainActivity, layoutResourceId, dt);
	}
	
	/**
	 * Retrieves the view for a specific item in the list, basically
	 * populating it with views from our layout file.
	 */
	@Override
	public View getView(int position, View row, ViewGroup parent) {

		PMPEBundleWrapper wrapper;
		// Positions at or past data.size() also get the blank row instead of throwing.
		if (position ==  dragEmptyIndex || position >= data.size()) {
			// if the current position is the drag drop empty item, return the empty item view
			row = mainActivity.getLayoutInflater().inflate(R.layout.empty_bundle_list_item, parent, false);
		} else {
			// if the current drag position is less than the drag start, fill
			// in the empty view by decreasing the cell position by 1
			if (dragEmptyIndex != -1 && dragEmptyIndex <= dragStartIndex) {
				// moving up
				if (position > dragEmptyIndex && position <= dragStartIndex) {
					// Blank moved up: e.g. start 5, empty 2 makes positions 3 to 5 show items 2 to
					// 4.
					position--;
				}
			}

			if (dragEmptyIndex != -1 && dragEmptyIndex > dragStartIndex) {
				// moving down
				if (position < dragEmptyIndex && position >= dragStartIndex) {
					// Blank moved down: e.g. start 2, empty 5 makes positions 2 to 4 show items 3
					// to 5.
					position++;
				}
			}

			// Retrieve the data item it represents
			wrapper = data.get(position);

			// Always inflate a fresh row from the layout XML
			LayoutInflater inflater = mainActivity.getLayoutInflater();
			// Never reuses the given row, since a recycled row could be the blank layout without
			// these child views.
			row = inflater.inflate(layoutResourceId, parent, false);
			
			RecyclableImageView imgView = (RecyclableImageView)row.findViewById(R.id.list_item_icon);
			wrapper.artist = (TextView)row.findViewById(R.id.list_artist_title);
			wrapper.title = (TextView)row.findViewById(R.id.list_bundle_title);
			wrapper.progress = (ProgressBar)row.findViewById(R.id.list_item_progress);
			wrapper.downloadProgress = (ProgressBar)row.findViewById(R.id.list_item_download_progress);
			wrapper.downloadText = (TextView)row.findViewById(R.id.list_download_text);
			wrapper.videoIcon = (ImageView)row.findViewById(R.id.list_video_icon);
			
			wrapper.determineVideo();

			// Set the text on our new textviews
			wrapper.artist.setText(Html.fromHtml(wrapper.getBundle().getArtist()));
			wrapper.title.setText(Html.fromHtml(wrapper.getBundle().getTitle()));

			if (wrapper.isImageLoaded() && !isScrolling) {

				if (!wrapper.hasImages()) {
					wrapper.loadImagesForMemory();
				}
				
				// If the images are loaded, then show the image and hide the progress bar
				wrapper.progress.setVisibility(View.GONE);
				// Clear the recycled flag before setting a new bitmap on this view.
				imgView.setIsRecycled(false);
				imgView.setImageBitmap(wrapper.getIconSmall());
				imgView.setVisibility(View.VISIBLE);
			} else {
				wrapper.progress.setVisibility(View.VISIBLE);
				imgView.setVisibility(View.GONE);
			}
			
			// Stored after the image is set so onMovedToScrapHeap can mark this view recycled.
			wrapper.icon = imgView;

			// set download progress on/off
			if (wrapper.isDownloadingTrack) {
				wrapper.downloadProgress.setVisibility(View.VISIBLE);
				wrapper.downloadText.setVisibility(View.VISIBLE);
			} else {
				wrapper.downloadProgress.setVisibility(View.INVISIBLE);
				wrapper.downloadText.setVisibility(View.INVISIBLE);
			}

			row.setTag(wrapper);
		}
		
		return row;
		
	}

	/**
	 * Sets the starting position of the drag and drop that started the current sort mode.
	 * @param index
	 */
	public void setDragStartIndex(int index) {
		dragStartIndex = index;
	}
	
	/**
	 * Returns the drag start index;
	 * @return int
	 */
	public int getDragStartIndex() {
		return dragStartIndex;
	}
	
	/**
	 * Sets the drag empty index to show a blank row in the list. 
	 * @param index
	 */
	public void setDragEmptyIndex(int index) {
		dragEmptyIndex = index;
	}
	
	public int getDragEmptyIndex() {
		return dragEmptyIndex;
	}
	
	/**
	 * Returns the number of bundles, ignoring the label filter.
	 */
	@Override
	public int getCount() {
	    // Ignores the label filter, so positions map straight to data indices, shifted only around
	    // the blank row.
	    return data.size();
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		if (isScrolling) {
			if (view.getTag() != null) {
				PMPEBundleWrapper wrap = (PMPEBundleWrapper)view.getTag(); 
				if (!wrap.equals(mainActivity.getDataManager().getCurrentBundleWrapper())) {
					// Marks the row's image view recycled once its bitmaps are freed; getView
					// clears the flag again.
					wrap.freeImagesForMemory();
					((RecyclableImageView)wrap.icon).setIsRecycled(true);
				}
			}
		}
		
	}
	

}
