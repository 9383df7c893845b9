package com.norlazo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Process-wide PCM queue: MPEStreamPlayer's decoder writes, MPEStreamManager's AudioTrack task
 * reads. A read blocks until at least one byte is buffered. Writes never block; the ring grows
 * instead, because MPEStreamManager stops the player (which waits for the decoder) before it
 * clears the buffer. clear() drops what is buffered and makes a waiting read return 0, which ends
 * the reader's loop.
 */
public class CircularByteBuffer {

	private static CircularByteBuffer INSTANCE;

	/**
	 * Starts at 65536 bytes and only ever grows.
	 */
	private byte[] data = new byte[1 << 16];
	private int start = 0;
	private int count = 0;
	// Bumped by clear(), so a read that waits across a clear returns 0.
	private int clears = 0;

	private final InputStream inputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			// Masked to 0..255 so a 0xFF byte is not mistaken for -1; a read cut short by clear()
			// reports -1.
			return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return CircularByteBuffer.this.read(b, off, len);
		}

		@Override
		public int available() {
			synchronized (CircularByteBuffer.this) {
				return count;
			}
		}
	};

	private final OutputStream outputStream = new OutputStream() {
		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			CircularByteBuffer.this.write(b, off, len);
		}
	};

	public static synchronized CircularByteBuffer getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CircularByteBuffer();
		}
		return INSTANCE;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public synchronized void clear() {
		start = 0;
		count = 0;
		clears++;
		notifyAll();
	}

	private synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		// A clear during the wait changes clears, so the loop ends with nothing to read.
		int generation = clears;
		while (count == 0 && generation == clears) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		if (generation != clears) {
			return 0;
		}
		int n = Math.min(len, count);
		// With 65536 bytes, start 65530 and count 10, a read of 10 copies 6 from the end, 4 from
		// index 0, and leaves start at 4.
		int first = Math.min(n, data.length - start);
		System.arraycopy(data, start, b, off, first);
		System.arraycopy(data, 0, b, off + first, n - first);
		start = (start + n) % data.length;
		count -= n;
		return n;
	}

	private synchronized void write(byte[] b, int off, int len) {
		// Growing unrolls the ring to index 0. With count 60000 and len 10000 the new size is
		// max(131072, 70000) = 131072.
		if (count + len > data.length) {
			byte[] bigger = new byte[Math.max(data.length * 2, count + len)];
			int first = Math.min(count, data.length - start);
			System.arraycopy(data, start, bigger, 0, first);
			System.arraycopy(data, 0, bigger, first, count - first);
			data = bigger;
			start = 0;
		}
		int end = (start + count) % data.length;
		int first = Math.min(len, data.length - end);
		System.arraycopy(b, off, data, end, first);
		System.arraycopy(b, off + first, data, 0, len - first);
		count += len;
		// Wakes a read waiting on an empty buffer.
		notifyAll();
	}
}
