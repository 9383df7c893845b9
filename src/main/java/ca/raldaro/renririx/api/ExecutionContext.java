/*
 * Holds the string settings API calls need, such as base URL, session credentials, machine hash
 * and user agents, plus a second table of pluggable connection, XML and JSON adapter objects. Each
 * typed getter and setter wraps getValue/setValue or getAdapter/setAdapter with a fixed key.
 * getRenriRixUserAgent combines several of the string settings into one agent string.
 */
package ca.raldaro.renririx.api;

import ca.raldaro.renririx.Utils;
import ca.raldaro.renririx.adapter.ConnectionAdapter;
import ca.raldaro.renririx.adapter.JSONAdapter;
import ca.raldaro.renririx.adapter.XMLDocumentAdapter;

import java.util.Hashtable;

public class ExecutionContext
{
	public static final String BASE_URL_KEY		 		= "baseUrl";
	public static final String SESSION_ID_KEY			= "sessionId";
	public static final String SESSION_PASSWORD_KEY		= "sessionPassword";
	public static final String MACHINE_HASH_KEY			= "machineHash";
	public static final String LANGUAGE_KEY				= "language";
	public static final String THEME_KEY				= "theme";
	public static final String PLATFORM_KEY				= "platform";
	public static final String VERSION_KEY				= "version";
	public static final String IP_ADDRESS_KEY			= "ipAddress";
	public static final String USER_AGENT_KEY			= "userAgent";
	public static final String OS_KEY					= "operatingsystem";
	public static final String ANDROID_USER_AGENT_KEY	= "androidUserAgent";

	/**
	 * Values here are always Strings, which getValue relies on when casting; Hashtable rejects
	 * null, so passing null to any string setter throws NullPointerException.
	 */
	private Hashtable context;
	/**
	 * Adapters live under fixed keys shared only by each getter and its setter; the getter for an
	 * adapter never set returns null.
	 */
	private Hashtable adapters;

	public ExecutionContext()
	{
		context	  = new Hashtable();
		adapters	= new Hashtable();

		// Seeding every key with an empty string means getters return "" rather than null before
		// anything is set, which getRenriRixUserAgent depends on.
		context.put( BASE_URL_KEY,			 "" );
		context.put( SESSION_ID_KEY,		 "" );
		context.put( SESSION_PASSWORD_KEY,	 "" );
		context.put( MACHINE_HASH_KEY,		 "" );
		context.put( LANGUAGE_KEY,		 "" );
		context.put( THEME_KEY,				 "" );
		context.put( PLATFORM_KEY,	 	 "" );
		context.put( VERSION_KEY,	 	 "" );
		context.put( IP_ADDRESS_KEY,	 	 "" );
		context.put( USER_AGENT_KEY,	 	 "" );
		context.put( OS_KEY,	 			 "" );
		context.put( ANDROID_USER_AGENT_KEY, "" );
	}

	/**
	 * Package-private, so outside this package settings are reached only through the named
	 * accessors.
	 */
	String getValue( final String key )
	{
		return ( String )context.get( key );
	}

	void setValue( final String key, final String value )
	{
		context.put( key, value );
	}

	Object getAdapter( final String key )
	{
		return adapters.get( key );
	}

	void setAdapter( final String key, final Object value )
	{
		adapters.put( key, value );
	}

	public String getOS()
	{
		return getValue(OS_KEY);
	}

	public void setOS(String operatingSystem)
	{
		setValue(OS_KEY, operatingSystem);
	}

	public String getAndroidUserAgent()
	{
		return getValue(ANDROID_USER_AGENT_KEY);
	}

	public void setAndroidUserAgent(String androidUserAgent)
	{
		setValue(ANDROID_USER_AGENT_KEY, androidUserAgent);
	}

	public String getBaseUrl()
	{
		return getValue( BASE_URL_KEY );
	}

	public void setBaseUrl(final String baseUrl)
	{
		setValue( BASE_URL_KEY, baseUrl );
	}

	public String getSessionId()
	{
		return getValue( SESSION_ID_KEY );
	}

	public void setSessionId(final String sessionId)
	{
		setValue( SESSION_ID_KEY, sessionId );
	}

	public String getSessionPassword()
	{
		return getValue( SESSION_PASSWORD_KEY );
	}

	public void setSessionPassword(final String sessionPassword)
	{
		setValue( SESSION_PASSWORD_KEY, sessionPassword );
	}

	public String getMachineHash()
	{
		return getValue( MACHINE_HASH_KEY );
	}

	public void setMachineHash(final String machineHash)
	{
		setValue( MACHINE_HASH_KEY, machineHash );
	}

	public String getLanguage()
	{
		return getValue( LANGUAGE_KEY );
	}

	public void setLanguage(final String language)
	{
		setValue( LANGUAGE_KEY, language );
	}

	public String getTheme()
	{
		return getValue( THEME_KEY );
	}

	public void setTheme(final String theme)
	{
		setValue( THEME_KEY, theme );
	}

	public String getPlatform()
	{
		return getValue( PLATFORM_KEY );
	}

	public void setPlatform(final String platform)
	{
		setValue( PLATFORM_KEY, platform );
	}

	public String getVersion()
	{
		return getValue( VERSION_KEY );
	}

	public void setVersion(final String version)
	{
		setValue( VERSION_KEY, version );
	}

	public String getIPAddress()
	{
		return getValue( IP_ADDRESS_KEY );
	}

	public void setIPAddress(final String ipAddress)
	{
		setValue( IP_ADDRESS_KEY, ipAddress );
	}

	public String getUserAgent()
	{
		return getValue( USER_AGENT_KEY );
	}

	public void setUserAgent(final String userAgent)
	{
		setValue( USER_AGENT_KEY, userAgent );
	}

	/**
	 * A non-empty Android user agent wins; otherwise builds e.g. "RenriRixPlayer <version>
	 * (<machineHash>) [ <userAgent> ]".
	 */
	public String getRenriRixUserAgent()
	{
		String userAgent;

		// Putting the literal first would tolerate null, though the seeded values keep this
		// non-null; a non-empty Android user agent is returned unchanged.
		if (!"".equals(getAndroidUserAgent()))
		{
			userAgent = getAndroidUserAgent();
		}
		else
		{
			// Otherwise, with machine hash "abc" and user agent "Mozilla", the result is
			// "RenriRixPlayer " plus the formatted version plus " (abc) [ Mozilla ]"; unset parts
			// stay empty, e.g. "() " when no machine hash is set.
			final StringBuffer sb = new StringBuffer();

			sb.append( "RenriRixPlayer " );
			sb.append( Utils.formatVersion( getVersion() ) ).append( " " );
			sb.append( "(" ).append( getMachineHash() ).append( ") " );
			sb.append( "[ " ).append( getUserAgent() ).append( " ]" );

			userAgent = sb.toString();
		}

		return userAgent;
	}

	public ConnectionAdapter getConnectionAdapter()
	{
		// Returns null until setConnectionAdapter has stored an adapter.
		return ( ConnectionAdapter )getAdapter( "connection.adapter.class" );
	}

	public void setConnectionAdapter( final ConnectionAdapter connectionAdapter )
	{
		setAdapter( "connection.adapter.class", connectionAdapter );
	}

	public XMLDocumentAdapter getXMLDocumentAdapter()
	{
		return ( XMLDocumentAdapter )getAdapter( "xml.document.adapter.class" );
	}

	public void setXMLDocumentAdapter( final XMLDocumentAdapter xmlDocumentAdapter )
	{
		setAdapter( "xml.document.adapter.class", xmlDocumentAdapter );
	}

	public JSONAdapter getJSONAdapter()
	{
		return ( JSONAdapter )getAdapter( "json.adapter.class" );
	}

	public void setJSONAdapter( final JSONAdapter jsonAdapter )
	{
		setAdapter( "json.adapter.class", jsonAdapter );
	}
}
