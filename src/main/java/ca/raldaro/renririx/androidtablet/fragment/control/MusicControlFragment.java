/*
 * Wires the play, pause, next and previous buttons to the data manager's shared stream manager. On
 * activity creation, the fragment hands itself to the stream manager and attaches a listener to
 * each button. Only the play and pause buttons are kept as fields, because updateControl switches
 * which one is visible. That method can be called at any time, so it checks for a view and for
 * each button.
 */
package ca.raldaro.renririx.androidtablet.fragment.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.fragment.PMPEFragment;
import ca.raldaro.renririx.androidtablet.utils.MPEStreamManager;

import com.renririx.androidtablet.R;

public class MusicControlFragment extends PMPEFragment {
    private MPEStreamManager streamManager;
    private Button playButton;
    private Button pauseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.music_control_fragment, container,
                false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDataManager().addUpdatableFragment(this);

        streamManager = getDataManager().getStreamManager();
        // Passes this fragment to the stream manager so that it can be reached later through that
        // object.
        streamManager.setMusicControlFragment(this);

        playButton = (Button) getView().findViewById(R.id.music_control_button_play);
        // Play and pause both call togglePlay; updateControl decides which of the two the user can
        // see.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                streamManager.togglePlay();
            }
        });

        pauseButton = (Button) getView().findViewById(R.id.music_control_button_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                streamManager.togglePlay();
            }
        });

        // Next and previous are local variables because only their listeners need them after
        // setup.
        Button nextButton = (Button) getView().findViewById(R.id.music_control_button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                streamManager.playNext();
            }
        });

        Button prevButton = (Button) getView().findViewById(R.id.music_control_button_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                streamManager.playPrev();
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
            // Returns when the fragment is detached; otherwise the update has no effect.
            if (!isAdded()) return;
        }
    }

    /**
     * When isPlaying is true, pause is shown and play is GONE; when false, the reverse. The null
     * checks let calls arriving before onActivityCreated or after the view is destroyed do
     * nothing.
     */
    public void updateControl(boolean isPlaying) {
        if(getView() != null) {
            if (isPlaying) {
                if(playButton != null) playButton.setVisibility(View.GONE);
                if(pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                if (playButton != null) playButton.setVisibility(View.VISIBLE);
                if(pauseButton != null) pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
