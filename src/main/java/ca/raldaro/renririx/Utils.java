/*
 * Provides static helpers for building service URLs, closing I/O resources, reading a stream as
 * UTF-8 text and splitting strings. formatVersion and parseExportLinks both rely on split, so its
 * handling of leading and trailing delimiters shapes their output.
 */
package ca.raldaro.renririx;

import ca.raldaro.renririx.adapter.ConnectionAdapter;
import ca.raldaro.renririx.api.API;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.PlayMPEAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Utils {

	public static String buildURLWithPath(String path) {
		String url = null;

		if ( path == null ) {
			url = null;
		} else {
			// Get current renririx endpoint service information from API
			API api = PlayMPEAPI.getInstance();
			ExecutionContext context = api.getExecutionContext();
			String baseUrl = context.getBaseUrl();

			// Only add a separating / when the path doesn't already start with one
			boolean fullURL = path.startsWith("http");
			// A path starting with http, which also matches https, is taken as already absolute
			// and the base URL is ignored. Otherwise, with base B, both "a/b" and "/a/b" give
			// B/a/b.
			if ( fullURL ) {
				url = path;
			} else if ( path.startsWith("/") ) {
				url = new StringBuffer(String.valueOf(baseUrl)).append(path).toString();
			} else {
				url = new StringBuffer(String.valueOf(baseUrl)).append("/").append(path).toString();
			}
		}

		return url;
	}

	/**
	 * Each resource is closed in its own try block, so an IOException from one does not stop the
	 * others from being closed; null arguments are skipped.
	 */
	public static void closeStreams( InputStream is, OutputStream os, ConnectionAdapter conn ) {
		if ( is != null ) {
			try { is.close(); } catch ( IOException e ) {}
		}
		if ( os != null ) {
			try { os.close(); } catch ( IOException e ) {}
		}
		if ( conn != null ) {
			try { conn.close(); } catch ( IOException e ) {}
		}
	}

	/**
	 * Reads to end of stream without closing it, so the caller still owns the stream and must
	 * close it, for example with closeStreams.
	 */
	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while ( true ) {
			int numRead = in.read( buffer );
			if ( numRead == -1 )
				break;
			// The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
			// a 1024-byte boundary stays whole.
			bytes.write( buffer, 0, numRead );
		}

		return bytes.toString( "UTF-8" );
	}

	/**
	 * Turns dotted parts into a comma list: "1.2.3" is split into 1, 2 and 3 and returned as "1,
	 * 2, 3". A null version makes split throw IllegalArgumentException.
	 */
	public static String formatVersion(String version) {
		String[] tokens = split( version, "." );
		StringBuffer sb = new StringBuffer();
		for ( int i=0 ; i<tokens.length ; i++ ) {
			if ( sb.length() == 0 ) {
				sb.append( tokens[i] );
			} else {
				sb.append( ", " ).append( tokens[i] );
			}
		}

		return sb.toString();
	}

	/**
	 * Each line becomes one element, in order, and a trailing newline adds no empty element:
	 * "a\nb\n" gives [a, b].
	 */
	public static Vector parseExportLinks(String exportLink) {
		String[] results = split( exportLink, "\n" );
		Vector vector = new Vector();

		for ( int i=0 ; i<results.length ; i++ ) {
			vector.addElement( results[i] );
		}

		return vector;
	}

	/**
	 * Function to split a string (strString) into an array of substrings.
	 * @param strString source string to be split
	 * @param strDelimiter literal delimiter
	 * @return an array of substrings
	 */
	public static String[] split(String strString, String strDelimiter) {
		int iOccurrences = 0;
		int iIndexOfInnerString = 0;
		int iIndexOfDelimiter = 0;
		int iCounter = 0;

		if ( strString == null ) {
			throw new IllegalArgumentException( "Input string cannot be null." );
		}

		if ( strDelimiter == null || strDelimiter.length() <= 0 ) {
			throw new IllegalArgumentException( "Delimeter cannot be null or empty." );
		}

		// Only one leading delimiter is removed, so "..a" split on "." still yields an empty first
		// piece: ["", "a"].
		if ( strString.startsWith( strDelimiter ) ) {
			strString = strString.substring( strDelimiter.length() );
		}

		// Appending a final delimiter makes every piece, including the last, end at a delimiter,
		// so both loops can cut at each match. "a.b" becomes "a.b." and gives ["a", "b"], while an
		// empty string gives [""].
		if ( !strString.endsWith( strDelimiter ) ) {
			strString += strDelimiter;
		}

		// The first pass only counts matches, to size the array. Matches never overlap because the
		// search resumes past the whole delimiter.
		while ( ( iIndexOfDelimiter = strString.indexOf( strDelimiter, iIndexOfInnerString)) != -1 ) {
			iOccurrences++;
			iIndexOfInnerString = iIndexOfDelimiter + strDelimiter.length(); 
		}

		String[] strArray = new String[ iOccurrences ];
		iIndexOfInnerString = 0;
		iIndexOfDelimiter = 0;

		// The second pass repeats the same search and copies the text between consecutive
		// delimiters, so adjacent delimiters produce empty strings.
		while ( ( iIndexOfDelimiter = strString.indexOf( strDelimiter, iIndexOfInnerString)) != -1 ) {
			strArray[iCounter] = strString.substring( iIndexOfInnerString, iIndexOfDelimiter );
			iIndexOfInnerString = iIndexOfDelimiter + strDelimiter.length();
			iCounter++;
		}

		return strArray;
	}
}
