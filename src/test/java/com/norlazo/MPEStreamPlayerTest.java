package com.norlazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.api.API;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.raldaro.renririx.androidtablet.AppTestBase;

import renririx.stub.StubServer;

/** The stream decoder, driven as MPEStreamManager drives it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MPEStreamPlayerTest {

	// 44100 frames a second of 16-bit stereo
	static final int BYTES_PER_SEC = 44100 * 4;
	// the player hands on whole watermark blocks only, so up to one block of a stream is not heard
	static final int BLOCK_BYTES = 6612 * 2;

	@Test
	public void playDecodesTheStreamIntoTheBufferAndEndsCleanly() throws Exception {
		StubServer server = StubServer.start(0);
		try {
			API api = AppTestBase.loginApi(server);
			PMPETrack track = (PMPETrack) api.getTracks("Releases", "101").get(1);
			String[] time = track.getTotalTime().split(":");
			int lengthSec = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);

			MPEStreamPlayer player = new MPEStreamPlayer();
			byte[] pcm = play(player, track.getTrackURL());
			assertEquals(lengthSec * BYTES_PER_SEC, pcm.length, BLOCK_BYTES);
			assertTrue("audio, not silence", peak(pcm) > 1000);

			// the server cuts at whole Ogg pages, so up to a page (here about a second) short of 2 s
			byte[] seeked = play(player, track.getTrackURL() + "&start_sec=2");
			assertTrue(seeked.length >= (lengthSec - 2) * BYTES_PER_SEC - BLOCK_BYTES);
			assertTrue(seeked.length <= pcm.length - BYTES_PER_SEC / 2);

			// a stream that can't be opened leaves the player free for the next one
			Thread refused = new Thread(() -> player.Play(server.getBaseUrl() + "/preview/preview.oggx?t=0&u=nobody"));
			refused.start();
			refused.join(5000);
			assertFalse("Play returns when the stream can't be opened", refused.isAlive());
			assertEquals(pcm.length, play(player, track.getTrackURL()).length);
		} finally {
			server.stop();
		}
	}

	/**
	 * Drives the player as MPEStreamManager's AudioTrack task does: Stop, clear, Play, then read the
	 * buffer until a read ends the loop. Once the stream is done and the reader waits on an empty
	 * buffer, the next track's Stop and clear must release it with 0.
	 */
	private static byte[] play(MPEStreamPlayer player, String url) throws Exception {
		InputStream in = CircularByteBuffer.getInstance().getInputStream();
		player.Stop();
		CircularByteBuffer.getInstance().clear();
		player.Play(url);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int[] last = { -2 };
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[8192];
			try {
				int cnt;
				while ((cnt = in.read(buf)) > 0) {
					pcm.write(buf, 0, cnt);
				}
				last[0] = cnt;
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		reader.start();
		// the end-of-stream cleanup resets PlayState; an exception on the player thread skips it
		for (int i = 0; i < 400 && player.PlayState != 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("stream end ran the decoder's cleanup", 0, player.PlayState);
		while (in.available() > 0 || reader.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		player.Stop();
		CircularByteBuffer.getInstance().clear();
		reader.join(2000);
		assertEquals("clear releases the waiting read with 0", 0, last[0]);
		return pcm.toByteArray();
	}

	private static int peak(byte[] pcm) {
		int peak = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		return peak;
	}

	@Test
	public void streamReadsTheHeaderThenFillsEachReadUntilZeroAtTheEnd() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MPEX");
		out.writeInt(2);
		out.writeInt(5);
		out.writeInt(3);
		out.writeInt(9);
		byte[] bits = new byte[600];
		bits[599] = 1;
		out.write(bits);
		out.write(new byte[5000]);
		// hands out at most 100 bytes a read, as a network stream may
		InputStream chunked = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}
		};
		MPEStream stream = new MPEStream(chunked);
		assertEquals(Arrays.asList(2, 5, 3, 9, 1, 0), Arrays.asList(stream.startSec, stream.lengthSec,
				stream.trackNum, stream.trackTot, (int) stream.wmbit[599], stream.wmbitidx));
		byte[] buf = new byte[4096];
		assertEquals(4096, stream.readMPE(buf, 0, 4096));
		assertEquals(5000 - 4096, stream.readMPE(buf, 0, 4096));
		assertEquals(0, stream.readMPE(buf, 0, 4096));

		try {
			new MPEStream(new ByteArrayInputStream(Arrays.copyOf("OggS".getBytes(), 700)));
			fail("a stream without the MPEX magic is refused");
		} catch (IOException expected) {
		}
	}

	@Test
	public void watermarkEchoesTheBlockAtADelayThatTellsTheBit() {
		Random random = new Random(1);
		short[] plain = new short[6612];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (short) (random.nextGaussian() * 3000);
		}
		short[] zero = plain.clone();
		short[] one = plain.clone();
		MPEWaterMark waterMark = new MPEWaterMark(1.0, 0.95, 0.95);
		waterMark.MarkAudio3(zero, 6612, (byte) 0, 1.0);
		waterMark.MarkAudio3(one, 6612, (byte) 1, 1.0);
		assertFalse(Arrays.equals(plain, zero));
		assertFalse(Arrays.equals(zero, one));
		assertEquals(0, bitOf(zero));
		assertEquals(1, bitOf(one));

		short[] loud = new short[6612];
		Arrays.fill(loud, Short.MAX_VALUE);
		waterMark.MarkAudio3(loud, 6612, (byte) 1, 1.0);
		for (short sample : loud) {
			assertEquals("clamped, not wrapped", Short.MAX_VALUE, sample);
		}
	}

	// the echo shows as the stronger autocorrelation at its delay
	private static int bitOf(short[] samples) {
		return correlation(samples, MPEWaterMark.DELAY1) > correlation(samples, MPEWaterMark.DELAY0) ? 1 : 0;
	}

	private static double correlation(short[] samples, int delay) {
		double sum = 0;
		for (int i = delay; i < samples.length; i++) {
			sum += (double) samples[i] * samples[i - delay];
		}
		return sum;
	}
}
