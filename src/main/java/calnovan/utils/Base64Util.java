/*
 * Decodes Base64 text with the MIME decoder, which ignores line breaks.
 */
package calnovan.utils;

import java.util.Base64;

public class Base64Util {

	public static byte[] base64Decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
