package ca.raldaro.renririx.androidtablet.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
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
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;

import com.renririx.androidtablet.R;

import java.util.ArrayList;

/**
 * Grid adapter over a label-filtered view of the bundle list; filterPositions maps each visible
 * position to an index in data, and count mirrors its size.
 */
public class BundleGridViewAdapter extends PMPEListViewAdapter<PMPEBundleWrapper> implements AbsListView.RecyclerListener {
	protected int layoutResourceId;
	protected ArrayList<PMPEBundleWrapper> data = null;
	protected MainActivity mainActivity;
	protected boolean isScrolling;
	protected ArrayList<Integer> filterPositions;
	public String labelFilter;
	/**
	 * Stays 0 until determineItemCount runs, so the grid shows nothing before the first filter
	 * pass.
	 */
	public int count; 

	/**
	 * Constructor for the bundle grid view adapter. Loads the specified layout and uses the data provided.
	 */
	public BundleGridViewAdapter(MainActivity mainActivity, int layoutResourceId, ArrayList<PMPEBundleWrapper> dt) {
		super(mainActivity, layoutResourceId, dt);
		this.layoutResourceId = layoutResourceId;
		this.mainActivity = mainActivity;
		data = dt;
		count = 0;
		filterPositions = new ArrayList<Integer>();
		// Sentinel label meaning no filtering; determineItemCount compares against this exact
		// string.
		labelFilter = BundleListViewAdapter.NO_LABEL_FILTER;
	}
	
	/**
	 * Retrieves the view for a specific item in the list, basically
	 * populating it with views from our layout file.
	 */
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		
		// Find the true index in the data based on position
		int itemPos = filterPositions.get(position).intValue();
		
		// Retrieve the data item it represents
		PMPEBundleWrapper wrapper = data.get(itemPos);

	
		// If the provided row view is null (we couldn't reuse one), then inflate
		// one from the layout XML
		if (row == null) {
			// Only inflate when no recycled row is offered; a reused row keeps its child views and
			// is repopulated below.
			LayoutInflater inflater = mainActivity.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}

		// Populate our references to the views from our layout
		wrapper.icon = (ImageView)row.findViewById(R.id.list_item_icon);
		wrapper.artist = (TextView)row.findViewById(R.id.list_artist_title);
		wrapper.title = (TextView)row.findViewById(R.id.list_bundle_title);
		wrapper.progress = (ProgressBar)row.findViewById(R.id.list_item_progress);
		wrapper.downloadProgress = (ProgressBar)row.findViewById(R.id.list_item_download_progress);
		wrapper.downloadText = (TextView)row.findViewById(R.id.list_download_text);
		wrapper.videoIcon = (ImageView)row.findViewById(R.id.list_video_icon);
		
		// Runs after videoIcon is bound, since it works on the view references just set on the
		// wrapper.
		wrapper.determineVideo();
		
		// Set the text on our new textviews
		wrapper.artist.setText(Html.fromHtml(wrapper.getBundle().getArtist()));
		wrapper.title.setText(Html.fromHtml(wrapper.getBundle().getTitle()));
	
		
		// While scrolling, the spinner is shown instead of the bitmap so fast flings do not load
		// images; setScrolling(false) redraws to fill them in.
		if (wrapper.isImageLoaded() && !isScrolling) {

			if (!wrapper.hasImages()) {
				// Images may have been freed by onMovedToScrapHeap, so reload them before reading
				// getIconLarge.
				wrapper.loadImagesForMemory();
			}
			
			// If the images are loaded, then show the image and hide the progress bar
			wrapper.progress.setVisibility(View.GONE);
			wrapper.icon.setImageBitmap(wrapper.getIconLarge());
			wrapper.icon.setVisibility(View.VISIBLE);
		} else {
			wrapper.progress.setVisibility(View.VISIBLE);
			wrapper.icon.setVisibility(View.GONE);
		}	
		
		// set download progress on/off
		if (wrapper.isDownloadingTrack) {
			wrapper.downloadProgress.setVisibility(View.VISIBLE);
			wrapper.downloadText.setVisibility(View.VISIBLE);
		} else {
			wrapper.downloadProgress.setVisibility(View.INVISIBLE);
			wrapper.downloadText.setVisibility(View.INVISIBLE);
		}
		
		// The tag lets onMovedToScrapHeap find which wrapper owned this row when it is recycled.
		row.setTag(wrapper);
		

		return row;
	}
	
	
	/**
	 * Returns the number of items shown with the current label filter.
	 */
	@Override
	public int getCount() {
	    // Returns the filtered count, so positions passed to getView are filtered positions, not
	    // data indices.
	    return count;
	}
	
	/**
	 * Allows access to the bundle wrapper responses for each row by position.
	 * @param position
	 */
	@Override
	public PMPEBundleWrapper getWrapperData(int position) {
		// Maps the shown position through filterPositions, with no bounds check; an out-of-range
		// position throws.
		return data.get(filterPositions.get(position));
	}
	
	/**
	 * Track wrapper access by position; this adapter has no track data and returns null.
	 * @param position
	 */
	@Override
	public PMPETrackWrapper getTrackData(int position) {
		return null;
	}
	
	
	/**
	 * Sets the label filter attribute, and rebuilds the filter positions array.
	 */
	public void setLabelFilter(String filter) {
		labelFilter = filter;
		determineItemCount();
	}
	
	/**
	 * Determines how many items can be shown based on the current label filter.
	 */
	public void determineItemCount() {
		// Rebuilds from scratch; e.g. labels [A, B, A] with filter "A" give filterPositions [0, 2]
		// and count 2.
		count = 0;
		filterPositions.clear();
		for (int i=0; i<data.size(); i++) {
			PMPEBundleWrapper wrapper = data.get(i);
			if (labelFilter.equals(BundleListViewAdapter.NO_LABEL_FILTER) || labelFilter.equals(wrapper.getLabel())) {
				count++;
				filterPositions.add(i);
			}
		}
		// Must follow the rebuild so the grid asks for the new count before any getView call.
		notifyDataSetChanged();
	}

	@Override
	public View.DragShadowBuilder getDragShadowBuilder(View row, int position) {
		// Uses the small icon even though the grid rows show the large one.
		return new MyDragShadowBuilder(row, getWrapperData(position).getIconSmall());
	}
	
	/**
	 * Drag shadow that draws the bitmap centred on the touch point with a red 3px stroke paint.
	 */
	public class MyDragShadowBuilder extends View.DragShadowBuilder {

	    // The drag shadow image.
	    private Bitmap icon;
	    private int x = -1;
	    private int y = -1;
	    private int left = -1;
	    private int top = -1;
	    
	    private Paint paint = new Paint();

	    /**
	     * Constructor. Stores the image for later use
	     */
	    public MyDragShadowBuilder(View v, Bitmap i) {

	        // Stores the view using the shadow builder constructor
	        super(v);
	        paint.setColor(Color.RED);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(3);
	        
	        icon = i;
	    }

	    @Override
	    public void onDrawShadow(Canvas canvas) {
	    	// left and top are only valid after onProvideShadowMetrics has run; before that they
	    	// are -1.
	    	canvas.drawBitmap(icon,left,top,paint);
	    }
	 
	    @Override
	    public void onProvideShadowMetrics(Point size, Point touch) {
	    	// The superclass sets size from the row view, so the shadow canvas is the row's size,
	    	// not the icon's.
	    	super.onProvideShadowMetrics(size,touch);
	        x = touch.x;
	        y = touch.y;
	        // Centres the icon on the touch point; e.g. touch x 100 and icon width 60 give left
	        // 70.
	        left = (int) (x - (icon.getWidth() * 0.5f));
	        top = (int) (y - (icon.getHeight() * 0.5f));
	       
	    }
	}

	/**
	 * Frees bitmaps of rows scrolled off screen, except the current bundle, whose images must stay
	 * loaded.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		if (isScrolling) {
			if (view.getTag() != null) {
				PMPEBundleWrapper wrap = (PMPEBundleWrapper)view.getTag(); 
				if (!wrap.equals(mainActivity.getDataManager().getCurrentBundleWrapper())) {
					wrap.freeImagesForMemory();
				}
			}
		}
		
	}
	
	
	/*
	 * Method to set the scrolling state away from the GridView.  If
	 * the scrolling is finished, then notify the adapter that the dataset
	 * has changed to force a redraw of the local & cached views.
	 */
	public void setScrolling(boolean scrolling) {
		// Going idle triggers a redraw so rows drawn with spinners during the scroll load their
		// images.
		isScrolling = scrolling;
		if (!isScrolling) {
			notifyDataSetChanged();
		}
	}

}
