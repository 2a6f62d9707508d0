/*
 * Splits text on a literal delimiter, dropping empty pieces.
 */
package sse.ngts.common.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	/**
	 * 按分隔串(非正则)拆分，去掉空段
	 */
	public static String[] split(String str, String delimiter) {
		List<String> list = new ArrayList<String>();
		int start = 0;
		int pos;
		// Example: "a,,b," with "," gives ["a", "b"]. The delimiter needs at least one character,
		// since start advances by its length.
		while ((pos = str.indexOf(delimiter, start)) >= 0) {
			if (pos > start) {
				list.add(str.substring(start, pos));
			}
			start = pos + delimiter.length();
		}
		// Adds the text after the last delimiter, if any.
		if (start < str.length()) {
			list.add(str.substring(start));
		}
		return list.toArray(new String[list.size()]);
	}
}
