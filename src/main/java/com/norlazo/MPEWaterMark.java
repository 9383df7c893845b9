package com.norlazo;

/**
 * Echo-hiding watermark. Each block of interleaved 16-bit samples is scaled by the gain and gets a
 * faint echo of itself; the echo's delay carries the block's bit, so the bits can be found again
 * in playback order from where the block's cepstrum peaks. The echo amplitude for a bit is
 * (1 - level) * strength, with the level for 0 or 1 given to the constructor.
 */
public class MPEWaterMark {

	// Echo delays in samples of interleaved stereo at 44100 Hz: 2 ms for a 0, 3 ms for a 1. Both
	// are even, so each channel echoes itself.
	static final int DELAY0 = 2 * 88;
	static final int DELAY1 = 2 * 132;

	private double gain;
	private double level0;
	private double level1;

	public MPEWaterMark(double gain, double level0, double level1) {
		this.gain = gain;
		this.level0 = level0;
		this.level1 = level1;
	}

	/** Marks samples[0..count) in place with one bit; values stay within 16 bits. */
	public void MarkAudio3(short[] samples, int count, byte bit, double strength) {
		// Any nonzero bit is treated as a 1.
		int delay = bit == 0 ? DELAY0 : DELAY1;
		// E.g. level1 0.8 and strength 0.5 give an echo of 0.1 for a 1; with gain 1.0, a sample of
		// 20000 echoing another 20000 becomes 22000.
		double echo = (1.0 - (bit == 0 ? level0 : level1)) * strength;
		// Backwards, so samples[i - delay] is still the unmarked value when it is read.
		for (int i = count - 1; i >= 0; i--) {
			double val = gain * samples[i];
			// The first delay samples get no echo, only the gain.
			if (i >= delay) {
				val += echo * samples[i - delay];
			}
			long v = Math.round(val);
			// Clamped: gain 1.2 on 30000 gives 36000, stored as 32767.
			samples[i] = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
		}
	}
}
