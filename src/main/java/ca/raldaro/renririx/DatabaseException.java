package ca.raldaro.renririx;

/**
 * Checked failure for database access, with optional message and cause.
 */
public class DatabaseException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	public DatabaseException() {
	}

	public DatabaseException(String s) {
		super(s);
	}

}
