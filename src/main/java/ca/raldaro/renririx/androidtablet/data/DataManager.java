/*
 * Keeps the tablet app's state for five lists (releases, my library, local playlist, server
 * playlist, flagged) and routes playback, downloads and playlist, flag and feedback actions for
 * them. Server work runs in async tasks that report back through onTaskComplete or onTaskError,
 * which fill the lists and call updateFragments so each registered fragment redraws. The two local
 * lists are read and written through PMPEDatabase track lists named "mylibrary" and
 * "mylocalplaylist". currentWrapper decides which list selection, playback, next/previous and
 * label results act on, so setCurrentWrapper has to be called before those. The
 * isDoingNetworkAction flag is set by most network calls but only checked by
 * downloadReleaseBundles.
 */
package ca.raldaro.renririx.androidtablet.data;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import ca.raldaro.renririx.DatabaseException;
import ca.raldaro.renririx.DatabaseRuntimeException;
import ca.raldaro.renririx.PMPEBundle;
import ca.raldaro.renririx.PMPEDatabase;
import ca.raldaro.renririx.PMPERecordLabel;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.PMPETrackList;
import ca.raldaro.renririx.androidtablet.LoginActivity;
import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.asynctask.AddFlagBundleAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.AddFlagTrackAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.AddRecentActivityAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.AddToPlaylistBundleAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.AddToPlaylistTrackAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.AsyncTaskCompleteListener;
import ca.raldaro.renririx.androidtablet.asynctask.DeleteBundlesFromFlaggedAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.DeleteFromPlaylistAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadBundleListAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadBundleListFlaggedAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadFlaggedTrackListAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadLabelsAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadPlaylistAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadTrackListAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.ReSortPlaylistAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.SearchAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.SendFeedbackAsyncTask;
import ca.raldaro.renririx.androidtablet.fragment.PMPEFragment;
import ca.raldaro.renririx.androidtablet.utils.ErrorAlert;
import ca.raldaro.renririx.androidtablet.utils.MPEStreamManager;
import ca.raldaro.renririx.androidtablet.utils.TBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Acts as the completion listener for every task it starts; each task's result is told apart by
 * the tag passed to onTaskComplete.
 */
public class DataManager implements AsyncTaskCompleteListener<Object> {

    /**
     * Passed to each fragment's updateUI to say which part of the data changed.
     */
    public static final int UPDATE_BUNDLES = 0;
    public static final int UPDATE_TRACKS = 1;
    public static final int UPDATE_ICONS = 2;
    public static final int UPDATE_LABELS = 3;

    /**
     * The page last requested for releases or for a search, starting at 1; onTaskComplete uses it
     * to choose between replacing and appending.
     */
    public int currentReleasesPage;
    /**
     * Cleared when a later page comes back empty, so paging stops asking; set again by a first
     * page, a search or a refresh.
     */
    public boolean releasesHasMoreResults = true;
    /**
     * Label filter of the last releases fetch; searches and search paging reuse it without
     * changing it.
     */
    private String currentLabelId;
    // The search that Releases shows, paged as releases are; null while releases show
    private String currentSearchText;
    /**
     * Set by each releases request; when the bundles arrive it decides whether labels are fetched
     * next.
     */
    private boolean shouldGetLabels;

    /**
     * Set before a network task starts and cleared in its completion or error callback.
     */
    private boolean isDoingNetworkAction;
    /**
     * Forces the next downloadPlaylistBundles to fetch instead of redrawing the cached rows;
     * cleared when the playlist result arrives.
     */
    private boolean playlistDataChanged;
    /**
     * Forces the next downloadFlaggedBundles to fetch instead of redrawing the cache; cleared when
     * the flagged result arrives.
     */
    private boolean flaggedDataChanged;

    private MainActivity activity;
    private MPEStreamManager streamManager;
    private DownloadManager downloadManager;

    /**
     * Fragments that receive updateFragments calls, each registered at most once.
     */
    private ArrayList<PMPEFragment> updateFragmentList;

    private DataWrapper releasesWrapper;
    private DataWrapper myLibraryWrapper;
    private DataWrapper localPlaylistWrapper;
    private DataWrapper playlistWrapper;
    private DataWrapper flaggedWrapper;
    private DataWrapper currentWrapper;

    /**
     * The bundle the playing track came from, looked up in the current list when playback starts;
     * next/previous on non-playlist lists walk its tracks even after the user switches lists.
     */
    private PMPEBundleWrapper playingWrapper;

    /**
     * State of one list: its rows, a lookup by bundle id, its label filter entries, the selected
     * bundle and the tracks shown for it.
     */
    public class DataWrapper {
        public static final int RELEASES = 1;
        public static final int MY_LIBRARY = 2;
        public static final int LOCAL_PLAYLIST = 3;
        public static final int PLAYLIST = 4;
        public static final int FLAGGED = 5;

        public int wrapperId = -1;
        /**
         * Selected row, -1 while nothing is selected; the playlist lists step it for
         * next/previous.
         */
        public int currentWrapperIndex = -1;
        public int currentTrackIndex = -1;
        /**
         * Holds the same wrappers as bundleWrapperList, keyed by bundle id; when two rows share an
         * id only the later one is kept here.
         */
        public HashMap<String, PMPEBundleWrapper> bundleWrapperHash;
        public ArrayList<PMPEBundleWrapper> bundleWrapperList;
        public ArrayList<PMPERecordLabel> bundleLabelList;
        public ArrayList<PMPETrackWrapper> currentBundleTrackList;
        public PMPEBundleWrapper currentBundleWrapper;

        public DataWrapper(int id) {
            wrapperId = id;
            bundleWrapperHash = new HashMap<String, PMPEBundleWrapper>();
            bundleWrapperList = new ArrayList<PMPEBundleWrapper>();
            bundleLabelList = new ArrayList<PMPERecordLabel>();
            currentBundleTrackList = new ArrayList<PMPETrackWrapper>();
        }
    }

    /**
     * Maps a DataWrapper id to its instance; any other id gives null, which every caller here
     * dereferences, so only the five constants may be passed.
     */
    public DataWrapper getDataWrapper(int id) {
        DataWrapper wrapper = null;

        switch (id) {
            case DataWrapper.LOCAL_PLAYLIST:
                wrapper = localPlaylistWrapper;
                break;
            case DataWrapper.MY_LIBRARY:
                wrapper = myLibraryWrapper;
                break;
            case DataWrapper.PLAYLIST:
                wrapper = playlistWrapper;
                break;
            case DataWrapper.RELEASES:
                wrapper = releasesWrapper;
                break;
            case DataWrapper.FLAGGED:
                wrapper = flaggedWrapper;
                break;
        }

        return wrapper;
    }

    public boolean isDoingNetworkAction() {
        return this.isDoingNetworkAction;
    }

    /**
     * The streaming and download managers get this object so they can call back into it; releases
     * is the list shown first.
     */
    public DataManager(MainActivity act) {
        activity = act;

        streamManager = new MPEStreamManager(activity, this);
        downloadManager = new DownloadManager(activity, this);

        updateFragmentList = new ArrayList<PMPEFragment>();

        releasesWrapper = new DataWrapper(DataWrapper.RELEASES);
        myLibraryWrapper = new DataWrapper(DataWrapper.MY_LIBRARY);
        localPlaylistWrapper = new DataWrapper(DataWrapper.LOCAL_PLAYLIST);
        playlistWrapper = new DataWrapper(DataWrapper.PLAYLIST);
        flaggedWrapper = new DataWrapper(DataWrapper.FLAGGED);

        currentWrapper = releasesWrapper;
    }

    /**
     * Replaces the list's rows, or appends them when appendItems is true (later pages). The hash
     * is cleared only when replacing, and it is always refilled from the whole row list, so after
     * either path it matches the rows; e.g. 20 rows plus a page of 20 gives 40 rows and 40 keys if
     * the ids are distinct.
     */
    private void setBundleWrappers(int wrapperId, ArrayList<PMPEBundle> result, boolean appendItems) {
        DataWrapper wrapper = getDataWrapper(wrapperId);

        if (!appendItems) {
            wrapper.bundleWrapperList.clear();
        }

        Iterator it = result.iterator();
        while (it.hasNext()) {
            wrapper.bundleWrapperList.add(new PMPEBundleWrapper(this, (PMPEBundle) it.next()));
        }

        if (!appendItems) {
            wrapper.bundleWrapperHash.clear();
        }

        ArrayList<PMPEBundleWrapper> arr = wrapper.bundleWrapperList;
        for (PMPEBundleWrapper w : arr) {
            wrapper.bundleWrapperHash.put(w.getBundle().getBundleId(), w);
        }
    }

    /**
     * Builds one row per track, for lists whose entries are single tracks, always replacing what
     * was there; the hash is rebuilt from the new rows.
     */
    private void setBundleWrappersAsTracks(int wrapperId, ArrayList<PMPETrack> tracks) {
        DataWrapper wrapper = getDataWrapper(wrapperId);

        wrapper.bundleWrapperList.clear();

        Iterator it = tracks.iterator();
        while (it.hasNext()) {
            PMPEBundleWrapper bwrapper = new PMPEBundleWrapper(this, (PMPETrack) it.next());
            wrapper.bundleWrapperList.add(bwrapper);
        }

        wrapper.bundleWrapperHash.clear();

        ArrayList<PMPEBundleWrapper> arr = wrapper.bundleWrapperList;
        for (PMPEBundleWrapper w : arr) {
            wrapper.bundleWrapperHash.put(w.getBundle().getBundleId(), w);
        }
    }

    /**
     * Stores the index on whichever list is current, not on a list chosen by the caller.
     */
    public void setCurrentSelectionIndex(int index) {
        currentWrapper.currentWrapperIndex = index;
    }

    public int getCurrentSelectionIndex() {
        return currentWrapper.currentWrapperIndex;
    }

    /**
     * The bundle must already be in that list's hash, or the lookup gives null and setTracks
     * throws.
     */
    public void setBundleWrapperTracks(int wrapperId, String bundleId, ArrayList<PMPETrackWrapper> tracks) {
        DataWrapper dw = getDataWrapper(wrapperId);
        dw.bundleWrapperHash.get(bundleId).setTracks(tracks);
    }

    /**
     * Puts a "Show all Releases" entry with label id "0" at the front of the passed list, changing
     * the caller's list; "0" is the label id refreshCurrentBundleList uses for all releases. The
     * labels land on whichever list is current when they arrive.
     */
    public void setCurrentWrapperLabels(ArrayList<PMPERecordLabel> labels) {
        PMPERecordLabel label = new PMPERecordLabel();
        label.setName("Show all Releases");
        label.setLabelId("0");
        labels.add(0, label);
        currentWrapper.bundleLabelList = labels;
        updateFragments(DataManager.UPDATE_LABELS);
    }

    public ArrayList<PMPEBundleWrapper> getBundleWrapperArrayList(int wrapperId) {
        DataWrapper dw = getDataWrapper(wrapperId);
        return dw.bundleWrapperList;
    }

    public void setCurrentWrapper(int wrapperId) {
        currentWrapper = getDataWrapper(wrapperId);
    }

    public DataWrapper getCurrentDataWrapper() {
        return currentWrapper;
    }

    /**
     * Looks the bundle up in the current list's hash; an id not there leaves the selection null.
     */
    public void setCurrentBundleWrapper(int wrapperId, String bundleId) {
        currentWrapper.currentBundleWrapper = currentWrapper.bundleWrapperHash.get(bundleId);
    }

    public PMPEBundleWrapper getCurrentBundleWrapper() {
        return currentWrapper.currentBundleWrapper;
    }

    /**
     * Copies the tracks into the current list's shown track list, then starts the first one if
     * nothing is playing, so tracks must not be empty.
     */
    public void setCurrentTracklist(ArrayList<PMPETrackWrapper> tracks) {
        currentWrapper.currentBundleTrackList.clear();

        Iterator it = tracks.iterator();
        while (it.hasNext()) {
            currentWrapper.currentBundleTrackList.add((PMPETrackWrapper) it.next());
        }

        if (!streamManager.isCurrentlyPlaying()) {
            //start playing the first track...
            playTrack(tracks.get(0).getTrack());
        }

        updateFragments(UPDATE_TRACKS);
    }

    public ArrayList<PMPETrackWrapper> getCurrentTracklist() {
        return currentWrapper.currentBundleTrackList;
    }

    /**
     * Always -1; the stored selection is read through getCurrentSelectionIndex.
     */
    public int getCurrentWrapperSelectionIndex() {
        return -1;
    }

    public boolean hasBundleData(int wrapperId) {
        DataWrapper dw = getDataWrapper(wrapperId);
        return dw.bundleWrapperList.size() > 0;
    }

    /**
     * The bundle id must be in that list's hash, otherwise the call throws instead of returning an
     * empty list.
     */
    public ArrayList<PMPETrackWrapper> getTracklist(int wrapperId, String bundleId) {
        return getDataWrapper(wrapperId).bundleWrapperHash.get(bundleId).getTracks();
    }

    /**
     * Reloads whichever list is current: releases from page 1 with all labels ("0"), labels
     * included; the local lists by rereading the database; playlist and flagged by marking them
     * changed so their download fetches rather than redrawing the cache.
     */
    public void refreshCurrentBundleList() {
        if (currentWrapper.equals(releasesWrapper)) {
            releasesHasMoreResults = true;
            // mustGet is true so the cached releases are never reused; the call is still dropped
            // if a network action is running.
            downloadReleaseBundles("0", 1, true, true, "refresh");
        } else if (currentWrapper.equals(myLibraryWrapper)) {
            getMyLibraryBundles();
        } else if (currentWrapper.equals(localPlaylistWrapper)) {
            getLocalPlaylistBundles();
        } else if (currentWrapper.equals(playlistWrapper)) {
            playlistDataChanged = true;
            downloadPlaylistBundles();
        } else if (currentWrapper.equals(flaggedWrapper)) {
            flaggedDataChanged = true;
            downloadFlaggedBundles();
        }
    }

    /**
     * Loads the bundle's tracks from the database only when none are cached. That load drops
     * tracks whose file is gone, so the bundle can still have no tracks and only the toast shows.
     */
    public void setCurrentMyLibraryTracklist(PMPEBundleWrapper wrapper) {
        if (wrapper.getTracks().size() <= 0) {
            getLocalWrapperTracklist("mylibrary", wrapper);
        }

        if (wrapper.getTracks().size() <= 0) {
            Toast.makeText(activity, "No Tracks", Toast.LENGTH_SHORT).show();
        } else {
            setCurrentTracklist(wrapper.getTracks());
        }
    }

    /**
     * Same as setCurrentMyLibraryTracklist, but reading the local playlist's stored tracks.
     */
    public void setCurrentLocalPlaylistTrack(PMPEBundleWrapper wrapper) {
        if (wrapper.getTracks().size() <= 0) {
            getLocalWrapperTracklist("mylocalplaylist", wrapper);
        }

        if (wrapper.getTracks().size() <= 0) {
            Toast.makeText(activity, "No Tracks", Toast.LENGTH_SHORT).show();
        } else {
            setCurrentTracklist(wrapper.getTracks());
        }
    }

    /**
     * Local lists play the file from the start. Releases, playlist and flagged first log a
     * recent-activity entry with the track's bundle id, artist, title and source, then stream from
     * position 0; any other list would only stream.
     */
    public void playTrack(PMPETrack t) {
        //save the wrapper that this track is coming from
        playingWrapper = currentWrapper.bundleWrapperHash.get(t.getBundleId());

        if (currentWrapper.equals(myLibraryWrapper) || currentWrapper.equals(localPlaylistWrapper)) {
            getStreamManager().processPlayLocal(t, 0);
        } else {
            if (currentWrapper.equals(releasesWrapper)) {
                AddRecentActivityAsyncTask task = new AddRecentActivityAsyncTask();
                task.execute(new String[]{t.getBundleId(), t.getArtist(), t.getTitle(), "Releases", "Played from Releases"});
            } else if (currentWrapper.equals(playlistWrapper)) {
                AddRecentActivityAsyncTask task = new AddRecentActivityAsyncTask();
                task.execute(new String[]{t.getBundleId(), t.getArtist(), t.getTitle(), "Playlist", "Played from Playlist"});
            } else if (currentWrapper.equals(flaggedWrapper)) {
                AddRecentActivityAsyncTask task = new AddRecentActivityAsyncTask();
                task.execute(new String[]{t.getBundleId(), t.getArtist(), t.getTitle(), "Flagged", "Played from Flagged"});
            }

            getStreamManager().processPlayStream(t, 0, "playTrack");
        }
    }

    /**
     * percent is the target position; local files seek in place, while a stream is requested again
     * for the current track starting at that percent.
     */
    public void seekTrack(int percent) {
        if (currentWrapper.equals(myLibraryWrapper) || currentWrapper.equals(localPlaylistWrapper)) {
            streamManager.seekLocal(percent);
        } else {
            streamManager.processPlayStream(streamManager.getCurrentTrack(), percent, "seekTrack");
        }
    }

    /**
     * In the two playlist lists each row is one track, so next means the next row, wrapping from
     * the last to row 0 (5 rows, row 4 goes to 0); the row is clicked and null is returned so the
     * caller does not play it itself. Otherwise t is found in the playing bundle's tracks and the
     * one after it is returned; at the last track the first is returned only with wrapTracks, else
     * t itself, and t is also returned unchanged when it is not found.
     */
    public PMPETrack getNextTrack(PMPETrack t, boolean wrapTracks) {
        if (currentWrapper.equals(playlistWrapper) || currentWrapper.equals(localPlaylistWrapper)) {
            currentWrapper.currentWrapperIndex++;

            if (currentWrapper.currentWrapperIndex >= currentWrapper.bundleWrapperList.size()) {
                currentWrapper.currentWrapperIndex = 0;
            }

            getMainActivity().performListItemClick(currentWrapper.currentWrapperIndex);
            t = null;
        } else {
            ArrayList<PMPETrackWrapper> tracks = playingWrapper.getTracks();
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getTrack().equals(t)) {
                    if (i < tracks.size() - 1) {
                        t = tracks.get(i + 1).getTrack();
                        break;
                    } else {
                        if (wrapTracks) {
                            t = tracks.get(0).getTrack();
                            break;
                        }
                    }
                }
            }
        }

        return t;
    }

    /**
     * Mirror of getNextTrack: the playlist lists step back a row, wrapping from row 0 to the last
     * (5 rows, row 0 goes to 4), and return null. Otherwise the track before t is returned; at the
     * first track the last is returned only with wrapTracks, else t itself.
     */
    public PMPETrack getPrevTrack(PMPETrack t, boolean wrapTracks) {
        if (currentWrapper.equals(playlistWrapper) || currentWrapper.equals(localPlaylistWrapper)) {
            currentWrapper.currentWrapperIndex--;
            if (currentWrapper.currentWrapperIndex < 0) {
                currentWrapper.currentWrapperIndex = currentWrapper.bundleWrapperList.size() - 1;
            }
            getMainActivity().performListItemClick(currentWrapper.currentWrapperIndex);
            t = null;
        } else {
            ArrayList<PMPETrackWrapper> tracks = playingWrapper.getTracks();
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getTrack().equals(t)) {
                    if (i > 0) {
                        t = tracks.get(i - 1).getTrack();
                        break;
                    } else {
                        if (wrapTracks) {
                            t = tracks.get(tracks.size() - 1).getTrack();
                            break;
                        }
                    }
                }
            }
        }

        return t;
    }

    public PMPEBundleWrapper getPlayingWrapper() {
        return playingWrapper;
    }

    /**
     * Starts a search within the current label filter, page 1, without checking for a running
     * network action. Storing the text makes later release pages page this search; its result is
     * handled as SEARCH_RELEASES and replaces the releases.
     */
    public void downloadSearchBundles(String searchText) {
        isDoingNetworkAction = true;
        currentSearchText = searchText;

        SearchAsyncTask searchTask = null;
        searchTask = new SearchAsyncTask(this, "Releases", false);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentLabelId, searchText, "1"});
    }

    /**
     * Only one release download runs at a time; a call made while any network action is in
     * progress is dropped, not queued. When mustGet is false and releases, not a search, are
     * already loaded, the cached list is shown again and nothing is fetched.
     */
    public void downloadReleaseBundles(String labelId, int page, boolean mustGet, boolean getLabels, String from) {
        if (isDoingNetworkAction) {
            return;
        }

        isDoingNetworkAction = true;
        // Recorded before the request so the completion knows whether to append or replace.
        currentReleasesPage = page;
        shouldGetLabels = getLabels;

        // While a search is shown, a further page is the search's; a first page ends the search,
        // and the releases are fetched again in place of its results.
        if (page > 1 && currentSearchText != null) {
            // labelId and mustGet play no part here: the search keeps the label it started with,
            // and its result arrives as SEARCH_RELEASES_PAGINATION.
            SearchAsyncTask searchTask = new SearchAsyncTask(this, "Releases", true);
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentLabelId, currentSearchText, page + ""});
            return;
        }
        // Read before the search text is cleared, so leaving a search always fetches releases even
        // when mustGet is false.
        boolean searchShown = currentSearchText != null;
        currentSearchText = null;
        currentLabelId = labelId;

        // Example: mustGet false, no search shown and 20 releases cached: the cached rows are
        // redrawn and no labels are fetched, since the label chain only starts from the
        // completion.
        if (!mustGet && !searchShown && getDataWrapper(DataWrapper.RELEASES).bundleWrapperList.size() != 0) {
            isDoingNetworkAction = false;
            updateFragments(DataManager.UPDATE_BUNDLES);
        } else {
            DownloadBundleListAsyncTask task = new DownloadBundleListAsyncTask(this, false);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{labelId, page + ""});
        }
    }

    /**
     * Uses the bundle's cached tracks when it has any, otherwise downloads them; the download's
     * result arrives as GET_TRACK_LIST_TASK_DOWNLOAD. The bundle must be in the releases hash.
     */
    public void downloadReleaseTracks(String bundleId) {
        isDoingNetworkAction = true;
        releasesWrapper.currentBundleTrackList.clear();
        ArrayList<PMPETrackWrapper> tracks = getTracklist(DataWrapper.RELEASES, bundleId);

        if (tracks.size() == 0) {
            String[] info = new String[]{"Releases", bundleId};
            DownloadTrackListAsyncTask task = new DownloadTrackListAsyncTask(this, this, -1);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
        } else {
            setCurrentTracklist(tracks);
            isDoingNetworkAction = false;
        }
    }

    /**
     * The labels result is handled as GET_LABEL_LIST_TASK, which then loads the playlist.
     */
    public void downloadLabels(String source) {
        isDoingNetworkAction = true;

        DownloadLabelsAsyncTask labelTask = new DownloadLabelsAsyncTask(this);
        labelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{source});
    }

    /**
     * Fetches only when the list is empty or marked changed; otherwise the cached rows are redrawn
     * and the flag is released at once.
     */
    public void downloadFlaggedBundles() {
        isDoingNetworkAction = true;

        if (getDataWrapper(DataWrapper.FLAGGED).bundleWrapperList.size() == 0 || flaggedDataChanged) {
            DownloadBundleListFlaggedAsyncTask task = new DownloadBundleListFlaggedAsyncTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            isDoingNetworkAction = false;

            updateFragments(DataManager.UPDATE_BUNDLES);
        }
    }

    /**
     * Like downloadReleaseTracks, for a bundle in the flagged list; a download's result arrives as
     * GET_TRACK_LIST_FLAGGED_TASK.
     */
    public void downloadFlaggedTracks(String bundleId) {
        isDoingNetworkAction = true;

        flaggedWrapper.currentBundleTrackList.clear();
        ArrayList<PMPETrackWrapper> tracks = getTracklist(DataWrapper.FLAGGED, bundleId);

        if (tracks.size() == 0) {
            DownloadFlaggedTrackListAsyncTask task = new DownloadFlaggedTrackListAsyncTask(this, this, -1);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{bundleId});
        } else {
            isDoingNetworkAction = false;
            setCurrentTracklist(tracks);
        }
    }

    /**
     * Fetches only when the playlist is empty or marked changed; otherwise the cached rows are
     * redrawn. The result arrives as GET_PLAYLIST.
     */
    public void downloadPlaylistBundles() {
        isDoingNetworkAction = true;

        if (getDataWrapper(DataWrapper.PLAYLIST).bundleWrapperList.size() == 0 || playlistDataChanged) {
            DownloadPlaylistAsyncTask task = new DownloadPlaylistAsyncTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            isDoingNetworkAction = false;
            updateFragments(DataManager.UPDATE_BUNDLES);
        }
    }

    /**
     * Stores the track in that bundle's library list. Double quotes are stripped from artist and
     * title on the passed track itself before the duplicate check, so a track already stored
     * without quotes counts as a duplicate. A database error is printed and the track is not
     * added.
     */
    public void addTrackToMyLibrary(PMPETrack t, String bundleId) {
        PMPETrackList list = null;
        try {
            list = PMPEDatabase.getInstance().getTrackList("mylibrary", bundleId);

            if (t.getArtist().contains("\"")) {
                t.setArtist(t.getArtist().replace("\"", ""));
            }
            if (t.getTitle().contains("\"")) {
                t.setTitle(t.getTitle().replace("\"", ""));
            }

            if (!list.contains(t)) {
                list.addTrack(t);
                list.save();
            }
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each track goes through deleteTrackFromMyLibrary, which acts only on tracks marked
     * isSelectedForEdit, so only the selected tracks of the bundle are removed.
     */
    public void deleteBundleFromMyLibrary(PMPEBundleWrapper wrapper) {
        for (PMPETrackWrapper t : wrapper.getTracks()) {
            deleteTrackFromMyLibrary(t);
        }
    }

    /**
     * Stops playback if this is the playing track, deletes its file, removes it from the library
     * list and then from the local playlist, so the playlist does not keep an entry for a deleted
     * file.
     */
    public void deleteTrackFromMyLibrary(PMPETrackWrapper track) {
        try {
            if (track.isSelectedForEdit) {
                PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylibrary");

                //check if its the current track!
                if (track.getTrack().equals(getStreamManager().getCurrentTrack())) {
                    getStreamManager().processStopLocal();
                }

                // The result of delete is not checked; the database entry is removed even if the
                // file stays.
                File f = new File(track.getTrack().getFilePath());
                f.delete();

                list.removeTrack(track.getTrack().getTrackId());
                list.save();

                deleteTrackFromLocalPlaylist(track);
            }
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each track is stored with its own read and save of the list, and each one redraws the drop
     * pane.
     */
    public void addBundleToLocalPlaylist(PMPEBundleWrapper wrapper, int position) {
        ArrayList<PMPETrackWrapper> trackWraps = wrapper.getTracks();
        for (int i = 0; i < trackWraps.size(); i++) {
            // -1 appends each track; a drop position places the tracks one after another
            addTrackToLocalPlaylist(trackWraps.get(i), position == -1 ? -1 : position + i);
        }
    }

    /**
     * A position of -1 appends at the current size of the stored local playlist. As in the
     * library, quotes are stripped, and duplicates are skipped.
     */
    public void addTrackToLocalPlaylist(PMPETrackWrapper track, int position) {
        PMPETrackList list = null;
        try {
            list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");

            // Example: with 3 stored tracks, -1 becomes index 3, the end.
            if (position == -1) {
                position = list.getTracks().size();
            }

            if (track.getTrack().getArtist().contains("\"")) {
                track.getTrack().setArtist(track.getTrack().getArtist().replace("\"", ""));
            }
            if (track.getTrack().getTitle().contains("\"")) {
                track.getTrack().setTitle(track.getTrack().getTitle().replace("\"", ""));
            }


            // A duplicate is skipped without moving later positions, so in a bundle add the tracks
            // after it keep their position + i and a gap in the intended order is closed up.
            if (!list.contains(track.getTrack())) {
                list.addTrackAtIndex(track.getTrack(), position);
                list.save();
            }
            // The drop pane shows the saved list after each add.
            getMainActivity().localPlaylistDropPane.setPlaylistItems(new ArrayList<PMPETrack>(list.getTracks()));
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    public void deleteBundleFromLocalPlaylist(PMPEBundleWrapper wrapper) {
        ArrayList<PMPETrackWrapper> trackWraps = wrapper.getTracks();
        for (int i = 0; i < trackWraps.size(); i++) {
            deleteTrackFromLocalPlaylist(trackWraps.get(i));
        }
    }

    /**
     * Playback stops for the playing track even when it is not in the local playlist; only a
     * listed track is removed and saved.
     */
    public void deleteTrackFromLocalPlaylist(PMPETrackWrapper track) {
        try {
            PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");

            //check if its the current track!
            if (track.getTrack().equals(getStreamManager().getCurrentTrack())) {
                getStreamManager().processStopLocal();
            }

            if (list.contains(track.getTrack())) {
                list.removeTrack(track.getTrack().getTrackId());
                list.save();
            }
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the stored local playlist in the order of localPlaylistWrapper's rows: entries are
     * removed until the list is empty, that is saved, then each row's first track is added in row
     * order and saved again. Every row must have at least one track.
     */
    public void reSortLocalPlaylist() {
        try {
            PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
            int count = 0;
            while (list.getTracks().size() > 0) {
                list.removeTrack(0);
                count++;
            }

            list.save();

            for (int i = 0; i < localPlaylistWrapper.bundleWrapperList.size(); i++) {
                list.addTrack(localPlaylistWrapper.bundleWrapperList.get(i).getTracks().get(0).getTrack());
            }
            list.save();
        } catch (DatabaseRuntimeException e) {
            e.printStackTrace();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A bundle takes precedence over a track; with both null nothing happens. The download is
     * allowed when downloadDRM is null or equals "yes" in any case, and the choice is shown in a
     * centered toast.
     */
    public void doDownloadFromDrop(PMPEBundleWrapper wrapper, PMPETrackWrapper track, boolean addToLocalPlaylist, int position) {
        if (wrapper != null) {
            if (wrapper.getBundle().getDownloadDRM() == null || wrapper.getBundle().getDownloadDRM().toLowerCase().equals("yes")) {
                downloadManager.downloadBundle(wrapper, addToLocalPlaylist, position);
                Toast t = Toast.makeText(getMainActivity(), "Starting Download.", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            } else {
                Toast t = Toast.makeText(getMainActivity(), "Cannot download this bundle.", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        } else if (track != null) {
            if (track.getTrack().getDownloadDRM() == null || track.getTrack().getDownloadDRM().toLowerCase().equals("yes")) {
                downloadManager.downloadTrack(track, addToLocalPlaylist, position);
                Toast t = Toast.makeText(getMainActivity(), "Starting Download.", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            } else {
                Toast t = Toast.makeText(getMainActivity(), "Cannot download this track.", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        }
    }

    @Override
    public void setTrackListPosition(int pos) {
    }

    /**
     * The server add runs on the serial executor, so the UI thread does not wait for it and the
     * resort that reSortPlaylist queues behind it sends the new order only once the add is done.
     * The tracks are inserted into the local playlist wrapper at once; the add's completion shows
     * the toast, and a failed add still leaves the local insert.
     */
    public void addBundleToPlaylist(PMPEBundleWrapper wrapper, int position) {
        playlistDataChanged = true;

        AddToPlaylistBundleAsyncTask task = new AddToPlaylistBundleAsyncTask(this, wrapper);
        String source = "";
        // The server is told where the item came from: "Releases" or "Flagged" for those lists, an
        // empty string for any other.
        switch (currentWrapper.wrapperId) {
            case DataWrapper.RELEASES:
                source = "Releases";
                break;
            case DataWrapper.FLAGGED:
                source = "Flagged";
                break;
        }

        try {
            // Exceptions thrown while starting the task are printed and the local insert below
            // still runs.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{source});
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("addBundleToPlaylist", "size = " + wrapper.getTracks().size());
        // Example: 3 tracks dropped at position 2 go to rows 2, 3 and 4.
        for (int i = 0; i < wrapper.getTracks().size(); i++) {
            // -1 means append, so every track goes to the end
            insertTrackAtPlaylistPosition(wrapper.getTracks().get(i), position == -1 ? -1 : position + i);
        }

        // Queued after the add on the same serial executor, so the order sent reflects the local
        // insert.
        reSortPlaylist();
    }

    /**
     * Single-track form of addBundleToPlaylist: serial server add, local insert at position (-1
     * appends), then a resort.
     */
    public void addTrackToPlaylist(PMPETrackWrapper wrapper, int position) {
        playlistDataChanged = true;
        AddToPlaylistTrackAsyncTask task = new AddToPlaylistTrackAsyncTask(this, wrapper);
        String source = "";
        switch (currentWrapper.wrapperId) {
            case DataWrapper.RELEASES:
                source = "Releases";
                break;
            case DataWrapper.FLAGGED:
                source = "Flagged";
                break;
        }

        try {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{source});
        } catch (Exception e) {
            e.printStackTrace();
        }

        insertTrackAtPlaylistPosition(wrapper, position);

        reSortPlaylist();
    }

    /**
     * Clamps the position to the row count and treats -1 as append; e.g. with 4 rows both 9 and -1
     * become 4. Each track becomes its own row and is also put in the hash under its bundle id.
     */
    private void insertTrackAtPlaylistPosition(PMPETrackWrapper track, int position) {
        if (position > playlistWrapper.bundleWrapperList.size()) {
            position = playlistWrapper.bundleWrapperList.size();
        } else if (position == -1) {
            position = playlistWrapper.bundleWrapperList.size();
        }

        PMPEBundleWrapper wrap = new PMPEBundleWrapper(this, track.getTrack());
        playlistWrapper.bundleWrapperList.add(position, wrap);
        playlistWrapper.bundleWrapperHash.put(wrap.getBundle().getBundleId(), wrap);
    }

    /**
     * Sends the playlist rows in their current order; the completion, RESORT_PLAYLIST, reloads the
     * playlist from the server.
     */
    public void reSortPlaylist() {
        ReSortPlaylistAsyncTask task = new ReSortPlaylistAsyncTask(this, playlistWrapper.bundleWrapperList);
        // Serial, so an add queued before it reaches the server first
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{""});
    }

    /**
     * The completion, REMOVE_PLAYLIST_TRACK, shows a toast and reloads the playlist; the changed
     * flag makes that reload fetch.
     */
    public void deleteFromPlaylist(ArrayList<PMPEBundleWrapper> items) {
        isDoingNetworkAction = true;
        playlistDataChanged = true;

        DeleteFromPlaylistAsyncTask task = new DeleteFromPlaylistAsyncTask(this, items);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Marking flagged as changed makes its next download fetch; the completion only shows a toast.
     */
    public void addBundleToFlagged(PMPEBundleWrapper wrapper) {
        isDoingNetworkAction = true;
        flaggedDataChanged = true;

        AddFlagBundleAsyncTask task = new AddFlagBundleAsyncTask(this, wrapper);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    public void addTrackToFlagged(PMPETrackWrapper wrapper) {
        isDoingNetworkAction = true;
        flaggedDataChanged = true;

        AddFlagTrackAsyncTask task = new AddFlagTrackAsyncTask(this, wrapper);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * The completion, REMOVE_FLAGGED_BUNDLE, shows a toast and reloads flagged, which fetches
     * because of the changed flag.
     */
    public void deleteBundlesFromFlagged(ArrayList<PMPEBundleWrapper> items) {
        isDoingNetworkAction = true;
        flaggedDataChanged = true;
        DeleteBundlesFromFlaggedAsyncTask task = new DeleteBundlesFromFlaggedAsyncTask(this, items);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * On a database error the empty vector stays, so the library list is cleared and redrawn
     * empty.
     */
    public void getMyLibraryBundles() {
        Vector<PMPEBundle> bundles = new Vector<PMPEBundle>();
        try {
            bundles = PMPEDatabase.getInstance().getBundleList("mylibrary").list();
        } catch (DatabaseRuntimeException e) {
            e.printStackTrace();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        ArrayList<PMPEBundle> bundleList = new ArrayList<PMPEBundle>();
        for (int i = 0; i < bundles.size(); i++) {
            bundleList.add(bundles.get(i));
        }

        setBundleWrappers(DataWrapper.MY_LIBRARY, bundleList, false);
        updateFragments(DataManager.UPDATE_BUNDLES);
    }

    /**
     * Each stored track becomes its own row, and the drop pane gets the same tracks; on a database
     * error both are set empty.
     */
    public void getLocalPlaylistBundles() {
        Vector<PMPETrack> tracks = new Vector<PMPETrack>();
        try {
            tracks = PMPEDatabase.getInstance().getTrackList("mylocalplaylist").getTracks();
        } catch (DatabaseRuntimeException e) {
            e.printStackTrace();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        ArrayList<PMPETrack> bundleList = new ArrayList<PMPETrack>();
        for (int i = 0; i < tracks.size(); i++) {
            bundleList.add(tracks.get(i));
        }
        getMainActivity().localPlaylistDropPane.setPlaylistItems(bundleList);

        setBundleWrappersAsTracks(DataWrapper.LOCAL_PLAYLIST, bundleList);
        updateFragments(DataManager.UPDATE_BUNDLES);
    }

    /**
     * Builds the bundle's track wrappers from the stored list, keeping only tracks whose file
     * exists. Missing ones are removed from the database and the list is saved, so they do not
     * come back on the next load. On a database error the wrapper's tracks are left as they were.
     */
    public void getLocalWrapperTracklist(String databaseName, PMPEBundleWrapper wrapper) {
        PMPETrackList list = null;
        try {
            list = PMPEDatabase.getInstance().getTrackList(databaseName, wrapper.getBundle().getBundleId());
            Vector<PMPETrack> tracks = list.getTracks();
            ArrayList<PMPETrackWrapper> pmpeTracks = new ArrayList<PMPETrackWrapper>();
            for (int i = 0; i < tracks.size(); i++) {
                PMPETrack curTrack = tracks.get(i);

                //check to make sure the file exists!
                File file = new File(curTrack.getFilePath());
                if (file.exists()) {
                    pmpeTracks.add(new PMPETrackWrapper(this, curTrack, wrapper));
                } else {
                    //delete it from the local database since we can't play it.
                    list.removeTrack(curTrack.getTrackId());
                }
            }
            list.save();

            wrapper.setTracks(pmpeTracks);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the feedback text with getEncBundle and getEncUser of the first track of the selected
     * bundle, so a bundle with at least one track must be selected. A null or empty text only
     * shows a toast.
     */
    public void sendFeedback(String feedback) {
        if (feedback != null && feedback.length() > 0) {
            PMPETrack curTrack = getCurrentBundleWrapper().getTracks().get(0).getTrack();
            SendFeedbackAsyncTask task = new SendFeedbackAsyncTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{curTrack.getEncBundle(), curTrack.getEncUser(), feedback});
        } else {
            Toast.makeText(activity, "Please type something first.", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTaskComplete(int tag, Object result) {
        ArrayList<PMPETrackWrapper> tracks;

        switch (tag) {
            // Page numbers start at 1; page 1 replaces the list and starts paging afresh, and any
            // later page is appended. An empty later page steps currentReleasesPage back to the
            // last page that had data and sets releasesHasMoreResults false, so paging stops
            // asking for more. A further page of a search is appended the same way.
            case AsyncTaskCompleteListener.SEARCH_RELEASES_PAGINATION: //got more search results
            case AsyncTaskCompleteListener.GET_INITIAL_BUNDLE_LIST_TASK: //got release bundles
                isDoingNetworkAction = false;
                ArrayList<PMPEBundle> res = (ArrayList<PMPEBundle>) result;
                if (currentReleasesPage > 1) {
                    // Example: two pages loaded, page 3 returns nothing: currentReleasesPage goes
                    // back to 2 and nothing is appended.
                    if (res.size() <= 0) {
                        currentReleasesPage--;
                        releasesHasMoreResults = false;
                    }
                    setBundleWrappers(DataWrapper.RELEASES, res, true);
                } else {
                    setBundleWrappers(DataWrapper.RELEASES, res, false);
                    releasesHasMoreResults = true;
                }

                updateFragments(DataManager.UPDATE_BUNDLES);

                // Labels follow the bundles, and the labels result loads the playlist in turn, so
                // the first releases load chains three requests.
                if (shouldGetLabels) {
                    downloadLabels("Releases");
                } else {
                    shouldGetLabels = false;
                }
                break;

            case AsyncTaskCompleteListener.GET_LABEL_LIST_TASK: //got labels
                isDoingNetworkAction = false;
                // Stored on whichever list is current when the labels arrive.
                setCurrentWrapperLabels((ArrayList<PMPERecordLabel>) result);
                // The playlist follows, so the drop pane lists it and adds keep its order.
                downloadPlaylistBundles();
                break;

            case AsyncTaskCompleteListener.GET_FLAGGED_BUNDLE: //got flagged bundles
                isDoingNetworkAction = false;
                flaggedDataChanged = false;
                setBundleWrappers(DataWrapper.FLAGGED, (ArrayList<PMPEBundle>) result, false);
                updateFragments(DataManager.UPDATE_BUNDLES);
                break;

            // A search's results replace the releases, and paging goes on from its first page.
            case AsyncTaskCompleteListener.SEARCH_RELEASES: //got search results
                isDoingNetworkAction = false;
                currentReleasesPage = 1;
                releasesHasMoreResults = true;
                setBundleWrappers(DataWrapper.RELEASES, (ArrayList<PMPEBundle>) result, false);
                updateFragments(DataManager.UPDATE_BUNDLES);
                break;

            case AsyncTaskCompleteListener.GET_TRACK_LIST_TASK_DOWNLOAD: //got tracks for bundle
                isDoingNetworkAction = false;
                tracks = (ArrayList<PMPETrackWrapper>) result;
                // The result must not be empty; its first track's bundle id picks which releases
                // bundle caches the tracks. They are only shown if releases is still the current
                // list.
                setBundleWrapperTracks(DataWrapper.RELEASES, tracks.get(0).getTrack().getBundleId(), tracks);
                if (currentWrapper.equals(releasesWrapper)) {
                    setCurrentTracklist(tracks);
                }
                break;

            // Same as the releases case, but for the flagged list.
            case AsyncTaskCompleteListener.GET_TRACK_LIST_FLAGGED_TASK: //got tracks for bundle
                isDoingNetworkAction = false;
                tracks = (ArrayList<PMPETrackWrapper>) result;
                // The result must not be empty; its first track's bundle id picks which flagged
                // bundle caches the tracks.
                setBundleWrapperTracks(DataWrapper.FLAGGED, tracks.get(0).getTrack().getBundleId(), tracks);
                if (currentWrapper.equals(flaggedWrapper)) {
                    setCurrentTracklist(tracks);
                }
                break;

            case AsyncTaskCompleteListener.ADD_FLAGGED_BUNDLE: //item was flagged
                isDoingNetworkAction = false;

                Toast.makeText(activity, "Added to Flagged", Toast.LENGTH_SHORT).show();
                break;

            case AsyncTaskCompleteListener.ADD_FLAGGED_TRACK: //item was flagged
                isDoingNetworkAction = false;

                Toast.makeText(activity, "Added to Flagged", Toast.LENGTH_SHORT).show();
                break;

            case AsyncTaskCompleteListener.GET_PLAYLIST: //got playlist bundles
                isDoingNetworkAction = false;

                playlistDataChanged = false;
                // The server playlist feeds both the drop pane and the playlist rows, one row per
                // track.
                getMainActivity().playlistDropPane.setPlaylistItems((ArrayList<PMPETrack>) result);
                setBundleWrappersAsTracks(DataWrapper.PLAYLIST, (ArrayList<PMPETrack>) result);

                updateFragments(DataManager.UPDATE_BUNDLES);
                break;

            case AsyncTaskCompleteListener.REMOVE_FLAGGED_BUNDLE: //bundles were deleted from flagged
                isDoingNetworkAction = false;

                Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show();
                downloadFlaggedBundles();
                break;

            case AsyncTaskCompleteListener.REMOVE_PLAYLIST_TRACK: //bundles were deleted from playlist
                isDoingNetworkAction = false;

                Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show();
                downloadPlaylistBundles();
                break;

            // An add's resort is followed by a reload as well, so the drop pane and the list hold
            // the server's playlist again.
            case AsyncTaskCompleteListener.RESORT_PLAYLIST: //playlist was resorted
                downloadPlaylistBundles();
                break;

            case AsyncTaskCompleteListener.ADD_PLAYLIST_BUNDLE: //item was added to playlist
                isDoingNetworkAction = false;

                Toast.makeText(activity, "Added to Playlist", Toast.LENGTH_SHORT).show();
                break;

            case AsyncTaskCompleteListener.ADD_PLAYLIST_TRACK: //item was added to playlist
                isDoingNetworkAction = false;

                Toast.makeText(activity, "Added to Playlist", Toast.LENGTH_SHORT).show();
                break;

            case AsyncTaskCompleteListener.LOGOUT_TASK: //logged out
                finishLogout();
                break;

            case AsyncTaskCompleteListener.SEND_FEEDBACK: //feedback was sent
                Toast.makeText(activity, "Feedback Sent", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onTaskError(final String msg, Exception exception, Object data) {
        //release the network action flag
        isDoingNetworkAction = false;

        exception.printStackTrace();

        getMainActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ErrorAlert.getInstance().showAlert("Ooops", "Error :\n" + msg);

                updateFragments(DataManager.UPDATE_BUNDLES);
            }

        });
    }

    /**
     * Clears the stored session passcode, opens the login screen without keeping it in history and
     * closes this activity.
     */
    public void finishLogout() {
        //update the shared pref to clear it.
        TBUtil.getInstance().setSharedPreference("sessionPasscode", "");

        Intent myIntent = new Intent(activity, LoginActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(myIntent);
        activity.finish();
    }

    public void addUpdatableFragment(PMPEFragment f) {
        if (!updateFragmentList.contains(f)) {
            updateFragmentList.add(f);
        }
    }

    public void removeUpdatableFragment(PMPEFragment f) {
        updateFragmentList.remove(f);
    }

    /**
     * Calls each registered fragment in registration order; a fragment must not register or
     * unregister from inside updateUI, since the list is being iterated and the iteration would
     * throw.
     */
    public void updateFragments(int type) {
        for (PMPEFragment f : updateFragmentList) {
            f.updateUI(type);
        }
    }

    public MPEStreamManager getStreamManager() {
        return this.streamManager;
    }

    public DownloadManager getDownloadManager() {
        return this.downloadManager;
    }

    /**
     * @return the activity
     */
    public MainActivity getMainActivity() {
        return activity;
    }
}
