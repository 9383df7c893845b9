/*
 * Plays tracks either as a network stream fed into an AudioTrack or from a local file through a
 * MediaPlayer, and keeps the progress, control and volume fragments in step. currentStreamType,
 * set by processPlayStream or processPlayLocal, picks which player the toggle, volume, reset and
 * next/prev calls act on. For network playback, AudioTrackAsyncTask starts the stream player and
 * drains the shared CircularByteBuffer into the AudioTrack, whose marker and periodic callbacks
 * drive progress and the move to the next track. DataStatusAsyncTask watches for that buffer
 * running dry. For local playback, prepareAsync leads to onPrepared, and a self-reposting Handler
 * message refreshes progress each second; the fragment setters must run before any play call.
 */
package ca.raldaro.renririx.androidtablet.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;
import ca.raldaro.renririx.androidtablet.fragment.control.MusicControlFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.MusicProgressFragment;
import ca.raldaro.renririx.androidtablet.fragment.control.MusicVolumeFragment;

import com.norlazo.CircularByteBuffer;
import com.norlazo.MPEStreamPlayer;

import java.io.IOException;

/**
 * Registered as the AudioTrack's position listener and as the MediaPlayer's prepared and
 * completion listener, so those callbacks land here for whichever player is active.
 */
public class MPEStreamManager implements
        AudioTrack.OnPlaybackPositionUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final String TAG = "MPEStreamManager";

    /**
     * The only message the handler acts on; resetStream and processStopLocal remove pending ones
     * to end the one-second progress loop.
     */
    public static final int MSG_UPDATE_PROGRESS = 0;

    // network stream
    private MPEStreamPlayer mpePlayer;
    /**
     * Built at 44100 Hz, stereo, 16-bit PCM, so one frame is 4 bytes and head positions divided by
     * 44100 give seconds.
     */
    private AudioTrack audioTrack;
    /**
     * Replaced with a new task on every createStreamPlayerIfNeeded, because an AsyncTask can be
     * executed only once.
     */
    private AudioTrackAsyncTask audioTrackThread;

    // local player
    private MediaPlayer localMediaPlayer;

    // check status of data flow
    private DataStatusAsyncTask dataStatusAsyncTask;

    // UI pointer
    private MusicProgressFragment musicProgressFragment;
    private MusicControlFragment musicControlFragment;
    private MusicVolumeFragment musicVolumeFragment;

    // Utils
    private MainActivity mainActivity;
    private DataManager dataManager;

    // local information
    private PMPETrack currentTrack;
    private PMPEBundleWrapper currentWrapper;
    /**
     * Start offset of the current track in seconds; network progress adds played frames to it,
     * since a seeked stream restarts at start_sec.
     */
    private int seekSeconds = 0;
    /**
     * While true, the progress callbacks leave the seek bar alone, so a drag preview or a pending
     * seek is not overwritten; it is cleared once playback starts at the new position.
     */
    private boolean isSeekingLocked = false;
    /**
     * Only meaningful for network playback: set by the writer loop and cleared by the stop
     * methods.
     */
    private boolean currentlyPlaying = false;

    public static final int STREAM_TYPE_NETWORK = 0;
    public static final int STREAM_TYPE_LOCAL = 1;

    /**
     * Stays 0, meaning network, until a play method sets it.
     */
    private int currentStreamType;

    /**
     * Uses the no-argument constructor, so messages run on the looper of the thread that built
     * this manager.
     */
    protected Handler mediaPlayerProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    onMediaPlayerUpdateProgress();
                    break;
            }
        };
    };

    public MPEStreamManager(MainActivity activity, DataManager manager) {
        this.mainActivity = activity;
        this.dataManager = manager;
    }

    /**
     * Both stream objects are rebuilt together if either is missing. The watchdog is started only
     * when absent or cancelled; one that ended by itself has already started its successor in
     * onPostExecute.
     */
    private void createStreamPlayerIfNeeded() {
        if (mpePlayer == null || audioTrack == null) {
            mpePlayer = new MPEStreamPlayer();
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(44100,
                            AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
            audioTrack.setPlaybackPositionUpdateListener(this);
        }
        if (dataStatusAsyncTask == null || dataStatusAsyncTask.isCancelled()) {
            dataStatusAsyncTask = (DataStatusAsyncTask) new DataStatusAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        audioTrackThread = new AudioTrackAsyncTask();
    }

    private void createMediaPlayerIfNeeded() {
        if (localMediaPlayer == null) {
            localMediaPlayer = new MediaPlayer();
            localMediaPlayer.setOnPreparedListener(this);
            localMediaPlayer.setOnCompletionListener(this);
            localMediaPlayer.setWakeMode(mainActivity, PowerManager.PARTIAL_WAKE_LOCK);
        }
    }

    /**
     * Local state comes from the MediaPlayer itself, network state from the flag the writer task
     * keeps; any other case returns false.
     */
    public boolean isCurrentlyPlaying() {
        switch (currentStreamType) {
            case STREAM_TYPE_NETWORK:
                return currentlyPlaying;
            case STREAM_TYPE_LOCAL:
                if (localMediaPlayer != null) {
                    return localMediaPlayer.isPlaying();
                }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // wrapper streaming
    // ------------------------------------------------------------------------

    public void processPlayStream(PMPETrack newTrack, int progress, String strFrom) {
        // Replaces whatever is playing with newTrack starting at progress percent; a null track
        // leaves everything untouched.
        Log.v("processPlayStream()", "called from = " + strFrom);

        if (newTrack != null) {
            boolean isPlaying = true;
            if (audioTrack != null) {
                // A stopped track is started again here, so only a paused one leaves the control
                // paused.
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            }

            // Runs before the new players are built and blocks about 500 ms so the old writer task
            // can see its cancel flag.
            resetStream("processPlayStream");
            createStreamPlayerIfNeeded();
            // Set only after resetStream, so the reset acts on the previous stream type.
            currentStreamType = STREAM_TYPE_NETWORK;
            currentTrack = newTrack;
            String strStreamURL = newTrack.getTrackURL();
            seekSeconds = 0;

            musicProgressFragment.updateInfo(dataManager.getPlayingWrapper(), currentTrack);
            musicControlFragment.updateControl(isPlaying);
            dataManager.updateFragments(DataManager.UPDATE_TRACKS);

            // For a track of "4:10" (250 s) at progress 40, seekSeconds becomes 100 and the URL
            // gets &start_sec=100; the lock holds the bar still until the writer task clears it.
            if (progress > 0) {
                isSeekingLocked = true;
                seekSeconds = (int) (getTimeInSeconds(newTrack) * (progress / 100.0f));
                strStreamURL += "&start_sec=" + seekSeconds;
            } else {
                musicProgressFragment.updateSeekData("00:00", currentTrack.getTotalTime(), 0);
            }

            // Progress 100 means the end of the track, so it moves straight to the next one
            // instead of streaming.
            if (progress == 100) {
                continuePlay();
            } else {
                audioTrackThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strStreamURL);
            }
        }
    }

    /**
     * Local counterpart of processPlayStream. Playback begins in onPrepared, which seeks to
     * seekSeconds, so seekSeconds must be set before prepareAsync. A failed setDataSource is only
     * logged, and nothing is prepared.
     */
    public void processPlayLocal(PMPETrack newTrack, int progress) {
        if (newTrack != null) {
            resetStream("processPlayLocal");
            createMediaPlayerIfNeeded();
            currentStreamType = STREAM_TYPE_LOCAL;
            currentTrack = newTrack;
            seekSeconds = 0;

            musicProgressFragment.updateInfo(dataManager.getPlayingWrapper(), currentTrack);
            musicControlFragment.updateControl(true);
            dataManager.updateFragments(DataManager.UPDATE_TRACKS);

            // Same percent-to-seconds conversion as the network path; onPrepared turns it into
            // milliseconds.
            if (progress > 0) {
                isSeekingLocked = true;
                seekSeconds = (int) (getTimeInSeconds(newTrack) * (progress / 100.0f));
            } else {
                musicProgressFragment.updateSeekData("00:00", currentTrack.getTotalTime(), 0);
            }

            try {
                // resetStream has returned the player to its idle state, which is what allows a
                // new data source here.
                localMediaPlayer.setDataSource(currentTrack.getFilePath());
                localMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Progress 0 is ignored. Clears the lock that setSeek set while dragging, and the refresh also
     * restarts the progress loop if the player is playing.
     */
    public void seekLocal(int progress) {
        if (localMediaPlayer != null && progress > 0) {
            isSeekingLocked = false;
            seekSeconds = (int) (getTimeInSeconds(currentTrack) * (progress / 100.0f));
            localMediaPlayer.seekTo(seekSeconds * 1000);
            onMediaPlayerUpdateProgress();
        }
    }

    /**
     * Acts only on the current stream type. cancel(false) only sets a flag that the writer loop
     * checks, hence the half-second wait on the calling thread.
     */
    public void resetStream(String strFrom) {
        Log.v("MPEStreamManager.resetStream()", "called from = " + strFrom);
        switch (currentStreamType) {
            case STREAM_TYPE_NETWORK:
                if (audioTrackThread != null) {
                    Log.v("MPEStreamManager.resetStream()", "resetting network stream");
                    audioTrackThread.cancel(false);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case STREAM_TYPE_LOCAL:
                if (localMediaPlayer != null) {
                    mediaPlayerProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    // stop then reset keeps the MediaPlayer allocated for reuse, unlike
                    // processStopLocal, which releases it.
                    localMediaPlayer.stop();
                    localMediaPlayer.reset();
                }
                break;
        }
        musicProgressFragment.resetInfo();
    }

    /**
     * Releases and nulls the player, so the next processPlayLocal builds a fresh one with its
     * listeners.
     */
    public void processStopLocal() {
        mediaPlayerProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
        currentlyPlaying = false;
        if (localMediaPlayer != null) {
            localMediaPlayer.stop();
            localMediaPlayer.release();
            localMediaPlayer = null;
        }
    }

    /**
     * Cancels the watchdog and silences the track, but keeps the stream objects for reuse; also
     * called from the writer task's background thread.
     */
    public void processStopStream() {
        Log.i("MPEStreamManager.processStopStream()", "mpePlayer = " + mpePlayer + ", audioTrack = " + audioTrack);
        if (dataStatusAsyncTask != null) {
            dataStatusAsyncTask.cancel(false);
        }
        currentlyPlaying = false;
        if (mpePlayer != null && audioTrack != null) {
            audioTrack.stop();
            audioTrack.flush();
            CircularByteBuffer.getInstance().clear();
        }
    }

    /**
     * Expects "minutes:seconds": "3:05" gives 185. A value without a colon throws
     * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public int getTimeInSeconds(PMPETrack currentTrack) {
        String strTotal[] = currentTrack.getTotalTime().split("[:]");
        int minutes = Integer.parseInt(strTotal[0]);
        int seconds = Integer.parseInt(strTotal[1]);
        return minutes * 60 + seconds;
    }

    /**
     * 125 gives "02:05"; minutes never wrap into hours, so 3725 gives "62:05".
     */
    public String getTimeStringFromSeconds(int time) {
        int min = time / 60;
        int sec = time - min * 60;
        return String.format("%02d:%02d", min, sec);
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        // Fires at the marker the writer task sets one second before the track's end, and moves on
        // to the next track.
        Log.v("onMarkerReached", "track = " + track);
        continuePlay();
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        // Runs every 4410 frames. With seekSeconds 100 and a head position of 441000 frames,
        // secCurrent is 110; for a 250 s track that shows "01:50", "02:20" and 44 percent.
        if (musicProgressFragment != null && !isSeekingLocked && currentTrack != null) {
            // total seconds of this song
            int secTotal = getTimeInSeconds(currentTrack);
            // current index
            int secCurrent = Math.min(secTotal, Math.round((float) seekSeconds + (float) audioTrack.getPlaybackHeadPosition() / 44100));
            int secDelta = secTotal - secCurrent;
            int percent = (int) (((float) secCurrent / (float) secTotal) * 100);

            // drive the update through controller
            musicProgressFragment.updateSeekData(getTimeStringFromSeconds(secCurrent), getTimeStringFromSeconds(secDelta), percent);
        }
    }

    // Media Player callback implementation

    public void onMediaPlayerUpdateProgress() {
        // The loop keeps going only while the player is playing, so a pause ends it and togglePlay
        // restarts it.
        if (musicProgressFragment != null && !isSeekingLocked && currentTrack != null && localMediaPlayer.isPlaying()) {
            int secTotal = getTimeInSeconds(currentTrack);
            // Milliseconds truncated to whole seconds: 65400 ms shows as 65 s.
            int secCurrent = localMediaPlayer.getCurrentPosition() / 1000;
            int secDelta = secTotal - secCurrent;
            int percent = (int) (((float) secCurrent / (float) secTotal) * 100);

            // drive the update through controller
            musicProgressFragment.updateSeekData(getTimeStringFromSeconds(secCurrent), getTimeStringFromSeconds(secDelta), percent);

            // loop msg to update while it is playing
            Message msg = mediaPlayerProgressHandler.obtainMessage(MSG_UPDATE_PROGRESS);
            mediaPlayerProgressHandler.sendMessageDelayed(msg, 1000);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // seekSeconds is 0 for a fresh track, so this is a no-op seek unless a start percent was
        // given.
        player.seekTo(seekSeconds * 1000);
        player.start();
        // Cleared after start so the progress call just below is not skipped.
        isSeekingLocked = false;
        onMediaPlayerUpdateProgress();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i("StreamPlayer", "onCompeleted");
        // Only rebuilds the player if processStopLocal released it; otherwise playNext loads the
        // next file into the same player.
        createMediaPlayerIfNeeded();
        // local player doesn't need to cleanup. call directly to load next song
        playNext();
    }

    // controller set events
    public void setSeek(int progress) {
        // A drag preview only: it locks the bar and shows the target time without seeking.
        // Progress 50 on a 250 s track shows "02:05", "02:05" and 50. seekLocal or a new
        // processPlayStream clears the lock.
        if (musicProgressFragment != null && currentTrack != null) {
            isSeekingLocked = true;

            // total seconds of this song
            int secTotal = getTimeInSeconds(currentTrack);
            // current index
            int secCurrent = (int) (secTotal * (progress / 100.0f));
            int secDelta = secTotal - secCurrent;

            musicProgressFragment.updateSeekData(getTimeStringFromSeconds(secCurrent), getTimeStringFromSeconds(secDelta), (int) (((float) secCurrent / (float) secTotal) * 100));
        }
    }

    public void setVolume(float volume) {
        switch (currentStreamType) {
            case STREAM_TYPE_NETWORK:
                if (audioTrack != null) {
                    audioTrack.setStereoVolume(volume, volume);
                }
                break;
            case STREAM_TYPE_LOCAL:
                if (localMediaPlayer != null) {
                    localMediaPlayer.setVolume(volume, volume);
                }
                break;
        }
    }

    // ------------------------------------------------------------------------
    // btn clicks
    // ------------------------------------------------------------------------

    public void togglePlay() {
        // A stopped network track restarts the current track from the beginning. Pausing the
        // AudioTrack also stalls the writer loop, which spins while the track is paused.
        switch (currentStreamType) {
            case STREAM_TYPE_NETWORK:
                Log.v("togglePlay()", "audioTrack = " + audioTrack);
                if (audioTrack != null) {
                    Log.v("togglePlay()", "playState = " + audioTrack.getPlayState());
                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.pause();
                        musicControlFragment.updateControl(false);
                    } else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                        audioTrack.play();
                        musicControlFragment.updateControl(true);
                    } else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        processPlayStream(currentTrack, 0, "togglePlay");
                    }
                }
                break;
            case STREAM_TYPE_LOCAL:
                Log.v("togglePlay()", "localMediaPlayer = " + localMediaPlayer);
                if (localMediaPlayer != null) {
                    if (localMediaPlayer.isPlaying()) {
                        localMediaPlayer.pause();
                        musicControlFragment.updateControl(false);
                    } else {
                        localMediaPlayer.start();
                        musicControlFragment.updateControl(true);
                        // Resuming has to restart the one-second loop, which ended when the pause
                        // made isPlaying false.
                        onMediaPlayerUpdateProgress();
                    }
                }
                break;
        }
    }

    public void playNext() {
        // After killPlayer clears currentTrack, next and previous do nothing.
        if (currentTrack != null) {
            switch (currentStreamType) {
                case STREAM_TYPE_NETWORK:
                    processPlayStream(dataManager.getNextTrack(currentTrack, true), 0, "playNext - network");
                    break;
                case STREAM_TYPE_LOCAL:
                    processPlayLocal(dataManager.getNextTrack(currentTrack, true), 0);
                    break;
            }
        }
    }

    public void playPrev() {
        if (currentTrack != null) {
            switch (currentStreamType) {
                case STREAM_TYPE_NETWORK:
                    processPlayStream(dataManager.getPrevTrack(currentTrack, true), 0, "playPrev - network");
                    break;
                case STREAM_TYPE_LOCAL:
                    processPlayLocal(dataManager.getPrevTrack(currentTrack, true), 0);
                    break;
            }
        }
    }

    // ------------------------------------------------------------------------
    // seek & prefetch
    // ------------------------------------------------------------------------

    public void continuePlay() {
        // Pins the bar at the end under the lock, then streams the following track from its start.
        // Reached from the end marker, from the watchdog and from a progress of 100.
        Log.i("continuePlay", "start function");
        isSeekingLocked = true;
        musicProgressFragment.updateSeekData(currentTrack.getTotalTime(), "00:00", 100);
        // fetch the next track to continue on
        PMPETrack t = dataManager.getNextTrack(currentTrack, true);
        Log.i("continuePlay", "calling processPlayStream");
        processPlayStream(t, 0, "continuePlay");
    }

    public void cleanAllLoadedTracks() {
        currentTrack = null;
    }

    public void setMusicProgressFragment(MusicProgressFragment musicProgressFragment) {
        this.musicProgressFragment = musicProgressFragment;
    }

    public void setMusicControlFragment(MusicControlFragment musicControlFragment) {
        this.musicControlFragment = musicControlFragment;
    }

    public void setMusicVolumeFragment(MusicVolumeFragment musicVolumeFragment) {
        this.musicVolumeFragment = musicVolumeFragment;
    }

    public PMPETrack getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Stops the current type first, then releases the local player, stops the network track and
     * forgets the track; the stream player is stopped last.
     */
    public void killPlayer() {
        resetStream("killPlayer");
        processStopLocal();
        processStopStream();
        cleanAllLoadedTracks();

        if (mpePlayer != null) {
            mpePlayer.Stop();
        }
    }

    /**
     * Polls every 500 ms. Each poll where the writer is live, playback is on and the buffer has no
     * bytes available adds one; any other poll resets the count. Cancellation ends the loop
     * through onCancelled, so onPostExecute runs only after a stall.
     */
    private class DataStatusAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int nCountNoData = 0;
            while (!isCancelled()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    if (!audioTrackThread.isCancelled() && currentlyPlaying
                            && CircularByteBuffer.getInstance().getInputStream().available() == 0) {
                        nCountNoData++;
                    } else {
                        nCountNoData = 0;
                    }

                    // The sixth empty poll in a row, about three seconds without data, ends the
                    // watch.
                    if (nCountNoData > 5) {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "___________ FAILLLLLURE!! ____________");
            // Runs on the main thread after a stall and skips ahead to the next track.
            continuePlay();

            // The field points at the new task so processStopStream cancels the live watchdog.
            dataStatusAsyncTask = (DataStatusAsyncTask) new DataStatusAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        };

        @Override
        protected void onCancelled() {
            Log.v("DataStatusAsyncTask", "onCancelled()");
            super.onCancelled();
        };

        @Override
        protected void onCancelled(Void result) {
            Log.v("DataStatusAsyncTask", "onCancelled(result)");
            super.onCancelled(result);
        };

    }

    /**
     * Runs on a pool thread. It restarts the stream player at the URL, sets the end marker and
     * progress period, then copies buffer bytes into the AudioTrack until the data ends, the
     * marker is passed or the task is cancelled.
     */
    private class AudioTrackAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                int nSampleRate = 44100;
                String strStreamURL = params[0];
                int timeSec = getTimeInSeconds(currentTrack);

                // Clears the previous position's audio from the player, the track and the shared
                // buffer before the new URL is played.
                mpePlayer.Stop();
                audioTrack.stop();
                audioTrack.flush();
                CircularByteBuffer.getInstance().clear();

                sleep(250);

                mpePlayer.Play(strStreamURL);

                sleep(250);

                // Progress callbacks may update the bar again from here.
                isSeekingLocked = false;

                // apply current volume
                float extVolume = musicVolumeFragment.getVolume();
                audioTrack.setStereoVolume(extVolume, extVolume);

                // head position (in frames) one second before the end of the track
                int endHeadPosition = (timeSec - seekSeconds - 1) * nSampleRate;
                audioTrack.setNotificationMarkerPosition(endHeadPosition);
                // 4410 frames, so onPeriodicNotification runs ten times a second.
                audioTrack.setPositionNotificationPeriod(nSampleRate / 10); // callback for evey 1/10th of sec

                byte[] buf = new byte[8192];
                int cnt = 0;
                boolean bPlayStarted = false;
                int nTotalWrite = 0;

                Log.v("AudioTrackAsyncTask.doInBackground()", "playState = " + audioTrack.getPlayState() + ", iCancelled = " + isCancelled());

                // A read of 0 or less, or a cancel, ends the copy loop.
                while ((cnt = CircularByteBuffer.getInstance().getInputStream().read(buf)) > 0 && !isCancelled()) {
                    currentlyPlaying = true;

                    // allow throttling in case track paused/seeked during read
                    while (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED && !isCancelled()) {
                        sleep(100);
                    }

                    nTotalWrite += cnt;
                    // In stream mode this write blocks until the track has room, which paces the
                    // loop to playback speed.
                    audioTrack.write(buf, 0, cnt);

                    // bPlayStarted keeps the stopped state from before play() from ending the loop
                    // at once; a later stop means someone else stopped the track.
                    if (audioTrack.getPlaybackHeadPosition() >= endHeadPosition
                            || (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED && bPlayStarted)) {
                        break;
                    }

                    NetworkConnectionReceiver conn = NetworkConnectionReceiver.getInstance();
                    if (!conn.isConnected()) {
                        // Only sets the flag; the loop condition exits on its next check.
                        cancel(false);
                    }

                    // 44100 bytes is 11025 frames, about a quarter of a second buffered before
                    // play() is called.
                    if (!bPlayStarted && nTotalWrite > nSampleRate) {
                        // only play the track until it gets a good amount of head start
                        audioTrack.play();
                        bPlayStarted = true;
                    }
                }

                // After the marker is passed nothing is cleaned up here, so the last second keeps
                // playing and onMarkerReached moves to the next track.
                if (isCancelled() || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    // do the cleanup
                    processStopStream();
                }
            } catch (IOException e) {
                e.printStackTrace();
                processStopStream();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            Log.v("AudioTrackAsyncTask", "onCancelled()");
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void result) {
            Log.v("AudioTrackAsyncTask", "onCancelled(result)");
            super.onCancelled(result);
        }

        private void sleep(int nMillis) {
            try {
                Thread.sleep(nMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
