/*
 * Checks that a cron expression is legal and that the job name is not already known to
 * QuartzScheduler.INSTANCE, then registers a cron-triggered Quartz job. A flag picks how that job
 * handles misfires. removeJob takes a registration back out by name. Both methods log each failure
 * and return false rather than throwing. They pass the job name twice, as the first two arguments
 * of the scheduler's add and remove calls.
 */
package sse.ngts.ezstep.plugin.app.schedule.quartz.timing;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;

import sse.ngts.ezstep.plugin.app.schedule.quartz.QuartzScheduler;
import sse.ngts.ezstep.plugin.app.util.AppUtils;

/**
 * 定时任务调度。
 */
public abstract class AbstractTiming {
	private static final Logger log = Logger.getLogger(AbstractTiming.class);

	/**
	 * 将任务放入定时调度。
	 * 
	 * @param jobName
	 * @param cronExpress
	 *            : exp: "0 06 04 * * ? *"
	 * @param misFireOnceNow
	 *            true: misFire time return. when misFire do once. 
	 *         false: do nothing. when misFire no action.
	 * @return
	 */
	public boolean submitJob(String jobName
			, JobDataMap jobDataMap
			, Class<? extends Job> jobClazz
			, String cronExpress
			, boolean misFireOnceNow) {
		// An illegal expression is rejected before the scheduler is touched at all.
		if (false == AppUtils.legalCronExpress(cronExpress)) {
			log.error("job " + jobName + " cronExpress " + cronExpress + " illegal");
			return false;
		}
		try {
			// A duplicate name returns false. An exception from the existence check also returns
			// false, so nothing is added in either case.
			if (QuartzScheduler.INSTANCE.checkExists(jobName)) {
				log.error("job " + jobName + " exist.");
				return false;
			}
		} catch (Exception cause) {
			log.error("jobName "+ jobName
					+ " cronExpress "+ cronExpress + ".", cause);
			return false;
		}
		
		// true keeps the fire-once-on-misfire behaviour; false registers the variant that takes no
		// action on a misfire.
		if (misFireOnceNow) {
			return QuartzScheduler.INSTANCE.addJobMisFireOnceNow(jobName, jobName
					, jobClazz, jobDataMap
					, cronExpress);
		}
		
		return QuartzScheduler.INSTANCE.addJobMisFireNothing(jobName, jobName
				, jobClazz, jobDataMap
				, cronExpress);
	}
	
	
	/**
	 * remove定时调度任务。
	 * 
	 * @param jobName
	 * @return
	 */
	public boolean removeJob(String jobName) {
		try {
			// Removing a name the scheduler does not know is logged at info level and reported as
			// false, not as an error.
			if (false == QuartzScheduler.INSTANCE.checkExists(jobName)) {
				log.info("job " + jobName + " not exist.");
				return false;
			}
			QuartzScheduler.INSTANCE.removeJob(jobName, jobName);
			log.info("job " + jobName + " removed");
			return true;
		} catch (Exception e) {
			log.error("jobName " + jobName + ".", e);
			return false;
		}
	}

}
