/*
 * Bundle of tracks whose fields live in the inherited property Hashtable under column-like keys,
 * with typed getters and setters over them. Export links are the one derived value: a one-track
 * bundle wraps its single export link, while larger bundles ask the PlayMPE API once for the list
 * behind that link and cache the result.
 */
package ca.raldaro.renririx;

import ca.raldaro.renririx.api.API;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.Vector;

public class PMPEBundle extends PMPEObject {

	/**
	 * Cache for getExportLinks; setExportLinks can fill it ahead of time so no API call is made.
	 */
	private Vector exportLinks;
    static Class cachedClass;
	private static final String TAG;
    static {
    	// Resolves this class by name once and uses its full name as the logging tag; a failed
    	// lookup aborts class loading with NoClassDefFoundError.
    	Class c = cachedClass;
        if (c == null) {
			try {
			  c = Class.forName("ca.raldaro.renririx.PMPEBundle");
			} catch (ClassNotFoundException e) {
			  throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
			cachedClass = c;
		}
        TAG = c.getName();
    }
	
	public String getBundleId() {
		return (String) getObject("bundle_id");
	}

	public void setBundleId(String bundleId) {
		setObject("bundle_id", bundleId);
	}

	public String getTitle() {
		return (String) getObject("bundle_title");
	}

	public void setTitle(String title) {
		setObject("bundle_title", title);
	}

	public String getArtist() {
		return (String) getObject("bundle_artist");
	}

	public void setArtist(String artist) {
		setObject("bundle_artist", artist);
	}

	public String getExportLink() {
		return (String) getObject("export_link");
	}

	public void setExportLink(String exportLink) {
		setObject("export_link", exportLink);
	}

	/**
	 * Stored as an Integer; getExportLinks unboxes it, so track_count must be set before that
	 * call.
	 */
	public Integer getTrackCount() {
		return (Integer) getObject("track_count");
	}

	public void setTrackCount(Integer trackCount) {
		setObject("track_count", trackCount);
	}

	public String getLabel() {
		return (String) getObject("labels");
	}

	public void setLabel(String label) {
		setObject("labels", label);
	}

	public String getTotalTime() {
		return (String) getObject("total_time");
	}

	public void setTotalTime(String totalTime) {
		setObject("total_time", totalTime);
	}

	public String getAvailableDate() {
		return (String) getObject("available_date");
	}

	public void setAvailableDate(String availableDate) {
		setObject("available_date", availableDate);
	}

	public String getDownloadDRM() {
		return (String) getObject("download_drm");
	}

	public void setDownloadDRM(String downloadDRM) {
		setObject("download_drm", downloadDRM);
	}

	public String getExportDRM() {
		return (String) getObject("export_drm");
	}

	public void setExportDRM(String exportDRM) {
		setObject("export_drm", exportDRM);
	}

	public String getPreviewDRM() {
		return (String) getObject("preview_drm");
	}

	public void setPreviewDRM(String previewDRM) {
		setObject("preview_drm", previewDRM);
	}
	
	public String getFlaggedNotes() {
		return (String) getObject("flagged_notes");
	}

	public void setFlaggedNotes(String flaggedNotes) {
		setObject("flagged_notes", flaggedNotes);
	}
	
	public String getFlaggedId() {
		return (String) getObject("flagged_id");
	}

	public void setFlaggedId(String flaggedId) {
		setObject("flagged_id", flaggedId);
	}
	
	public String getImageURL() {
		return (String) getObject("image_url");
	}
	
	public void setImageURL(String imageUrl) {
		setObject("image_url", imageUrl);
	}
	
	/**
	 * Requires a track count; a null count throws NullPointerException on the unboxing below.
	 */
	public Vector getExportLinks() {
		Integer trackCount = getTrackCount();
		
		// A single-track bundle needs no API call: a fresh one-element Vector replaces any cached
		// list on each call.
		if (trackCount.intValue() == 1) {
			exportLinks = new Vector();
			exportLinks.addElement(getExportLink());
			return exportLinks;
		}
		
		// Fetched only once; later calls return the cached Vector.
		if (exportLinks == null) {
			API api = PlayMPEAPI.getInstance();
			try {
				exportLinks = api.getExportLinks(getExportLink());
			} catch (APIException e) {
				// The failure is only logged, so the method returns null when nothing was cached
				// before.
				PMPELogger.getInstance().info(TAG, e);
			}
		}
		return exportLinks;
	}
	
	public void setExportLinks(Vector exportLinks) {
		this.exportLinks = exportLinks;
	}
	
	/**
	 * Example: "Bundle: 12, Artist, Title"; unset fields print as null.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("Bundle: ").append(getBundleId());
		buf.append(", ").append(getArtist()).append(", ").append(getTitle());
		return buf.toString();
	}

}
