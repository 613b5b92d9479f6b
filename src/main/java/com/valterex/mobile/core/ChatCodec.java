package com.valterex.mobile.core;

/** Unpacks the protocol's chat text: 4-bit codes, with 13 to 15 leading an 8-bit code. */
final class ChatCodec {
	/**
	 * Codes 0 to 12 index the first 13 entries. An escaped pair maps (lead << 4 | code) - 195 to
	 * 13 through 60, the last index, so 13 then 9 gives 22.
	 */
	private static final char[] TABLE = (" etaoihnsrdlumwcyfgpbvkxjqz0123456789 !?.,:;()-&*\\'@#+=\u00a3$%\"[]").toCharArray();
	/** Upper-cases the first letter of the text and the first after each '.', '!' or '?'. */
	static String decode(byte[] packed) {
		StringBuilder s = new StringBuilder();
		boolean capital = true;
		// Two nibbles per byte, high first. A lead nibble at the very end is dropped.
		for (int i = 0, lead = -1; i < packed.length * 2; i++) {
			int code = packed[i / 2] >> (i % 2 == 0 ? 4 : 0) & 15;
			if (lead < 0 && code >= 13) { lead = code; continue; }
			char c = TABLE[lead < 0 ? code : (lead << 4 | code) - 195];
			lead = -1;
			// Capitalisation waits through spaces and digits until the next letter.
			if (capital && Character.isLetter(c)) { c = Character.toUpperCase(c); capital = false; }
			if (c == '.' || c == '!' || c == '?') capital = true;
			s.append(c);
		}
		return s.toString();
	}
}
