package com.valterex.mobile.core;

/** Combat feedback on an actor, as the embedding program's update decoders hand it in. */
public final class CombatVisual {
}
