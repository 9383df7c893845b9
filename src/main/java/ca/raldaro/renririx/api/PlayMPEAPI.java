/*
 * Lazily builds and hands out the one API implementation the app uses, and lets callers install an
 * ExecutionContext on it.
 */
package ca.raldaro.renririx.api;

import ca.raldaro.renririx.Environment;

/**
 * Creates the single API implementation named by the environment entry "renririx.api.class" via
 * reflection.
 */
public class PlayMPEAPI
{

	private static API INSTANCE = null;

	/**
	 * Synchronized on the class, so concurrent first calls create only one instance; a failed
	 * creation leaves INSTANCE null and the next call tries again.
	 */
	public synchronized static API getInstance()
	{
		if ( INSTANCE == null )
		{
			final String clazz = ( String )Environment.getInstance().get( Environment.RENRIRIX_API_CLASS );
			if ( clazz != null )
			{
				try
				{
					INSTANCE = ( API )Class.forName( clazz ).newInstance();
				}
				catch ( InstantiationException e )
				{
					throw new APIRuntimeException( e.toString() );
				}
				catch ( IllegalAccessException e )
				{
					throw new APIRuntimeException( e.toString() );
				}
				catch ( ClassNotFoundException e )
				{
					throw new APIRuntimeException( e.toString() );
				}
			}
			else
			{
				throw new APIRuntimeException( "No system property: renririx.api.class" );
			}
		}

		return INSTANCE;
	}

	public synchronized static void setExecutionContext(ExecutionContext context)
	{
		API api = getInstance();
		api.setExecutionContext(context);
	}
}
