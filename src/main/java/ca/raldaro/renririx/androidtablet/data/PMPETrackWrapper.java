/*
 * Holds one PMPETrack together with the DataManager and bundle wrapper it belongs to, plus public
 * per-track flags and five views. The views are built once in the constructor from the
 * DataManager's main activity and are read and written directly by other code.
 */
package ca.raldaro.renririx.androidtablet.data;

import android.widget.ProgressBar;
import android.widget.TextView;

import ca.raldaro.renririx.PMPETrack;

public class PMPETrackWrapper {
    private PMPETrack track;
    private DataManager dataManager;
    private PMPEBundleWrapper bundleWrapper;
    /**
     * Starts false explicitly; isSelectedForEdit and isDownloading also start false, as Java's
     * default for boolean fields.
     */
    public boolean isFlagged = false;
    public boolean isSelectedForEdit;
    public boolean isDownloading;
    public TextView title;
    public TextView artist;
    public TextView duration;
    public ProgressBar downloadProgress;
    public TextView downloadText;

    public PMPETrackWrapper(DataManager dm, PMPETrack tr, PMPEBundleWrapper wrapper) {
        track = tr;
        dataManager = dm;
        bundleWrapper = wrapper;
        // All five views take the DataManager's main activity as their context, so the DataManager
        // must be able to supply that activity when a wrapper is constructed.
        title = new TextView(dm.getMainActivity());
        artist = new TextView(dm.getMainActivity());
        duration = new TextView(dm.getMainActivity());
        downloadProgress = new ProgressBar(dm.getMainActivity());
        downloadText = new TextView(dm.getMainActivity());
    }

    public PMPETrack getTrack() {
        return track;
    }

    /**
     * Only swaps the wrapped track; the views keep whatever text they already show.
     */
    public void setTrack(PMPETrack tr) {
        track = tr;
    }

    public PMPEBundleWrapper getBundleWrapper() {
        return bundleWrapper;
    }
}
