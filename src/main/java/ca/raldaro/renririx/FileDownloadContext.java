/*
 * Mutable holder pairing a PMPETrack with an InputStream; both start null until their setters run.
 */
package ca.raldaro.renririx;

import java.io.InputStream;

public class FileDownloadContext {

	private PMPETrack track;
	private InputStream in;
	
	public InputStream getInputStream() {
		return in;
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public PMPETrack getTrack() {
		return track;
	}

	public void setTrack(PMPETrack track) {
		this.track = track;
	}

}
