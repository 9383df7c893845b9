/*
 * Singleton LoggingAdapter that forwards each log call and the on/off switch to a delegate chosen
 * at first use: the class named by logging.adapter.class in Environment, or a built-in console
 * logger when that key is missing or empty. The delegate is fixed once created, so the setting
 * must be in Environment before the first getInstance call. Load failures surface from getInstance
 * as APIRuntimeException.
 */
package ca.raldaro.renririx;

import ca.raldaro.renririx.adapter.LoggingAdapter;
import ca.raldaro.renririx.api.APIRuntimeException;

public class PMPELogger implements LoggingAdapter {

	private static PMPELogger INSTANCE;
	/**
	 * Delegate that receives all forwarded calls.
	 */
	private LoggingAdapter logger;

	public static synchronized PMPELogger getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PMPELogger();
		}
		return INSTANCE;
	}

	private PMPELogger() {
		Environment env = Environment.getInstance();
		String className = (String) env.get(Environment.LOGGING_ADAPTER_CLASS);
		// A missing or empty setting selects the console logger, which is not sent setup.
		if (className == null || className.equals("")) {
			logger = new SystemOutLogger();
		} else {
			try {
				// The class needs a public no-arg constructor; setup is called once right after
				// the adapter is created.
				logger = (LoggingAdapter) Class.forName(className)
						.newInstance();
				logger.setup();
			} catch (InstantiationException e) {
				throw new APIRuntimeException(e.toString());
			} catch (IllegalAccessException e) {
				throw new APIRuntimeException(e.toString());
			} catch (ClassNotFoundException e) {
				throw new APIRuntimeException(e.toString());
			}
		}
	}

	/**
	 * Empty because the constructor already set up the delegate.
	 */
	public void setup() {
	}
	
	public void info(String tag, String msg) {
		logger.info(tag, msg);
	}

	public void info(String tag, Throwable t) {
		logger.info(tag, t);
	}

	public void warning(String tag, String msg) {
		logger.warning(tag, msg);
	}

	public void warning(String tag, Throwable t) {
		logger.warning(tag, t);
	}

	public void error(String tag, String msg) {
		logger.error(tag, msg);
	}

	public void error(String tag, Throwable t) {
		logger.error(tag, t);
	}

	public boolean isLogging() {
		return logger.isLogging();
	}

	public void setLogging(boolean toLog) {
		logger.setLogging(toLog);
	}

	/**
	 * Default console logger: prints "level: tag: message" lines, using toString for throwables.
	 */
	private static class SystemOutLogger implements LoggingAdapter {
		
		/**
		 * Starts on; setLogging(false) silences every method, setup included.
		 */
		private boolean logging = true;
		
		SystemOutLogger() {
		}
		
		public void setup() {
			if (logging) {
				System.out.println("Logging setup");
			}
		}
		
		public void info(String tag, String msg) {
			if (logging) {
				System.out.println(new StringBuffer("info: ").append(tag).append(": ").append(msg).toString());
			}
		}

		public void info(String tag, Throwable t) {
			if (logging) {
				System.out.println(new StringBuffer("info: ").append(tag).append(": ").append(t.toString()).toString());
			}
		}

		public void warning(String tag, String msg) {
			if (logging) {
				System.out.println(new StringBuffer("warning: ").append(tag).append(": ").append(msg).toString());
			}
		}

		public void warning(String tag, Throwable t) {
			if (logging) {
				System.out.println(new StringBuffer("warning: ").append(tag).append(": ").append(t.toString()).toString());
			}
		}

		public void error(String tag, String msg) {
			if (logging) {
				System.out.println(new StringBuffer("error: ").append(tag).append(": ").append(msg).toString());
			}
		}

		public void error(String tag, Throwable t) {
			if (logging) {
				System.out.println(new StringBuffer("error: ").append(tag).append(": ").append(t.toString()).toString());
			}
		}

		public boolean isLogging() {
			return logging;
		}

		public void setLogging(boolean toLog) {
			logging = toLog;
		}

	}

}
