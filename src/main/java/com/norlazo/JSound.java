package com.norlazo;

/**
 * The sound line MPEStreamPlayer once played through. On Android the decoded PCM goes to
 * CircularByteBuffer instead and nothing creates a JSound, so the player's sound field stays null
 * and every call on it is null-checked.
 */
public interface JSound {

	/**
	 * Callers null-check the field, since nothing creates an instance.
	 */
	void start();

	void drain();

	void stop();

	void setMute(boolean mute);

	/** Playback progress in microseconds. */
	long getprogress();
}
