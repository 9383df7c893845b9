package ca.raldaro.renririx.androidtablet.data;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import ca.raldaro.renririx.DatabaseException;
import ca.raldaro.renririx.DatabaseRuntimeException;
import ca.raldaro.renririx.PMPEDatabase;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.PMPETrackList;
import ca.raldaro.renririx.androidtablet.MainActivity;
import ca.raldaro.renririx.androidtablet.asynctask.AddRecentActivityAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.AsyncTaskCompleteListener;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadFlaggedTrackListAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadTrackAsyncTask;
import ca.raldaro.renririx.androidtablet.asynctask.DownloadTrackListAsyncTask;
import ca.raldaro.renririx.androidtablet.utils.ErrorAlert;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Queues track downloads per bundle and runs at most MAX_DOWNLOADS_AT_ONCE at a time. It also
 * reacts to the completion and error callbacks from its async tasks.
 */
public class DownloadManager implements AsyncTaskCompleteListener<Object> {

	private MainActivity activity;
	private DataManager dataManager;
	private ArrayList<DownloadBundle> currentDownloadBundles;
	private int activeDownloads;
	/**
	 * A value of 1 means tracks download one after another. Each finish or error starts the next
	 * queued task.
	 */
	private static final int MAX_DOWNLOADS_AT_ONCE = 1;
	/**
	 * Bytes per megabyte: 1024 * 1024 = 1048576. For example, 5242880 bytes shows as "5mb".
	 */
	private static final float B_TO_MB = 1024 * 1024;

	public DownloadManager(MainActivity activ, DataManager datam) {
		activity = activ;
		dataManager = datam;

		currentDownloadBundles = new ArrayList<DownloadBundle>();

		activeDownloads = 0;
	}

	/**
	 * A bundle must be registered here before downloadBundle or downloadTrack looks it up by id.
	 */
	public void createNewDownloadBundle(PMPEBundleWrapper wrapper) {
		DownloadBundle db = new DownloadBundle(wrapper);
		currentDownloadBundles.add(db);

	}
	
	// download tracks for the current release
	public void downloadReleaseTracks(String bundleId,int position) {

		// check to see if we have the tracks
		ArrayList<PMPETrackWrapper> tracks = dataManager.getTracklist(DataManager.DataWrapper.RELEASES,bundleId);
		// An empty cached list means the tracks have not been fetched yet. The async task reports
		// back through onTaskComplete with tag 5.
		if (tracks.size() == 0) {
			// need to fetch tracks
			String[] info = { "Releases", bundleId };

			DownloadTrackListAsyncTask task = new DownloadTrackListAsyncTask(this, dataManager, position);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
		}
		else {
			dataManager.setCurrentTracklist(tracks);
		}

	}

	// download flagged items for the current release
	public void downloadFlaggedTracks(String bundleId, int position) {

		// check to see if we have the tracks
		ArrayList<PMPETrackWrapper> tracks = dataManager.getTracklist(DataManager.DataWrapper.FLAGGED,bundleId);
		// An empty cached list triggers a fetch that reports back through onTaskComplete with tag
		// 19.
		if (tracks.size() == 0) {
			// need to fetch tracks
			DownloadFlaggedTrackListAsyncTask task = new DownloadFlaggedTrackListAsyncTask(this, dataManager, position);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundleId);
		}
		else {
			dataManager.setCurrentTracklist(tracks);
		}

	}

	/**
	 * Marking the bundle for the local playlist must happen before any track finishes, because
	 * determineDownloadCompletion reads the flag then.
	 */
	public void downloadBundle(PMPEBundleWrapper bundleWrapper, boolean addToLocalPlaylist, int position) {

		Log.v("DataManager.downloadBundle()", "tracks.size = " + bundleWrapper.getTracks().size());

		// find the download bundle we are working inside
		DownloadBundle db = findDownloadbundleById(bundleWrapper.getBundle().getBundleId());

		if (addToLocalPlaylist) {
			db.setAddToLocalPlaylist(true);
		}

		// check to see if this bundle has tracks we can download
		if (bundleWrapper.getTracks() == null || bundleWrapper.getTracks().size() == 0) {
			// we have to get the tracks for this bundle
			getBundleTracks(bundleWrapper, position);
		}
		else {
			// download the tracks here
			downloadTrackArray(bundleWrapper.getTracks(), position);
		}

	}
	
	// download tracks array
	public void downloadTrackArray(ArrayList<PMPETrackWrapper> tracks,int position) {
		// download the tracks here
		for (int i = 0; i < tracks.size(); i++) {
			// Each track gets a consecutive position, so tracks starting at position 3 become 3,
			// 4, 5 and so on.
			downloadTrack(tracks.get(i), false, position + i);
		}
	}

	/**
	 * Already-downloaded tracks are skipped. Otherwise the task is queued on its bundle, and it
	 * starts right away only if a download slot is free.
	 */
	public void downloadTrack(PMPETrackWrapper track, boolean addToLocalPlaylist,int position) {


		// Returns false when the library lookup throws, so the download goes ahead in that case.
		if (!isTrackDownloadedAlready(track)) {

			// add a recent activity log
			addRecentActivity(track.getTrack());


			Log.v("DataManager.downloadTrack()", "track = " + track.getTrack().getTitle() + ", track.getBundleTitle = "
					+ track.getTrack().getBundleTitle());

			// find the download bundle we are working inside
			DownloadBundle db = findDownloadbundleById(track.getTrack().getBundleId());

			if (addToLocalPlaylist) {
				db.setAddToLocalPlaylist(true);
			}

			// add the track
			db.addTrackWrapper(track.getTrack().getTrackId(), track);

			// set the visibity of the track
			db.setProgressVisibility(track.getTrack().getTrackId(), View.VISIBLE);

			// download the track async
			DownloadTrackAsyncTask task = new DownloadTrackAsyncTask(this, track.getTrack(), db,position);
			// Queued tasks that don't start here are started later from
			// determineDownloadCompletion or onTaskError, when a running task ends.
			db.addTask(task);

			Log.v("DownloadManager.downloadTrack()", "activeDownloads = " + activeDownloads);

			// limit the number of concurrent downloads
			if (activeDownloads < MAX_DOWNLOADS_AT_ONCE) {
				// This starts the task at the bundle's tasksPosition, which is not necessarily the
				// task just added.
				db.startNextTask();
			}
		}

	}

	// add a recent activity log
	private void addRecentActivity(PMPETrack track) {
		// which playlist are we adding from?
		if (dataManager.getCurrentDataWrapper().equals(dataManager.getDataWrapper(DataManager.DataWrapper.RELEASES))) {
			
			// The recent-activity label depends on which list is current: RELEASES gives
			// "Releases", PLAYLIST gives "Playlist" and FLAGGED gives "Flagged". Any other list
			// logs nothing.
			AddRecentActivityAsyncTask task = new AddRecentActivityAsyncTask();
			task.execute(track.getBundleId(),track.getArtist(),track.getTitle(),"Releases","Downloaded");

		}
		else if (dataManager.getCurrentDataWrapper().equals(dataManager.getDataWrapper(DataManager.DataWrapper.PLAYLIST))) {
			
			AddRecentActivityAsyncTask task = new AddRecentActivityAsyncTask();
			task.execute(track.getBundleId(),track.getArtist(),track.getTitle(),"Playlist","Downloaded");

		}
		else if (dataManager.getCurrentDataWrapper().equals(
				dataManager.getDataWrapper(DataManager.DataWrapper.FLAGGED))) {

			AddRecentActivityAsyncTask task = new AddRecentActivityAsyncTask();
			task.execute(track.getBundleId(),track.getArtist(),track.getTitle(),"Flagged","Downloaded");

		}
	}

	// downloading the tracks just for one item
	private void getBundleTracks(PMPEBundleWrapper bundleWrapper,int position) {

		// which type of tracks to download do we use?
		if (dataManager.getCurrentDataWrapper().equals(dataManager.getDataWrapper(DataManager.DataWrapper.RELEASES))) {
			// Only the RELEASES and FLAGGED lists can fetch missing tracks. For any other current
			// list nothing happens, and the bundle gets no downloads.
			downloadReleaseTracks(bundleWrapper.getBundle().getBundleId(),position);
		}
		else if (dataManager.getCurrentDataWrapper().equals(
				dataManager.getDataWrapper(DataManager.DataWrapper.FLAGGED))) {
			downloadFlaggedTracks(bundleWrapper.getBundle().getBundleId(), position);
		}

	}

	// runs when the task is complete
	// determine what to do with the result
	@Override
	public void onTaskComplete(int tag, Object result) {
		// Tags 5 and 19 carry a track list as the result; tag 24 carries the finished
		// DownloadTrackAsyncTask.
		ArrayList<PMPETrackWrapper> tracks;
		DownloadTrackAsyncTask finishedTask;

		// which request is complete?
		switch (tag) {
		
		// tracklist for this releas complete
		case AsyncTaskCompleteListener.GET_TRACK_LIST_TASK_DOWNLOAD:
			// download tracks
			tracks = (ArrayList) result;

			// save this tracklist for later
			dataManager.setBundleWrapperTracks(DataManager.DataWrapper.RELEASES, tracks.get(0).getTrack().getBundleId(), tracks);

			// The bundle id is taken from the first track, so an empty result list would throw
			// here.
			downloadTrackArray(tracks, tracklistPosition);
			break;
			
		// tracklist for this flagged item complete
		case AsyncTaskCompleteListener.GET_TRACK_LIST_FLAGGED_TASK:
			// download tracks
			tracks = (ArrayList) result;

			// save this tracklist for later
			dataManager.setBundleWrapperTracks(DataManager.DataWrapper.FLAGGED, tracks.get(0).getTrack().getBundleId(), tracks);

			downloadTrackArray(tracks, tracklistPosition);
			break;
			
		// a track has finsihed downloading
		case AsyncTaskCompleteListener.DOWNLOAD_TRACK:

			// Completion bookkeeping runs on the thread that delivers this callback.
			finishedTask = (DownloadTrackAsyncTask) result;
			
			this.determineDownloadCompletion(finishedTask);
			
			break;
		}
	}
	
	// an error occured during one of the tasks
	@Override
	public void onTaskError(String msg, Exception e,Object data) {
		// Error handling mirrors determineDownloadCompletion but skips the library and playlist
		// steps. It runs on the UI thread because it touches views.
		e.printStackTrace();
		final String error = msg;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ErrorAlert.getInstance().showAlert("Ooops", "Error :\n" +error);

				// Only failed track downloads free a slot. Track-list fetch errors just show the
				// alert.
				if (data instanceof DownloadTrackAsyncTask) {

					DownloadTrackAsyncTask finishedTask = (DownloadTrackAsyncTask) data;
					DownloadBundle db = finishedTask.getDownloadBundle();
					db.finishTrackDownload(finishedTask.getTrack().getTrackId());
					db.removeTask(finishedTask);
					
					Log.v("DownloadManager.determineCompletion()", "tasks.size = " + db.getSize());
					
					// check to see if bundle is complete
					if (db.getSize() == 0) {
						// tidy up
						db.finishDownload();
						// Bundles with no tasks left are dropped so the next one in the list can
						// be started.
						currentDownloadBundles.remove(db);
					}
					
					// decide what do do now
					if (activeDownloads > 0)
						activeDownloads--;
					
					Log.v("DownloadManager.onTaskError()", "activeDownloads = " + activeDownloads);

					
					if (activeDownloads < MAX_DOWNLOADS_AT_ONCE) {
						
						// does this bundle still have tasks?
						if (db.getSize() > 0) {
							Log.v("DownloadManager.onTaskError()", "bundle still has tracks, starting next one");

							db.startNextTask();
						}
						else {
							
							// are there any tasks on the list?
							if (currentDownloadBundles.size() > 0) {
								
								Log.v("DownloadManager.onTaskError()", "no tracks left, start next bundle");
								startNextBundle();
							}
							
							
							
						}
					}
					
				}
			}
		});
	}
	
	/**
	 * Records the finished track in the library, optionally in the local playlist, then frees its
	 * slot and starts the next queued task.
	 */
	private void determineDownloadCompletion(DownloadTrackAsyncTask finishedTask) {

		dataManager.addTrackToMyLibrary(finishedTask.getTrack(), finishedTask.getDownloadBundle().getBundleWrapper()
				.getBundle().getBundleId());

		DownloadBundle db = finishedTask.getDownloadBundle();

		// should we add to localplaylist after finish?
		if (db.shouldAddToLocalPlaylist()) {
			// The track wrapper has to be read before finishTrackDownload removes it from the map.
			dataManager.addTrackToLocalPlaylist(db.getTrackWrapper(finishedTask.getTrack().getTrackId()),
					finishedTask.trackPosition);
		}

		// finish download
		db.finishTrackDownload(finishedTask.getTrack().getTrackId());
		
		db.removeTask(finishedTask);
		
		Log.v("DownloadManager.determineCompletion()", "tasks.size = " + db.getSize());
		
		// check to see if bundle is complete
		if (db.getSize() == 0) {
			// tidy up
			db.finishDownload();
			currentDownloadBundles.remove(db);

		}


		// Guarded so the count never drops below zero.
		if (activeDownloads > 0)
			activeDownloads--;
		Log.v("DownloadManager.determineDownloadCompletion()", "activeDownloads = " + activeDownloads);

		// The current bundle takes priority. Only when it is empty does the first remaining bundle
		// get the slot.
		if (activeDownloads < MAX_DOWNLOADS_AT_ONCE) {

			// does this bundle still have tasks?
			if (db.getSize() > 0) {

				Log.v("DownloadManager.onTaskError()", "bundle still has tracks, starting next one");
				db.startNextTask();
			}
			else {
				
				// are there any tasks on the list?
				if (currentDownloadBundles.size() > 0) {
					Log.v("DownloadManager.onTaskError()", "no tracks left, start next bundle");
					startNextBundle();
				}

			}
		}

	}

	/**
	 * Set by the list-fetching tasks and used as the starting position when the fetched tracks are
	 * downloaded.
	 */
	private int tracklistPosition;
	@Override
	public void setTrackListPosition(int pos) {
		tracklistPosition = pos;
		
	}

	private boolean isTrackDownloadedAlready(PMPETrackWrapper track) {

		boolean exists = false;

		try {
			// The match is against the "mylibrary" list for the track's bundle, and a toast is
			// shown when the track is already there.
			PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylibrary",track.getTrack().getBundleId());

			if (list.contains(track.getTrack())) {
				Toast.makeText(activity, "Track \"" + track.getTrack().getTitle() + "\" already downloaded",
						Toast.LENGTH_SHORT).show();
				exists = true;
			}

		} catch (DatabaseRuntimeException e) {
			e.printStackTrace();
		} catch (DatabaseException e) {
			e.printStackTrace();
		}

		return exists;
	}

	/**
	 * Returns the matching bundle. If nothing matches, it returns the last bundle in the list, or
	 * null when the list is empty.
	 */
	private DownloadBundle findDownloadbundleById(String bundleId) {

		DownloadBundle db = null;

		// check to see if we have a download bundle object for this bundle
		for (int i = 0; i < currentDownloadBundles.size(); i++) {

			// grab the download bundle
			db = currentDownloadBundles.get(i);

			// this is the bundle we are working inside
			if (db.getBundleWrapper().getBundle().getBundleId().equals(bundleId)) {

				// Exits with db pointing at the match.
				break;
			}

		}

		return db;

	}

	/**
	 * Starts the next task of the oldest bundle that has one; bundles that a drag left empty are
	 * passed over.
	 */
	private void startNextBundle() {
		for (DownloadBundle next : currentDownloadBundles) {
			if (next.tasksPosition < next.getSize()) {
				next.startNextTask();
				break;
			}
		}
	}

	/**
	 * This class abstracts away the complexity of dealing with a track download
	 * if you want to download multiple tracks within a single bundle and keep
	 * track of the overall progress.
	 */

	public class DownloadBundle {
		/**
		 * Tracks download queue state and combined progress for one bundle.
		 */
		private PMPEBundleWrapper bundleWrapper;
		/**
		 * Keyed by track id. An entry stays here until finishTrackDownload removes it.
		 */
		public HashMap<String, PMPETrackWrapper> trackWrappers;
		private float downloadedSoFar;
		private float totalDownloadSize;
		private ArrayList<DownloadTrackAsyncTask> downloadTasks;
		/**
		 * Index of the next task to start. removeTask decrements it, which keeps it aligned after
		 * the list shifts.
		 */
		private int tasksPosition;
		private boolean addToLocalPlaylist = false;

		public DownloadBundle(PMPEBundleWrapper wrapper) {
			bundleWrapper = wrapper;

			trackWrappers = new HashMap<String, PMPETrackWrapper>();
			downloadedSoFar = 0;
			totalDownloadSize = 0;
			downloadTasks = new ArrayList<DownloadTrackAsyncTask>();
			tasksPosition = 0;
		}

		public void addTrackWrapper(String trackId, PMPETrackWrapper holder) {

			// set the bundle wrapper instance
			bundleWrapper.isDownloadingTrack = true;
			holder.isDownloading = true;
			trackWrappers.put(trackId, holder);
		}

		public void addTask(DownloadTrackAsyncTask task) {
			downloadTasks.add(task);
		}

		public void removeTask(DownloadTrackAsyncTask task) {
			downloadTasks.remove(task);
			// Every removed task had already been started, so the next-start index moves back by
			// one.
			tasksPosition--;
		}

		public int getSize() {
			return downloadTasks.size();
		}

		public void startNextTask() {
			// start the next queued task, if any
			if (tasksPosition < getSize()) {
				Log.v("DownloadBundle.startNextTask()", "activeDownloads = " + activeDownloads);
				DownloadTrackAsyncTask task = downloadTasks.get(tasksPosition);
				// The track's export URL is the task's only argument.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task.getTrack().getExportURL());

				tasksPosition++;
				// Counted here, where every task starts, so one started as another ends holds a slot
				// too.
				activeDownloads++;
			}
		}

		public PMPEBundleWrapper getBundleWrapper() {
			return bundleWrapper;
		}

		public PMPETrackWrapper getTrackWrapper(String key) {
			return trackWrappers.get(key);
		}

		public void setAddToLocalPlaylist(boolean add) {
			addToLocalPlaylist = add;
		}

		public boolean shouldAddToLocalPlaylist() {
			return addToLocalPlaylist;
		}

		/**
		 * Needs a track wrapper already stored through addTrackWrapper for this id, otherwise it
		 * throws.
		 */
		public void setProgressVisibility(String trackid, int vis) {

			// grab the track holder
			PMPETrackWrapper trWrapper = trackWrappers.get(trackid);

			// adjust the progress bars
			trWrapper.downloadProgress.setVisibility(vis);
			trWrapper.downloadText.setVisibility(vis);

			// adjust the progress bar for the bundle
			bundleWrapper.downloadProgress.setVisibility(vis);
			bundleWrapper.downloadText.setVisibility(vis);
		}

		public void addToTotalSize(int size) {
			totalDownloadSize += size;
		}

		public void updateTrackProgress(String id, float downloaded, float total) {

			// A total of 0 gives a non-finite value here. For example, 512 of 2048 bytes gives
			// 25%.
			float prog = downloaded / total;
			prog = prog * 100;
			PMPETrackWrapper trackWrapper = trackWrappers.get(id);
			if (trackWrapper != null) {

				// update the track progress
				trackWrapper.downloadProgress.setProgress((int) prog);

				// update the progress text
				String downloadedText = new DecimalFormat("##.##").format(downloaded / B_TO_MB);
				// The pattern "##.##" keeps at most two decimals, so 1.5 MB shows as "1.5".
				String totalText = new DecimalFormat("##.##").format(total / B_TO_MB);
				trackWrapper.downloadText.setText(downloadedText + "mb/" + totalText + "mb");
			}

		}

		/**
		 * Adds to a running byte total. With 0 total size the percentage is not finite, because
		 * the total only grows through addToTotalSize.
		 */
		public void updateBundleProgress(int size) {
			downloadedSoFar += size;

			float prog = downloadedSoFar / totalDownloadSize;

			prog = prog * 100;

			// update bundle progress
			bundleWrapper.downloadProgress.setProgress((int) prog);

			// update the progress text
			String downloaded = new DecimalFormat("##.##").format(downloadedSoFar / B_TO_MB);
			String total = new DecimalFormat("##.##").format(totalDownloadSize / B_TO_MB);
			bundleWrapper.downloadText.setText(downloaded + "mb/" + total + "mb");
		}

		public void finishTrackDownload(String trackId) {
			PMPETrackWrapper tHolder = trackWrappers.get(trackId);

			// tidy up some variables
			if (tHolder != null) {
				// reset the track's progress views
				tHolder.downloadProgress.setProgress(0);
				tHolder.downloadProgress.setVisibility(View.INVISIBLE);
				tHolder.downloadText.setText("");
				tHolder.downloadText.setVisibility(View.INVISIBLE);

				// update the track wrapper status
				tHolder.isDownloading = false;
			}

			// Removal happens even when no wrapper was found, which keeps the map limited to
			// active tracks.
			trackWrappers.remove(trackId);

		}

		/**
		 * Resets the bundle's views and counters so the same bundle can download again later.
		 */
		public void finishDownload() {
			bundleWrapper.isDownloadingTrack = false;
			bundleWrapper.downloadProgress.setProgress(0);
			bundleWrapper.downloadProgress.setVisibility(View.INVISIBLE);
			bundleWrapper.downloadText.setText("");
			bundleWrapper.downloadText.setVisibility(View.INVISIBLE);

			downloadedSoFar = 0f;
			totalDownloadSize = 0f;

		}
	}

}
