/*
 * Converts VMS timestamps to Java epoch milliseconds.
 */
package sse.ngts.common.core.util;

/**
 * VMS时间戳：自1858-11-17 00:00起的100纳秒数。
 */
public class VMSTimeConverter {
	/** 1858-11-17到1970-01-01的毫秒数 */
	private static final long VMS_EPOCH_OFFSET_MS = 3506716800000L;

	/**
	 * VMS时间戳转为Java毫秒(自1970-01-01 00:00 UTC)
	 */
	public static long toMilliSecFromVMSTimeStamp(long vmsTimeStamp) {
		// One millisecond is 10,000 units of 100 ns; the division truncates sub-millisecond parts
		// before the epoch shift.
		return vmsTimeStamp / 10000 - VMS_EPOCH_OFFSET_MS;
	}
}
