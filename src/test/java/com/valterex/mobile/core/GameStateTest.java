/*
 * Feeds GameState hand-built packet payloads through accept(code, payload), sometimes after
 * region(x, y), and checks what state.snapshot() then reports for containers, configs, skills,
 * chat, interfaces, scene objects, ground items and graphics. Commands go through sent and
 * matches, and speech through speech. A payload with a byte left over or a bad value is expected
 * to throw IOException. Multi-byte fields mix byte orders and offsets of 128, and the comments
 * below trace them.
 */
package com.valterex.mobile.core;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameStateTest {
	private final GameState state = new GameState();

	/**
	 * Keeps each int's low byte, so values such as 255 or -3 & 255 can be written as plain ints.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
		return b;
	}

	/**
	 * A newline-terminated string, one byte per char, then the raw bytes in after.
	 */
	private static byte[] text(String value, int... after) {
		byte[] b = new byte[value.length() + 1 + after.length];
		for (int i = 0; i < value.length(); i++) b[i] = (byte) value.charAt(i);
		b[value.length()] = '\n';
		for (int i = 0; i < after.length; i++) b[value.length() + 1 + i] = (byte) after[i];
		return b;
	}

	private static String ids(List<GameState.Item> items) {
		StringBuilder s = new StringBuilder();
		for (GameState.Item item : items) s.append(item.id).append('x').append(item.amount).append(' ');
		return s.toString().trim();
	}

	@Test
	void containers() throws IOException {
		// Item 995 (996 sent, low byte + 128) x5, then item 0 with the 255 escape and 100000.
		assertTrue(state.accept(53, bytes(0x0C, 0x8E, 0, 2, 5, 0x64, 0x03, 255, 0x01, 0x00, 0xA0, 0x86, 129, 0)));
		// The four bytes after the 255 give 0x000186A0 = 100000, each 16-bit half little-endian
		// with the high half first; item bytes 129, 0 give 1 - 1 = 0.
		assertEquals("995x5 0x100000", ids(state.snapshot().items(GameState.INVENTORY)));
		// Wide slot 2, then compact two-byte slot 0x8102 = 258.
		state.accept(34, bytes(0x0C, 0x8E, 0, 0, 0, 2, 0, 5, 7));
		assertEquals("995x5 0x100000 4x7", ids(state.snapshot().items(GameState.INVENTORY)));
		// Container 0x0698 = 1688; 0x81 has its top bit set, so the slot is 0x8102 with that bit
		// cleared, 0x0102 = 258; item bytes 0, 5 give 5 - 1 = 4.
		state.accept(34, bytes(0x06, 0x98, 0x81, 0x02, 0, 5, 1));
		List<GameState.Item> equipment = state.snapshot().items(GameState.EQUIPMENT);
		assertEquals(259, equipment.size());
		assertEquals("4x1", ids(equipment.subList(258, 259)));
		// The earlier snapshot is expected to keep its three items after packet 72 empties the
		// live inventory.
		GameState.Snapshot before = state.snapshot();
		state.accept(72, bytes(0x8E, 0x0C));
		assertTrue(state.snapshot().items(GameState.INVENTORY).isEmpty());
		assertEquals(3, before.items(GameState.INVENTORY).size());
		// After one full slot the 9 is left over, so the payload is rejected.
		assertThrows(IOException.class, () -> state.accept(53, bytes(0x0C, 0x8E, 0, 1, 1, 0x64, 0x03, 9)));
	}

	@Test
	void configsRunAndCommands() throws IOException {
		// Config id little-endian, 0x012C = 300; the value byte 0xFF is read signed as -1.
		state.accept(36, bytes(0x2C, 0x01, 0xFF));
		// Value bytes 12 34 00 00 give 0x1234: low 16-bit half first, each half big-endian.
		state.accept(87, bytes(0x2D, 0x01, 0x12, 0x34, 0x00, 0x00));
		state.accept(36, bytes(0xAD, 0x00, 1));
		GameState.Snapshot s = state.snapshot();
		assertEquals(-1, (int) s.configs.get(300));
		assertEquals(0x1234, (int) s.configs.get(301));
		assertTrue(s.running);

		// Toggling config 173 flips its 1 to 0, which turns running off.
		assertTrue(state.sent(new GameCommand(173, true, 0, -1, -1, -1, -1, -1, -1, -1, -1)));
		assertFalse(state.snapshot().running);
		assertTrue(state.sent(new GameCommand(500, true, 0, -1, -1, -1, -1, -1, -1, -1, -1)));
		assertTrue(state.sent(new GameCommand(501, false, 7, -1, -1, -1, -1, -1, -1, -1, -1)));
		assertEquals(1, (int) state.snapshot().configs.get(500));
		assertEquals(7, (int) state.snapshot().configs.get(501));
		// With config -1 and every other part negative there is nothing to mirror, so sent returns
		// false.
		assertFalse(state.sent(new GameCommand(-1, false, 7, -1, -1, -1, -1, -1, -1, -1, -1)));

		state.region(3200, 3200);
		state.accept(53, bytes(0x0C, 0x8E, 0, 1, 1, 0x64, 0x03));
		state.accept(53, bytes(0x13, 0xC8, 0, 1, 1, 0x64, 0x03));
		assertTrue(state.matches(new GameCommand(-1, false, 0, 3200, 3200, GameState.INVENTORY, 0, 995, GameState.INVENTORY, 0, 995)));
		assertFalse(state.matches(new GameCommand(-1, false, 0, 3200, 3208, -1, -1, -1, -1, -1, -1)));
		assertFalse(state.matches(new GameCommand(-1, false, 0, -1, -1, GameState.INVENTORY, 1, 995, -1, -1, -1)));
		assertFalse(state.matches(new GameCommand(-1, false, 0, -1, -1, -1, -1, -1, GameState.INVENTORY, 0, 4)));
		GameCommand bank = new GameCommand(-1, false, 0, -1, -1, -1, -1, -1, 5064, 0, 995);
		// Container 5064 (0x13C8) holds 995 in slot 0, yet matches only after packet 97 opens
		// interface 0x14AC = 5292.
		assertFalse(state.matches(bank));
		state.accept(97, bytes(0x14, 0xAC));
		assertTrue(state.matches(bank));
	}

	@Test
	void skills() throws IOException {
		// Skill 2, experience bytes 0, 83, 0, 0 read as 83 in packet 87's byte order, then current
		// level 5.
		state.accept(134, bytes(2, 0, 83, 0, 0, 5));
		GameState.Snapshot s = state.snapshot();
		assertEquals(5, s.level(2));
		assertEquals(83, s.experience(2));
		// Base level 2 follows from 83 experience rather than the sent level 5; a skill never sent
		// gives -1.
		assertEquals(2, s.baseLevel(2));
		assertEquals(-1, s.baseLevel(3));
		assertThrows(IOException.class, () -> state.accept(134, bytes(25, 0, 83, 0, 0, 5)));
	}

	@Test
	void chat() throws IOException {
		state.accept(253, text("<col=ff0000>Welcome @red@home<img=1>"));
		state.accept(253, text("//@cr2@clan news"));
		state.accept(253, text("Bob:tradereq:"));
		// "hi. ok" packed: h i, '.' as 14 11, space o, k as 13 9.
		byte[] message = bytes('A', 'l', 'i', 'c', 'e', 0, 0, 0, 0, 1, 1, 1, 0x65, 0xEB, 0x04, 0xD9);
		// Lead 14 with 11 gives table index (14 << 4 | 11) - 195 = 40, the '.', and lead 13 with 9
		// gives 217 - 195 = 22, 'k'; the first letter and the first after '.' are upper-cased.
		state.accept(196, message);
		List<GameState.ChatLine> chat = state.snapshot().chat;
		assertEquals("Game:Welcome home<img=1>", chat.get(0).channel + ":" + chat.get(0).text);
		assertEquals("Clan:@cr2@clan news", chat.get(1).channel + ":" + chat.get(1).text);
		assertEquals("Trade:Bob wishes to trade with you.", chat.get(2).channel + ":" + chat.get(2).text);
		assertEquals("Private:@cr11@Alice: Hi. Ok", chat.get(3).channel + ":" + chat.get(3).text);
		assertEquals(4, state.snapshot().messages.size());
	}

	@Test
	void interfaceState() throws IOException {
		// Both ids are big-endian shorts; the first has 128 added to its low byte, so 0x8E + 128
		// still decodes to 0x0C8E = 3214, and the second is 0x0698 = 1688.
		state.accept(248, bytes(0x0C, 0x8E + 128, 0x06, 0x98));
		assertEquals(3214, state.snapshot().openInterface);
		assertEquals(1688, state.snapshot().sideInterface);
		state.accept(164, bytes(0x2C, 0x01));
		assertEquals(300, state.snapshot().dialogue);
		assertEquals(-1, state.snapshot().openInterface);
		state.accept(97, bytes(0x14, 0xAC));
		assertEquals(5292, state.snapshot().openInterface);
		assertEquals(-1, state.snapshot().sideInterface);
		state.accept(219, bytes());
		assertEquals(-1, state.snapshot().openInterface);

		// Widget 0x580B = 22539 with 128 added to its low byte; the 75% text sets energy 75, and
		// the later "120" replaces the text but not the energy.
		state.accept(126, text("<col=00ff00>75%", 0x58, 0x0B + 128));
		state.accept(126, text("120", 0x58, 0x0B + 128));
		state.accept(171, bytes(1, 0x01, 0x2C));
		// Widget 300 little-endian; the closing 0xFF, 0xFF read signed give item -1.
		state.accept(246, bytes(0x2C, 0x01, 0, 100, 0xFF, 0xFF));
		state.accept(71, bytes(0x01, 0x2C, 3 + 128));
		state.accept(104, bytes(-3 & 255, 0, 'T', 'r', 'a', 'd', 'e', '\n'));
		state.accept(27, text("Enter amount:"));
		state.accept(204, bytes(50, 0));
		GameState.Snapshot s = state.snapshot();
		assertEquals(75, s.energy);
		assertEquals("120", s.texts.get(22539));
		assertTrue(s.hiddenWidgets.get(300));
		assertEquals(-1, (int) s.widgetItems.get(300));
		assertEquals(300, (int) s.tabs.get(3));
		assertEquals("Trade", s.playerOptions.get(2));
		assertEquals("Enter amount:", s.amountPrompt);
		assertEquals(1, s.promptVersion);
		assertEquals(50, s.special);
		state.accept(104, bytes(-3 & 255, 0, 'n', 'u', 'l', 'l', '\n'));
		state.accept(110, bytes(40));
		assertTrue(state.snapshot().playerOptions.isEmpty());
		assertEquals(40, state.snapshot().energy);
		// accept returns false for code 255 rather than throwing.
		assertFalse(state.accept(255, bytes()));
	}

	@Test
	void sceneObjects() throws IOException {
		// Before a region is known, updates are dropped.
		state.accept(151, bytes(0x35 + 128, 0xE8, 0x03, 128 - 41));
		assertTrue(state.snapshot().objects.isEmpty());
		state.region(3200, 3200);
		// Object 1000, type 10 rotation 1, at tile (3,5); then type 0 on the same tile.
		state.accept(151, bytes(0x35 + 128, 0xE8, 0x03, 128 - 41));
		int version = state.snapshot().objectVersion;
		state.accept(151, bytes(0x35 + 128, 0xE8, 0x03, 128 - 41));
		assertEquals(version, state.snapshot().objectVersion);
		state.accept(151, bytes(0x35 + 128, 0xE9, 0x03, 128));
		// 128 - 40 is type 10, rotation 0 on the same tile, so 1002 replaces 1000 at index 0 while
		// 1001, type 0, stays a separate entry.
		state.accept(151, bytes(0x35 + 128, 0xEA, 0x03, 128 - 40));
		List<GameState.ObjectChange> objects = state.snapshot().objects;
		assertEquals(2, objects.size());
		assertEquals(1001, objects.get(1).id);
		assertEquals(3203, objects.get(1).x);
		assertEquals(3205, objects.get(1).y);
		assertEquals(1002, objects.get(0).id);
		// Removal byte -40 & 255 names type 10, rotation 0 on tile 0x35; the entry is kept with id
		// -1.
		state.accept(101, bytes(-40 & 255, 0x35));
		assertEquals(-1, state.snapshot().objects.get(0).id);
		assertThrows(IOException.class, () -> state.accept(101, bytes(-40 & 255, 0x35, 0)));
		state.accept(64, bytes(0, 128));
		assertTrue(state.snapshot().objects.isEmpty());

		// Chunk (8,16) holding object 1000 at its corner, then an unsized ground amount change.
		state.accept(60, bytes(16, -8 & 255, 151, 128, 0xE8, 0x03, 128, 84, 0, 0, 1, 0, 1, 0, 2));
		// Chunk y 16, then x sent negated as -8 & 255; nested object 151 at tile 128, that is (0,
		// 0), lands at 3208, 3216, and each nested payload is cut to its packetSizes length.
		objects = state.snapshot().objects;
		assertEquals(1, objects.size());
		assertEquals(3208, objects.get(0).x);
		assertEquals(3216, objects.get(0).y);
		// Nested code 60 and code 5 have size 0 in packetSizes, and 101 lacks its second byte, so
		// each bundle throws.
		assertThrows(IOException.class, () -> state.accept(60, bytes(0, 0, 60, 0, 0)));
		assertThrows(IOException.class, () -> state.accept(60, bytes(0, 0, 5, 0)));
		assertThrows(IOException.class, () -> state.accept(60, bytes(0, 0, 101, 0)));
	}

	@Test
	void groundItemsAndGraphics() throws IOException {
		state.accept(4, bytes(0x12, 0, 100, 0, 0, 0));
		assertTrue(state.snapshot().worldVisuals.isEmpty());
		state.region(3200, 3200);
		// Item 995 at tile (1,2), then item 4 at (3,3) removed again.
		state.accept(44, bytes(0x63, 0x03, 0, 1, 0, 0, 0x12));
		state.accept(44, bytes(0x84, 0x00, 0, 1, 0, 0, 0x33));
		state.accept(156, bytes(0x33 + 128, 0, 4));
		List<GameState.GroundItem> items = state.snapshot().groundItems;
		assertEquals(1, items.size());
		assertEquals(995, items.get(0).id);
		assertEquals(3201, items.get(0).x);
		assertEquals(3202, items.get(0).y);
		// The item survives a region 50 tiles off but is dropped by one 100 tiles off.
		state.region(3150, 3150);
		assertEquals(1, state.snapshot().groundItems.size());
		state.region(3300, 3300);
		assertTrue(state.snapshot().groundItems.isEmpty());

		state.accept(4, bytes(0x12, 0, 100, 10, 0, 5));
		// From tile 0x00 the offsets 2 and -3 give endX 3302 and endY 3297; start height 10 is
		// stored as 40, and finish 50 gives 50 × 20 ms = 1000.
		state.accept(117, bytes(0x00, 2, -3 & 255, 0, 0, 0, 200, 10, 8, 0, 4, 0, 50, 16, 64));
		List<WorldVisual> visuals = state.snapshot().worldVisuals;
		assertEquals(2, visuals.size());
		assertEquals(3301, visuals.get(0).x);
		assertEquals(100, visuals.get(0).effect.id);
		assertFalse(visuals.get(0).projectile);
		WorldVisual projectile = visuals.get(1);
		assertTrue(projectile.projectile);
		assertEquals(3302, projectile.endX);
		assertEquals(3297, projectile.endY);
		assertEquals(40, projectile.height);
		assertEquals(1000L, projectile.duration);
		assertThrows(IOException.class, () -> state.accept(4, bytes(0x12, 0, 100, 10, 0, 5, 0)));
	}

	@Test
	void speech() {
		// Speech is read back by the map key; key 8 was never given, so it is null.
		state.speech(Collections.singletonMap(7, "Hello"));
		assertEquals("Hello", state.snapshot().speech.get(7).text);
		assertNull(state.snapshot().speech.get(8));
	}
}
