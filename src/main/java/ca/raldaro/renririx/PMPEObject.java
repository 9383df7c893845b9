/*
 * Base class that keeps an object's fields in a Hashtable by key; subclasses read and write them
 * through getObject and setObject.
 */
package ca.raldaro.renririx;

import java.util.Hashtable;

public class PMPEObject {

	protected Hashtable properties;

	public PMPEObject() {
		properties = new Hashtable();
	}
	
	public PMPEObject (Hashtable properties) {
		this.properties = properties;
	}
	
	protected Object getObject(String key) {
		return (properties.containsKey(key) ? properties.get(key) : null);
	}
	
	/**
	 * Hashtable.put throws NullPointerException on a null value.
	 */
	protected void setObject (String key, Object object) {
		properties.put(key, object);
	}
}
