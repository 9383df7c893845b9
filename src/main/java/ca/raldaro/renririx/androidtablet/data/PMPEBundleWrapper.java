/*
 * Wraps a bundle for display. It holds the bundle data, its track wrappers, the cover bitmaps and
 * the views that show download progress. Each constructor builds the views and checks for a video
 * link. The second and third constructors also look for the cover in the external-storage cache:
 * they either mark the image as loaded and ask the data manager to refresh icons, or start
 * DownloadImageAsyncTask with this wrapper. Bitmaps move between disk and memory through
 * loadImagesForMemory and freeImagesForMemory, and hasImages reports whether they are currently
 * held.
 */
package ca.raldaro.renririx.androidtablet.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.raldaro.renririx.PMPEBundle;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadImageAsyncTask;
import ca.raldaro.renririx.androidtablet.utils.BitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class PMPEBundleWrapper {

    // types of bundle wrappers
    public static final int TYPE_BUNDLE = 0;
    public static final int TYPE_TRACK = 1;
    
    // static
    public static String CACHE_DIR = Environment.getExternalStorageDirectory() + "/.renririx/images/";
    /**
     * Default image path inside the cache directory, used when a bundle or track has no image URL.
     */
    private static final String FILE_NOT_FOUND = CACHE_DIR + "v5_no_image.jpg";

    private PMPEBundle bundle;
    private Bitmap iconNormal,iconLarge,iconSmall;
    private boolean imageLoaded = false;
    private String localImageURL;
    public boolean isFlagged = false;
    public boolean isVideoFile;

    private ArrayList<PMPETrackWrapper> tracks;
    
    // ui elements
    public ImageView videoIcon;
	public ImageView icon;
	public TextView artist; 
	public TextView title;
	/**
	 * DownloadManager.DownloadBundle sets this when it adds one of this bundle's tracks and clears
	 * it when the whole bundle finishes.
	 */
	public boolean isDownloadingTrack;
	public ProgressBar progress;
	public ProgressBar downloadProgress;
	public TextView downloadText;
    public boolean isHovered;
    private DataManager dataManager;

    /**
     * Skips the image check, so localImageURL stays null and imageLoaded false; a later
     * loadImagesForMemory then fails to open a file, catches the exception and passes null to
     * setIcons, which ignores it.
     */
    public PMPEBundleWrapper(DataManager dataManager) {
    	this.dataManager = dataManager;
    	bundle = new PMPEBundle();
    	tracks = new ArrayList<PMPETrackWrapper>();
    	createViews();
    	determineVideo();
    }

    public PMPEBundleWrapper(DataManager dataManager,PMPEBundle bundle) {
    	this.dataManager = dataManager;
		this.bundle = bundle;
        tracks = new ArrayList<PMPETrackWrapper>();

        checkForImage(bundle.getImageURL());
        
        createViews();
        determineVideo();
    }

    // this is for creating a bundle for one track, eg a single download
    public PMPEBundleWrapper(DataManager dataManager,PMPETrack track) {
    	this.dataManager = dataManager;
    	bundle = new PMPEBundle();
    	bundle.setBundleId(track.getBundleId());
    	bundle.setTitle(track.getTitle());
    	bundle.setArtist(track.getArtist());
    	bundle.setTotalTime(track.getTotalTime());
    	bundle.setExportLink(track.getExportURL());
    	
    	if (track.getDownloadDRM() != null)
    		bundle.setDownloadDRM(track.getDownloadDRM());
    	
    	if (track.getExportDRM() != null)
    		bundle.setExportDRM(track.getExportDRM());

    	if (track.getPreviewDRM() != null)
    		bundle.setPreviewDRM(track.getPreviewDRM());
    	
    	if(track.getTotalTime() != null)
    		bundle.setTotalTime(track.getTotalTime());
    	
    	bundle.setTrackCount(1);

        tracks = new ArrayList<PMPETrackWrapper>();
    	// The track wrapper receives this wrapper as its parent, making a one-track bundle that
    	// the download code can treat like any other.
    	tracks.add(new PMPETrackWrapper(dataManager, track,this));

        checkForImage(track.getLargeImageURL());
    	
    	createViews();
    	determineVideo();
    }
    
    public void determineVideo() {
        
        String link = bundle.getExportLink();
        
        // A link containing "download_video" marks a video only when videoIcon is already set;
        // otherwise isVideoFile keeps its default of false.
        if (link != null && link.contains("download_video") && videoIcon != null) {
            videoIcon.setVisibility(View.VISIBLE);
            isVideoFile = true;
        }
    }
    
    private void createViews() {
        
    	title = new TextView(dataManager.getMainActivity());
    	artist = new TextView(dataManager.getMainActivity());
		progress = new ProgressBar(dataManager.getMainActivity());
		downloadProgress = new ProgressBar(dataManager.getMainActivity());
		downloadText = new TextView(dataManager.getMainActivity());
    }

    // check to see if the image we need already exists locally
    private void checkForImage(String networkURL){
        
    	if (networkURL != null) {

    		// grab the filename from the url e.g www.example.com/images/fish.png ==> fish.png
    		localImageURL = networkURL.substring(networkURL.lastIndexOf("/")+1);
    		localImageURL = CACHE_DIR + localImageURL;
    		
    		File file = new File(localImageURL);
    		// While the file is missing, imageLoaded stays false; setIcons is what later sets it.
    		if (!file.exists()) {
    			// download the icon for this bundle
    			new DownloadImageAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, networkURL);
    		}
    		else {
    			// Only the flag is set here; the bitmap itself is read from disk later by
    			// loadImagesForMemory.
    			imageLoaded = true;
    			dataManager.updateFragments(DataManager.UPDATE_ICONS);
    		}
        }
    	else{
    		
    		// load a default image
    		localImageURL = FILE_NOT_FOUND;
			imageLoaded = true;
			dataManager.updateFragments(DataManager.UPDATE_ICONS);
    		
    	}
    }

    public void setIcons(Bitmap icon, boolean copyToSD) {
        if(icon != null) {
            iconLarge = icon;
            // The small icon is an 80x80 downscale of the large one; both share the same source.
            iconSmall = BitmapUtil.getDownScaledBitmap(iconLarge, 80, 80);
            imageLoaded = true;
            dataManager.updateFragments(DataManager.UPDATE_ICONS);

        	// Writes to localImageURL. loadImagesForMemory passes false because its bitmap was
        	// just read from that same file.
        	if (copyToSD)
        		copyBitmapToSD(icon);

        }
    }

    public void setTracks(ArrayList<PMPETrackWrapper> tracks) {
    	// Copies into the existing list rather than replacing it, so a list reference obtained
    	// earlier from getTracks still sees the new tracks.
    	this.tracks.clear();
        for(PMPETrackWrapper t : tracks) {
            this.tracks.add(t);
        }
    }

    private Bitmap getBitmapFromSD() {
	    Bitmap bitmap = null;
	    
	    try {
			InputStream in = new FileInputStream(localImageURL);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    return bitmap;
    }

    private void copyBitmapToSD(Bitmap bmp) {

    	try {
    		
    		File file = new File(CACHE_DIR);
    		// Creates the cache directory first, so the first write succeeds on a device where it
    		// does not exist yet.
    		file.mkdirs();
    		
			FileOutputStream out = new FileOutputStream(localImageURL);
			// The bitmap is always encoded as PNG whatever the file name, and PNG is lossless, so
			// the quality value of 90 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public String getLabel() {
        return bundle.getLabel();
    }

    /**
     * Marks every track for editing and returns how many were marked; deselectForEdit is the
     * mirror and returns the same count.
     */
    public int selectForEdit() {
        
    	for (PMPETrackWrapper track : tracks) {
    		track.isSelectedForEdit = true;
    	}
        return tracks.size();
    }

    public int deselectForEdit() {
        
    	
    	for (PMPETrackWrapper track : tracks) {
    		track.isSelectedForEdit = false;
    	}
        return tracks.size();
    }

    public void loadImagesForMemory() {
    	
    	Bitmap bm = getBitmapFromSD();
    	setIcons(bm,false);
    }
    
    public void freeImagesForMemory() {
    	
    	// Recycling frees the pixel memory, and nulling the fields makes hasImages return false
    	// until loadImagesForMemory reloads the icons.
    	if (iconLarge != null) {
    		iconLarge.recycle();
    		iconLarge = null;
    	}
    	
    	if (iconSmall != null) {
    		iconSmall.recycle();
    		iconSmall = null;
    	}
    }

    /**
     * True only when both icons exist and neither has been recycled.
     */
    public boolean hasImages() {
    	if (iconLarge != null && iconSmall != null)
    		if (!iconLarge.isRecycled() && !iconSmall.isRecycled())
    		return true;
    	else
    		return false;
    	else
    		return false;
    }

    public PMPEBundle getBundle() {
        return bundle;
    }

    public ArrayList<PMPETrackWrapper> getTracks() {
        return tracks;
    }

    public Bitmap getIconNormal(){
        return iconNormal;
    }

    public Bitmap getIconSmall(){
        return iconSmall;
    }

    public Bitmap getIconLarge(){
        return iconLarge;
    }

    public boolean isImageLoaded(){
        return imageLoaded;
    }
}
