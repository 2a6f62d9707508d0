/*
 * Lazily created singleton holding the user context and creating the working directories that the
 * configuration names. The context keeps the startup mode and the highest warning level, and reads
 * the platform from EzStepConfig on each call. prepareDirs and printContextInfo also read
 * EzStepConfig, so they reflect the file only after its init has run; before that they see the
 * defaults.
 */
package sse.ngts.ezstep.core;

import java.io.File;

import org.apache.log4j.Logger;

import sse.ngts.ezstep.core.config.EzStepConfig;

/**
 * 运行环境：用户上下文及工作目录。
 */
public class EnvMgr {
	private static final Logger log = Logger.getLogger(EnvMgr.class);

	/** 数据库备份目录 */
	private static final String ARCHIVE_DIR = "./archive/";

	private static EnvMgr instance = null;

	private UserContext userContext = new UserContext();

	/** 用户上下文 */
	public static class UserContext {
		/** 1 图形界面，2 无人值守(-M) */
		private int startupMode = 1;
		/** 当前最高预警灯级别 */
		private int warningLevel = 0;

		public int getStartupMode() {
			return startupMode;
		}

		public void setStartupMode(int startupMode) {
			this.startupMode = startupMode;
		}

		/** 0 BMP, 1-4 ATP，取自应用配置 */
		public int getPlatform() {
			// Read from the configuration on every call, not cached in the context.
			return EzStepConfig.getInstance().getPlatform();
		}

		public int getWarningLevel() {
			return warningLevel;
		}

		public void setWarningLevel(int warningLevel) {
			this.warningLevel = warningLevel;
		}
	}

	/**
	 * synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized EnvMgr getInstance() {
		if (instance == null) {
			instance = new EnvMgr();
		}
		return instance;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * 建立备份目录、监控日志目录、监控文件所在目录和Cookie目录。
	 */
	public void prepareDirs() {
		EzStepConfig cfg = EzStepConfig.getInstance();
		mkdirs(new File(ARCHIVE_DIR));
		mkdirs(new File(cfg.getMonitorSysLogDir()));
		// For the monitor files only the parent directory is created; the path is made absolute
		// first, because a bare file name has no parent.
		mkdirs(new File(cfg.getMonitorCmdFile()).getAbsoluteFile().getParentFile());
		mkdirs(new File(cfg.getMonitorCmdResFile()).getAbsoluteFile().getParentFile());
		mkdirs(new File(cfg.getMonitorStatusFile()).getAbsoluteFile().getParentFile());
		mkdirs(new File(cfg.getCookieDir()));
	}

	private void mkdirs(File dir) {
		// Existing directories are skipped, and a failure is only logged, not thrown, so startup
		// continues.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			log.warn("failed to create directory " + dir.getAbsolutePath());
		}
	}

	public void printContextInfo() {
		EzStepConfig cfg = EzStepConfig.getInstance();
		log.info("working dir=" + new File(".").getAbsolutePath() + ", startupMode=" + userContext.getStartupMode()
				+ ", platform=" + userContext.getPlatform() + ", envNo=" + cfg.getEnvNo() + ", prodEnv="
				+ cfg.isProdEnv() + ", java=" + System.getProperty("java.version"));
	}
}
