package ca.raldaro.renririx.androidtablet.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows error alerts with an OK button on the activity given to init last; nothing is shown when
 * that activity is gone or finishing.
 */
public class ErrorAlert {

	private static ErrorAlert INSTANCE = new ErrorAlert();
	private Activity activity;

	/**
	 * Only the last activity is kept; a later init replaces it, and init(null) turns alerts off.
	 */
	public static void init(Activity activity) {
		INSTANCE.activity = activity;
	}

	public static ErrorAlert getInstance() {
		return INSTANCE;
	}

	/**
	 * Builds and shows a dialog, so it belongs on the UI thread.
	 */
	public void showAlert(String title, String message) {
		if (activity == null || activity.isFinishing())
			return;

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
