/*
 * Checks RankIcons on a mixed list of rank ordinals: displayed yields three icon numbers, and its
 * boolean changes only the first here, from 7 to 11; prefix writes each as an @cr<n>@ tag, and no
 * ranks give an empty string.
 */
package com.valterex.mobile.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RankIconsTest {
	@Test
	void primaryThenSecondaries() {
		// Ordinal 7 is a donor primary, 1 a staff primary, 26, 22 and 23 secondaries, 99 unknown.
		int[] ranks = {99, 7, 1, 26, 22, 23};
		assertArrayEquals(new int[] {7, 10, 23}, RankIcons.displayed(ranks, false));
		assertArrayEquals(new int[] {11, 10, 23}, RankIcons.displayed(ranks, true));
		assertEquals("@cr7@@cr10@@cr23@", RankIcons.prefix(ranks, false));
		assertEquals("", RankIcons.prefix(new int[0], false));
	}
}
