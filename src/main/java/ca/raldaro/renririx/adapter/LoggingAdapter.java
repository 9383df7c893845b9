/*
 * Declares error, info and warning logging, each with a tag and either a message or a Throwable,
 * plus a logging on/off switch and a setup step.
 */
package ca.raldaro.renririx.adapter;

public interface LoggingAdapter {

	public void error(String tag, String inMessage);

	public void error(String tag, Throwable inException);
	
	public void info(String tag, String inMessage);

	public void info(String tag, Throwable inException);
	
	public boolean isLogging();

	public void setLogging(boolean value);

	public void setup();

	public void warning(String tag, String inMessage);

	public void warning(String tag, Throwable inException);

}
