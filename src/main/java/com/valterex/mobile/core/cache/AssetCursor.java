package com.valterex.mobile.core.cache;

import java.io.IOException;

/** A read cursor over a definition table; reading past its end fails as a truncated table. */
final class AssetCursor {
    private final byte[] data;
    private int position;

    AssetCursor(byte[] data) {
        this.data = data;
    }

    int u8() throws IOException {
        if (position >= data.length) throw new IOException("Truncated definition table");
        return data[position++] & 0xFF;
    }

    int u16() throws IOException {
        // Operands evaluate left to right, so the first byte is the high one: bytes 01 F4 give
        // 500.
        return u8() << 8 | u8();
    }

    void skip(int count) throws IOException {
        // Comparing against the remainder, not position + count, keeps the check from overflowing.
        if (count > data.length - position) throw new IOException("Truncated definition table");
        position += count;
    }

    /** Text ends at a newline byte, as in the game protocol. */
    String string() throws IOException {
        StringBuilder s = new StringBuilder();
        // Each byte becomes the char of the same value. A table that ends before the newline
        // throws.
        for (int c; (c = u8()) != 10;) s.append((char) c);
        return s.toString();
    }
}
