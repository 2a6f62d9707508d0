/*
 * Holds one shared Quartz scheduler and registers and removes cron-driven jobs on it.
 * registerTimingJobs must run first: it creates and starts the scheduler, then, for each timing
 * bean from TasksActiveConfig that is enabled, it calls the DailyClearTiming or
 * PbuLoginLogoutTiming helper with a fixed job name and the configured hour and minute. The two
 * add methods build a job and trigger in fixed group names and differ only in how a missed cron
 * fire time is handled. removeJob and checkExists address jobs through the same group names, and
 * every method after registration reads the shared scheduler field.
 */
package sse.ngts.ezstep.plugin.app.schedule.quartz;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import sse.ngts.ezstep.core.config.TasksActiveConfig;
import sse.ngts.ezstep.plugin.app.schedule.quartz.timing.DailyClearTiming;
import sse.ngts.ezstep.plugin.app.schedule.quartz.timing.PbuLoginLogoutTiming;

/**
 * 任务调度器
 */
public class QuartzScheduler {
	private static final Logger log = Logger.getLogger(QuartzScheduler.class);
	/**
	 * All jobs share this one group, so a job name must be unique on its own; checkExists and
	 * removeJob look jobs up only in this group.
	 */
	private static final String JOB_GROUP_NAME = "EzStepJobGroup";//任务组名
    private static final String TRIGGER_GROUP_NAME = "EzStepTriggerGroup";//触发器组名
    private static final String DAILY_CLEAR_JOB_NAME = "DailyClear";//每日清理任务
    /**
     * Passed to the login registration and also, as a second argument, to the logout registration.
     */
    private static final String PBU_LOGIN_JOB_NAME = "PbuLogin";//pbu登录任务
    private static final String PBU_LOGOUT_JOB_NAME = "PbuLogout";//pbu登出任务

	public static final QuartzScheduler INSTANCE = new QuartzScheduler();
	/**
	 * Null until registerTimingJobs runs; volatile so that threads which later add or remove jobs
	 * see the reference set there.
	 */
	private volatile Scheduler scheduler; // 调度器
	
	/**
	 * Private, so INSTANCE is the only instance this class creates.
	 */
	private QuartzScheduler(){
	}
	
	/**
	 * 注册定时执行的任务
	 *
	 * @return 注册是否成功
	 */
	public boolean registerTimingJobs() {
		try {
			// Each call builds and assigns a new scheduler to the shared field before any job is
			// registered.
			scheduler = new StdSchedulerFactory().getScheduler();
			scheduler.start();
			
			// daily clear job
			TasksActiveConfig.DailyClearBean dailyClear = TasksActiveConfig.getDailyClearBean();
			// A missing bean and a disabled flag both skip registration; the log line then shows
			// null or false respectively.
			if (null == dailyClear || !dailyClear.isTimingEnable()) {
				log.info("daily clear auto start " + (null == dailyClear ? null : dailyClear.isTimingEnable()));
			} else {
				DailyClearTiming.registerJob(DAILY_CLEAR_JOB_NAME, dailyClear.getStartHour(), dailyClear.getStartMinute());
			}
			
			// login job
			TasksActiveConfig.PbuStartStopBean pbuStartStop = TasksActiveConfig.getPbuStartStopBean();
			if (null == pbuStartStop || !pbuStartStop.isTimingEnable()) {
				log.info("pbu login auto start " + (null == pbuStartStop ? null : pbuStartStop.isTimingEnable()));
			} else {
				PbuLoginLogoutTiming.registerLoginJob(PBU_LOGIN_JOB_NAME, pbuStartStop.getStartHour(), pbuStartStop.getStartMinute());
			}
			
			// logout job
			if (null == pbuStartStop || !pbuStartStop.isTimingEnable()) {
				log.info("pbu logout auto start " + (null == pbuStartStop ? null : pbuStartStop.isTimingEnable()));
			} else {
				PbuLoginLogoutTiming.registerLogoutJob(PBU_LOGOUT_JOB_NAME, PBU_LOGIN_JOB_NAME, pbuStartStop.getStopHour(), pbuStartStop.getStopMinute());
			}
			
			return true;
		} catch (Exception e) {
			log.error("quartz register fail.", e);
			return false;
		}
	}

	/**
	 * 检查任务已存在
	 *
	 * @param jobName 任务名
	 * @return 任务是否存在
	 */
	public boolean checkExists(String jobName) throws SchedulerException {
		JobKey jobKey = JobKey.jobKey(jobName, JOB_GROUP_NAME);
		// Only EzStepJobGroup is searched; a job with this name in another group reports false.
		return scheduler.checkExists(jobKey);
	}

	/**
	 * 向调度器中添加实例化的任务
	 *
	 * @param jobName      任务名称
	 * @param triggerName  触发器名称
	 * @param job          任务实现类
	 * @param storeDataMap 任务存储信息
	 * @param cronExpress  触发表达式
	 * @return 添加任务是否成功
	 */
	public  boolean addJobMisFireNothing(String jobName, String triggerName,
			                             Class<? extends Job> job,
			                             JobDataMap storeDataMap,
			                             String cronExpress) {
		// With DoNothing, a missed fire time (for example while the scheduler was not running) is
		// skipped and the trigger waits for the next cron time. An invalid cron string throws a
		// runtime exception here, outside the try, so it propagates instead of returning false.
		CronScheduleBuilder cronBuilder = CronScheduleBuilder.cronSchedule (cronExpress).withMisfireHandlingInstructionDoNothing();
		try {
			addJob(jobName, triggerName, job, storeDataMap, cronBuilder);
			log.info ("submit job " + jobName + ", trigger " + triggerName + ", cron " + cronExpress);
			// Counts jobs running at this moment, not jobs registered.
			log.info ("current execute jobs num : " + scheduler.getCurrentlyExecutingJobs().size());
			return true;
		} catch ( SchedulerException e ) {
			log.error ("submit job " + jobName + ", trigger " + triggerName + ", cron " + cronExpress, e);
			return false;
		}
	}

    /**
     * 向调度器中添加实例化的任务
     *
     * @param jobName      任务名称
     * @param triggerName  触发器名称
     * @param job          任务实现类
     * @param storeDataMap 任务存储信息
     * @param cronExpress  触发表达式
     * @return 添加任务是否成功
     */
    public  boolean addJobMisFireOnceNow(String jobName, String triggerName,
                                     Class<? extends Job> job,
                                     JobDataMap storeDataMap,
                                     String cronExpress) {
        // With FireAndProceed, a missed fire time fires once as soon as it is noticed, then the
        // normal cron sequence continues; an invalid cron string throws before the try, as in
        // addJobMisFireNothing.
        CronScheduleBuilder cronBuilder = CronScheduleBuilder.cronSchedule (cronExpress)
                .withMisfireHandlingInstructionFireAndProceed();
        try {
            addJob(jobName, triggerName, job, storeDataMap, cronBuilder);
            log.info("submit job " + jobName + ", trigger " + triggerName + ", cron " + cronExpress);
            int jobNum = 0;
            // Sums job keys across every group, so the logged figure is registered jobs; for
            // example groups holding 2 and 1 jobs log 3.
            for (String groupName : scheduler.getJobGroupNames()) {
                jobNum += scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName)).size();
            }
            log.info("current registerd jobs num : " + jobNum);
            return true;
        } catch (SchedulerException e) {
            log.error("submit job " + jobName + ", trigger " + triggerName + ", cron " + cronExpress, e);
            return false;
            
        }
    }

	private  void addJob(String jobName, String triggerName,
			             Class<? extends Job> job,
			             JobDataMap storeDataMap,
			             CronScheduleBuilder cronBuilder) throws SchedulerException {
		// storeDataMap becomes the job's data map, readable from the execution context when the
		// job fires.
		JobDetail jobDetail = JobBuilder.newJob(job)
		                                .withIdentity(jobName, JOB_GROUP_NAME)
		                                .setJobData(storeDataMap)	
		                                .build();

		// startNow sets the trigger's start time to now; the first actual fire is still the next
		// time that matches the cron expression.
		Trigger trigger = TriggerBuilder.newTrigger()
		                                .withIdentity(triggerName,TRIGGER_GROUP_NAME)
		                                .startNow()
		                                .withSchedule(cronBuilder)
		                                .build();

		// Throws ObjectAlreadyExistsException, a SchedulerException, when the job or trigger name
		// already exists in its group; both callers turn it into false.
		scheduler.scheduleJob(jobDetail, trigger);
	}

	/**
	 * 删除具体任务
	 *
	 * @param jobName     定时任务名称
	 * @param triggerName 触发器名称
	 * @throws SchedulerException
	 */
	public  void removeJob(String jobName, String triggerName) throws SchedulerException {
		JobKey jobKey = JobKey.jobKey(jobName, JOB_GROUP_NAME);
		TriggerKey triggerKey = TriggerKey.triggerKey(triggerName, TRIGGER_GROUP_NAME);
		// The trigger is paused and unscheduled before the job is deleted; deleteJob also removes
		// any other triggers still on the job and returns false without throwing when the job no
		// longer exists.
		scheduler.pauseTrigger(triggerKey);
		scheduler.pauseJob(jobKey);
		scheduler.unscheduleJob(triggerKey);
		scheduler.deleteJob(jobKey);
	}

}
