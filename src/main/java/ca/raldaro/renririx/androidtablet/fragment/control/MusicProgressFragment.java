/*
 * Shows the current track's artist, title and icon, the elapsed and remaining time, and a seek
 * bar. User seeks are sent to the stream manager and the data manager. onActivityCreated registers
 * the fragment, gives itself to the stream manager, caches every view and attaches the seek
 * listener. Afterwards, updateInfo, resetInfo and updateSeekData push new values in. Each of these
 * checks getView() and the individual fields, so calls made before setup or after the view is gone
 * change nothing.
 */
package ca.raldaro.renririx.androidtablet.fragment.control;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.androidtablet.fragment.PMPEFragment;
import ca.raldaro.renririx.androidtablet.utils.MPEStreamManager;

import com.renririx.androidtablet.R;

public class MusicProgressFragment extends PMPEFragment {
    private MPEStreamManager streamManager;
    private TextView timePlayed;
    private TextView timeRemaining;
    private TextView artistText;
    private TextView trackText;
    private ImageView icon;
    private SeekBar seekControl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.music_progress_fragment, container,
                false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDataManager().addUpdatableFragment(this);

        streamManager = getDataManager().getStreamManager();
        streamManager.setMusicProgressFragment(this);

        timePlayed = (TextView) getView().findViewById(R.id.music_control_track_time_played);
        timeRemaining = (TextView) getView().findViewById(R.id.music_control_track_time_remaining);
        artistText = (TextView) getView().findViewById(R.id.music_control_artist);
        trackText = (TextView) getView().findViewById(R.id.music_control_track);
        icon = (ImageView) getView().findViewById(R.id.music_control_icon);
        // A placeholder image is shown until updateInfo provides a bundle icon.
        icon.setImageResource(R.drawable.v5_no_image);
        seekControl = (SeekBar) getView().findViewById(R.id.music_control_seek);

        seekControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // updateSeekData's setProgress also fires this callback, with fromUser false. The
                // check keeps those programmatic updates from being sent back to the stream
                // manager.
                if(fromUser) streamManager.setSeek(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, one is added to the progress and the result is capped at 100. For
                // example, 42 sends 43, while 99 and 100 both send 100.
                getDataManager().seekTrack(Math.min(100, seekBar.getProgress()+1));
            }
        });
    }

    @Override
    public void performListItemClick(int position) {
    }

    @Override
    public void updateUI(int updateType) {
        switch (updateType) {
        case DataManager.UPDATE_TRACKS:
            if (!isAdded()) return;
        }
    }

    /**
     * Resets the artist and title to the empty-field string and restores the placeholder image.
     * invalidate then asks for a redraw.
     */
    public void resetInfo() {
        if(getView() != null) {
            String defaultText = getResources().getString(R.string.details_empty_field);
            if(artistText != null) artistText.setText(defaultText);
            if(trackText != null) trackText.setText(defaultText);
            if(icon != null) icon.setImageResource(R.drawable.v5_no_image);
            getView().invalidate();
        }
    }

    /**
     * Does nothing unless both the bundle and the track are non-null, so the previous info stays
     * on screen. Html.fromHtml turns markup or entities in the artist and title into styled text.
     */
    public void updateInfo(PMPEBundleWrapper bundle, PMPETrack track) {
        if(bundle != null && track != null && getView() != null) {
            if(artistText != null) artistText.setText(Html.fromHtml(track.getArtist()));
            if(trackText != null) trackText.setText(Html.fromHtml(track.getTitle()));
            if(icon != null) icon.setImageBitmap(bundle.getIconSmall());
            getView().invalidate();
        }
    }

    /**
     * The time strings arrive already formatted and are shown unchanged. SeekBar.setProgress
     * clamps newSeek to the bar's range from 0 to its maximum.
     */
    public void updateSeekData(String newTimePlayed, String newTimeRemaining, int newSeek) {
        if(getView() != null) {
            if(timePlayed != null) timePlayed.setText(newTimePlayed);
            if(timeRemaining != null) timeRemaining.setText(newTimeRemaining);
            if(seekControl != null) seekControl.setProgress(newSeek);
            getView().invalidate();
        }
    }
}
