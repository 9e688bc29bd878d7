/*
 * Turns bytes into standard Base64 text with '=' padding and no line breaks, using a 64-character
 * table built once at class load. A reverse table is also built for the first 128 character codes,
 * holding each character's 6-bit value or -1.
 */
package com.lorvivel.core;

/**
 * This helper class helps to encode byte arrays.
 */
public class Base64Encoder {

	private static char[] ALPHABET = new char[64];

	static {
		// Filled in order A–Z, a–z, 0–9, then '+' and '/', so index i holds the character for the
		// 6-bit value i.
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			ALPHABET[i++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			ALPHABET[i++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			ALPHABET[i++] = c;
		}
		ALPHABET[i++] = '+';
		ALPHABET[i++] = '/';
	}

	private static byte[] DECODE_TABLE = new byte[128];

	static {
		for (int i = 0; i < DECODE_TABLE.length; i++)
			DECODE_TABLE[i] = -1;
		for (int i = 0; i < 64; i++)
			DECODE_TABLE[ALPHABET[i]] = (byte) i;
	}

	public static char[] encode(byte[] data) {
		return encode(data, data.length);
	}

	/** Base64 encode Output is not formatted. */
	public static char[] encode(byte[] data, int len) {
		// Counts only the real output characters. For len 1, olen is 2 in a 4-char array, so the
		// last two become '='. For len 2 it is 3 with one '='; for len 3 it is 4 with none.
		int olen = (len * 4 + 2) / 3; // output length without padding
		char[] output = new char[((len + 2) / 3) * 4];

		int ip = 0;
		int op = 0;
		while (ip < len) {
			int i0 = data[ip++] & 0xff;
			int i1 = ip < len ? data[ip++] & 0xff : 0;
			int i2 = ip < len ? data[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			output[op++] = ALPHABET[o0];
			output[op++] = ALPHABET[o1];
			output[op] = op < olen ? ALPHABET[o2] : '=';
			op++;
			output[op] = op < olen ? ALPHABET[o3] : '=';
			op++;
		}
		return output;
	}
}
