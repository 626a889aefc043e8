/*
 * Treats null and whitespace-only strings as empty.
 */
package calnovan.utils;

public class StrUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
