package ca.raldaro.renririx.androidtablet;

import android.app.Application;

import com.testflightapp.lib.TestFlight;

/**
 * Application.onCreate runs before any activity starts, so TestFlight takes off before anything
 * else can call it.
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Needed before any call to TestFlight
		TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
	}

}
