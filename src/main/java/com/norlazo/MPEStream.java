package com.norlazo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a .oggx stream for MPEStreamPlayer.
 *
 * MPEStream header (big-endian, as java.io.DataInputStream reads it):
 *   4 bytes   ASCII magic "MPEX"
 *   int32     startSec
 *   int32     lengthSec
 *   int32     trackNum
 *   int32     trackTot
 *   600 bytes wmbit      (one watermark bit per byte, 0 or 1)
 * then the Ogg Vorbis bytes to the end of the stream.
 *
 * The constructor reads the header; a bad magic or a short header throws IOException.
 */
public class MPEStream {

	/**
	 * Header size: 4 + 4 * 4 + 600 = 620 bytes before the Ogg data.
	 */
	static final int WMBITS = 600;

	int startSec;
	int lengthSec;
	int trackNum;
	int trackTot;
	byte[] wmbit = new byte[WMBITS];
	// The player advances this once per watermarked block, modulo WMBITS.
	int wmbitidx = 0;

	private DataInputStream in;

	public MPEStream(InputStream inputStream) throws IOException {
		in = new DataInputStream(inputStream);
		byte[] magic = new byte[4];
		// readFully throws EOFException, an IOException, if the stream ends inside the header.
		in.readFully(magic);
		if (!"MPEX".equals(new String(magic, "US-ASCII"))) {
			throw new IOException("Not an MPEX stream");
		}
		// readInt reads big-endian, matching the header layout.
		startSec = in.readInt();
		lengthSec = in.readInt();
		trackNum = in.readInt();
		trackTot = in.readInt();
		in.readFully(wmbit);
	}

	/**
	 * Reads the Ogg Vorbis bytes into buf[off..off+len). Fills all len bytes unless the stream
	 * ends first, so a short read means the end; returns 0 once the stream has ended.
	 */
	public int readMPE(byte[] buf, int off, int len) throws IOException {
		int n = 0;
		// Loops because one read() may return fewer bytes than asked.
		while (n < len) {
			int r = in.read(buf, off + n, len - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		return n;
	}
}
