/*
 * Keeps client-side world and interface state that is rebuilt from incoming game packets. accept()
 * decodes one opcode's payload and updates the maps of containers, configs, widget text, objects,
 * ground items and visual effects. snapshot() freezes that state, mostly by copying, into a
 * Snapshot for readers. Tile coordinates combine the region base from region(), a chunk offset set
 * by several opcodes, and the current plane. Region and chunk updates must therefore arrive before
 * the tile-relative packets they govern. Server text flows through message() into chat(), and
 * sent() and matches() check commands against the same state.
 */
package com.valterex.mobile.core;

import com.client.SizeConstants;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Decodes the authentic game packets needed for visible world state and UI. */
public final class GameState {
	
	public static final int INVENTORY = 3214;
	public static final int EQUIPMENT = 1688;
	
	/**
	 * Immutable record of one placed or removed scene object at an absolute tile; id -1 marks a
	 * removal.
	 */
	public static final class ObjectChange {
		public final int id, x, y, plane, type, rotation;
		ObjectChange(int id, int x, int y, int plane, int type, int rotation) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.plane = plane;
			this.type = type;
			this.rotation = rotation;
		}
		/**
		 * Maps an object type to its slot on a tile. Types 0-3 go to layer 0 and 4-8 to layer 1,
		 * 22 goes to layer 3, and 9-21 go to layer 2. For example, type 10 lands in layer 2.
		 */
		public static int layer(int type) {
			return type <= 3 ? 0 : type <= 8 ? 1 : type == 22 ? 3 : 2;
		}
	}
	
	/**
	 * Keyed by "plane:x:y:layer", so each tile layer holds at most one entry; objectVersion is
	 * bumped on every real change so readers can skip unchanged frames.
	 */
	private final Map<String, ObjectChange> objects = new LinkedHashMap<>();
	private int objectVersion;
	private void object(int id, int tile, int attributes) throws IOException {
		if (id == 31622)
			System.err.println("MobileObjects tournament base=" + baseX + "," + baseY
					+ " chunk=" + chunkX + "," + chunkY + " tile=" + tile + " attributes=" + attributes
					+ " plane=" + plane);
		// The attribute byte carries the type in its upper six bits and the rotation in its low
		// two. For example, 43 decodes to type 10, rotation 3.
		int type = attributes >> 2;
		if (type > 22) throw new IOException("Invalid object type");
		// With no region yet (baseX still -1), an absolute position cannot be computed, so the
		// update is dropped.
		if (baseX < 0) return;
		// The tile byte packs the x offset in bits 4-6 and the y offset in bits 0-2 inside the
		// current 8x8 chunk. For example, 0x35 adds 3 to x and 5 to y.
		int x = baseX + chunkX + ((tile >> 4) & 7);
		int y = baseY + chunkY + (tile & 7);
		String key = plane + ":" + x + ":" + y + ":" + ObjectChange.layer(type);
		ObjectChange old = objects.get(key);
		// An identical repeat is ignored, so objectVersion only moves when the visible object
		// actually differs.
		if (old != null && old.id == id && old.type == type && old.rotation == (attributes & 3)) return;
		objects.put(key, new ObjectChange(id, x, y, plane, type, attributes & 3));
		objectVersion++;
	}
	
	public static final class GroundItem {
		public final int id, x, y, plane;
		GroundItem(int id, int x, int y, int plane) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.plane = plane;
		}
	}
	
	public static final class Speech {
		public final String text;
		public final long expires;
		/**
		 * Each bubble expires 5000 ms after construction, and speech() prunes by that deadline.
		 */
		Speech(String text) {
			this.text = text;
			expires = System.currentTimeMillis() + 5000L;
		}
	}
	
	Map<Integer, Integer> playerTargets = Collections.emptyMap(), npcTargets = Collections.emptyMap();
	Map<Integer, CombatVisual> playerCombat = Collections.emptyMap(), npcCombat = Collections.emptyMap();
	Map<Integer, ActorVisual> playerAnimations = Collections.emptyMap(), npcAnimations = Collections.emptyMap();
	Map<Integer, List<ActorVisual>> playerEffects = Collections.emptyMap(), npcEffects = Collections.emptyMap();
	private final Map<Integer, Speech> speech = new HashMap<>();
	/**
	 * Drops bubbles past their deadline first, then adds or replaces one per actor key with a
	 * fresh five-second lifetime.
	 */
	void speech(Map<Integer, String> lines) {
		speech.entrySet().removeIf(e -> e.getValue().expires < System.currentTimeMillis());
		for (Map.Entry<Integer, String> line : lines.entrySet())
			speech.put(line.getKey(), new Speech(line.getValue()));
	}
	
	public static final class ChatLine {
		public final String channel, text;
		public final long time;
		ChatLine(String channel, String text) {
			this.channel = channel;
			this.text = text;
			time = System.currentTimeMillis();
		}
	}
	
	public static final class Item {
		public final int id, amount;
		Item(int id, int amount) {
			this.id = id;
			this.amount = amount;
		}
	}
	
    /**
     * Read-only view of the state at one moment, handed to consumers while accept() keeps mutating
     * the live maps.
     */
    public static final class Snapshot {
    public final Map<Integer, CombatVisual> playerCombat, npcCombat;
    public final Map<Integer, ActorVisual> playerAnimations, npcAnimations;
    public final Map<Integer, List<ActorVisual>> playerEffects, npcEffects;
	public final Map<Integer, Integer> playerTargets, npcTargets;
	public final List<WorldVisual> worldVisuals;
	public final Map<Integer, Speech> speech;
	public final List<ObjectChange> objects;
	public final int objectVersion;
    public final Map<Integer, List<Item>> containers;
    public final List<String> messages;
    public final List<ChatLine> chat;
    public final int special;
    public final List<GroundItem> groundItems;
    public final Map<Integer, String> texts;
    public final Map<Integer, Integer> widgetItems;
    public final Map<Integer, Boolean> hiddenWidgets;
	public final Map<Integer, Integer> tabs;
	public final Map<Integer, Integer> configs;
   	public final String amountPrompt; public final int promptVersion;
    public final int energy, openInterface, dialogue, sideInterface;
    public final Map<Integer, String> playerOptions;
    public final boolean running;
    public final List<NpcTracker.Npc> npcs;
    public final List<PlayerTracker.Player> players;
    private final int[] levels, xp;
    /**
     * Mutable collections are copied into unmodifiable wrappers, and the skill arrays are cloned.
     * The combat, animation, effect and target maps and the npc and player lists are assigned by
     * reference instead.
     */
    Snapshot(GameState s) {
		playerCombat = s.playerCombat;
		npcCombat = s.npcCombat;
		playerTargets = s.playerTargets;
		npcTargets = s.npcTargets;
		worldVisuals = Collections.unmodifiableList(new ArrayList<>(s.worldVisuals));
		playerAnimations = s.playerAnimations;
		npcAnimations = s.npcAnimations;
		playerEffects = s.playerEffects;
		npcEffects = s.npcEffects;
		speech = Collections.unmodifiableMap(new HashMap<>(s.speech));
		objects = Collections.unmodifiableList(new ArrayList<>(s.objects.values()));
		objectVersion = s.objectVersion;
        Map<Integer, List<Item>> copy = new HashMap<>();
        for (Map.Entry<Integer, List<Item>> e : s.containers.entrySet())
            copy.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
		groundItems = Collections.unmodifiableList(new ArrayList<>(s.groundItems));
		chat = Collections.unmodifiableList(new ArrayList<>(s.chat));
        special = s.special;
        containers = Collections.unmodifiableMap(copy);
        messages = Collections.unmodifiableList(new ArrayList<>(s.messages));
        texts = Collections.unmodifiableMap(new LinkedHashMap<>(s.texts));
        sideInterface = s.sideInterface;
        playerOptions = Collections.unmodifiableMap(new TreeMap<>(s.playerOptions));
        energy = s.energy; openInterface = s.openInterface; dialogue = s.dialogue; running = s.running;
        levels = s.levels.clone(); xp = s.xp.clone();
				npcs = s.npcs; players = s.players;
         widgetItems = Collections.unmodifiableMap(new HashMap<>(s.widgetItems));
         hiddenWidgets = Collections.unmodifiableMap(new HashMap<>(s.hiddenWidgets));
         configs = Collections.unmodifiableMap(new HashMap<>(s.configs));
		tabs = Collections.unmodifiableMap(new HashMap<>(s.tabs));
    	amountPrompt = s.amountPrompt; promptVersion = s.promptVersion;
    }
	/**
	 * An unknown container id yields an empty list rather than null.
	 */
	public List<Item> items(int id) { return containers.getOrDefault(id, Collections.emptyList()); }
    public int level(int skill) { return levels[skill]; }
    public int experience(int skill) { return xp[skill]; }
    /**
     * Returns -1 when no experience has been received yet. Otherwise it accumulates the per-level
     * thresholds until the experience falls below one, and 99 is the ceiling.
     */
    public int baseLevel(int skill) {
    	if (xp[skill] < 0) return -1;
    	int total = 0;
    	for (int level = 1; level < 99; level++) {
    		// Worked example for level 1: (int)(1 + 300 * 2^(1/7)) is 332, and 332 / 4 is 83.
    		// Under 83 experience therefore gives level 1.
    		total += (int) (level + 300.0 * Math.pow(2.0, level / 7.0));
    		if (xp[skill] < total / 4) return level;
    	}
    	return 99;
    }
    }
    /**
     * Container id to slot list. The slot index is the list position, and empty slots hold
     * Item(-1, 0).
     */
    private final Map<Integer, List<Item>> containers = new HashMap<>();
    /**
     * Insertion order serves as recency, because case 126 re-inserts each key and evicts the first
     * one.
     */
    private final LinkedHashMap<Integer, String> texts = new LinkedHashMap<>();
    private final Map<Integer, Integer> widgetItems = new HashMap<>();
    private final Map<Integer, Boolean> hiddenWidgets = new HashMap<>();
    private final Map<Integer, Integer> configs = new HashMap<>();
	private final Map<Integer, Integer> tabs = new HashMap<>();
   	private String amountPrompt; private int promptVersion;
    private final List<WorldVisual> worldVisuals = new ArrayList<>();
    /**
     * Prunes first: projectiles expire after their own duration, and everything else after 30 s.
     * The list is then capped at 128 by dropping the oldest entry, and the value is stored only
     * when a region is known and the effect id is non-negative.
     */
    private void visual(WorldVisual value) {
      	worldVisuals.removeIf(v -> v.effect.elapsed() > (v.projectile ? v.duration : 30_000L));
		if (worldVisuals.size() >= 128) worldVisuals.remove(0);
		if (baseX >= 0 && value.effect.id >= 0) worldVisuals.add(value);
	}
    private final List<GroundItem> groundItems = new ArrayList<>();
    /**
     * baseX and baseY stay -1 until the first region() call, and tile-relative packets check this
     * sentinel.
     */
    private int baseX = -1, baseY = -1, plane, chunkX, chunkY;
    /**
     * A new region invalidates every tile-relative visual and object. Ground items survive only
     * inside the 104x104 square starting at the new base.
     */
    void region(int x, int y) {
		worldVisuals.clear();
		objects.clear();
		objectVersion++;
		baseX = x;
		baseY = y;
		groundItems.removeIf(item -> item.x < x || item.x >= x + 104 || item.y < y || item.y >= y + 104);
	}
	void plane(int value) { plane = value; }
    private final List<ChatLine> chat = new ArrayList<>();
    private int special = 100;
    private final List<String> messages = new ArrayList<>();
    private final int[] levels = new int[25], xp = new int[25];
    private final Map<Integer, String> playerOptions = new TreeMap<>();
    private int sideInterface = -1, energy = -1, openInterface = -1, dialogue = -1;
    private boolean running;
    private List<NpcTracker.Npc> npcs = Collections.emptyList();
    private List<PlayerTracker.Player> players = Collections.emptyList();
    void players(List<PlayerTracker.Player> players) { this.players = players; }
    void npcs(List<NpcTracker.Npc> npcs) { this.npcs = npcs; }
    public GameState() { Arrays.fill(levels, -1); Arrays.fill(xp, -1); }
    
    /**
     * Applies a command's config effect before the server confirms it. A toggle flips between 0
     * and 1, with a missing entry read as 0, and config 173 also drives the running flag.
     */
    boolean sent(GameCommand command) {
    	if (command.config < 0) return false;
    	int value = command.configToggle ? 1 - configs.getOrDefault(command.config, 0) : command.configValue;
    	configs.put(command.config, value);
    	if (command.config == 173) running = value == 1;
    	return true;
    }
    
    public Snapshot snapshot() { return new Snapshot(this); }
    /**
     * Checks that a queued command still fits the live state: the same region, the expected item
     * in the source slot, and the expected item in the target slot.
     */
    boolean matches(GameCommand command) {
    	if (command.regionX >= 0 && (baseX != command.regionX || baseY != command.regionY)) return false;
    	if (command.sourceContainer >= 0) {
    		List<Item> source = containers.get(command.sourceContainer);
    		if (source == null || command.sourceSlot < 0 || command.sourceSlot >= source.size()
    				|| source.get(command.sourceSlot).id != command.sourceItem) return false;
    	}
    	if (command.container < 0) return true;
		// These container ids are only acceptable while interface 5292 is open.
		if ((command.container == 5064 || command.container == 5382 || (command.container >= 41573
				&& command.container <= 41581)) && openInterface != 5292) return false;
    	List<Item> items = containers.get(command.container);
    	return items != null && command.slot >= 0 && command.slot < items.size()
    			&& items.get(command.slot).id == command.item;
    }

	/**
	 * Returns false for opcodes it does not handle. It throws IOException on malformed payloads,
	 * and end() rejects leftover bytes for the strictly sized packets.
	 */
	public boolean accept(int opcode, byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        switch (opcode) {
			case 4: {
				int tile = in.readUnsignedByte(), id = in.readUnsignedShort(), height = in.readUnsignedByte(), delay = in.readUnsignedShort();
				end(in); visual(new WorldVisual(id, baseX + chunkX + ((tile >> 4) & 7), baseY + chunkY + (tile & 7), plane, height, delay));
				break;
			}
			case 64: {
				// Both offsets arrive transformed, for example chunkX = -b & 255, so a byte of 216
				// gives 40. The 8x8 chunk at that offset is then cleared of objects and ground
				// items.
				chunkX = -in.readUnsignedByte() & 255; chunkY = 128 - in.readUnsignedByte() & 255;
				// objectVersion is bumped only if an object was actually removed.
				if (objects.values().removeIf(o -> o.plane == plane && o.x >= baseX + chunkX && o.x < baseX + chunkX + 8
						&& o.y >= baseY + chunkY && o.y < baseY + chunkY + 8))
					objectVersion++;
				groundItems.removeIf(groundItem -> groundItem.plane == plane && groundItem.x >= baseX + chunkX && groundItem.x < baseX + chunkX + 8
						&& groundItem.y >= baseY + chunkY && groundItem.y < baseY + chunkY + 8);
				break;
			}
			case 117: {
				// ex and ey are signed deltas from the start tile, and heights are sent divided by
				// 4.
				int tile = in.readUnsignedByte(), x = baseX + chunkX + ((tile >> 4) & 7), y = baseY + chunkY + (tile & 7),
						ex = x + in.readByte(), ey = y + in.readByte(), target = in.readShort(), id = in.readUnsignedShort(),
						height = in.readUnsignedByte() * 4, endHeight = in.readUnsignedByte() * 4,
						delay = in.readUnsignedShort(), finish = in.readUnsignedShort(), slope = in.readUnsignedByte(),
						front = in.readUnsignedByte();
				end(in); visual(new WorldVisual(id, x, y, ex, ey, plane, height, endHeight, delay, finish, target, slope, front, true));
				break;
			}
            case 34: {
                int id = in.readUnsignedShort(); List<Item> list;
                // Tries the wide slot encoding first and falls back to the compact one when
                // parsing overruns the payload.
                try { list = itemSlots(payload, id, true); }
                catch (IOException e) { list = itemSlots(payload, id, false); }
                // Once 128 containers are stored, updates for new ids are discarded, while
                // existing ids keep updating.
                if (containers.size() >= 128 && !containers.containsKey(id)) break;
                containers.put(id, list);
                break;
            }
            case 204: {
                special = in.readUnsignedByte();
                in.readUnsignedByte();
                break;
            }
			case 36:
			case 87: {
				// Opcode 36 carries a signed byte value and 87 a reordered int; both feed configs
				// and the running flag.
				int id = leShort(in), value = opcode == 36 ? in.readByte() : middleInt(in, true);
				configs.put(id, value); if (id == 173) running = value == 1; break;
            }
        	case 53: {
				int id = in.readUnsignedShort(), count = in.readUnsignedShort();
				// Caps allocation before reading the count's worth of entries.
				if (count > 2048) throw new IOException("Oversized item container");
				List<Item> list = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					// An amount byte of 255 means the real amount follows as an int. Item ids are
					// sent plus one, so 0 becomes the empty id -1.
					int amount = in.readUnsignedByte(); if (amount == 255) amount = middleInt(in, false);
					int item = leShortA(in); list.add(new Item(item - 1, Math.max(0, amount)));
				}
				end(in); if (containers.size() >= 128 && !containers.containsKey(id)) break; containers.put(id, list); break;
			}
        	// Removes the container entirely, so items() then returns an empty list.
        	case 72: { int id = leShort(in); containers.remove(id); break; }
        	case 85: chunkY = -in.readUnsignedByte() & 255; chunkX = -in.readUnsignedByte() & 255; break;
        	case 253: message(string(in)); break;
        	case 196: {
        		StringBuilder name = new StringBuilder();
        		// The sender name is read byte by byte up to a zero terminator. After the skipped
        		// int and the rank list, the rest of the payload is encoded message text.
        		for (int c; (c = in.readUnsignedByte()) != 0;) name.append((char) c);
        		in.readInt();
        		int rights = in.readUnsignedByte(); int[] ranks = new int[rights];
        		for (int i = 0; i < rights; i++) ranks[i] = in.readUnsignedByte();
        		byte[] text = new byte[in.available()]; in.readFully(text);
        		chat("Private", RankIcons.prefix(ranks, false) + name + ": " + ChatCodec.decode(text)); break;
        	}
        	case 104: {
				// The option index arrives negated. Indexes 1-8 map to keys 0-7, and the text
				// "null" clears that slot.
				int option = -in.readUnsignedByte() & 255; in.readUnsignedByte(); String action = string(in);
                if (option >= 1 && option <= 8) {
                    if (action.equalsIgnoreCase("null")) playerOptions.remove(option - 1);
                    else playerOptions.put(option - 1, action);
                }
                break;
            }
            // Interface opcodes keep openInterface, sideInterface and dialogue consistent by
            // resetting whichever the new screen replaces.
            case 97: sideInterface = -1; openInterface = in.readUnsignedShort(); dialogue = -1; break;
            // Big-endian short whose low byte is offset by 128. For example, bytes 0x01, 0x90 give
            // 0x110.
            case 248: openInterface = in.readUnsignedByte() << 8 | in.readUnsignedByte() - 128 & 0xFF;
                sideInterface = in.readUnsignedShort(); dialogue = -1; break;
            case 164: dialogue = leShort(in); openInterface = -1; break;
            // The cast makes 65535 read as -1.
            case 218: dialogue = (short) leShortA(in); break;
            case 142: openInterface = in.readUnsignedShort(); dialogue = -1; break;
            case 219: sideInterface = openInterface = dialogue = -1; break;
            case 126: {
            	String text = string(in); int id = in.readUnsignedByte() << 8 | in.readUnsignedByte() - 128 & 0xFF;
            	// Removing first moves the key to the end of the insertion order, which keeps the
            	// eviction below oldest-first.
            	texts.remove(id); texts.put(id, text);
            	if (id == 22539) {
            		try {
            			// Strips tags, colour codes and the percent sign before parsing. Values
            			// outside 0-100 or non-numbers leave energy unchanged.
            			int value = Integer.parseInt(text.replaceAll("<[^>]*>|@[a-zA-Z0-9]{3}@|%", "").trim());
            			if (value >= 0 && value <= 100) energy = value;
            		} catch (NumberFormatException ignored) { }
            	}
            	if (texts.size() > 2048) texts.remove(texts.keySet().iterator().next());
            	break;
            }
            case 101: {
				// Removal stores an id -1 entry in the object's layer instead of deleting the key.
				int attributes = -in.readUnsignedByte() & 255, tile = in.readUnsignedByte(); end(in); object(-1, tile, attributes); break;
			}
			case 151: {
				int tile = in.readUnsignedByte() - 128 & 255, id = leShort(in), attributes = 128 - in.readUnsignedByte() & 255;
				end(in); object(id, tile, attributes); break;
			}
            case 110: energy = in.readUnsignedByte(); break;
            case 44: {
            	// The amount is read only to advance the stream. Ground items are capped at 4096
            	// and ignored before a region exists.
            	int id = leShortA(in); middleInt(in, true); int tile = in.readUnsignedByte(); end(in);
            	if (baseX >= 0 && groundItems.size() < 4096) groundItems.add(new GroundItem(id, baseX + chunkX + ((tile >> 4) & 7), baseY + chunkY + (tile & 7), plane)); break;
            }
            case 156: {
            	int tile = in.readUnsignedByte() - 128 & 255, id = in.readUnsignedShort(); end(in);
            	int x = baseX + chunkX + ((tile >> 4) & 7), y = baseY + chunkY + (tile & 7);
            	// Removes only the first matching item, so stacked duplicates vanish one packet at
            	// a time.
            	for (int i = 0; i < groundItems.size(); i++) {
            		GroundItem item = groundItems.get(i);
            		if (item.id == id && item.x == x && item.y == y && item.plane == plane) { groundItems.remove(i); break; }
            	}
            	break;
            }
            case 171: {
            	boolean hidden = in.readUnsignedByte() == 1;
            	hiddenWidgets.put(in.readUnsignedShort(), hidden);
            	break;
            }
            case 246: {
            	int id = leShort(in); in.readUnsignedShort(); int item = in.readUnsignedShort();
            	// Widget ids of 43000 and above are ignored, and item 65535 is stored as -1.
            	if (id < 43000) widgetItems.put(id, item == 65535 ? -1 : item); break;
            }
            case 134: {
            	int skill = in.readUnsignedByte(), experience = middleInt(in, true), level = in.readUnsignedByte();
            	end(in);
            	// The skill index is checked only after the whole payload is read. Negative
            	// experience is clamped to 0.
            	if (skill >= 25) throw new IOException("Invalid skill");
            	xp[skill] = Math.max(0, experience); levels[skill] = level; break;
            }
			case 71: {
				int id = in.readUnsignedShort(), tab = in.readUnsignedByte() - 128 & 255;
                // Only tab indexes below 32 are kept, and id 65535 clears the tab to -1.
                if (tab < 32) tabs.put(tab, id == 65535 ? -1 : id); break;
			}
			// promptVersion lets readers tell a repeated prompt with the same text from an old
			// one.
			case 27: amountPrompt = string(in); promptVersion++; break;
			case 60:
				chunkY = in.readUnsignedByte(); chunkX = -in.readUnsignedByte() & 255;
				while (in.available() > 0) {
					// Each bundled update is sized by the packet size table. Variable or
					// non-positive sizes, overruns and nested bundles are rejected.
					int code = in.readUnsignedByte(), size = SizeConstants.packetSizes[code];
					if (size <= 0 || size > in.available() || code == 60) throw new IOException("Unsupported bundled scene update");
					byte[] update = new byte[size]; in.readFully(update);
					// Only the listed scene opcodes are applied; other bundled updates are
					// consumed and skipped.
					if (code == 4 || code == 117 || code == 44 || code == 156 || code == 84 || code == 151 || code == 101)
						accept(code, update);
				}
			// Case 60 falls through to this shared break.
			case 84: break;
            default: return false;
        }
		return true;
    }

    /**
     * Applies a partial update on top of a copy of the existing container, so untouched slots keep
     * their items.
     */
    private List<Item> itemSlots(byte[] payload, int id, boolean wide) throws IOException {
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
		input.readUnsignedShort(); List<Item> list = new ArrayList<>(containers.getOrDefault(id, Collections.emptyList()));
		while (input.available() > 0) {
			// Compact slots take one byte, or two bytes when the first is 128 or more. For
			// example, 0x80, 0x05 gives 0x8005 - 32768 = 5.
			int slot = wide ? input.readInt() : input.readUnsignedByte();
			if (!wide) {
				if (slot >= 128) slot = (slot << 8 | input.readUnsignedByte()) - 32768;
			}
			int item = input.readUnsignedShort(), amount = input.readUnsignedByte();
			// A trailing 255 for item 0 with nothing left is read as amount 0 rather than an int.
			if (amount == 255)
				if (item == 0 && input.available() == 0) amount = 0; else amount = input.readInt();
			if (slot < 0 || slot >= 2048) throw new IOException("Invalid item slot");
			while (list.size() <= slot) list.add(new Item(-1, 0));
			list.set(slot, new Item(item - 1, Math.max(0, amount)));
		}
		return list;
	}
	void message(String value) {
		// A leading slash marks clan text, and the slashes are stripped. A trailing ":tradereq:"
		// (10 characters) becomes a trade request line.
		String channel = value.startsWith("/") ? "Clan" : value.endsWith(":tradereq:") ? "Trade" : "Game";
		if (channel.equals("Clan")) value = value.replaceFirst("^/+", "");
		if (channel.equals("Trade")) value = value.substring(0, value.length() - 10) + " wishes to trade with you.";
		chat(channel, value);
	}
	void chat(String channel, String value) {
		value = clean(value);
		// Keeps at most 100 plain messages and 200 chat lines, dropping the oldest first.
		messages.add(value); if (messages.size() > 100) messages.remove(0);
		chat.add(new ChatLine(channel, value)); if (chat.size() > 200) chat.remove(0);
	}
    private static String clean(String value) {
    	// Removes markup tags except those starting "img=", and three-character @ codes except
    	// those starting "cr".
    	return value.replaceAll("<(?!img=)[^>]*>", "").replaceAll("@(?!cr)[a-zA-Z0-9]{3}@", "");
    }
    /**
     * Used by fixed-size packets to reject payloads longer than their fields.
     */
    private static void end(DataInputStream in) throws IOException { if (in.available() != 0) throw new IOException("Trailing game state payload"); }
    static int leShort(DataInputStream in) throws IOException {
        // Little-endian unsigned short: low byte first.
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }
    static int leShortA(DataInputStream in) throws IOException {
        return (in.readUnsignedByte() - 128 & 0xFF) | (in.readUnsignedByte() << 8);
    }
    static int middleInt(DataInputStream in, boolean first) throws IOException {
    	int a = in.readUnsignedByte(), b = in.readUnsignedByte(), c = in.readUnsignedByte(), d = in.readUnsignedByte();
    	// Reassembles four bytes in one of two mixed orders. With first set, bytes a b c d become
    	// c d a b, most significant first.
    	return first ? c << 24 | d << 16 | a << 8 | b : b << 24 | a << 16 | d << 8 | c;
    }
    static String string(DataInputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        // Reads bytes up to a newline terminator and rejects text over 4096 characters. A missing
        // terminator ends in EOFException.
        for (int c; (c = in.readUnsignedByte()) != '\n'; ) {
        	if (s.length() >= 4096) throw new IOException("Oversized game text");
        	s.append((char) c);
        }
        return s.toString();
    }
}
