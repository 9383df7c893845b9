/*
 * Unchecked API failure carrying an optional message; PlayMPEAPI throws it when creating the API
 * instance fails.
 */
package ca.raldaro.renririx.api;

public class APIRuntimeException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public APIRuntimeException() {
        super();
    }

    public APIRuntimeException(String message) {
        super(message);
    }
}
