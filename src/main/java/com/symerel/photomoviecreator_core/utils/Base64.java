/*
 * Wraps android.util.Base64: decode uses the DEFAULT flags, while both encoders force NO_WRAP, so
 * encoded output has no line breaks even when the caller's options would add them.
 */
package com.symerel.photomoviecreator_core.utils;

/**
 * Base64 encoding and decoding for Crypto, over android.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}

	public static String encodeBytes(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] encodeBytesAsBuffer(byte[] data, int offset, int length, int options) {
		return android.util.Base64.encode(data, offset, length, options | android.util.Base64.NO_WRAP);
	}
}
