/*
 * Tracks network connectivity from connectivity broadcasts: onReceive sets a flag that the stream
 * writer thread reads through the shared instance, and shows a toast when a network is active or
 * an alert when none is. init stores the activity, though onReceive works from the given context.
 */
package ca.raldaro.renririx.androidtablet.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import ca.raldaro.renririx.androidtablet.MainActivity;

public class NetworkConnectionReceiver extends BroadcastReceiver {

    private static final NetworkConnectionReceiver INSTANCE = new NetworkConnectionReceiver();
    private MainActivity mainActivity;
    /**
     * Volatile because onReceive writes it on the main thread while the stream task reads it on a
     * background thread.
     */
    private volatile boolean isConnected;

    public static void init(MainActivity mainActivity) {
        NetworkConnectionReceiver.getInstance().mainActivity = mainActivity;
    }

    public static NetworkConnectionReceiver getInstance() {
        return INSTANCE;
    }
    
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

        // isConnected stays false until this object receives its first broadcast.
        if (activeNetInfo != null) {
            isConnected = true;
            Toast t = Toast.makeText(context, "Active Network Type : " + activeNetInfo.getTypeName(), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();

        } else {
            isConnected = false;
            ErrorAlert.getInstance().showAlert("Warning", "You have lost your network connection!");
        }
    }

}
