/*
 * Collects named values for one monitored object. A repeated name overwrites its value but keeps
 * its first position, and toString prints the map as {name=value, ...}.
 */
package sse.ngts.common.core.internalmonitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个对象在内部监控中输出的状态快照：按加入顺序的名称-值。
 */
public class DumpPiece {
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public void putProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public String toString() {
		return properties.toString();
	}
}
