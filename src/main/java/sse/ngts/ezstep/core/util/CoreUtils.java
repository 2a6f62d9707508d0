/*
 * Serializes a Gson JSON tree to JSON text through one shared Gson instance.
 */
package sse.ngts.ezstep.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class CoreUtils {
	private static final Gson GSON = new Gson();

	public static String toJson(JsonElement json) {
		return GSON.toJson(json);
	}
}
