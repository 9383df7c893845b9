/*
 * Runs the main tablet screen. It hosts the playback control fragments and swaps one content
 * fragment (releases, library, playlist, flagged or local playlist) into the content pane when a
 * navigation button is clicked, asking the DataManager to load the matching list. Callers record a
 * drag's source list and item through two setters. MyDragListener, attached to the navigation
 * buttons, the menu pane and the two drop panes, then turns entered, location, exit and drop
 * events into pane animations and DataManager calls that add, flag or download the item. A
 * false-or-absent "mylibrary" intent extra selects logged-in mode; a true one hides the online
 * buttons. A tutorial overlay steps through hints not yet seen, marking each one seen in shared
 * preferences.
 */
package ca.raldaro.renririx.androidtablet;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.raldaro.renririx.Environment;
import ca.raldaro.renririx.androidtablet.asynctask.LogoutAsyncTask;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.androidtablet.data.PMPETrackWrapper;
import ca.raldaro.renririx.androidtablet.fragment.FlaggedContentFragment;
import ca.raldaro.renririx.androidtablet.fragment.LocalPlaylistContentFragment;
import ca.raldaro.renririx.androidtablet.fragment.MyLibraryContentFragment;
import ca.raldaro.renririx.androidtablet.fragment.PMPEFragment;
import ca.raldaro.renririx.androidtablet.fragment.PlaylistContentFragment;
import ca.raldaro.renririx.androidtablet.fragment.ReleasesContentFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.MusicControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.MusicProgressFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.MusicVolumeFragment;
import ca.raldaro.renririx.androidtablet.utils.BitmapUtil;
import ca.raldaro.renririx.androidtablet.utils.DragDropListView;
import ca.raldaro.renririx.androidtablet.utils.ErrorAlert;
import ca.raldaro.renririx.androidtablet.utils.NetworkConnectionReceiver;
import ca.raldaro.renririx.androidtablet.utils.TBUtil;
import ca.raldaro.renririx.androidtablet.utils.ViewUtil;

import com.renririx.androidtablet.R;

import java.util.Hashtable;

public class MainActivity extends FragmentActivity {

    public final static String TAG = "MainActivity";

    /**
     * Identifies which list a drag started from; handleDragEntered and handleDragDropped switch on
     * it. DRAG_STATE_LOCAL_PLAYLIST has no case in either switch, so a drag in that state opens no
     * pane and has no drop effect here.
     */
    public static final int DRAG_STATE_RELEASES = 0;
    public static final int DRAG_STATE_MY_LIBRARY = 1;
    public static final int DRAG_STATE_LOCAL_PLAYLIST = 2;
    public static final int DRAG_STATE_PLAYLIST = 3;
    public static final int DRAG_STATE_FLAGGED = 4;

    /**
     * Stored by setCurrentDragStateAndType in currentDragType.
     */
    public static final int DRAG_TYPE_BUNDLE = 0;
    public static final int DRAG_TYPE_TRACK = 1;

    /**
     * Shared-preference keys that showTutorial sets to true once a hint has been shown;
     * nextTutorialSequence and onButtonClicked skip hints whose key is already true.
     */
    public static final String TUT_PREF_FLAGGED = "tutorial_flagged";
    public static final String TUT_PREF_PLAYLIST = "tutorial_playlist";
    public static final String TUT_PREF_LOCAL_PLAYLIST = "tutorial_local_playlist";
    public static final String TUT_PREF_DOWNLOAD = "tutorial_download";

    /**
     * nextTutorialSequence moves between these by incrementing, so DOWNLOAD, FLAGGED and PLAYLIST
     * must stay 0, 1 and 2 in that order. LOCAL_PLAYLIST is reached only from the local playlist
     * button.
     */
    public static final int TUT_DOWNLOAD = 0;
    public static final int TUT_FLAGGED = 1;
    public static final int TUT_PLAYLIST = 2;
    public static final int TUT_LOCAL_PLAYLIST = 3;

    public int currentBundleSelection = -1;

    // Controls
    private MusicControlFragment musicControlFragment;
    private MusicProgressFragment musicProgressFragment;
    private MusicVolumeFragment musicVolumeFragment;
    
    //Music Browser
    private ReleasesContentFragment releaseContentFragment;
    private MyLibraryContentFragment myLibraryContentFragment;
    private PlaylistContentFragment playlistContentFragment;
    private FlaggedContentFragment flaggedContentFragment;
    private LocalPlaylistContentFragment localPlaylistContentFragment;

    /**
     * Side panes that expand while a drag hovers over their button. Each one reports the insert
     * position under the pointer when handleDragFinished is called.
     */
    public DragDropListView localPlaylistDropPane;
    public DragDropListView playlistDropPane;
    private LinearLayout menuPane;
    
    // navigation buttons
    private Button buttonReleases;
    private Button buttonLibrary;
    private Button buttonLocalPlaylist;
    private Button buttonPlaylist;
    private Button buttonFlagged;
    private Button buttonLoginLogout;
    
    // cache currently dragged bundle and track
    private PMPEBundleWrapper currentBundleDragged;
    /**
     * The drop handlers test the bundle before the track, so a bundle wins when both are set.
     * Neither field is cleared after a drop here; the next setCurrentDraggedProperties call
     * replaces both.
     */
    private PMPETrackWrapper currentTrackDragged;
    private DataManager mDataManager;
    
    private RelativeLayout tutorialView;
    private ImageView tutorialIcon;
    private ImageView tutorialMessage;
    
    /**
     * True unless the launching intent asked for library-only mode. It decides which buttons show
     * and whether logout or login runs.
     */
    private boolean isLoggedIn;

    /**
     * The navigation button currently highlighted. Drag exit and end events skip un-highlighting
     * it, so the active section stays marked while items are dragged across the menu.
     */
    private View mainSelection = null;
    
    // search 
    private LinearLayout searchContainer;
    private ImageView searchButton;
    private EditText searchText;
    
    /**
     * Width passed to ViewUtil.expandWidth when a drop pane opens; collapsing passes 0.
     */
    private static final int DROP_PANE_WIDTH = 350;
    
    private int currentDragType;
    private int currentDragState;

	/**
	 * Reset to TUT_DOWNLOAD on every nextTutorialSequence call; it only carries the step being
	 * evaluated inside that call.
	 */
	private int currentTutorialSequence;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        // A missing extra reads as false, which means logged-in mode.
        boolean myLibraryOnly = intent.getBooleanExtra("mylibrary",false);

        isLoggedIn = !myLibraryOnly;
        
        BitmapUtil.initializeBitmapUtil(this);

        // Database
        Environment.getInstance().put(Environment.DATABASE_ADAPTER_CLASS,
                "ca.raldaro.renririx.api.adapter.AndroidDatabaseAdapter");
        // The adapter class name and its init options, which carry this activity as context, are
        // put into the shared Environment before the DataManager is constructed.
        Hashtable options = new Hashtable();
        options.put("android.renririx.database.create.context", this);
        Environment.getInstance().put(Environment.DATABASE_INIT_OPTIONS, options);
        mDataManager = new DataManager(this);
        
        menuPane = ((LinearLayout) findViewById(R.id.menu_pane));
        // The menu pane listens too. Entering its empty area hits the final branch of
        // handleDragEntered and collapses any open drop pane.
        menuPane.setOnDragListener(new MyDragListener());
        
        playlistDropPane = ((DragDropListView) findViewById(R.id.playlist_drop_pane));
        // Both panes get the activity and the DataManager before any drag can reach them.
        playlistDropPane.init(this, mDataManager);
        playlistDropPane.setOnDragListener(new MyDragListener());
        
        localPlaylistDropPane = ((DragDropListView) findViewById(R.id.local_playlist_drop_pane));
        localPlaylistDropPane.init(this, mDataManager);
        localPlaylistDropPane.setOnDragListener(new MyDragListener());

        buttonReleases = (Button) findViewById(R.id.button_releases);
        buttonLibrary = (Button) findViewById(R.id.button_library);
        buttonLocalPlaylist = (Button) findViewById(R.id.button_localplaylist);
        buttonPlaylist = (Button) findViewById(R.id.button_playlist);
        buttonFlagged = (Button) findViewById(R.id.button_flagged);
        // The login/logout button is the only navigation button given no drag listener, so nothing
        // can be dropped on it.
        buttonLoginLogout = (Button) findViewById(R.id.button_logout);
        
        // add drag listeners
        buttonReleases.setOnDragListener(new MyDragListener());
        buttonLibrary.setOnDragListener(new MyDragListener());
        buttonLocalPlaylist.setOnDragListener(new MyDragListener());
        buttonPlaylist.setOnDragListener(new MyDragListener());
        buttonFlagged.setOnDragListener(new MyDragListener());
        
        // The local playlist button starts hidden; only the library section (or library-only mode
        // below) shows it.
        hideLocalPlaylist();
        
        //Tutorial
        tutorialView = (RelativeLayout) findViewById(R.id.tutorial_overlay);
        tutorialIcon = (ImageView) findViewById(R.id.tut_arrow_icon);
        tutorialMessage = (ImageView) findViewById(R.id.tut_message);
        // Each tap on the overlay re-runs the sequence. Because the hint just shown is now marked
        // seen, the tap moves on to the next unseen hint or hides the overlay.
        tutorialView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nextTutorialSequence();
			}
		});
        ViewTreeObserver vto = tutorialView.getViewTreeObserver(); 
        if (vto.isAlive()) { 
            // Waiting for a layout pass means the buttons' getY values, which showTutorial uses to
            // place the arrow, are real. The listener removes itself first, so later layouts don't
            // show the tutorial again.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                @SuppressWarnings("deprecation") 
                @Override 
                public void onGlobalLayout() { 
                    // layout has happened here, show the tutorial once
                	tutorialView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                	nextTutorialSequence();
                } 
            }); 
        }

        // Download
        if (isLoggedIn)
        {
        	// The release list is fetched only in logged-in mode; both saved library lists below
        	// are loaded in both modes.
        	mDataManager.downloadReleaseBundles("0", 1, true, true, "onCreate");
        }
        
        mDataManager.getMyLibraryBundles();
    	mDataManager.getLocalPlaylistBundles();
    	
    	if (!isLoggedIn)
    	{
    		// INVISIBLE, not GONE, keeps the hidden buttons' space, so the remaining buttons stay
    		// where they are.
    		buttonReleases.setVisibility(View.INVISIBLE);
    		buttonPlaylist.setVisibility(View.INVISIBLE);
    		buttonFlagged.setVisibility(View.INVISIBLE);
    		
    		buttonLoginLogout.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_login_selector, 0, 0);
    		buttonLoginLogout.setText("Login");
    	}
    	
    	musicControlFragment= new MusicControlFragment();
    	musicProgressFragment= new MusicProgressFragment();
    	musicVolumeFragment= new MusicVolumeFragment();
    	releaseContentFragment= new ReleasesContentFragment();
    	myLibraryContentFragment = new MyLibraryContentFragment();
    	playlistContentFragment= new PlaylistContentFragment();
    	flaggedContentFragment= new FlaggedContentFragment();
    	localPlaylistContentFragment= new LocalPlaylistContentFragment();
    	// Controls and the first content fragment go in one transaction, and the content pane gets
    	// releases or the library depending on mode. The commit runs asynchronously, so
    	// getContentFragment can return null until it has executed.
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.music_control, musicControlFragment);
        ft.replace(R.id.music_progress, musicProgressFragment);
        ft.replace(R.id.music_volume, musicVolumeFragment);
        
        if (isLoggedIn)
    	{
	        ft.replace(R.id.content_pane, releaseContentFragment);
    	}
        else
        {
        	ft.replace(R.id.content_pane, myLibraryContentFragment);
        }
        
        ft.commit();
        
        if (isLoggedIn)
        {
        	// The starting button must match the fragment put in the content pane, since
        	// onButtonClicked treats mainSelection as the current section.
        	mainSelection = findViewById(R.id.button_releases);
        	mainSelection.setSelected(true);
        }
        else
        {
        	mainSelection = findViewById(R.id.button_library);
        	mainSelection.setSelected(true);
        	// Library-only mode starts in the library section, which is the section that shows the
        	// local playlist button.
        	showLocalPlaylist();
        }
        
        searchContainer = (LinearLayout) findViewById(R.id.search_container);
        searchButton = (ImageView) findViewById(R.id.search_button);
        searchText = (EditText) findViewById(R.id.search_text);
        
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	 
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean handled = true;
	            // The soft keyboard's action key gives no event and searches at once. With a key
	            // event, the search runs only on ACTION_UP, so pressing and releasing a key
	            // searches once, not twice.
	            if (
		            		actionId == EditorInfo.IME_ACTION_DONE ||
		            		actionId == EditorInfo.IME_ACTION_SEARCH ||
		            		actionId == EditorInfo.IME_ACTION_SEND ||
		            		actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
	                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
	                	onSearchButtonClicked(v);
	                }
	            } else {
	                // Other editor actions return false so the text field's default handling runs.
	                handled = false;
	            }

	            return handled;
			}
		});
	    
    }//END onCreate()
    
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Both helpers are re-initialized with this activity on each resume, before the receiver's
    	// instance is fetched for registration.
    	ErrorAlert.init(this);
    	NetworkConnectionReceiver.init(this);
    	// Registered here and unregistered in onPause, so connectivity changes are received only
    	// while the activity is in the foreground. The pairing matters because unregistering a
    	// receiver that isn't registered throws.
    	registerReceiver(NetworkConnectionReceiver.getInstance(), new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	unregisterReceiver(NetworkConnectionReceiver.getInstance());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /**
     * Records the source list (a DRAG_STATE_ value) and item kind of the drag that is starting,
     * before any listener event for it is handled.
     */
    public void setCurrentDragStateAndType(int state, int type) {
        currentDragState = state;
        currentDragType = type;
    }

    /**
     * One of the two is expected to be non-null. The drop handlers pick the bundle first and
     * ignore the track when both are set.
     */
    public void setCurrentDraggedProperties(PMPEBundleWrapper bundle, PMPETrackWrapper track) {
        currentBundleDragged = bundle;
        currentTrackDragged = track;
    }

    // drag and drop
    private void handleDragEntered(View v, DragEvent event) {
        // The source list decides which buttons highlight and which panes may open. For example,
        // from releases, entering the playlist button highlights it and expands playlistDropPane
        // to 350. Entering any listened view other than the button or the pane itself collapses
        // the pane again, so moving on to the library button closes it.
        switch (currentDragState) {
            case DRAG_STATE_MY_LIBRARY:
                // Library items can only go to the local playlist, so only its button highlights
                // and only its pane opens; the playlist pane is left untouched.
                if (v.getId() == R.id.button_localplaylist) {
                    v.setSelected(true);
                }

                if (v.getId() == R.id.button_localplaylist) {
                    ViewUtil.expandWidth(localPlaylistDropPane, DROP_PANE_WIDTH, 300);
                }
                else if(v.getId() == R.id.local_playlist_drop_pane) {
                	localPlaylistDropPane.handleDragEntered();
                }
                else if (v.getId() != R.id.local_playlist_drop_pane) {
                	Log.v("Action Drag Entered", "collapse local");
                    ViewUtil.collapseWidth(localPlaylistDropPane, 0, 300);
                }
                break;
            case DRAG_STATE_RELEASES:
                if (v.getId() == R.id.button_playlist || v.getId() == R.id.button_library
                            || v.getId() == R.id.button_localplaylist || v.getId() == R.id.button_flagged) {
                    v.setSelected(true);
                }

                // open playlist
                if (v.getId() == R.id.button_playlist) {
                    ViewUtil.expandWidth(playlistDropPane, DROP_PANE_WIDTH, 300);
                }
                else if(v.getId() == R.id.playlist_drop_pane) {
                    playlistDropPane.handleDragEntered();
                }
                else if (v.getId() != R.id.playlist_drop_pane) {
                    ViewUtil.collapseWidth(playlistDropPane, 0, 300);
                }

                // open local playlist
                if (v.getId() == R.id.button_localplaylist) {
                    ViewUtil.expandWidth(localPlaylistDropPane, DROP_PANE_WIDTH, 300);
                }
                else if(v.getId() == R.id.local_playlist_drop_pane) {
                    localPlaylistDropPane.handleDragEntered();
                }
                else if (v.getId() != R.id.local_playlist_drop_pane) {
                	Log.v("Action Drag Entered", "collapse local");
                    ViewUtil.collapseWidth(localPlaylistDropPane, 0, 300);
                }
                break;
            case DRAG_STATE_PLAYLIST:
                // From the playlist, the playlist button itself is not highlighted and only the
                // local pane can open. The playlist pane stays as it is.
                if (v.getId() == R.id.button_library || v.getId() == R.id.button_localplaylist || v.getId() == R.id.button_flagged) {
                    v.setSelected(true);
                }

                if (v.getId() == R.id.button_localplaylist) {
                    ViewUtil.expandWidth(localPlaylistDropPane, DROP_PANE_WIDTH, 300);
                }
                else if(v.getId() == R.id.local_playlist_drop_pane) {
                    localPlaylistDropPane.handleDragEntered();  
                }
                else if (v.getId() != R.id.local_playlist_drop_pane) {
                	Log.v("Action Drag Entered", "collapse local");
                    ViewUtil.collapseWidth(localPlaylistDropPane, 0, 300);
                }
                break;
            case DRAG_STATE_FLAGGED:
                // From flagged, the flagged button is not highlighted; both panes can open.
                if (v.getId() == R.id.button_playlist || v.getId() == R.id.button_library
                        || v.getId() == R.id.button_localplaylist) {
                    v.setSelected(true);
                }

                // open playlist
                if (v.getId() == R.id.button_playlist) {
                    ViewUtil.expandWidth(playlistDropPane, DROP_PANE_WIDTH, 300);
                }
                else if(v.getId() == R.id.playlist_drop_pane) {
                    playlistDropPane.handleDragEntered();
                }
                else if (v.getId() != R.id.playlist_drop_pane) {
                    ViewUtil.collapseWidth(playlistDropPane, 0, 300);
                }

                // open local playlist
                if (v.getId() == R.id.button_localplaylist) {
                    ViewUtil.expandWidth(localPlaylistDropPane, DROP_PANE_WIDTH, 300);
                }
                else if(v.getId() == R.id.local_playlist_drop_pane) {
                    localPlaylistDropPane.handleDragEntered();
                }
                else if (v.getId() != R.id.local_playlist_drop_pane) {
                	Log.v("Action Drag Entered", "collapse local");
                    ViewUtil.collapseWidth(localPlaylistDropPane, 0, 300);
                }
                break;
        }

    }

    /**
     * Pointer moves are forwarded only while the pointer is over one of the panes, letting the
     * pane track the insert position; moves over buttons are ignored.
     */
    private void handleDragLocation(View v, DragEvent event) {
        switch(v.getId()) {
            case R.id.playlist_drop_pane:
                playlistDropPane.handleDragLocation(event);
                break;
            case R.id.local_playlist_drop_pane:
                localPlaylistDropPane.handleDragLocation(event);
                break;
        }
    }
    /**
     * Routes the drop by source list; sources with no case, including the local playlist, do
     * nothing.
     */
    private void handleDragDropped(View v, DragEvent event) {
        switch (currentDragState) {
            case DRAG_STATE_RELEASES:
                doDropFromReleases(v, event);
                break;
            case DRAG_STATE_PLAYLIST:
                doDropFromPlaylist(v, event);
                break;
            case DRAG_STATE_MY_LIBRARY:
            	doDropFromMyLibrary(v, event);
                break;
            case DRAG_STATE_FLAGGED:
                doDropFromFlagged(v, event);
                break;
            default:
                break;
        }
    }

    private void doDropFromReleases(View v, DragEvent event) {
        switch (v.getId()) {
            // Flagging adds the bundle if one is dragged, otherwise the track.
            case R.id.button_flagged:
                if (currentBundleDragged != null) {
                    mDataManager.addBundleToFlagged(currentBundleDragged);
                }
                else if (currentTrackDragged != null) {
                    mDataManager.addTrackToFlagged(currentTrackDragged);
                }
                break;
            case R.id.button_library:
                // The false flag and -1 position are the library-button form of the download. The
                // local playlist targets pass true together with a position.
                mDataManager.doDownloadFromDrop(currentBundleDragged, currentTrackDragged, false, -1);
                break;
            case R.id.button_playlist:{
                // The pane is finished before adding; its returned position is ignored and -1 is
                // passed, unlike a drop straight onto the pane.
                playlistDropPane.handleDragFinished();

                if (currentBundleDragged != null) {
                    mDataManager.addBundleToPlaylist(currentBundleDragged,-1);
                }
                else if(currentTrackDragged != null) {
                    mDataManager.addTrackToPlaylist(currentTrackDragged,-1);
                }

                ViewUtil.collapseWidth(playlistDropPane, 0, 300);
                break;
                }
            case R.id.button_localplaylist: {
                localPlaylistDropPane.handleDragFinished();

                mDataManager.doDownloadFromDrop(currentBundleDragged, currentTrackDragged, true, -1);
                break;
            	}
            case R.id.playlist_drop_pane: {
                // Dropping on the open pane uses the position under the pointer that
                // handleDragFinished returns, so the item lands there. The pane then collapses.
                int location = playlistDropPane.handleDragFinished();

                if (currentBundleDragged != null) {
                    mDataManager.addBundleToPlaylist(currentBundleDragged, location);
                }
                else if(currentTrackDragged != null) {
                    mDataManager.addTrackToPlaylist(currentTrackDragged, location);
                }

                ViewUtil.collapseWidth(playlistDropPane, 0, 300);

                break;
               }
            case R.id.local_playlist_drop_pane: {
            	int location = localPlaylistDropPane.handleDragFinished();
            	// Release items go to the local playlist through the download path, with the
            	// pane's position, rather than through addBundleToLocalPlaylist.
            	mDataManager.doDownloadFromDrop(currentBundleDragged, currentTrackDragged, true, location);
            	break;
                }
        }
    }
    
    private void doDropFromMyLibrary(View v, DragEvent event) {
    	switch (v.getId()) {
    		// Library items are added to the local playlist directly, without the download call
    		// used by the other sources.
    		case R.id.local_playlist_drop_pane: {
                int location = localPlaylistDropPane.handleDragFinished();
                
                if (currentBundleDragged != null) {
                    mDataManager.addBundleToLocalPlaylist(currentBundleDragged, location);
                }
                else if (currentTrackDragged != null){
                    mDataManager.addTrackToLocalPlaylist(currentTrackDragged,location);
                }
                break;
                }
            case R.id.button_localplaylist: {
                localPlaylistDropPane.handleDragFinished();

                // My Library items are already downloaded: the button appends them as the pane
                // adds them.
                if (currentBundleDragged != null) {
                    mDataManager.addBundleToLocalPlaylist(currentBundleDragged, -1);
                }
                else if (currentTrackDragged != null) {
                    mDataManager.addTrackToLocalPlaylist(currentTrackDragged, -1);
                }
                break;
                }
        	}
    }

    private void doDropFromLocalPlaylist(View v, DragEvent event) {
    	
    }

    private void doDropFromPlaylist(View v, DragEvent event) {
        // A drag from the playlist has no playlist target. The library and local playlist targets
        // go through doDownloadFromDrop, and flagging prefers the bundle.
        switch (v.getId()) {
            case R.id.button_library: {
                mDataManager.doDownloadFromDrop(currentBundleDragged, currentTrackDragged, false, -1);
                break;
                }
            case R.id.button_localplaylist: {
                localPlaylistDropPane.handleDragFinished();

                mDataManager.doDownloadFromDrop(currentBundleDragged, currentTrackDragged, true, -1);
                break;
                }
            case R.id.button_flagged: {
                if (currentBundleDragged != null) {
                    mDataManager.addBundleToFlagged(currentBundleDragged);
                }
                else if (currentTrackDragged != null) {
                    mDataManager.addTrackToFlagged(currentTrackDragged);
                }
                break;
            	}
            case R.id.local_playlist_drop_pane: {
                int location = localPlaylistDropPane.handleDragFinished();

                mDataManager.doDownloadFromDrop(currentBundleDragged, currentTrackDragged, true, location);
                break;
            	}
        }
    }

    private void doDropFromFlagged(View v, DragEvent event) {
        // Same targets as releases except flagging, since the item is already flagged.
        switch (v.getId()) {
            case R.id.button_library: {
                mDataManager.doDownloadFromDrop(currentBundleDragged, currentTrackDragged, false, -1);
                break;
                }
            case R.id.button_localplaylist: {
                localPlaylistDropPane.handleDragFinished();

                mDataManager.doDownloadFromDrop(currentBundleDragged, currentTrackDragged, true, -1);
                break;
                }
            case R.id.button_playlist: {
                playlistDropPane.handleDragFinished();

                if (currentBundleDragged != null) {
                    mDataManager.addBundleToPlaylist(currentBundleDragged,-1);
                }
                else if(currentTrackDragged != null) {
                    mDataManager.addTrackToPlaylist(currentTrackDragged,-1);
                }
                ViewUtil.collapseWidth(playlistDropPane, 0, 300);
                break;
               }
            case R.id.playlist_drop_pane: {
                int location = playlistDropPane.handleDragFinished();

                if (currentBundleDragged != null) {
                    mDataManager.addBundleToPlaylist(currentBundleDragged, location);
                }
                else if(currentTrackDragged != null) {
                    mDataManager.addTrackToPlaylist(currentTrackDragged,location);
                }
                ViewUtil.collapseWidth(playlistDropPane, 0, 300);

                break;
            	}
            case R.id.local_playlist_drop_pane: {
                int location = localPlaylistDropPane.handleDragFinished();

                mDataManager.doDownloadFromDrop(currentBundleDragged, currentTrackDragged, true, location);
                break;
            	}
        }

    }
    
    public DataManager getDataManager(){
    	return mDataManager;
    }
    
    /**
     * Returns whichever fragment currently occupies content_pane. The cast throws if it isn't a
     * PMPEFragment.
     */
    public PMPEFragment getContentFragment(){
    	return (PMPEFragment) getSupportFragmentManager().findFragmentById(R.id.content_pane);
    }
    
    public void onListViewButtonClicked(View v)
    {
    	PMPEFragment curFrag = getContentFragment();
    	curFrag.toggleViewMode();
    }
    
    /**
     * The spinner is turned on and the selection cleared before the reload starts, so the old
     * selection isn't shown during loading.
     */
    public void onRefreshButtonClicked(View v)
    {
    	getContentFragment().setLoadingActive(true);
    	getContentFragment().clearSelection();
    	mDataManager.refreshCurrentBundleList();
    	
    }
    
    /**
     * Hides the soft keyboard using the search field's window token, then sends the field's text
     * as typed, with no trimming and no empty check.
     */
    public void onSearchButtonClicked(View v)
    {
    	getContentFragment().clearSelection();
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    	
    	getContentFragment().setLoadingActive(true);
    	mDataManager.downloadSearchBundles(searchText.getText().toString());
    }
	
	public void performListItemClick(int position) {
		getContentFragment().performListItemClick(position);
	}
    
    /**
     * Clicks on the already-selected button do nothing. Any other button, logout included, becomes
     * mainSelection and is highlighted. So a second logout click in a row is ignored until another
     * button is chosen.
     */
    public void onButtonClicked(View view) 
    {
    	if (mainSelection != view)
    	{

            mainSelection.setSelected(false);
            view.setSelected(true);
            mainSelection = view;
    		getContentFragment().clearSelection();
            
            FragmentTransaction ft;
            switch (view.getId())
            {
	    		case R.id.button_releases:
	    			searchContainer.setVisibility(View.VISIBLE);
	    			hideLocalPlaylist();
	    			// Re-fetches releases each time the section is entered; the flags differ from
	    			// the onCreate call.
	    			mDataManager.downloadReleaseBundles("0", 1, false, false, "onButtonClicked");
	    			
	    			ft = getSupportFragmentManager().beginTransaction();
		            ft.replace(R.id.content_pane, releaseContentFragment);
		            ft.commit();
	            	break;
	            	
	    		case R.id.button_library:
	    			searchContainer.setVisibility(View.INVISIBLE);
	    			// Only the library section shows the local playlist button. Releases, playlist
	    			// and flagged hide it, and the local playlist section leaves it visible.
	    			showLocalPlaylist();
	                
	    			ft = getSupportFragmentManager().beginTransaction();
		            ft.replace(R.id.content_pane, myLibraryContentFragment);
		            ft.commit();
		            
		            mDataManager.getMyLibraryBundles();
	            	break;
	            	
	    		case R.id.button_playlist:
	    			// The hint is shown only the first time; showTutorial then stores the key as
	    			// true.
	    			if(!TBUtil.getInstance(this).getSharedPreference(TUT_PREF_PLAYLIST, false))
	        			showTutorial(TUT_PLAYLIST);
	    				
	    			searchContainer.setVisibility(View.INVISIBLE);
	    			hideLocalPlaylist();
	    			mDataManager.downloadPlaylistBundles();
	    			
	    			ft = getSupportFragmentManager().beginTransaction();
		            ft.replace(R.id.content_pane, playlistContentFragment);
		            ft.commit();
	            	break;
	            	
	    		case R.id.button_flagged:
	    			if(!TBUtil.getInstance(this).getSharedPreference(TUT_PREF_FLAGGED, false))
	        			showTutorial(TUT_FLAGGED);
	    				
	    			searchContainer.setVisibility(View.INVISIBLE);
	    			hideLocalPlaylist();
	    			mDataManager.downloadFlaggedBundles();
	    			
	    			ft = getSupportFragmentManager().beginTransaction();
		            ft.replace(R.id.content_pane, flaggedContentFragment);
		            ft.commit();
	            	break;
	            	
	    		case R.id.button_localplaylist:
	    			if(!TBUtil.getInstance(this).getSharedPreference(TUT_PREF_LOCAL_PLAYLIST, false))
	        			showTutorial(TUT_LOCAL_PLAYLIST);
	    				
	    			searchContainer.setVisibility(View.INVISIBLE);
	    			
	    			ft = getSupportFragmentManager().beginTransaction();
	    			ft.replace(R.id.content_pane, localPlaylistContentFragment);
	    			ft.commit();
	    			mDataManager.getLocalPlaylistBundles();
	            	break;
	            	
	    		case R.id.button_logout:
	                if(isLoggedIn)
	                {
	                    // Playback is stopped in both branches, before logging out or leaving for
	                    // the login screen.
	                    getDataManager().getStreamManager().killPlayer();
			        	Toast.makeText(this, "Logging Out" , Toast.LENGTH_SHORT).show();
			            LogoutAsyncTask lat = new LogoutAsyncTask(mDataManager);
			            // Runs on the thread pool executor, so the logout doesn't wait behind
			            // other AsyncTasks queued on the default serial executor.
			            lat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
	                }
	    			else
	    			{
	                    getDataManager().getStreamManager().killPlayer();
	    				Intent myIntent = new Intent(this, LoginActivity.class);
	    				// With NO_HISTORY, the login screen is dropped from the back stack once
	    				// the user leaves it.
	    				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    				this.startActivity(myIntent);
	    			}
	            	break;
            }
    	}
    }
    
    private void hideLocalPlaylist() {

    	buttonLocalPlaylist.setVisibility(View.GONE);
	}


    private void showLocalPlaylist() {

    	buttonLocalPlaylist.setVisibility(View.VISIBLE);
	}


	/**
	 * Shows the first unseen hint among download, flagged and playlist, or hides the overlay if
	 * all three were seen. For example, with download seen and flagged unseen: the step goes 0 to
	 * 1, flagged shows and the step stays 1, the playlist check fails so it becomes 2, and 2 is
	 * not above TUT_PLAYLIST so the overlay stays. With all three seen the step reaches 3 and the
	 * overlay hides.
	 */
	public void nextTutorialSequence()
    {
		// walk the tutorials from the start; already seen ones are skipped
		currentTutorialSequence = TUT_DOWNLOAD;
    	if(currentTutorialSequence == TUT_DOWNLOAD && 
    			!TBUtil.getInstance(this).getSharedPreference(TUT_PREF_DOWNLOAD, false))
    	{
    		showTutorial(TUT_DOWNLOAD);
    	}
    	else
        	currentTutorialSequence++;
    	
    	if(currentTutorialSequence == TUT_FLAGGED && 
    			!TBUtil.getInstance(this).getSharedPreference(TUT_PREF_FLAGGED, false))
    	{
    		showTutorial(TUT_FLAGGED);
    	}
    	else
        	currentTutorialSequence++;
    	
    	if(currentTutorialSequence == TUT_PLAYLIST &&
    			!TBUtil.getInstance(this).getSharedPreference(TUT_PREF_PLAYLIST, false))
    	{
    		showTutorial(TUT_PLAYLIST);
    	}
    	else
        	currentTutorialSequence++;
    	
    	if(currentTutorialSequence > TUT_PLAYLIST)
        	hideTutorial();
    }
    
	/**
	 * Each case puts the arrow at the matching button's vertical position, 100 from the left, sets
	 * the message image to the right of the arrow and aligned with its bottom, and marks the hint
	 * seen. The overlay is made visible even for a value with no case.
	 */
	public void showTutorial(int tut)
	{
		RelativeLayout.LayoutParams lp;
		switch(tut){
			case TUT_DOWNLOAD:
				lp = (RelativeLayout.LayoutParams) tutorialIcon.getLayoutParams();
				Log.v("SHOW TUTORIAL ->", "libraryButton Y = " + buttonLibrary.getY());
		        lp.topMargin = (int)buttonLibrary.getY();
		        lp.leftMargin = 100;
		        tutorialIcon.setLayoutParams(lp);
		        tutorialMessage.setImageResource(R.drawable.renririx_tut_download);
		        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) tutorialMessage.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tut_arrow_icon);
				lp2.addRule(RelativeLayout.RIGHT_OF, R.id.tut_arrow_icon);
		        tutorialMessage.setLayoutParams(lp2);
		        TBUtil.getInstance().setSharedPreference(TUT_PREF_DOWNLOAD, true);
				break;
			case TUT_FLAGGED:
				lp = (RelativeLayout.LayoutParams) tutorialIcon.getLayoutParams();
				Log.v("SHOW TUTORIAL ->", "flaggedButton Y = " + buttonFlagged.getY());
		        lp.topMargin = (int)buttonFlagged.getY();
		        lp.leftMargin = 100;
		        tutorialIcon.setLayoutParams(lp);
		        tutorialMessage.setImageResource(R.drawable.renririx_tut_flagged);
		        lp2 = (RelativeLayout.LayoutParams) tutorialMessage.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tut_arrow_icon);
				lp2.addRule(RelativeLayout.RIGHT_OF, R.id.tut_arrow_icon);
		        tutorialMessage.setLayoutParams(lp2);
		        TBUtil.getInstance().setSharedPreference(TUT_PREF_FLAGGED, true);
				break;
			case TUT_PLAYLIST:
				lp = (RelativeLayout.LayoutParams) tutorialIcon.getLayoutParams();
				Log.v("SHOW TUTORIAL ->", "flaggedButton Y = " + buttonPlaylist.getY());
		        lp.topMargin = (int)buttonPlaylist.getY();
		        lp.leftMargin = 100;
		        tutorialIcon.setLayoutParams(lp);
		        tutorialMessage.setImageResource(R.drawable.renririx_tut_playlist);
		        lp2 = (RelativeLayout.LayoutParams) tutorialMessage.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tut_arrow_icon);
				lp2.addRule(RelativeLayout.RIGHT_OF, R.id.tut_arrow_icon);
		        tutorialMessage.setLayoutParams(lp2);
		        TBUtil.getInstance().setSharedPreference(TUT_PREF_PLAYLIST, true);
				break;
			case TUT_LOCAL_PLAYLIST:
				lp = (RelativeLayout.LayoutParams) tutorialIcon.getLayoutParams();
				Log.v("SHOW TUTORIAL ->", "flaggedButton Y = " + buttonLocalPlaylist.getY());
		        lp.topMargin = (int)buttonLocalPlaylist.getY();
		        lp.leftMargin = 100;
		        tutorialIcon.setLayoutParams(lp);
		        tutorialMessage.setImageResource(R.drawable.renririx_tut_local);
		        lp2 = (RelativeLayout.LayoutParams) tutorialMessage.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tut_arrow_icon);
				lp2.addRule(RelativeLayout.RIGHT_OF, R.id.tut_arrow_icon);
		        tutorialMessage.setLayoutParams(lp2);
		        TBUtil.getInstance().setSharedPreference(TUT_PREF_LOCAL_PLAYLIST, true);
				break;
		}
		tutorialView.setVisibility(View.VISIBLE);
	}
	
	public void hideTutorial()
	{
		tutorialView.setVisibility(View.GONE);
	}
	
	/**
	 * One instance per listened view; each event is handled according to which view received it.
	 */
	class MyDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {

            int dragEvent = event.getAction();

            switch (dragEvent) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    handleDragEntered(v, event);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    handleDragLocation(v, event);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    // Un-highlights the left view unless it is the current section's button.
                    // Leaving a pane ends its drag tracking and collapses it.
                    if (!v.equals(mainSelection))
                    	v.setSelected(false);

                    if (v.getId() == R.id.playlist_drop_pane) {
                        playlistDropPane.handleDragFinished();
                        ViewUtil.collapseWidth(playlistDropPane, 0, 300);
                    }
                    else if( v.getId() == R.id.local_playlist_drop_pane) {
                        localPlaylistDropPane.handleDragFinished();
                        Log.v("Action Drag Exited","collapse local");
                    	ViewUtil.collapseWidth(localPlaylistDropPane, 0, 300);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Every listening view gets the end event whether or not the drop landed, so
                    // both panes are reset and collapsed as a cancel.
                    if (!v.equals(mainSelection))
                    	v.setSelected(false);

                    // cancel drag
                    playlistDropPane.handleDragFinished();
                    localPlaylistDropPane.handleDragFinished();
                    
                    ViewUtil.collapseWidth(playlistDropPane, 0, 300);
                    Log.v("Action Drag Ended","collapse local");
                    ViewUtil.collapseWidth(localPlaylistDropPane, 0, 300);

                    break;
                case DragEvent.ACTION_DROP:
                    // handle dropped
                    MainActivity.this.handleDragDropped(v, event);

                    playlistDropPane.handleDragFinished();
                    localPlaylistDropPane.handleDragFinished();

                    break;
                default:
                    break;
            }

            return true;
        }
    }
}
