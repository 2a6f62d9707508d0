/*
 * Calls the app handler directly with events 200000021 and 200000022 against per-test H2 databases
 * in a temporary folder. The daily clear tests check that a running PBU blocks the clear and that
 * a stopped one gets every row backed up to archive files before its tables are emptied. They also
 * check that closing the confirmation questions keeps today's rows and that clearing external
 * reference data alone needs no PBU list. The empty record test checks the password and inserts
 * only into an empty table. Shared config and the archive folder are restored afterwards.
 */
package sse.ngts.ezstep.plugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sse.ngts.ezstep.plugin.database.jdbc.TestDb.sql;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.schedule.quartz.jobs.DailyClearJob;
import sse.ngts.ezstep.plugin.database.jdbc.JDBCPersistence;
import sse.ngts.ezstep.plugin.database.jdbc.TestDb;

/** 接口表维护：日初备份清理（事件200000021，定时任务的路径）与插入空记录（事件200000022） */
public class DBMaintenanceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 备份写到工作目录下的 ./archive/ */
	private final File archive = new File("archive");
	/**
	 * Set only when this test created the archive directory, so tearDown removes the directory
	 * only in that case.
	 */
	private boolean archiveCreated;

	@After
	public void tearDown() {
		// Deletes archive files whose names contain _9990, which covers the PBUs 99901 to 99903
		// used here, and leaves all other files.
		File[] files = archive.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().contains("_9990")) {
				files[i].delete();
			}
		}
		// File.delete removes a directory only when it is empty.
		if (archiveCreated) {
			archive.delete();
		}
	}

	/**
	 * Puts the single PBU under pbus, then adds the key-value pairs in order, so a later pbus pair
	 * replaces it. The event is handled synchronously, and the map is returned so the handler's
	 * result and message can be read.
	 */
	private Map<String, Object> fire(int id, Object owner, PBU pbu, Object... kv) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pbus", Collections.singletonList(pbu));
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		new AppHandlerImpl().processEvent(new SimpleEvent(id, map, owner, null));
		return map;
	}

	/**
	 * Counts the lines of the first archive file named ezstep_db_<prefix>_<pbu>_ in listing order.
	 * It returns -1 when no such file exists, which shows that no backup was made.
	 */
	private int lines(String prefix, PBU pbu) throws Exception {
		File[] files = archive.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith("ezstep_db_" + prefix + "_" + pbu.getName() + "_")) {
				return Files.readAllLines(files[i].toPath()).size();
			}
		}
		return -1;
	}

	@Test
	public void dailyClearBacksUpAllRowsThenEmptiesTablesButNotWhilePbuRuns() throws Exception {
		archiveCreated = archive.mkdirs();
		PbuConfigManager.getInstance().load(); // 程序启动时已读入（公共库设置）
		String db = "jdbc:h2:" + tmp.getRoot() + "/99901";
		PBU pbu = TestDb.pbu(db, "99901", "001001");
		// Two ReqResp rows, so the backup must hold two lines.
		sql(db, "INSERT INTO ReqResp (ReqNum, OrdStatus) VALUES (1, 'O'), (2, 'E')");
		// 多于一批（5000条）的执行报告
		sql(db, "INSERT INTO ExecReport (ExecNum, SeqNum) SELECT X, X FROM SYSTEM_RANGE(1, 5001)");
		ControllerMgr.getController(pbu, true);

		// While the PBU is RUN the clear is refused: result is false, the message names the PBU,
		// all 5001 rows stay, and no reqresp backup is written.
		pbu.setStatus(PBU.Status.RUN);
		Map<String, Object> map = fire(200000021, new DailyClearJob(), pbu, "password", "ezstep",
				"isPubDataClear", false, "isExternalRefDataClear", false);
		assertEquals(false, map.get("result"));
		assertTrue((String) map.get("message"), ((String) map.get("message")).contains(pbu.getName()));
		assertEquals("[5001]", sql(db, "SELECT COUNT(*) FROM ExecReport").toString());
		assertEquals(-1, lines("reqresp", pbu));

		// After STOP the same event succeeds: the backups hold 2 and 5001 lines, one per row, and
		// both tables end empty.
		pbu.setStatus(PBU.Status.STOP);
		map = fire(200000021, new DailyClearJob(), pbu, "password", "ezstep",
				"isPubDataClear", false, "isExternalRefDataClear", false);
		assertEquals((String) map.get("message"), true, map.get("result"));
		assertEquals(2, lines("reqresp", pbu));
		assertEquals(5001, lines("execreport", pbu));
		assertEquals("[0]", sql(db, "SELECT COUNT(*) FROM ReqResp").toString());
		assertEquals("[0]", sql(db, "SELECT COUNT(*) FROM ExecReport").toString());
	}

	/** 从工具菜单清理（非定时任务）：库中有当日数据（PBU库只有执行报告）时先问用户；关掉询问框不算同意，数据都留着 */
	@Test
	public void closingTheQuestionKeepsTodaysRows() throws Exception {
		// Skipped without a display, because the handler shows JOptionPane questions.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		PbuConfigManager.getInstance().load();
		// Today's date in the yyyyMMdd form that starts TimeStamp, so the rows count as
		// current-day data.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String db = "jdbc:h2:" + tmp.getRoot() + "/99903", pub = "jdbc:h2:" + tmp.getRoot() + "/pubdata";
		final PBU pbu = TestDb.pbu(db, "99903", "001001");
		sql(db, "INSERT INTO ExecReport (ExecNum, SeqNum, TimeStamp) VALUES (1, 1, '" + today + "-09:30:00:000')");
		// The public data database gets the full schema from the classpath script before its row
		// is added.
		sql(pub, "RUNSCRIPT FROM 'classpath:/sql/ezstep-schema.sql'");
		sql(pub, "INSERT INTO PubData (PubNum, SeqNum, TimeStamp) VALUES (1, 1, '" + today + "-09:30:00:000')");
		String url = PbuConfigManager.getInstance().getPubDataDbConnection().getJdbcUrl();
		// The shared public-data URL points at this test's database and is restored in finally.
		PbuConfigManager.getInstance().getPubDataDbConnection().setJdbcUrl(pub);
		ControllerMgr.getController(pbu, true);
		// The returned persistence is handed back to TestDb.persistence in finally.
		JDBCPersistence shared = TestDb.persistence(null);
		List<String> asked = new ArrayList<String>();
		try {
			// The clear runs on its own thread because it waits on the question dialogs, which the
			// test must find and close.
			FutureTask<Map<String, Object>> clear = new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {
				public Map<String, Object> call() throws Exception {
					return fire(200000021, null, pbu, "password", "ezstep", "isPubDataClear", true, "isExternalRefDataClear", false);
				}
			});
			new Thread(clear).start();
			// Polls every 50 ms for up to 20 seconds, until the clear finishes.
			for (long end = System.currentTimeMillis() + 20000; !clear.isDone() && System.currentTimeMillis() < end; Thread.sleep(50)) {
				for (final Window w : Window.getWindows()) {
					// A showing JDialog whose first content component is a JOptionPane is taken as
					// a question, and its message is recorded.
					if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						asked.add("" + ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
						// WINDOW_CLOSING is dispatched on the event thread, just like a click on
						// the close box.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); // 用户关掉询问框
							}
						});
					}
				}
			}
			// A closed question counts as no consent, so result is false.
			assertEquals(false, clear.get(1, TimeUnit.SECONDS).get("result"));
		} finally {
			TestDb.persistence(shared);
			PbuConfigManager.getInstance().getPubDataDbConnection().setJdbcUrl(url);
		}
		// Two questions were asked, and today's rows remain in both the PBU database and the
		// public data database.
		assertEquals(asked.toString(), 2, asked.size());
		assertEquals("[1]", sql(db, "SELECT COUNT(*) FROM ExecReport").toString());
		assertEquals("[1]", sql(pub, "SELECT COUNT(*) FROM PubData").toString());
	}

	/** 只清理外部参考数据表，不给PBU列表 */
	@Test
	public void externalRefDataClearNeedsNoPbuList() throws Exception {
		archiveCreated = archive.mkdirs();
		// Names of archive files already present before the test. Any new file is deleted in
		// finally.
		List<String> before = Arrays.asList(archive.list());
		PbuConfigManager.getInstance().load();
		BrokerDbConn pub = PbuConfigManager.getInstance().getPubDataDbConnection();
		String url = pub.getJdbcUrl();
		pub.setJdbcUrl("jdbc:h2:" + tmp.getRoot() + "/99903");
		sql(pub.getJdbcUrl(), "RUNSCRIPT FROM 'classpath:/sql/ezstep-schema.sql'");
		try {
			// pbus is overridden to null, so only the external reference data table is cleared.
			Map<String, Object> map = fire(200000021, new DailyClearJob(), null, "pbus", null, "password", "ezstep",
					"isPubDataClear", false, "isExternalRefDataClear", true);
			assertEquals((String) map.get("message"), true, map.get("result"));
		} finally {
			pub.setJdbcUrl(url);
			for (File f : archive.listFiles()) {
				if (!before.contains(f.getName())) {
					f.delete();
				}
			}
		}
	}

	@Test
	public void emptyRecordGoesOnlyIntoEmptyTable() throws Exception {
		String db = "jdbc:h2:" + tmp.getRoot() + "/99902";
		PBU pbu = TestDb.pbu(db, "99902", "001001");
		// A wrong password is refused with a message that mentions the password, and nothing is
		// inserted, as the later count of 1 shows.
		Map<String, Object> map = fire(200000022, null, pbu, "password", "wrong", "reqnum", 77L);
		assertEquals(false, map.get("result"));
		assertTrue((String) map.get("message"), ((String) map.get("message")).contains("password"));

		// The empty record carries the given ReqNum and OrdStatus E.
		map = fire(200000022, null, pbu, "password", "ezstep", "reqnum", 77L);
		assertEquals((String) map.get("message"), true, map.get("result"));
		assertEquals("[77,E]", sql(db, "SELECT ReqNum || ',' || OrdStatus FROM ReqResp").toString());

		// A second insert is refused because the table already has a row, so the count stays at 1.
		map = fire(200000022, null, pbu, "password", "ezstep", "reqnum", 78L);
		assertEquals(false, map.get("result"));
		assertEquals("[1]", sql(db, "SELECT COUNT(*) FROM ReqResp").toString());
	}
}
