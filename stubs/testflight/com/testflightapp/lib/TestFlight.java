package com.testflightapp.lib;

import android.app.Application;

/**
 * Stand-in for the TestFlight beta-testing SDK, which can't be had: the app calls takeOff at
 * start, and this does nothing.
 */
public class TestFlight {

	/**
	 * The token is ignored here, unlike the real SDK, which starts with it.
	 */
	public static void takeOff(Application application, String token) {
	}
}
