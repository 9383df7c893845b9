/*
 * Exposes a record label's id, name, description and logo URL as String getters and setters, each
 * reading or writing one key of the inherited PMPEObject map.
 */
package ca.raldaro.renririx;

/**
 * Record label view over a property map; every accessor reads or writes one named key.
 */
public class PMPERecordLabel extends PMPEObject {

	public String getLabelId() {
		return (String) getObject("label_id");
	}

	public void setLabelId(String labelId) {
		setObject("label_id", labelId);
	}

	public String getName() {
		return (String) getObject("label_name");
	}

	public void setName(String name) {
		setObject("label_name", name);
	}

	public String getDescription() {
		// The description lives under its own key, label_name_desc, separate from the name's
		// label_name.
		return (String) getObject("label_name_desc");
	}

	public void setDescription(String description) {
		setObject("label_name_desc", description);
	}

	public String getLogoUrl() {
		return (String) getObject("logo_url");
	}

	public void setLogoUrl(String logoUrl) {
		setObject("logo_url", logoUrl);
	}

	public String toString() {
		// Java string concatenation turns a null id or name into the text null.
		return getLabelId() + ": " + getName();
	}
}
