/*
 * Overloaded checks for non-null, non-empty strings, arrays and collections.
 */
package sse.ngts.common.core.util;

import java.util.Collection;

/**
 * 有效即非null且非空(字符串去掉首尾空白后非空)。
 */
public class ValidityUtil {
	public static boolean isValid(String str) {
		// Whitespace-only text such as " " counts as invalid.
		return str != null && str.trim().length() > 0;
	}

	public static boolean isValid(Object[] array) {
		return array != null && array.length > 0;
	}

	public static boolean isValid(int[] array) {
		return array != null && array.length > 0;
	}

	public static boolean isValid(byte[] array) {
		return array != null && array.length > 0;
	}

	public static boolean isValid(char[] array) {
		return array != null && array.length > 0;
	}

	public static boolean isValid(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
