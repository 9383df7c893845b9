/*
 * Checked exception for download failures, with constructors taking a message, a cause, both, or
 * neither.
 */
package ca.raldaro.renririx;

public class FileDownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileDownloadException() {
	}

	public FileDownloadException(String s, Throwable t) {
		super(s, t);
	}

	public FileDownloadException(String s) {
		super(s);
	}

	public FileDownloadException(Throwable t) {
		super(t);
	}

}
