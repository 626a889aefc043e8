/*
 * Converts a hex string to bytes, two digits per byte; an odd trailing digit is dropped.
 */
package calnovan.utils;

public class Hex {

	/**
	 * "0aff" to {0x0a, (byte)0xff}.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < bytes.length; i++){
			bytes[i] = (byte)Integer.parseInt(hex.substring(i*2, i*2+2), 16);
		}
		return bytes;
	}
}
