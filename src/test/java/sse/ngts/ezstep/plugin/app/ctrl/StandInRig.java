/*
 * Builds and tears down the setup shared by the PBU job tests. It writes a temporary directory
 * with stub CS data, H2 databases for both members and public data, and rewritten application and
 * user properties. It then starts the stub CS as a child process and an EzStepApp in -M mode that
 * reads those files. The constructor must finish before any other call; start, stop and order then
 * act through the event chain and the ReqResp table, while sql, read and stubLog observe results.
 * close undoes it all.
 */
package sse.ngts.ezstep.plugin.app.ctrl;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import sse.ngts.common.core.framework.RuntimeManager;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.ezstep.core.EnvMgr;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.EzStepApp;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.database.jdbc.TestDb;

/**
 * 测试装置：交易所CS的替身（stubs/CsStub.java，子进程，自己的环境号），临时目录中的配置（PBU 12345、23456，
 * 12345订阅23456）和H2库，以 -M 方式启动的EzSTEP。PBU的启停、订单都像用户那样经事件链和接口表进行。
 */
public class StandInRig {
	static final String A = "12345", B = "23456";
	/**
	 * Today's date as yyyyMMdd; tests pass it to order as the date part of TimeStamp.
	 */
	static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	final int platform;
	final File dir;
	private final Process stub;
	/** 观察到的状态变化（会话名 状态）和控制台信息（会话名:文本） */
	final List<String> states = new CopyOnWriteArrayList<String>(), console = new CopyOnWriteArrayList<String>();
	/**
	 * Member to session name, built as member plus trader prefix plus "001": member 12345 with
	 * prefix 001 gives 12345001001.
	 */
	private final Map<String, String> sessions = new HashMap<String, String>();

	/** env：替身的环境号（端口 10005+100*env、10006+100*env）；trader：A、B两个交易员代码的前三位 */
	StandInRig(int env, int platform, String traderA, String traderB) throws Exception {
		this.platform = platform;
		// Each rig gets a fresh directory, which close deletes again.
		dir = Files.createTempDirectory("ezstep-pbu").toFile();
		sessions.put(A, A + traderA + "001");
		sessions.put(B, B + traderB + "001");
		// The stub data starts with one T line per trader session and its password, then keeps
		// only the S and B lines of the shared stubs/cs-data.txt.
		StringBuilder data = new StringBuilder("T " + session(A) + " 11111111\nT " + session(B) + " 22222222\n");
		for (String l : Files.readAllLines(new File("stubs/cs-data.txt").toPath(), StandardCharsets.UTF_8)) {
			if (l.startsWith("S ") || l.startsWith("B ")) {
				data.append(l).append('\n');
			}
		}
		write("cs-data.txt", data.toString());
		// Runs the schema script on each of the three databases; H2 creates each file on first
		// connection to its path.
		for (String db : new String[] { A, B, "pubdata" }) {
			sql(db, "RUNSCRIPT FROM 'classpath:/sql/ezstep-schema.sql'");
		}
		Properties app = new Properties();
		InputStream in = new FileInputStream(EzStepConfig.CONFIG_FILE);
		try {
			app.load(in);
		} finally {
			in.close();
		}
		// The bundled application properties are copied with platform, environment number and
		// schedule overridden, and the monitor and cookie paths moved into the directory.
		app.setProperty("platform", "" + platform);
		app.setProperty("envNo", "" + env);
		app.setProperty("schedule", "false");
		app.setProperty("monitor.cmdFile", path("monitor/command.txt"));
		app.setProperty("monitor.resultFile", path("monitor/result.txt"));
		app.setProperty("monitor.statusFile", path("monitor/status.txt"));
		app.setProperty("monitor.logDir", path("monitor/log/"));
		app.setProperty("cookie.dir", path("cookie/"));
		store(app, "ezstep.properties");
		Properties user = new Properties();
		user.setProperty("pubdata.db.url", url("pubdata"));
		user.setProperty("pubdata.db.pubDataTable", "PubData");
		user.setProperty("pubdata.db.externalRefDataTable", "ExternalRefData");
		for (int i = 1; i <= 2; i++) {
			String m = i == 1 ? A : B, p = "pbu." + i + ".";
			user.setProperty(p + "memberId", m);
			// substring(5) drops the five-digit member and leaves the trader id: 12345001001 gives
			// 001001.
			user.setProperty(p + "traderId", session(m).substring(5));
			user.setProperty(p + "password", i == 1 ? "11111111" : "22222222");
			user.setProperty(p + "link.1.csIp", "127.0.0.1");
			user.setProperty(p + "link.1.localIp", "127.0.0.1");
			user.setProperty(p + "db.url", url(m));
			user.setProperty(p + "db.reqRespTable", "ReqResp");
			user.setProperty(p + "db.execReportTable", "ExecReport");
		}
		// PBU 1, member A, subscribes to member B, whose reports are written to table
		// ExecReport23456 in A's database.
		user.setProperty("pbu.1.subscribed.1.memberId", B);
		user.setProperty("pbu.1.subscribed.1.dbtable", "ExecReport23456");
		for (String k : new String[] { "pubdata.db.", "pbu.1.db.", "pbu.2.db." }) {
			user.setProperty(k + "username", "sa");
			user.setProperty(k + "password", "ezstep");
		}
		store(user, "user.properties");

		// Runs stubs/CsStub.java as a single-file source program on this test's JVM, with env,
		// platform and the data path as arguments; stdout and stderr both go to stub.log in the
		// directory.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", new File("stubs/CsStub.java").getAbsolutePath(),
				"" + env, "" + platform, path("cs-data.txt")).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "stub.log")).start();
		// Waits until the stub logs that it is listening, and fails at once with the log if the
		// process has already ended.
		await("the stand-in to listen", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				if (!stub.isAlive()) {
					throw new IllegalStateException("stand-in ended: " + stubLog());
				}
				return stubLog().contains("stand-in CS");
			}
		});

		// Both config singletons must point at the temporary files before init, since a cleared
		// singleton reads the bundled configuration.
		singleton(EzStepConfig.class, path("ezstep.properties"));
		singleton(PbuConfigManager.class, path("user.properties"));
		EzStepApp ezstep = new EzStepApp() {
			@Override
			public void exit(int status) {
				throw new IllegalStateException("exit " + status);
			}
		};
		RuntimeManager.getInstance().setApplication(ezstep);
		ezstep.init(new String[] { "-M" });
		ezstep.start();
		// 环境号变了：参考数据重取（同 配置环境 对话框）
		ChainServiceImpl.getInstance().getChain().fireEvent(new SimpleEvent(200001125, null, null, null));
		// Added after startup, so it records state events (owner and data) and console events
		// (owner and text) only from here on.
		ChainServiceImpl.getInstance().getChain().addLast("StandInRig", new SimpleHandler() {
			public boolean processEvent(Event e) {
				if (e.getId() == 200000014) {
					states.add(e.getOwner() + " " + e.getData());
				} else if (e.getId() == 200001111) {
					console.add(e.getOwner() + ":" + e.getTxt());
				}
				return true;
			}
		});
	}

	String session(String member) {
		return sessions.get(member);
	}

	PBU pbu(String member) {
		return PbuConfigManager.getInstance().getPbu(session(member));
	}

	/** 启动PBU（同登录对话框的启动按钮），等它开始报单或登录后回到停止（上次注销的STOP事件可能在clear之后才到） */
	void start(String member) throws Exception {
		final PBU pbu = pbu(member);
		// Cleared before the event is fired, so the wait counts only events of this login.
		states.clear();
		console.clear();
		fire(200000001, pbu, "NORMAL");
		await(member + " to finish its login", new Callable<Boolean>() {
			public Boolean call() {
				Controller c = ControllerMgr.getController(pbu);
				// Done when the controller's main loop runs, or when this login showed LOGIN and
				// the PBU is back at STOP; in both cases the login thread must also have ended.
				return ((c != null && c.isMainLoopRunning()) || (states.contains(pbu.getName() + " LOGIN") && pbu.getStatus() == PBU.Status.STOP))
						&& !loginJobRunning();
			}
		});
	}

	/** 登录任务（AppHandlerImpl.handlePBULoginThreadUp）还没结束：登录失败时它在STOP之后还调一次logout()，会停掉紧接着开始的新登录 */
	private static boolean loginJobRunning() {
		// Scans every live thread's stack for a frame with this method name; a match counts
		// whichever PBU the thread serves.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getMethodName().equals("handlePBULoginThreadUp")) {
					return true;
				}
			}
		}
		return false;
	}

	/** 停止PBU（右键 停止），等它停止 */
	void stop(String member) throws Exception {
		final PBU pbu = pbu(member);
		// Only a running PBU gets the stop event; for a PBU already stopped the wait passes at
		// once, which lets close and the per-test cleanup call it unconditionally.
		if (pbu.getStatus() == PBU.Status.RUN) {
			fire(200000002, pbu, "NORMAL");
		}
		await(member + " to stop", new Callable<Boolean>() {
			public Boolean call() {
				return pbu.getStatus() == PBU.Status.STOP;
			}
		});
	}

	/**
	 * The event map carries the PBU, the operation type and this rig as trigger, and the PBU name
	 * is the event owner.
	 */
	private void fire(int id, PBU pbu, String type) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pbu", pbu);
		map.put("operationType", type);
		map.put("trigger", this);
		ChainServiceImpl.getInstance().getChain().fireEvent(new SimpleEvent(id, map, pbu.getName(), null));
	}

	/** 券商写入一笔新委托（状态R），ReqNum接在表中最大序号之后；返回该序号 */
	int order(String member, String security, String pbuField, String date) throws Exception {
		// The next ReqNum is the table maximum plus one, or 1 on an empty table through COALESCE;
		// the row's Reff is R plus that number, for example R7 for ReqNum 7.
		int n = Integer.parseInt(sql(member, "SELECT COALESCE(MAX(ReqNum), 0) + 1 FROM ReqResp").get(0));
		sql(member, "INSERT INTO ReqResp(ReqNum, ReqID, SecurityID, Pbu, Reff, Account, Side, Price, OrderQty, Text, OrdStatus, TimeStamp)"
				+ " VALUES (" + n + ", 'ORD', '" + security + "', '" + pbuField + "', 'R" + n + "', 'A000000001', '1', '10.500', 100, 't',"
				+ " 'R', '" + date + "-09:30:00:000')");
		return n;
	}

	/** 表中的序号（SetID/SeqNum），按序号排 */
	List<String> seqNums(String db, String table) throws Exception {
		return sql(db, "SELECT SeqNum FROM " + table + " ORDER BY SeqNum");
	}

	/** 在数据库上执行SQL，返回各行（列以|相连） */
	List<String> sql(String db, String sql) throws Exception {
		// Database names are H2 files in the directory, so A, B and "pubdata" reach the three
		// databases the constructor created.
		return TestDb.sql(url(db), sql);
	}

	/** 替身踢出会话（其控制文件） */
	void kick(String member) throws Exception {
		// Overwrites cs-stub.cmd in the directory with one kick line for the member's session; the
		// stub reads that file itself.
		write("cs-stub.cmd", "kick " + session(member) + "\n");
	}

	String stubLog() throws Exception {
		return read("stub.log");
	}

	/** 工作目录中的文件（替身日志、EzSTEP写回的配置）的内容 */
	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Both PBUs are stopped first; the finally block still ends the stub, clears the config
	 * singletons, sets startup mode 1, disposes windows and deletes the directory even if a stop
	 * times out.
	 */
	void close() throws Exception {
		try {
			for (String m : new String[] { A, B }) {
				stop(m);
			}
		} finally {
			stub.destroy();
			singleton(EzStepConfig.class, null);
			singleton(PbuConfigManager.class, null);
			EnvMgr.getInstance().getUserContext().setStartupMode(1);
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			delete(dir);
		}
	}

	/**
	 * Deletes depth first, children before their directory, because File.delete removes only empty
	 * directories.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** 等条件成立，最长20秒 */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms, and the condition is checked once more after the deadline before the
		// timeout error; an exception thrown by the condition ends the wait at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	private String url(String db) {
		return "jdbc:h2:" + path(db);
	}

	private String path(String name) {
		return new File(dir, name).getAbsolutePath();
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void store(Properties p, String name) throws Exception {
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	/** 配置单例指向临时目录中的文件（null：还原，下次取用时读随附的配置） */
	private static void singleton(Class<?> type, String file) throws Exception {
		Object value = null;
		if (file != null) {
			// Builds the instance through the declared String constructor, made accessible, and
			// writes it into the static field named instance; with null only the field is cleared.
			Constructor<?> c = type.getDeclaredConstructor(String.class);
			c.setAccessible(true);
			value = c.newInstance(file);
		}
		Field f = type.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, value);
	}
}
