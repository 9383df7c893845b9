package ca.raldaro.renririx;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered list of tracks plus a record of tracks removed since the last save, so the database
 * can delete them.
 */
public class PMPETrackList {

	static Class tagClass;
	
	/** TAG used for PMPELogger. */
	private static final String TAG;
	static {
		if (tagClass == null) {
			try {
				tagClass = Class.forName("ca.raldaro.renririx.PMPETrackList");
			} catch ( ClassNotFoundException cnfe ) {
				throw new NoClassDefFoundError( cnfe.getMessage());
			}
		}

		TAG = tagClass.getName();
	}

	private Vector trackList = new Vector();
	private Vector removedList = new Vector();

	private String name;

	PMPETrackList(String name) {
		this.name = name;
	}

	/**
	 * The given Vector is used directly, not copied, so later changes by the caller show up in
	 * this list.
	 */
	void setTracks(Vector tracks) {
		this.trackList = tracks;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addTrack(PMPETrack track) {
		// add track
		trackList.addElement( track );

		// Clear out the list id to ensure it is recreated on save
		track.clearListId();
	}

	public void addTrackAtIndex(PMPETrack track, int index) {
		// Put index at end if beyond the end of the list
		int insertIndex = index;
		// Indexes past the end are clamped to an append. A negative index is not clamped and makes
		// Vector.add throw.
		if ( index > trackList.size() )
			insertIndex = trackList.size();

		// add track
		trackList.add( insertIndex, track );

		// Clear out the list id to ensure it is recreated on save
		track.clearListId();
	}

	public void removeAllTracksByBundleID( String bundleID ) {

		// Walk tracklist to find elements with matching bundle ID
		for ( int i=0 ; i < trackList.size() ; i++ ) {
			PMPETrack test = (PMPETrack)trackList.elementAt( i );
			// Throws NullPointerException if any track in the list has no bundle id.
			if ( test.getBundleId().equals(bundleID) ) {
				// Remove items as requested
				removeTrack( i );
				// The next element has moved into this index
				i--;
			}
		}
	}

	public void removeTrack(String trackId) {
		// Walk tracklist looking for element to remove
		for ( int i=0 ; i < trackList.size() ; i++ ) {
			PMPETrack test = (PMPETrack)trackList.elementAt( i );
			// Only the first track with this id is removed, even if duplicates exist.
			if ( test.getTrackId().equals(trackId) ) {
				// Remove items as requested
				removeTrack( i );
				break;
			}
		}
	}

	public void removeTrack(int index) {
		PMPETrack track = (PMPETrack)trackList.elementAt(index);
		trackList.removeElementAt(index);
		// The removed track is remembered so the next save() can delete it from storage.
		removedList.addElement(track);
	}

	public void swap( int indexA, int indexB ) {
		Object o = trackList.elementAt( indexA );
		trackList.setElementAt( trackList.elementAt( indexB ), indexA );
		trackList.setElementAt( o, indexB );
	}

	public int getTrackIndex( PMPETrack track ) {
		return trackList.indexOf( track );
	}

	/**
	 * Returns the live internal Vector. Changes made through it bypass removedList tracking.
	 */
	public Vector getTracks() {
		return trackList;
	}

	public Enumeration tracks() {
		return trackList.elements();
	}

	/**
	 * Matching is by track id, not by object identity, unlike getTrackIndex, which uses equals on
	 * the track itself.
	 */
	public boolean contains( PMPETrack track ) {
		boolean containsTrack = false;

		// Walk the list looking for a match
		for ( int i=0 ; i<trackList.size() ; i++ ) {
			PMPETrack test = (PMPETrack)trackList.elementAt(i);
			if ( test.getTrackId().equals(track.getTrackId()) ) {
				containsTrack = true;
				break;
			}
		}

		return containsTrack;
	}

	public boolean contains(String trackId) {
		boolean containsTrack = false;

		// Walk the list looking for a match
		for ( int i=0 ; i<trackList.size() ; i++ ) {
			PMPETrack test = (PMPETrack)trackList.elementAt(i);
			if ( test.getTrackId().equals(trackId) ) {
				containsTrack = true;
				break;
			}
		}

		return containsTrack;
	}

	boolean hasRemoved() {
		// The null check only guards against a null list; the field is initialized and never set
		// to null here.
		return ( removedList != null && removedList.size() > 0 );
	}

	Vector getRemovedList() {
		return removedList;
	}

	public void save() throws DatabaseException {
		PMPELogger.getInstance().info(TAG, new StringBuffer("Saving track list: ").append(name).toString());
		PMPEDatabase database = PMPEDatabase.getInstance();
		database.save(this);

		// remove removedList cache so we don't try to remove them again
		removedList.removeAllElements();
	}
}
