/*
 * Process-wide key/value store of settings that the singletons read when first created, such as
 * which adapter class to load. Values must be in place before those singletons are built, since
 * each reads its setting once.
 */
package ca.raldaro.renririx;

import java.util.Enumeration;
import java.util.Hashtable;

public class Environment {

	/**
	 * Keys under which adapter class names and database options are stored.
	 */
	public static final String LOGGING_ADAPTER_CLASS = "logging.adapter.class";
	public static final String CONNECTION_ADAPTER_CLASS = "connection.adapter.class";
	public static final String XML_DOCUMENT_ADAPTER_CLASS = "xml.document.adapter.class";
	public static final String DATABASE_ADAPTER_CLASS = "renririx.database.class";
	public static final String DATABASE_INIT_OPTIONS = "renririx.database.init.options";
	public static final String MATH_ADAPTER_CLASS = "renririx.math.class";
	public static final String JSON_ADAPTER_CLASS = "json.adapter.class";
	public static final String RENRIRIX_API_CLASS = "renririx.api.class";

	private static Environment INSTANCE;
	/**
	 * Hashtable rejects null keys and values, so put and updateProperties throw
	 * NullPointerException on either.
	 */
	private Hashtable properties;

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls share one object.
	 */
	public static synchronized Environment getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Environment();
		}
		return INSTANCE;
	}

	private Environment() {
		properties = new Hashtable();
	}

	public Object get(String key) {
		return properties.get(key);
	}

	public void put(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Merges into the existing settings: keys in env overwrite, keys absent from env are kept.
	 */
	public void updateProperties(Hashtable env) {
		Enumeration e = env.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = env.get(key);
			properties.put(key, value);
		}
	}

}
