/*
 * Time helpers; host time is the local clock plus the gap set by setTimeGap, and the formatting
 * methods build a new SimpleDateFormat each call so threads never share one.
 */
package sse.ngts.common.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具。主机时间 = 本机时间 + 与主机的时差(由GTS时间同步设置)。
 */
public class TimeUtils {
	/**
	 * Volatile so a gap set on one thread is seen by readers on others; it is 0 until set, so host
	 * time then equals local time.
	 */
	private static volatile long timeGap = 0;

	public static void setTimeGap(long gap) {
		timeGap = gap;
	}

	/**
	 * 主机当前时间(毫秒)
	 */
	public static long getHostTime() {
		return System.currentTimeMillis() + timeGap;
	}

	public static String getHostTimeStrByFormat(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(getHostTime()));
	}

	/**
	 * 本机日期yyyyMMdd
	 */
	public static String getLocalDateStr() {
		// Uses the local clock, not host time.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * 毫秒时间的HH:mm:ss.SSS文本
	 */
	public static String getTimeText(long millis) {
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(millis));
	}

	/**
	 * 自start起是否已过ms毫秒；start为-1(未开始)时视为超时
	 */
	public static boolean timeout(long start, long ms) {
		// Measured on the local clock, so it does not follow the host gap.
		return start == -1 || System.currentTimeMillis() - start >= ms;
	}

	/**
	 * GTS的时段时间(当日零点起的毫秒数)转为HHmmss整数
	 */
	public static int getGTSTimeInteger(int millisOfDay) {
		int seconds = millisOfDay / 1000;
		// Example: 34,200,000 ms is 34,200 s, giving 9*10000 + 30*100 + 0 = 93000.
		return seconds / 3600 * 10000 + seconds / 60 % 60 * 100 + seconds % 60;
	}

	/**
	 * HHmmss整数按pattern输出
	 */
	public static String getGTSTimeStr(int gtsTime, String pattern) throws ParseException {
		// %06d pads to six digits, so 93000 becomes "093000" before parsing as HHmmss.
		Date date = new SimpleDateFormat("HHmmss").parse(String.format("%06d", gtsTime));
		return new SimpleDateFormat(pattern).format(date);
	}
}
