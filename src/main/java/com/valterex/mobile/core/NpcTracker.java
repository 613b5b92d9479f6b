package com.valterex.mobile.core;

/** Tracks the NPCs that the embedding program's update decoder hands in. */
public final class NpcTracker {
	/** One visible NPC. */
	public static final class Npc {
	}
}
