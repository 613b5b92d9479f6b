package com.client;

/**
 * Stand-in for the desktop client's SizeConstants, which is not in this repository. Holds only
 * the payload sizes of the updates that a bundled scene update (packet 60) may carry.
 */
public final class SizeConstants {
	/** Fixed payload size per packet code; 0 for every code that a bundle may not carry. */
	public static final int[] packetSizes = new int[256];
	static {
		packetSizes[4] = 6;
		packetSizes[117] = 15;
		packetSizes[44] = 7;
		packetSizes[156] = 3;
		packetSizes[151] = 4;
		packetSizes[101] = 2;
		packetSizes[84] = 7;
	}
}
