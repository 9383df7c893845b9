/*
 * Links a volume seek bar to the stream manager's volume. Every progress change, whether made by
 * the user or by code, is sent as the fraction of the bar's maximum. getVolume reads the same
 * fraction back from the bar.
 */
package ca.raldaro.renririx.androidtablet.fragment.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import ca.raldaro.renririx.androidtablet.fragment.PMPEFragment;
import ca.raldaro.renririx.androidtablet.utils.MPEStreamManager;

import com.renririx.androidtablet.R;

public class MusicVolumeFragment extends PMPEFragment {
    private MPEStreamManager streamManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.music_volume_fragment, container,
                false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        streamManager = getDataManager().getStreamManager();
        streamManager.setMusicVolumeFragment(this);

        SeekBar volumeBar = (SeekBar) getView().findViewById(R.id.music_control_volume);

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // The float casts avoid integer division, which would give 0 for every position
                // below the maximum. For example, progress 25 of max 100 sets 0.25.
                streamManager.setVolume((float)progress / (float)seekBar.getMax());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    @Override
    public void performListItemClick(int position) {
    }

    @Override
    public void updateUI(int updateType) {
    }

    /**
     * Reads the bar straight from getView(), so it may only be called while the view exists. It
     * uses the same ratio as the listener.
     */
    public float getVolume() {
        SeekBar volumeBar = (SeekBar)getView().findViewById(R.id.music_control_volume);
        return (float)volumeBar.getProgress() / (float)volumeBar.getMax();
    }
}
