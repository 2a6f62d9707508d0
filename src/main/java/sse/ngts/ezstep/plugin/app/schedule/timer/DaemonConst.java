/*
 * Timer periods in milliseconds for the daemon tasks. Most are fixed. The GTS inquiry and queue
 * snapshot periods are read from EzStepConfig once, when the interface's constants are first
 * initialized.
 */
package sse.ngts.ezstep.plugin.app.schedule.timer;

import sse.ngts.ezstep.core.config.EzStepConfig;

public interface DaemonConst {
	/** pbu维护heart beat间隔，4s */
	public static final int PERIOD_HEART_BEAT_TASK = 4000;
	/** check sc连接，1秒 */
	public static final int PERIOD_CONNECTION_CHECK_TASK = 1000;
	/** 更新系统时间，500毫秒 */
	public static final int PERIOD_CLOCK_UPDATE_TASK = 500;
	/** 更新系统时段，50毫秒 */
	public static final int PHASE_UPDATE_TASK = 50;
	/** 更新各pbu实际状态，500毫秒 */
	public static final int PERIOD_PBU_STATUS_UPDATE_TASK = 500;
	/** 周期查询GTE数据 */
	public static final int PERIOD_GTE_REQ_TASK = EzStepConfig.getInstance().getGtsInqInterval();
	/** 指令注入任务，10毫秒 */
	public static final int PERIOD_INJECTOR_TASK = 10;
	
	/** FECODE计算 每5分钟算一次。*/
	public static final int PERIOD_NGTS_FECODE_TASK = 5 * 60 * 1000;
	
	/** 每3分钟检测一次内存和线程。*/
	public static final int PERIOD_DUMP_THREADMEM_INFO_TASK = 3 * 60 * 1000;
	
	/** 定时打印各队列情况。*/
	public static final int PERIOD_QUEUEPEEKSNAP_INFO_TASK = EzStepConfig.getInstance().getQueuePeekSnapInfoInterval();
}
