/*
 * Registers the daily cleanup job, DailyClearJob, through the singleton's inherited submitJob. It
 * builds an every-day cron expression from an hour and a minute, uses an empty job data map and
 * asks for fire-once-now misfire handling.
 */
package sse.ngts.ezstep.plugin.app.schedule.quartz.timing;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;

import sse.ngts.ezstep.plugin.app.schedule.quartz.jobs.DailyClearJob;
import sse.ngts.ezstep.plugin.app.util.AppUtils;

public class DailyClearTiming extends AbstractTiming {
	private static final Logger log = Logger.getLogger(DailyClearTiming.class);

	/**
	 * exp: "0 06 04 * * ? *"
	 */
	private static final String CRON_PREFIX = "0 ";
	private static final String CRON_POSTFIX = " * * ? *";

	/**
	 * Passed to submitJob, so a missed daily run is fired once when noticed rather than skipped.
	 */
	private static final boolean MIS_FIRE_ONCE_NOW = true;

	public static final DailyClearTiming INSTANCE = new DailyClearTiming();
	
	private DailyClearTiming() {
		
	}

	/**
	 * 日常清理task初始化。
	 * 
	 * @param startHour
	 * @param startMinute
	 * @return
	 */
	public static boolean registerJob(String jobName, String startHour, String startMinute) {
		// A true result from emptyCheck stops registration with false before any cron string is
		// built.
		if (AppUtils.emptyCheck(startHour, startMinute)) {
			log.error("need input timing " + startHour + ":" + startMinute);
			return false;
		}

		JobDataMap jobDataMap = new JobDataMap();
		String cron = buildCronExpress(startHour, startMinute);
		return INSTANCE.submitJob(jobName, jobDataMap, DailyClearJob.class, cron, MIS_FIRE_ONCE_NOW);
	}

	/**
	 * 按时、分生成每日执行的cron表达式。
	 * 
	 * @return
	 */
	private static String buildCronExpress(String hour, String minute) {
		// With hour "4" and minute " 06 " this yields "0 06 4 * * ? *": second 0, the trimmed
		// minute, the trimmed hour, every day. Range checking of the numbers is left to the cron
		// validation in submitJob.
		return CRON_PREFIX + minute.trim() + " " + hour.trim() + CRON_POSTFIX;
	}

}
