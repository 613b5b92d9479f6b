package com.valterex.mobile.core;

/**
 * A command of the embedding program, as GameState checks and mirrors it. A negative config,
 * regionX, sourceContainer or container means the command carries no such part.
 */
public final class GameCommand {
	/**
	 * Each negative-marked field heads its part: sourceSlot and sourceItem go with
	 * sourceContainer, and regionY with regionX.
	 */
	public final int config, configValue, regionX, regionY, sourceContainer, sourceSlot, sourceItem, container, slot, item;
	/**
	 * When set, the config is toggled rather than set to configValue; GameStateTest shows an unset
	 * config 500 becoming 1.
	 */
	public final boolean configToggle;
	public GameCommand(int config, boolean configToggle, int configValue, int regionX, int regionY,
			int sourceContainer, int sourceSlot, int sourceItem, int container, int slot, int item) {
		this.config = config;
		this.configToggle = configToggle;
		this.configValue = configValue;
		this.regionX = regionX;
		this.regionY = regionY;
		this.sourceContainer = sourceContainer;
		this.sourceSlot = sourceSlot;
		this.sourceItem = sourceItem;
		this.container = container;
		this.slot = slot;
		this.item = item;
	}
}
