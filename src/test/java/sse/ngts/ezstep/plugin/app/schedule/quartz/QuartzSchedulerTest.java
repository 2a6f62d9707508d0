/*
 * Sends job configuration events through AppHandlerImpl, then reads the Quartz scheduler from
 * StdSchedulerFactory to check each job's class and cron expression. Removal events must then
 * delete the jobs. tearDown shuts the scheduler down so the next test gets a new one.
 */
package sse.ngts.ezstep.plugin.app.schedule.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.ezstep.plugin.app.AppHandlerImpl;
import sse.ngts.ezstep.plugin.app.schedule.quartz.jobs.DailyClearJob;
import sse.ngts.ezstep.plugin.app.schedule.quartz.jobs.PbuLoginJob;
import sse.ngts.ezstep.plugin.app.schedule.quartz.jobs.PbuLogoutJob;
import sse.ngts.ezstep.plugin.app.schedule.quartz.timing.DailyClearTiming;

/** 定时任务配置（QuartzCfgDlg发出的事件）：注册的任务以其时间的cron进入调度器，关闭时移除 */
public class QuartzSchedulerTest {

	@After
	public void tearDown() throws Exception {
		new StdSchedulerFactory().getScheduler().shutdown();
	}

	/**
	 * kv holds alternating keys and values. For example, "jobName", "DailyClear" becomes
	 * {jobName=DailyClear}. An odd count fails on kv[i + 1].
	 */
	private void fire(int id, Object... kv) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		new AppHandlerImpl().processEvent(new SimpleEvent(id, map, null, null));
	}

	/**
	 * Looks up the trigger and the job under the same name in their two groups, and returns
	 * "JobClassName cron".
	 */
	private String job(Scheduler s, String name) throws Exception {
		CronTrigger t = (CronTrigger) s.getTrigger(TriggerKey.triggerKey(name, "EzStepTriggerGroup"));
		return s.getJobDetail(JobKey.jobKey(name, "EzStepJobGroup")).getJobClass().getSimpleName() + " "
				+ t.getCronExpression();
	}

	@Test
	public void registeredJobsGetTheCronOfTheirTimeAndAreRemoved() throws Exception {
		// After registering, the jobs already enabled in the task file are removed, so the events
		// below start from an empty state.
		QuartzScheduler.INSTANCE.registerTimingJobs();
		Scheduler s = new StdSchedulerFactory().getScheduler();
		for (String name : new String[] { "DailyClear", "PbuLogin", "PbuLogout" }) {
			DailyClearTiming.INSTANCE.removeJob(name); // 任务文件里已开启的任务
		}
		// Hour 07 and minute 30 give "0 30 07 * * ? *": second 0, minute 30, hour 07, every day.
		// The hour and minute strings go into the expression as written.
		fire(200001133, "jobName", "DailyClear", "startHour", "07", "startMinute", "30");
		fire(200001135, "jobName", "PbuLogin", "startHour", "09", "startMinute", "15");
		// The logout event names both the logout job and the login job, and carries the stop time.
		fire(200001136, "logoutJobName", "PbuLogout", "loginJobName", "PbuLogin", "stopHour", "16",
				"stopMinute", "05");
		assertEquals(DailyClearJob.class.getSimpleName() + " 0 30 07 * * ? *", job(s, "DailyClear"));
		assertEquals(PbuLoginJob.class.getSimpleName() + " 0 15 09 * * ? *", job(s, "PbuLogin"));
		assertEquals(PbuLogoutJob.class.getSimpleName() + " 0 05 16 * * ? *", job(s, "PbuLogout"));

		// Event 200001134 removes both the PbuLogin and PbuLogout jobs, selected by jobName.
		fire(200001132, "jobName", "DailyClear", "isRegistration", false);
		fire(200001134, "jobName", "PbuLogin", "isRegistration", false);
		fire(200001134, "jobName", "PbuLogout", "isRegistration", false);
		assertFalse(QuartzScheduler.INSTANCE.checkExists("DailyClear"));
		assertFalse(QuartzScheduler.INSTANCE.checkExists("PbuLogin"));
		assertFalse(QuartzScheduler.INSTANCE.checkExists("PbuLogout"));
	}
}
