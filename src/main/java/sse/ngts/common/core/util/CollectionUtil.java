/*
 * Returns a sorted list copy of a string set.
 */
package sse.ngts.common.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CollectionUtil {
	/**
	 * 按自然顺序排序后的副本
	 */
	public static List<String> sort(Set<String> set) {
		// Copied into a new list, so the given set is not changed.
		List<String> list = new ArrayList<String>(set);
		Collections.sort(list);
		return list;
	}
}
