/*
 * Log4j level one above INFO, so it passes every threshold that INFO passes and prints as CUSTOM.
 */
package sse.ngts.ezstep.core;

import org.apache.log4j.Level;

/**
 * 性能跟踪日志级别，略高于INFO。
 */
public class CustomLevel extends Level {
	private static final long serialVersionUID = 1L;

	public static final Level CUSTOM_LEVEL = new CustomLevel(INFO_INT + 1, "CUSTOM", 6);

	protected CustomLevel(int level, String levelStr, int syslogEquivalent) {
		super(level, levelStr, syslogEquivalent);
	}
}
