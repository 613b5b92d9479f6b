package com.valterex.mobile.core;

/** Tracks the players that the embedding program's update decoder hands in. */
public final class PlayerTracker {
	/** One visible player. */
	public static final class Player {
	}
}
