package ca.raldaro.renririx.androidtablet.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a bundle's image and hands the decoded bitmap to its wrapper, which also keeps a copy on
 * the SD card.
 */
public class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

	private PMPEBundleWrapper wrapper;

	public DownloadImageAsyncTask(PMPEBundleWrapper wrapper) {
		super();
		this.wrapper = wrapper;
	}

	/**
	 * params[0] is the image URL. Any failure, including an undecodable image (decodeStream gives
	 * null), yields null.
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			InputStream in = new URL(params[0]).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs on the UI thread; a failed download still reaches the wrapper, with a null bitmap.
	 */
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		wrapper.setIcons(bitmap, true);
	}
}
