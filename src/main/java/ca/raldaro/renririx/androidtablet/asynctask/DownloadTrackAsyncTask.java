/*
 * Downloads one track file into a Play_MPE folder under the public Music directory, reports
 * progress to a DownloadBundle and, on success, stores the local path in the track. doInBackground
 * reads the length and file name from the response headers and adds the length to the bundle
 * total. It then copies the body in 1024-byte chunks, publishing each chunk's size.
 * onProgressUpdate runs on the UI thread and updates per-track and bundle progress. onPostExecute
 * sets the file path and notifies the DownloadManager with this task, from which getTrack and
 * getDownloadBundle are readable.
 */
package ca.raldaro.renririx.androidtablet.asynctask;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.data.DownloadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTrackAsyncTask extends AsyncTask<String,Integer,String> {

	private PMPETrack track;
	private DownloadManager listener;
	public int trackPosition;
	/**
	 * These hold this track's advertised length and the bytes read so far. getContentLength gives
	 * -1 when the length is unknown, and that -1 is also added to the bundle total.
	 */
	private float totalDLSize,  dlSofar;
	private DownloadManager.DownloadBundle dBundle;
	
	public DownloadTrackAsyncTask(DownloadManager listener,PMPETrack track,DownloadManager.DownloadBundle bundle,int position)
	{
		this.track=track;
		this.listener=listener;
		dBundle=bundle;
		trackPosition=position;
	}	
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	
	@Override
	protected String doInBackground(String... param) {
			
		String filePath="";
		try
		{
			URL url=new URL(param[0]);
			URLConnection ucon=url.openConnection();
			ucon.connect();
			totalDLSize=ucon.getContentLength();
			dBundle.addToTotalSize((int)totalDLSize);
			String filename=ucon.getHeaderField("Content-disposition");
			// The name is taken between the first and last double quote of the header, so
			// attachment; filename="song.mp3" gives song.mp3. A missing header leaves filename
			// null, and the resulting exception is caught below.
			filename=filename.substring(filename.indexOf("\"")+1,filename.lastIndexOf("\""));
			System.out.println(filename);
			
			// The file is read from the response that gave its length and name.
			InputStream is=new BufferedInputStream(ucon.getInputStream());
			int bufferSize=1024;
			byte[]data=new byte[bufferSize];
			int readlen;
			File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			File RENRIRIXDir=new File(sdcard+File.separator+"Play_MPE");
			RENRIRIXDir.mkdirs();
			
			File file=new File(RENRIRIXDir,filename);
			// The canonical path must lie inside the folder, so a name such as ../x.mp3 is
			// rejected with an IOException and nothing is written.
			if(!file.getCanonicalPath().startsWith(RENRIRIXDir.getCanonicalPath()+File.separator))
			{
				is.close();
				throw new IOException("Invalid file name: "+filename);
			}
			filePath=file.getPath();
			OutputStream output=new FileOutputStream(file);
			while((readlen=is.read(data))!=-1)
			{
				// This is a running total for this track, read in onProgressUpdate. For example, a
				// 3000-byte file read in chunks of 1024, 1024 and 952 reaches 3000.
				dlSofar+=readlen;
			   
				// the bundle progress is advanced by the size of each chunk
				publishProgress(readlen);
			
				output.write(data,0,readlen);
			}
		
				output.flush();
				output.close();
				is.close();
				
		}
		catch(Exception e)
		{
			// Any failure, including a bad or missing file name, goes to the listener together
			// with this task. Null is then returned, so onPostExecute sets no path and sends no
			// completion.
			listener.onTaskError("Error while downloading track", e,this);
			return null;
		}
		
		return filePath;
	}
	
	public DownloadManager.DownloadBundle getDownloadBundle()
	{
		return dBundle;
	}
	
	public PMPETrack getTrack()
	{
		return track;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// Track progress is keyed by track ID and uses the running totals, while the bundle is
		// advanced by the chunk size passed to publishProgress.
		dBundle.updateTrackProgress(track.getTrackId(),dlSofar, totalDLSize);
		dBundle.updateBundleProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result)
	{
		Log.v("DownloadTrackAsyncTask.onPostExecute()","result = "+result);
		if(result!=null)
		{
		track.setFilePath(result);
		listener.onTaskComplete(AsyncTaskCompleteListener.DOWNLOAD_TRACK, this);
		}
	}
	
}
