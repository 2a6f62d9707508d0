/*
 * Abstract Runnable base type that SimpleTimer accepts for its periodic schedules.
 */
package sse.ngts.common.core.timer;

/**
 * 由SimpleTimer周期执行的任务。
 */
public abstract class SimpleTimerTask implements Runnable {
	public abstract void run();
}
