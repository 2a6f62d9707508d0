/*
 * Runs SimpleTimerTask instances periodically on one named daemon thread, wrapping each in guard()
 * so that an exception is logged instead of ending its schedule. Both schedule methods share the
 * same single-thread executor, so tasks never run in parallel and a slow task delays the others.
 */
package sse.ngts.common.core.timer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 在一个指定名称的线程上执行周期任务；任务抛出的异常只记录，不影响以后的执行。
 */
public class SimpleTimer {
	private static final Logger log = Logger.getLogger(SimpleTimer.class);

	private final ScheduledExecutorService executor;

	public SimpleTimer(final String threadName) {
		executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, threadName);
				// Daemon, so a pending schedule does not keep the JVM from exiting.
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * 延迟delay毫秒后执行，之后每次执行结束period毫秒后再执行
	 */
	public void schedule(SimpleTimerTask task, long delay, long period) {
		// Delay and period are in milliseconds; a period of zero or less makes the executor throw
		// IllegalArgumentException.
		executor.scheduleWithFixedDelay(guard(task), delay, period, TimeUnit.MILLISECONDS);
	}

	/**
	 * 延迟delay毫秒后执行，之后按固定频率每period毫秒执行
	 */
	public void scheduleAtFixedRate(SimpleTimerTask task, long delay, long period) {
		// If one run takes longer than period, the next starts late rather than overlapping it.
		executor.scheduleAtFixedRate(guard(task), delay, period, TimeUnit.MILLISECONDS);
	}

	private Runnable guard(final SimpleTimerTask task) {
		return new Runnable() {
			public void run() {
				// A scheduled executor cancels later runs of a task whose run throws, so every
				// Throwable is caught here and only logged.
				try {
					task.run();
				} catch (Throwable t) {
					log.error(task.getClass().getName() + " failed", t);
				}
			}
		};
	}
}
