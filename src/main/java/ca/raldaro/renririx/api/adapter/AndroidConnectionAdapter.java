package ca.raldaro.renririx.api.adapter;

import ca.raldaro.renririx.adapter.ConnectionAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Wraps a plain URLConnection; connect must run before any other method, since every other call
 * goes through the connection it creates. The API shares one adapter among its background tasks,
 * so each thread keeps a connection of its own.
 */
public class AndroidConnectionAdapter implements ConnectionAdapter {

	private ThreadLocal<URLConnection> connections = new ThreadLocal<URLConnection>();
	
	@Override
	public void connect(String url, boolean doPost) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connections.set(connection);
		// Output is enabled only for POST, so getOutputStream is usable only after connect(url,
		// true).
		if (doPost) {
			connection.setDoOutput(true);			
		}
		
	}

	@Override
	public void close() throws IOException {
		
	}

	@Override
	public void finishOutput() throws IOException {
		
	}

	@Override
	public String getExtraConnectionInfo() {
		return null;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return connections.get().getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return connections.get().getOutputStream();
	}

	@Override
	public void setRequestProperty(String name, String value)
			throws IOException {
		connections.get().setRequestProperty(name, value);		
	}

}
