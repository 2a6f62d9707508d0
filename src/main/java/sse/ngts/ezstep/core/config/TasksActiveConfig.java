/*
 * Reads and writes the two scheduled-task settings, daily clearing and timed PBU login/logout, in
 * the task file. The settings live in static beans that all callers share. init parses a fresh
 * pair and replaces both beans only after every value validates, and dump writes the current pair
 * back. The bean field defaults apply only until init succeeds.
 */
package sse.ngts.ezstep.core.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 定时任务配置，读写 config/ezstep.task：日初清理任务和PBU定时登录/退出任务。
 */
public class TasksActiveConfig {
	private static final Logger log = Logger.getLogger(TasksActiveConfig.class);

	/** 定时任务文件 */
	public static final String TASK_FILE = EzStepConfig.CONFIG_DIR + "ezstep.task";

	private static TasksActiveConfig instance = null;

	/**
	 * Static, so getDailyClearBean and getPbuStartStopBean return the same objects whichever
	 * instance loaded them, until the next init replaces them.
	 */
	private static DailyClearBean dailyClearBean = new DailyClearBean();

	private static PbuStartStopBean pbuStartStopBean = new PbuStartStopBean();

	private final String fileName;

	/** 日初清理：开关及开始时间(时、分两位字符串) */
	public static class DailyClearBean {
		/**
		 * Off unless the file enables it. The hour and minute are kept as the strings that were
		 * read.
		 */
		private boolean timingEnable;
		private String startHour = "08";
		private String startMinute = "00";

		public boolean isTimingEnable() {
			return timingEnable;
		}

		public void setTimingEnable(boolean timingEnable) {
			this.timingEnable = timingEnable;
		}

		public String getStartHour() {
			return startHour;
		}

		public void setStartHour(String startHour) {
			this.startHour = startHour;
		}

		public String getStartMinute() {
			return startMinute;
		}

		public void setStartMinute(String startMinute) {
			this.startMinute = startMinute;
		}
	}

	/** PBU定时登录/退出：开关、登录时间和退出时间 */
	public static class PbuStartStopBean extends DailyClearBean {
		/**
		 * Inherits the switch and the start time from DailyClearBean and uses that start time as
		 * the login time. The stop fields hold the logout time.
		 */
		private String stopHour = "16";
		private String stopMinute = "00";

		public String getStopHour() {
			return stopHour;
		}

		public void setStopHour(String stopHour) {
			this.stopHour = stopHour;
		}

		public String getStopMinute() {
			return stopMinute;
		}

		public void setStopMinute(String stopMinute) {
			this.stopMinute = stopMinute;
		}
	}

	public static synchronized TasksActiveConfig getInstance() {
		if (instance == null) {
			instance = new TasksActiveConfig(TASK_FILE);
		}
		return instance;
	}

	TasksActiveConfig(String fileName) {
		this.fileName = fileName;
	}

	public static DailyClearBean getDailyClearBean() {
		return dailyClearBean;
	}

	public static PbuStartStopBean getPbuStartStopBean() {
		return pbuStartStopBean;
	}

	public void init() throws Exception {
		Properties p = EzStepConfig.loadProperties(fileName);
		DailyClearBean dc = new DailyClearBean();
		dc.setTimingEnable(EzStepConfig.bool(p, "dailyClear.timingEnable", false));
		// Hours must be 0..23 and minutes 0..59. Any bad value throws before either bean is
		// replaced.
		dc.setStartHour(time(p, "dailyClear.startHour", 23));
		dc.setStartMinute(time(p, "dailyClear.startMinute", 59));
		PbuStartStopBean ss = new PbuStartStopBean();
		ss.setTimingEnable(EzStepConfig.bool(p, "pbuStartStop.timingEnable", false));
		ss.setStartHour(time(p, "pbuStartStop.startHour", 23));
		ss.setStartMinute(time(p, "pbuStartStop.startMinute", 59));
		ss.setStopHour(time(p, "pbuStartStop.stopHour", 23));
		ss.setStopMinute(time(p, "pbuStartStop.stopMinute", 59));
		dailyClearBean = dc;
		pbuStartStopBean = ss;
	}

	/** 时或分：0..max 的数字 */
	private String time(Properties p, String key, int max) throws Exception {
		// A missing key gives null, so trim throws. That exception and a NumberFormatException are
		// both caught and reported as invalid. The trimmed text is returned unchanged, so "8"
		// stays "8" rather than becoming "08", while "24" for an hour fails.
		String v = p.getProperty(key);
		try {
			int n = Integer.parseInt(v.trim());
			if (n >= 0 && n <= max) {
				return v.trim();
			}
		} catch (RuntimeException e) {
		}
		throw new Exception(fileName + ": invalid " + key + ": " + v);
	}

	/**
	 * 将当前设置保存回文件，失败时记录日志。
	 */
	public void dump() {
		Map<String, String> v = new LinkedHashMap<String, String>();
		v.put("dailyClear.timingEnable", String.valueOf(dailyClearBean.isTimingEnable()));
		v.put("dailyClear.startHour", dailyClearBean.getStartHour());
		v.put("dailyClear.startMinute", dailyClearBean.getStartMinute());
		v.put("pbuStartStop.timingEnable", String.valueOf(pbuStartStopBean.isTimingEnable()));
		v.put("pbuStartStop.startHour", pbuStartStopBean.getStartHour());
		v.put("pbuStartStop.startMinute", pbuStartStopBean.getStartMinute());
		v.put("pbuStartStop.stopHour", pbuStartStopBean.getStopHour());
		v.put("pbuStartStop.stopMinute", pbuStartStopBean.getStopMinute());
		try {
			// The map keeps insertion order. A save failure is only logged, so callers get no
			// exception.
			EzStepConfig.saveProperties(fileName, v, null);
		} catch (Exception e) {
			log.error("failed to save " + fileName, e);
		}
	}
}
