/*
 * Ordered list of PMPEBundle objects filled by addBundle; list() hands back the backing Vector
 * itself, so changes made through it change this list.
 */
package ca.raldaro.renririx;

import java.util.Vector;

public class PMPEBundleList {

	private String name;
	static Class cachedClass;
	private static final String TAG;
	static {
		Class c = cachedClass;
		if (c == null) {
			try {
				c = Class.forName("ca.raldaro.renririx.PMPETrackList");
			} catch (ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
			cachedClass = c;
		}
		TAG = c.getName();
	}

	/**
	 * Created empty in the constructor, so list() never returns null.
	 */
	private Vector bundleList;

	public PMPEBundleList() {
		bundleList = new Vector();
	}

	public void addBundle(PMPEBundle bundle) {
		bundleList.addElement(bundle);
	}
	
	public Vector list() {
		return bundleList;
	}


}
