package sse.ngts.common.plugin.view.ui.swing.thread;

/**
 * 耗时任务：doInBackground在后台线程执行，结束后done在事件线程执行。
 */
public abstract class TimeConsumeJob {

	/**
	 * 后台执行，返回值可由WaitDialogProgress.get()取得。
	 */
	public abstract Object doInBackground();

	/**
	 * doInBackground结束后在事件线程执行。
	 */
	public abstract void done();
}
