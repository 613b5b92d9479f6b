package com.client;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;

/**
 * Stand-in for the desktop client's FileArchive, which is not in this repository. An archive of
 * files named by hash; the whole archive, or each file on its own, may be bzip2 data stored
 * without its "BZh1" header.
 */
public final class FileArchive {
	private final byte[] archive;
	private final int[] hashes, sizes, packedSizes, offsets;

	public FileArchive(byte[] archive, String name) throws IOException {
		int size = Decompressor.medium(archive, 0), packed = Decompressor.medium(archive, 3);
		this.archive = size == packed ? archive : unpack(archive, 6, packed, size);
		int offset = size == packed ? 6 : 0, count = (this.archive[offset] & 255) << 8 | this.archive[offset + 1] & 255;
		hashes = new int[count];
		sizes = new int[count];
		packedSizes = new int[count];
		offsets = new int[count];
		offset += 2;
		int file = offset + count * 10;
		for (int i = 0; i < count; i++, offset += 10) {
			hashes[i] = (this.archive[offset] & 255) << 24 | (this.archive[offset + 1] & 255) << 16
					| (this.archive[offset + 2] & 255) << 8 | this.archive[offset + 3] & 255;
			sizes[i] = Decompressor.medium(this.archive, offset + 4);
			packedSizes[i] = Decompressor.medium(this.archive, offset + 7);
			offsets[i] = file;
			file += packedSizes[i];
		}
	}

	/** Returns null where the archive holds no file of that name. */
	public byte[] readFile(String name) throws IOException {
		int hash = 0;
		for (char c : name.toUpperCase().toCharArray()) hash = hash * 61 + c - 32;
		for (int i = 0; i < hashes.length; i++) {
			if (hashes[i] != hash) continue;
			if (sizes[i] != packedSizes[i]) return unpack(archive, offsets[i], packedSizes[i], sizes[i]);
			byte[] value = new byte[sizes[i]];
			System.arraycopy(archive, offsets[i], value, 0, sizes[i]);
			return value;
		}
		return null;
	}

	private static byte[] unpack(byte[] source, int offset, int length, int size) throws IOException {
		byte[] value = new byte[size];
		try (DataInputStream in = new DataInputStream(new BZip2CompressorInputStream(new SequenceInputStream(
				new ByteArrayInputStream(new byte[] {'B', 'Z', 'h', '1'}), new ByteArrayInputStream(source, offset, length))))) {
			in.readFully(value);
		}
		return value;
	}
}
