/*
 * Unchecked exception with an optional message, thrown when database or math setup fails.
 */
package ca.raldaro.renririx;

public class DatabaseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DatabaseRuntimeException() {
	}

	public DatabaseRuntimeException(String s) {
		super(s);
	}
}
