package com.client;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the desktop client's Decompressor, which is not in this repository. Reads one file
 * of a cache store: its index holds a 6-byte entry per file, its data file 520-byte sectors.
 */
public final class Decompressor {
	private final RandomAccessFile data, index;
	private final int store;

	/** The store is the index's number + 1, as each data sector's header names it. */
	public Decompressor(RandomAccessFile data, RandomAccessFile index, int store) {
		this.data = data;
		this.index = index;
		this.store = store;
	}

	/** Returns null for a file beyond the index or of length 0. */
	public byte[] read(int file) throws IOException {
		if (file < 0 || (file + 1) * 6L > index.length()) return null;
		byte[] entry = new byte[6];
		index.seek(file * 6L);
		index.readFully(entry);
		int length = medium(entry, 0), sector = medium(entry, 3);
		if (length == 0) return null;
		byte[] value = new byte[length], header = new byte[8];
		// Each sector holds an 8-byte header (file, part, next sector, store), then up to 512 bytes.
		for (int read = 0, part = 0; read < length; part++) {
			data.seek(sector * 520L);
			data.readFully(header);
			if (((header[0] & 255) << 8 | header[1] & 255) != (file & 0xFFFF)
					|| ((header[2] & 255) << 8 | header[3] & 255) != part || (header[7] & 255) != store)
				throw new IOException("Cache sector mismatch");
			int size = Math.min(512, length - read);
			data.readFully(value, read, size);
			read += size;
			sector = medium(header, 4);
		}
		return value;
	}

	static int medium(byte[] bytes, int offset) {
		return (bytes[offset] & 255) << 16 | (bytes[offset + 1] & 255) << 8 | bytes[offset + 2] & 255;
	}
}
