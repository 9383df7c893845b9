package ca.raldaro.renririx.androidtablet.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;

import com.renririx.androidtablet.R;

import java.util.ArrayList;

/**
 * List adapter for a bundle's tracks. Row check state depends on mode: in normal mode it marks the
 * track now streaming, in edit mode it shows the user's edit selection.
 */
public class TracklistListViewAdapter extends PMPEListViewAdapter<PMPETrackWrapper> {

    // data
    private ArrayList<PMPETrackWrapper> data = null;
    private int layoutResourceId;
    private MainActivity mainActivity;
    private ListView listView;
    
    // Internal modes
    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;
    /**
     * Starts at MODE_NORMAL, since an int field defaults to 0. It changes only through setEditMode
     * and finishEditMode.
     */
    private int mode;
    
    public TracklistListViewAdapter(MainActivity mainActivity, int layoutResourceId, 
            ArrayList<PMPETrackWrapper> data, ListView listview) {
        super(mainActivity, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mainActivity = mainActivity;
        this.data = data;
        this.listView = listview;
    }
    
    /**
     * This function is called every time a list item is about to be drawn (before it's rendered on the screen)
     * The view that is returned by this code will be displayed in the list
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    
        View row = convertView; // Initialize the row parameter
        // The row is rebound from the wrapper every call. A recycled convertView may hold another
        // track's state, so every branch below must set check state and visibility explicitly.
        final PMPETrackWrapper trackWrapper = data.get(position); // get the current track

        if (row == null)  {
            // inflate the layout for the list item
            LayoutInflater inflater = mainActivity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        } 
        
        // Both branches call setItemChecked. Skipping it would let a recycled row keep the checked
        // state of its previous position.
        switch (mode) {
            case MODE_NORMAL:
                // Check to see if this track is currently streaming.
                PMPETrack curTrack = mainActivity.getDataManager().getStreamManager().getCurrentTrack();
                // The null check covers the case where nothing is streaming. Then no row is
                // checked.
                if (curTrack != null && curTrack.equals(trackWrapper.getTrack())) {
                    listView.setItemChecked(position, true);
                } else {
                    listView.setItemChecked(position, false);
                }
                break;
                
            case MODE_EDIT:
                // In edit mode, keep the state of selected and deselected items
                listView.setItemChecked(position, trackWrapper.isSelectedForEdit);
                break;
        }
        
        // Find the child and store references for re-use.
        trackWrapper.title = (TextView)row.findViewById(R.id.bundle_tracklist_list_item_title);
        trackWrapper.artist = (TextView)row.findViewById(R.id.bundle_tracklist_list_item_artist);
        trackWrapper.duration = (TextView)row.findViewById(R.id.bundle_tracklist_list_item_duration);
        trackWrapper.downloadProgress = (ProgressBar)row.findViewById(R.id.bundle_tracklist_list_item_download_progress);
        trackWrapper.downloadText = (TextView)row.findViewById(R.id.bundle_tracklist_list_item_download_text);
        
        // Set the title, artist, and duration TextViews
        trackWrapper.title.setText(Html.fromHtml(trackWrapper.getTrack().getTitle()));
        trackWrapper.artist.setText(Html.fromHtml(trackWrapper.getTrack().getArtist()));
        trackWrapper.duration.setText(Html.fromHtml(trackWrapper.getTrack().getTotalTime()));
        
        // Set whether or not this list item displays a progressBar or not
        if (trackWrapper.isDownloading) {
            trackWrapper.downloadProgress.setVisibility(View.VISIBLE);      // show
            trackWrapper.downloadText.setVisibility(View.VISIBLE);      // show

        } else {
            // INVISIBLE still takes up layout space, while GONE would collapse it.
            trackWrapper.downloadProgress.setVisibility(View.INVISIBLE);      // hide, but keep space, this prevents the list item from jumping 
            trackWrapper.downloadText.setVisibility(View.INVISIBLE);      // hide
        }
        
        return row; // return the view object
    }

    @Override
    public PMPEBundleWrapper getWrapperData(int position) {
        // TracklistListViewAdapter does not use PMPEBundleWrapper data for anything
        return null;
    }

    @Override
    public PMPETrackWrapper getTrackData(int position) {
        return(data.get(position));
    }
    
    @Override
    public View.DragShadowBuilder getDragShadowBuilder(View itemView, int position) {
        // Only the left part of the row is used for the shadow. MyDragShadowBuilder casts it to
        // LinearLayout, so this view must be one.
        View topLevel = itemView.findViewById(R.id.bundle_tracklist_list_row_item_left);
        // Drawing the shadow is done by the DragShadowBuilder. 
        // Set up a subclass of DragShadowBuilder that knows how to draw just the View for this list item:
        return new MyDragShadowBuilder(topLevel);
    }
    
    // Extend View.DragShadowBuilder. Without the subclass, only default drag shadow can be created.
    public class MyDragShadowBuilder extends View.DragShadowBuilder {
        
        // Shape and paint used to draw the shadow background
        private RectF rect; 
        private Paint paint;
        private int halfWidth;
        private int halfHeight;
        
        // Enter the layout that needs to be turned into a drag shadow:
        private LinearLayout layout;
        
        // Touch point the shadow rectangle is centered on.
        private int x = -1;
        private int y = -1;
        
        // Constructor taking the list item view.
        public MyDragShadowBuilder(View v) {
            super(v);
            layout = (LinearLayout) v;
            
            // Half the item's size, used to center the rectangle on the touch point
            halfWidth = layout.getWidth() / 2;
            halfHeight = layout.getHeight() / 2;
            
            rect = new RectF();
            
            paint = new Paint();
            // ARGB value with alpha 0x88, which is about 53% opaque black.
            paint.setColor(0x88000000);      
            paint.setAntiAlias(true);
        }
    
        // Defines a callback that draws the drag shadow in a Canvas that the system constructs 
        // from the dimensions passed in onProvideShadowMetrics().
        @Override
        public void onDrawShadow(Canvas c) {
            
            // The rectangle is drawn first so the item view is painted on top of it.
            c.drawRoundRect(rect, 5, 5, paint);
            super.onDrawShadow(c);
        }
    
        // Defines a callback that sends the drag shadow dimensions and touch point back to the
        // system.
        @Override
        public void onProvideShadowMetrics (Point size, Point touch) {
            // Call parent.
            super.onProvideShadowMetrics(size, touch);
            
            // Center the shadow rectangle on the touch point.
            x = touch.x;
            y = touch.y;
            
            // Example: a 200x60 view touched at (100,30) gives the rectangle (0,0,200,60).
            rect.set(x-halfWidth,y-halfHeight,x+halfWidth,y+halfHeight);
        }

    }
    
    /** 
     * Put this adapter in TRACK EDIT mode
     */
    public void setEditMode() {
        this.mode = MODE_EDIT;
        // refresh the view
        notifyDataSetChanged();
    }
    
    /**
     * Take this adapter out of EDIT mode and put into NORMAL mode
     */
    public void finishEditMode() {
        this.mode = MODE_NORMAL;
        // refresh the view
        notifyDataSetChanged();
    }
    
}
