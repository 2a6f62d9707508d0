/*
 * Drives the application lifecycle. init wires the plugin manager to the shared HandlerMgr, fires
 * startup events through the singleton chain, runs a jar integrity check and logs SM3 checksums of
 * known jars. It then loads configuration and user settings, prepares the environment and builds
 * the platform-specific main panel. start starts plugins, finishes the panel, touches the daemon
 * singletons and may register scheduled jobs; exit fires a final event and terminates according to
 * the status. init must run before start or exit(0), since both use the fields it sets.
 */
package sse.ngts.ezstep.plugin.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

import sse.ngts.common.core.Version;
import sse.ngts.common.core.framework.Application;
import sse.ngts.common.core.framework.RuntimeManager;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.HandlerMgr;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.plugin.PluginManager;
import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.core.util.JarIntegralityCheck;
import sse.ngts.ezstep.core.EnvMgr;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.config.ProdEvenoConfig;
import sse.ngts.ezstep.core.config.TasksActiveConfig;
import sse.ngts.ezstep.plugin.app.monitor.CommandProcessor;
import sse.ngts.ezstep.plugin.app.schedule.quartz.QuartzScheduler;
import sse.ngts.ezstep.plugin.app.schedule.timer.BusinessDaemon;
import sse.ngts.ezstep.plugin.app.schedule.timer.ClockDaemon;
import sse.ngts.ezstep.plugin.app.schedule.timer.HealthDaemon;
import sse.ngts.ezstep.plugin.app.schedule.timer.UIDaemon;
import sse.ngts.ezstep.plugin.view.ui.AbstractMainPanel;
import sse.ngts.ezstep.plugin.view.ui.MainPanelFactory;

public class EzStepApp extends Application {
	private static final Logger log = Logger.getLogger(EzStepApp.class);
	/**
	 * Set in init and used by start and exit(0); it stays null until init runs.
	 */
	private PluginManager pluginManager;
	/**
	 * Created in init for the user's platform; start calls its postInit, so init must come first.
	 */
	private AbstractMainPanel mainPanel;

	public EzStepApp() {
		super();
	}

	@Override
	public void init(String[] args) {
		log.info("start to initialize app");
		// 初始化各插件和handler
		log.info("start to initialize plugins");
		pluginManager = PluginManager.getInstance();
		// Must be set before plugin init, because plugins such as AppPlugin fetch the handler
		// manager during their init to register handlers and skip registration when it is null.
		pluginManager.setHandlerMgr(HandlerMgr.getInstance());
		pluginManager.init();
		
		HandlerMgr.getInstance().outputChainInfo();

		Event event = null;
		// 抛入初始消息
		event = new SimpleEvent(101000004, null, null, null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		// 抛入初始消息
		event = new SimpleEvent(101000001, 0, null, "start to initialize app");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		event = new SimpleEvent(101000001, 20, null, "excuting health check...");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		// 健康检查
		String[] jars = new String[]{};
		JarIntegralityCheck.getInstance().setJars(jars);
		String healthCheckResult = JarIntegralityCheck.getInstance().executeCheck();
		// A non-null result is the failure text; it is shown in a dialog and logged, then the app
		// is asked to exit with status 1.
		if (healthCheckResult != null) {
			ErrorInfo ef = new ErrorInfo("Error", "Health Check failed, " + healthCheckResult, null, null, new Exception(healthCheckResult),
					Level.SEVERE, null);
			JXErrorPane.showDialog(null, ef);
			log.error("exit due to " + ef.getBasicErrorMessage());
			RuntimeManager.getInstance().exitApplication(1);
		}

		// Only logs checksums; its outcome does not affect startup.
		calculateChecksums();

		event = new SimpleEvent(101000001, 40, null, "load config...");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		// Each config load below follows the same pattern: any exception is shown in a dialog,
		// logged, and followed by exitApplication(1).
		try {
			ProdEvenoConfig.getInstance().init();
		} catch (Exception e) {
			ErrorInfo ef = new ErrorInfo("Error", "configure file init failed " + e.getMessage(), null, null,
					new Exception(e.getMessage()), Level.SEVERE, null);
			JXErrorPane.showDialog(null, ef);
			log.error("exit due to " + ef.getBasicErrorMessage());
			RuntimeManager.getInstance().exitApplication(1);
		}

		// 加载应用配置文件
		try {
			EzStepConfig.getInstance().init();
		} catch (Exception e) {
			ErrorInfo ef = new ErrorInfo("Error", "configure file init failed " + e.getMessage(), null, null,
					new Exception(e.getMessage()), Level.SEVERE, null);
			JXErrorPane.showDialog(null, ef);
			log.error("exit due to " + ef.getBasicErrorMessage());
			RuntimeManager.getInstance().exitApplication(1);
		}

		// *.task
		try {
			// EzStepConfig must already be loaded because its schedule flag decides whether task
			// files are read; the same flag gates job registration in start.
			if (EzStepConfig.getInstance().getSchedule()) {
				TasksActiveConfig.getInstance().init();
			}
		} catch (Exception e) {
			ErrorInfo ef = new ErrorInfo("Error", "tasks active file init failed " + e.getMessage(), null, null,
					new Exception(e.getMessage()), Level.SEVERE, null);
			JXErrorPane.showDialog(null, ef);
			log.error("exit due to " + ef.getBasicErrorMessage());
			RuntimeManager.getInstance().exitApplication(1);
		}

		// 初始化版本
		setName(EzStepConfig.getInstance().getAppTitle());
		setVersion(Version.getInstance().getVersionAttr());

		// 初始化数据目录
		event = new SimpleEvent(101000001, 50, null, "init Environment...");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		// Only a first argument of exactly "-M" changes the startup mode, and it is set before the
		// directories are prepared and the context is printed.
		if (args != null && args.length > 0 && "-M".equals(args[0])) {
			EnvMgr.getInstance().getUserContext().setStartupMode(2);
		}

		EnvMgr.getInstance().prepareDirs();
		EnvMgr.getInstance().printContextInfo();
		// Broadcasts the platform from the user context; the same value selects the main panel
		// below.
		ChainServiceImpl.getInstance().getChain().fireEvent(new SimpleEvent(1, EnvMgr.getInstance().getUserContext().getPlatform(), null, null));

		// 加载用户配置文件
		try {
			PbuConfigManager.getInstance().load();
		} catch (Exception e) {
			ErrorInfo ef = new ErrorInfo("Error", "EzStep User configure file init failed " + e.getMessage(), null,
					null, new Exception(e.getMessage()), Level.SEVERE, null);
			JXErrorPane.showDialog(null, ef);
			log.error("exit due to " + ef.getBasicErrorMessage(), e);
			RuntimeManager.getInstance().exitApplication(1);
		}

		event = new SimpleEvent(101000001, 70, null, "init UI...");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		// 实例化UI
		mainPanel = MainPanelFactory.createMainPanel(EnvMgr.getInstance().getUserContext().getPlatform());

		// Event payload: app.title carries the name set from EzStepConfig and app.panel the panel
		// just created.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("app.name", "EzSTEP");
		map.put("app.title", getName());
		map.put("app.panel", mainPanel);
		// 状态条显示与否
		map.put("statusbar.visable", false);
		event = new SimpleEvent(101000003, map, null, null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		event = new SimpleEvent(101000001, 100, null, "app init finished");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		// Panel init runs last, after the final event with value 100.
		mainPanel.init();
	}

	@Override
	public void start() {
		log.info("start to run app");
		Event event = null;

		// Plugins are started before the start event is fired and before the panel's postInit.
		pluginManager.startPlugins();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("app.name", "EzSTEP");
		event = new SimpleEvent(101000002, map, null, null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		mainPanel.postInit();

		// Init Daemon Threads
		BusinessDaemon.getInstance();
		ClockDaemon.getInstance();
		HealthDaemon.getInstance();
		UIDaemon.getInstance();
		CommandProcessor.getInstance();

		// 开启定时任务
		if (EzStepConfig.getInstance().getSchedule()) {
			QuartzScheduler.INSTANCE.registerTimingJobs();
		}
	}

	@Override
	public void exit(int status) {
		log.info("start to exit app");
		// This event is fired for every status, before the switch decides whether to terminate.
		Event eve = new SimpleEvent(200000017, null, null, "");
		ChainServiceImpl.getInstance().getChain().fireEvent(eve);
		log.info("App exit with code " + status);
		// Status 0 stops plugins and then exits with 0; status 1 exits at once without stopping
		// plugins; any other status only logs and returns without terminating.
		switch (status) {
		case 0:
			pluginManager.stopPlugins();
			System.exit(0);
			break;
		case 1:
			System.exit(1);
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * 计算jar校验和.
	 * 
	 */
	private void calculateChecksums() {

		// Example: with ':' as separator, a class path "lib/ezstep_core.jar:lib/x.jar" yields two
		// entries and only the first matches a name, so one checksum is logged.
		String cp = System.getProperty("java.class.path");
		StringTokenizer tok = new StringTokenizer(cp, File.pathSeparator);

		String fileName = null;

		while (tok.hasMoreTokens()) {
			fileName = tok.nextToken();
			for (CheckSumsJarEnum jar : CheckSumsJarEnum.values()) {
				// Matching is by suffix, so an entry in any directory that ends with the jar name
				// is hashed; entries matching no name are skipped.
				if (fileName.endsWith(jar.getJarName())) {

					File file = new File(fileName);
					String checksums = hashSm3(file);
					log.info(jar.getJarName() + " checksums=" + checksums);
				}
			}

		}
	}

	/**
	 * SM3 HASH算法计算 jar checksum.
	 */
	private static String hashSm3(File jarFile) {
		// Missing paths and directories yield an empty string instead of a hash, and the caller
		// logs it as it is.
		if (!jarFile.exists() || !jarFile.isFile()) {
			log.warn("not found " + jarFile.getAbsolutePath());
			return "";
		}

		InputStream fis = null;
		try {
			fis = new FileInputStream(jarFile);
			SM3Digest digest = new SM3Digest();
			byte[] buffer = new byte[1024];
			int length;
			// read may fill fewer than 1024 bytes, so only length bytes are fed to the digest.
			while ((length = fis.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, length);
			}
			// SM3 yields a 32-byte digest, which becomes a 64-character hex string.
			byte[] hash = new byte[digest.getDigestSize()];
			digest.doFinal(hash, 0);
			return HexUtils.byteArrayToHex(hash);
		} catch (Exception cause) {
			log.warn("happen exceution. " + jarFile.getAbsolutePath());
			return "";
		} finally {
			if (fis != null) {
				try {
					// Errors on close are swallowed because the returned value is already decided.
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
