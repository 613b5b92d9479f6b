package com.valterex.mobile.core;

/** An animation or graphic on an actor, timed from when it was decoded. */
public final class ActorVisual {
	public final int id, height, delay;
	/**
	 * This is wall-clock time, so elapsed() jumps if the system clock is changed.
	 */
	private final long time = System.currentTimeMillis();
	ActorVisual(int id, int height, int delay) {
		this.id = id;
		this.height = height;
		this.delay = delay;
	}
	/** Milliseconds since this visual was made. */
	public long elapsed() { return System.currentTimeMillis() - time; }
}
