/*
 * Declares what a connection implementation supplies: connecting to a URL with optional output,
 * setting request properties, input and output streams, finishing output, closing, and a text of
 * extra connection details.
 */
package ca.raldaro.renririx.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ConnectionAdapter {

	public void close() throws IOException;

	public void connect(String inURL, boolean inEnableDoOutput) throws IOException;

	public void finishOutput() throws IOException;

	public String getExtraConnectionInfo();

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void setRequestProperty(String inKey, String inValue) throws IOException;

}
