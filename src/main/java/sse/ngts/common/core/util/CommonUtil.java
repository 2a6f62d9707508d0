/*
 * Reflection and null-handling helpers on plain objects and arrays.
 */
package sse.ngts.common.core.util;

import java.lang.reflect.Method;

public class CommonUtil {
	/**
	 * null为空串，否则为toString()
	 */
	public static String convertNullToEmpty(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 在数组中的下标，不在时为-1
	 */
	public static int isInTheArray(String[] array, String str) {
		// Returns the first matching index; elements are compared with array[i].equals, so a null
		// element throws NullPointerException.
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(str)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 按字段名经getXxx/isXxx取值，没有时为null
	 */
	public static Object getValueByField(Object obj, String fieldName) {
		// Upper-cases the first letter: "name" is tried as getName, then isName; an empty
		// fieldName throws from charAt.
		String cap = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
		for (String name : new String[] { "get" + cap, "is" + cap }) {
			try {
				// getMethod finds only public no-argument methods, inherited ones included.
				Method m = obj.getClass().getMethod(name);
				return m.invoke(obj);
			} catch (NoSuchMethodException e) {
				// 试下一个
			} catch (Exception e) {
				// Any other failure, such as the getter itself throwing, returns null at once
				// without trying the is form.
				return null;
			}
		}
		return null;
	}
}
