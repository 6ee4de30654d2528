/*
 * Wraps the platform Base64 codec so encoded text has no line breaks and a decode error surfaces
 * as an IOException.
 */
package com.evlelia.jishibang.utils;

import java.io.IOException;

public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String str) throws IOException {
		try {
			return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
