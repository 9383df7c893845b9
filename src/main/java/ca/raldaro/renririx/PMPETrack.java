/*
 * Stores a track's fields in the key-value table inherited from PMPEObject, with each getter and
 * setter pair bound to one fixed string key and each getter casting the stored value to String.
 * getExportURLs turns the export URL into a list of download links, and calls the PlayMPE API when
 * that URL names a bundle. getPersistentProperties copies a subset of the non-null fields into a
 * fresh Hashtable. save logs the track id and hands the track to the PMPEDatabase singleton.
 */
package ca.raldaro.renririx;

import ca.raldaro.renririx.api.API;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.util.Hashtable;
import java.util.Vector;

public class PMPETrack extends PMPEObject {

	static Class tagClass;
	
	/** TAG used for PMPELogger. */
	private static final String TAG;
	static {
		if (tagClass == null) {
			try {
				// A ClassNotFoundException here is rethrown as NoClassDefFoundError, which is
				// unchecked and so may be thrown from a static initializer.
				tagClass = Class.forName("ca.raldaro.renririx.PMPETrack");
			} catch ( ClassNotFoundException cnfe ) {
				throw new NoClassDefFoundError( cnfe.getMessage());
			}
		}

		// TAG becomes the fully qualified name ca.raldaro.renririx.PMPETrack and is passed to
		// PMPELogger on each log call in this class.
		TAG = tagClass.getName();
	}
	
	public PMPETrack() {
		super();
	}

	public PMPETrack(Hashtable properties) {
		super(properties);
	}

	/**
	 * Every getter casts to String, so a value of another type stored under the same key would
	 * cause a ClassCastException here.
	 */
	public String getTrackId() {
		return (String)getObject("track_id");
	}

	public void setTrackId(String trackId) {
		setObject("track_id", trackId);
	}

	public String getTitle() {
		return (String)getObject("track_title");
	}

	public void setTitle(String title) {
		setObject("track_title", title);
	}

	public String getArtist() {
		return (String)getObject("track_artist");
	}

	public void setArtist(String artist) {
		setObject("track_artist",artist);
	}

	public String getAlbum() {
		return (String)getObject("album");
	}

	public void setAlbum(String album) {
		setObject("album", album);
	}

	public String getTrackURL() {
		return (String)getObject("track_url");
	}

	public void setTrackURL(String url) {
		setObject("track_url", url);
	}

	/**
	 * The label is kept under the plural key "labels", the same key that getPersistentProperties
	 * writes.
	 */
	public String getTrackLabel() {
		return (String)getObject("labels");
	}

	public void setTrackLabel(String label) {
		setObject("labels", label);
	}

	public String getTrackDescription() {
		return (String)getObject("track_desc");
	}

	public void setTrackDescription(String description) {
		setObject("track_desc", description);
	}

	public String getDownloadDRM() {
		return (String)getObject("download_drm");
	}

	public void setDownloadDRM(String downloadDRM) {
		setObject("download_drm", downloadDRM);
	}

	public String getExportDRM() {
		return (String)getObject("export_drm");
	}

	public void setExportDRM(String exportDRM) {
		setObject("export_drm", exportDRM);
	}

	public String getPreviewDRM() {
		return (String)getObject("preview_drm");
	}

	public void setPreviewDRM(String previewDRM) {
		setObject("preview_drm", previewDRM);
	}

	public String getBurnDRM() {
		return (String)getObject("burn_drm");
	}

	public void setBurnDRM(String burnDRM) {
		setObject("burn_drm", burnDRM);
	}

	public String getTotalTime() {
		return (String)getObject("total_time");
	}

	public void setTotalTime(String totalTime) {
		setObject("total_time", totalTime);
	}
	
	public String getArtistWebsite() {
		return (String)getObject("artistwebsite");
	}

	public void setArtistWebsite(String artistWebsite) {
		setObject("artistwebsite", artistWebsite);
	}

	public String getLabelWebsite() {
		return (String)getObject("labelwebsite");
	}

	public void setLabelWebsite(String labelWebsite) {
		setObject("labelwebsite",labelWebsite);
	}

	public String getGeneralInfo() {
		return (String)getObject("generalinfo");
	}

	public void setGeneralInfo(String generalInfo) {
		setObject("generalinfo",generalInfo);
	}

	public String getContactName() {
		return (String)getObject("contactname");
	}

	public void setContactName(String contactName) {
		setObject("contactname",contactName);
	}

	public String getContactEmail() {
		return (String)getObject("contactemail");
	}

	public void setContactEmail(String contactEmail) {
		setObject("contactemail",contactEmail);
	}

	public String getContactPhone() {
		return (String)getObject("contactphone");
	}

	public void setContactPhone(String contactPhone) {
		setObject("contactphone",contactPhone);
	}

	public String getAlbumInfo() {
		return (String)getObject("albuminfo");
	}

	public void setAlbumInfo(String albumInfo) {
		setObject("albuminfo",albumInfo);
	}
	
	public String getBundleId() {
		return (String)getObject("bundle_id");
	}

	public void setBundleId(String bundleId) {
		setObject("bundle_id", bundleId);
	}

	public String getEncUser() {
		return (String)getObject("enc_user");
	}

	public void setEncUser(String encUser) {
		setObject("enc_user", encUser);
	}

	public String getEncBundle() {
		return (String)getObject("enc_bundle");
	}

	public void setEncBundle(String encBundle) {
		setObject("enc_bundle", encBundle);
	}

	public String getExportURL() {
		return (String)getObject("export_url");
	}

	public void setExportURL(String url) {
		setObject("export_url", url);
	}

	/**
	 * A URL containing "download_bundle_" points at a bundle, so the API is asked for its
	 * individual links; any other URL is returned alone in a one-element vector.
	 */
	public Vector getExportURLs() {
		String exportUrl = getExportURL();
		Vector urls = new Vector();

		if ( exportUrl.indexOf( "download_bundle_" ) >= 0 ) {
			// Get a list of export links 
			API api = PlayMPEAPI.getInstance();
			// If the API call fails, the error is logged at info level and the empty vector
			// created above is returned, so callers get no links rather than an exception.
			try {
				urls = api.getExportLinks( exportUrl );
			} catch ( APIException ae ) {
				PMPELogger.getInstance().info( TAG, ae );
			}
		} else {
			urls.addElement( exportUrl );
		}

		return urls;
	}

	public String getFilePath() {
		return (String)getObject("file_path");
	}

	public void setFilePath(String filePath) {
		setObject("file_path", filePath);
	}

	public String getSmallImageURL() {
		return (String)getObject("small_image");
	}

	public void setSmallImageURL(String imageUrl) {
		setObject("small_image", imageUrl);
	}

	public String getLargeImageURL() {
		return (String)getObject("large_image");
	}

	public void setLargeImageURL(String imageUrl) {
		setObject("large_image", imageUrl);
	}

	public String getBundleTitle() {
		return (String)getObject("bundle_title");
	}

	public void setBundleTitle(String title) {
		setObject("bundle_title", title);
	}

	public String getTrackSN() {
		return (String)getObject("track_sn");
	}

	public void setTrackSN(String trackSN) {
		setObject("track_sn", trackSN);
	}

	/**
	 * The list id accessors are package-private, so only code in this package can read or set this
	 * key.
	 */
	String getListId() {
		return (String)getObject("list_id");
	}

	void setListId(String listId) {
		setObject("list_id", listId);
	}

	/**
	 * Removes the key from the properties table directly rather than through setObject, so the key
	 * is absent afterwards; removing a key that is not there does nothing. PMPETrackList calls
	 * this whenever a track is added to a list.
	 */
	void clearListId() {
		properties.remove("list_id");
	}
	
	/**
	 * Joins bundle title, track id, artist, title, export URL and list id with ", " after a
	 * "Track: " prefix. StringBuffer.append writes an unset field as the text null, so a track
	 * with no list id ends in ", null".
	 */
	public String toString() {
		return new StringBuffer().append("Track: ").append(getBundleTitle()).append(", ")
            .append(getTrackId()).append(", ")
            .append(getArtist()).append(", ")
            .append(getTitle()).append(", ")
            .append(getExportURL()).append(", ")
            .append(getListId())
            .toString();
	}

	/**
	 * The local table shadows the inherited properties field, so the track's own table is left
	 * untouched. Only the fields tested below are copied; the description, DRM settings, websites,
	 * contact details, album info, general info, enc values and list id are not.
	 */
	Hashtable getPersistentProperties() {
		Hashtable properties = new Hashtable();
		// Hashtable.put throws NullPointerException on a null value, so a field that is not set is
		// left out, and its column stays empty.
		if (getTrackId() != null) properties.put("track_id",getTrackId());
		if (getBundleId() != null) properties.put("bundle_id",getBundleId());
		if (getTitle() != null) properties.put("track_title",getTitle());
		if (getArtist() != null) properties.put("track_artist",getArtist());
		if (getTrackURL() != null) properties.put("track_url",getTrackURL());
		if (getExportURL() != null) properties.put("export_url",getExportURL());
		if (getSmallImageURL() != null) properties.put("small_image",getSmallImageURL());
		if (getLargeImageURL() != null) properties.put("large_image",getLargeImageURL());
		if (getAlbum() != null) properties.put("album",getAlbum());
		if (getTrackLabel() != null) properties.put("labels",getTrackLabel());
		if (getTotalTime() != null) properties.put("total_time",getTotalTime());
		if (getBundleTitle() != null) properties.put("bundle_title",getBundleTitle());
		if (getTrackSN() != null) properties.put("track_sn",getTrackSN());
		// The file path is optional because it exists only once the track has been downloaded.
		if (getFilePath() != null) {
			properties.put("file_path",getFilePath());
		}

		return properties;
	}

	/**
	 * Logs the track id, which prints as null when unset, then delegates storage to the
	 * PMPEDatabase singleton; a DatabaseException from it reaches the caller unchanged.
	 */
	public void save() throws DatabaseException {
		PMPELogger.getInstance().info(TAG, new StringBuffer("Saving track: ").append(getTrackId()).toString());
		PMPEDatabase database = PMPEDatabase.getInstance();
		database.save(this);
	}
}
