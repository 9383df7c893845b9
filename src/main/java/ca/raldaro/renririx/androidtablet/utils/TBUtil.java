/*
 * Keeps one shared helper that holds an Android Context and uses it to read and write the app's
 * default SharedPreferences and to resolve theme-prefixed drawables. The theme lookups call the
 * string preference getter, so the stored "theme" value picks which drawable ID comes back. A
 * context must be supplied through getInstance(Context) or setContext before any preference or
 * resource method runs, because each of them dereferences it.
 */
package ca.raldaro.renririx.androidtablet.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.PlayMPEAPI;

public class TBUtil
{
	public static TBUtil INSTANCE = null;
	public static final String CURRENT_THEME = "theme";
	public static final String LOGIN_USERNAME = "username";
	public static final String LOGIN_PASSWORD = "password";
	public static final String REMEMBER_ME = "rememberMe";
	public static final String PASSCODE_ENABLED = "passcodeEnable";
	public static final String LOCK_PASSCODE = "passcode";
	public static final String SESSION_PASSCODE = "sessionPasscode";
	private Context context;
	private int fragmentID;
	
	/**
	 * Leaves the context untouched, so a first call here yields an instance that still needs
	 * setContext before use.
	 */
	public static TBUtil getInstance()
	{
		if ( INSTANCE == null )
		{
			INSTANCE = new TBUtil();
		}
		
		return INSTANCE;
	}
	
	public static TBUtil getInstance(Context context)
	{
		if ( INSTANCE == null )
		{
			INSTANCE = new TBUtil();
		}
		// Overwrites the context on every call, so the latest caller's Context serves all later
		// lookups.
		INSTANCE.context = context;
		return INSTANCE;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public int getThemedImageResource(String fileName)
	{
		// Falls back to "dark" when no theme is stored; e.g. fileName "play" with theme "light"
		// looks up the drawable "light_play", and getIdentifier returns 0 if no such drawable
		// exists.
		String currentTheme = getSharedPreference(CURRENT_THEME, "dark");
		final String imageName = currentTheme + "_" + fileName;
	
		return context.getResources().getIdentifier(imageName, "drawable", "ca.raldaro.renririx");
	}
	
	public int getCheckboxTheme()
	{
		String currentTheme = getSharedPreference(CURRENT_THEME, "dark");
		final String imageName = currentTheme + "_checkbox_selector";
	
		return context.getResources().getIdentifier(imageName, "drawable", "ca.raldaro.renririx");
	}

	public void isLoggedIn()
	{
		ExecutionContext ec = PlayMPEAPI.getInstance().getExecutionContext();
		String sessionPassword = ec.getSessionPassword();
		// Only report whether a session password is present, never its value
		System.out.println(sessionPassword != null && sessionPassword.length() > 0);
	}
	
	public void setFragmentID(int id)
	{
		fragmentID = id;
	}
	
	public int getFragmentID()
	{
		return fragmentID;
	}
	
	/************************************************
	* SHARED PREFERENCES
	*************************************************/
	
	public void setSharedPreferenceInt(String key, int value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		
		editor = prefs.edit();
		editor.putInt(key, value);
		// commit writes synchronously before returning, as in every setter and
		// removeSharedPreference here.
		editor.commit();
	}
	
	public void setSharedPreference(String key, String value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		
		editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void setSharedPreference(String key, boolean value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		
		editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public int getSharedPreferenceInt(String key, int defaultVal)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns defaultVal when the key is absent; a value stored under another type makes
		// SharedPreferences throw ClassCastException.
		return prefs.getInt(key, defaultVal);
	}
	
	public String getSharedPreference(String key, String defaultVal)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, defaultVal);
	}
	
	public boolean getSharedPreference(String key, boolean defaultVal)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, defaultVal);
	}
	
	public void removeSharedPreference(String key)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		
		editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}
	
}
