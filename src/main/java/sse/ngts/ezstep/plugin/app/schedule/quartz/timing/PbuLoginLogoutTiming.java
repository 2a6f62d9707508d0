/*
 * Registers the daily PBU login and logout jobs, PbuLoginJob and PbuLogoutJob, as cron jobs
 * through the singleton's submitJob, both with fire-once-now misfire handling. The two are
 * registered as a pair, with login first. When submitJob fails for the logout job,
 * registerLogoutJob removes the login job named by the caller, so that failure does not leave the
 * login job scheduled on its own.
 */
package sse.ngts.ezstep.plugin.app.schedule.quartz.timing;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;

import sse.ngts.ezstep.plugin.app.schedule.quartz.jobs.PbuLoginJob;
import sse.ngts.ezstep.plugin.app.schedule.quartz.jobs.PbuLogoutJob;
import sse.ngts.ezstep.plugin.app.util.AppUtils;

public class PbuLoginLogoutTiming extends AbstractTiming {
	private static final Logger log = Logger.getLogger(PbuLoginLogoutTiming.class);

	/**
	 * exp: "0 06 04 * * ? *"
	 */
	private static final String CRON_PREFIX = "0 ";
	private static final String CRON_POSTFIX = " * * ? *";

	/**
	 * Shared by both registrations, so login and logout use the same misfire policy.
	 */
	private static final boolean MIS_FIRE_ONCE_NOW = true;

	public static final PbuLoginLogoutTiming INSTANCE = new PbuLoginLogoutTiming();
	
	private PbuLoginLogoutTiming() {
		
	}

	/**
	 * pbuAutologin task 初始化。
	 * 
	 * @param startHour
	 * @param startMinute
	 * @return
	 */
	public static boolean registerLoginJob(String jobName, String startHour, String startMinute) {
		if (AppUtils.emptyCheck(startHour, startMinute)) {
			log.error("pbu auto login need input timing " + startHour + ":" + startMinute);
			return false;
		}

		JobDataMap jobDataMap = new JobDataMap();
		String cron = buildCronExpress(startHour, startMinute);
		return INSTANCE.submitJob(jobName, jobDataMap, PbuLoginJob.class, cron, MIS_FIRE_ONCE_NOW);
	}


	/**
	 * pbuAutoLogout task initialize。
	 * 
	 * @param stopHour
	 * @param stopMinute
	 * @return
	 */
	public static boolean registerLogoutJob(String logoutJobName, String loginJobName
			, String stopHour, String stopMinute) {
		// An empty stop time returns false here without removing the login job. Only a failed
		// submitJob triggers that rollback.
		if (AppUtils.emptyCheck(stopHour, stopMinute)) {
			log.error("pbu auto logout need input timing " + stopHour + ":" + stopMinute);
			return false;
		}

		JobDataMap jobDataMap = new JobDataMap();
		String cron = buildCronExpress(stopHour, stopMinute);
		boolean res = INSTANCE.submitJob(logoutJobName, jobDataMap, PbuLogoutJob.class, cron, MIS_FIRE_ONCE_NOW);
		// A bad cron, a duplicate logout name or a scheduler error all land here. The result of
		// removeJob is ignored, and the caller still receives the original false.
		if (false == res) {
			INSTANCE.removeJob(loginJobName);
		}
		return res;
	}

	/**
	 * 按时、分生成每日执行的cron表达式。
	 * 
	 * @return
	 */
	private static String buildCronExpress(String hour, String minute) {
		// A stop hour "15" and minute "30" give "0 30 15 * * ? *", firing at 15:30:00 every day.
		return CRON_PREFIX + minute.trim() + " " + hour.trim() + CRON_POSTFIX;
	}

}
