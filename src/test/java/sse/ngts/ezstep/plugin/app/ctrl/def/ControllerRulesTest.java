/*
 * Tests the parts of DefaultController against a file-based H2 database in a temporary folder: the
 * collector reading ReqResp rows, the responsor handling completion codes, the injector writing
 * ExecReport rows, and the PubdataController main loop. setUp builds a fresh PBU database and
 * loads one reference record that routes 600000 to ORD. It also adds a chain handler that copies
 * gap events for 99999009001 into the static gaps list. Helper methods insert broker-side rows
 * through TestDb.sql and build pending orders, reports and public data.
 */
package sse.ngts.ezstep.plugin.app.ctrl.def;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sse.ngts.ezstep.plugin.database.jdbc.TestDb.sql;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sse.ngts.common.core.biz.ngts.Response;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.PubData;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.ctrl.StandInRig;
import sse.ngts.ezstep.plugin.app.ctrl.pubdata.PubdataController;
import sse.ngts.ezstep.plugin.database.jdbc.JDBCPersistence;
import sse.ngts.ezstep.plugin.database.jdbc.TestDb;

/** 控制器各部件的规则：收集器的序号与缺口、应答处理器的流控/重发码、注入器批量失败后的逐条写入、公共数据主循环的重连 */
public class ControllerRulesTest {
	/**
	 * Rows stamped with this date pass the collector's trade-date check, because setUp gives
	 * RefManager the same date. Any other date, such as 20200102, is rejected locally.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * Filled by the chain handler that setUp adds, with the data of each event 200001003 owned by
	 * 99999009001. It is cleared at the end of setUp, so only the current test's gaps count.
	 */
	private static final List<Object> gaps = new ArrayList<Object>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String url;
	private DefaultController ctrl;

	@Before
	public void setUp() throws Exception {
		// A new database path under the temporary folder for each test, so rows from one test
		// never reach another.
		url = "jdbc:h2:" + tmp.getRoot().getAbsolutePath() + "/pbu";
		// Runs the schema script at url. The PBU's member and trader ids are the two parts of the
		// owner string that the gap handler filters on.
		PBU pbu = TestDb.pbu(url, "99999", "009001");
		pbu.setStatus(PBU.Status.RUN);
		ctrl = new DefaultController(pbu);
		// 交易日及路由：600000 可报 ORD
		RefManager.getInstance().setTradeDate(TODAY);
		RefManager.getInstance().reset();
		// The buffer is sized exactly: 'A' (1) + "600000ORD00338" (14) + short (2) + "00001" (5) =
		// 22 bytes. This is the same layout as the 'A' records that CsStub.refData writes.
		ByteBuffer b = ByteBuffer.allocate(22);
		b.put((byte) 'A').put("600000ORD00338".getBytes()).putShort((short) 1).put("00001".getBytes());
		RefManager.getInstance().parseFileData(new ByteArrayInputStream(b.array()));
		RefManager.getInstance().postProcessFileData();
		// Registered on the singleton chain for every event. It keeps only event 200001003 for
		// this PBU and returns true for all events.
		ChainServiceImpl.getInstance().getChain().addLast("ControllerRulesTest", new SimpleHandler() {
			public boolean processEvent(Event e) {
				if (e.getId() == 200001003 && "99999009001".equals(e.getOwner())) {
					gaps.add(e.getData());
				}
				return true;
			}
		});
		// Cleared after the handler is in place, so any earlier entries are dropped before the
		// test body runs.
		gaps.clear();
	}

	@After
	public void tearDown() throws Throwable {
		// Runs after every test, including those that never call connect on the collector.
		ctrl.getCollector().disconnect();
	}

	/** 已处理的跳过；序号连续的验证后入请求队列；本地拒绝（交易日、标的、请求类型、字段）直接生成应答；遇缺口报告缺口并停在缺口前 */
	@Test
	public void collectorTakesConsecutiveReadyRowsAndStopsAtAGap() throws Throwable {
		// Trace: row 1 (R, today) is queued. Row 2 has status O and is skipped. Row 3 has an old
		// date and is answered locally with 4502/E. Row 4 is queued. Row 5 is missing, so gap 5 is
		// reported and row 6 is left for later.
		order(1, "R", "600000", TODAY);
		order(2, "O", "600000", TODAY);
		order(3, "R", "600000", "20200102");
		order(4, "R", "600000", TODAY);
		order(6, "R", "600000", TODAY);
		ctrl.getCollector().connect();
		ctrl.getCollector().collect();
		assertEquals("[1, 4]", ids(ctrl.getRequestQueue()));
		assertEquals("[5]", gaps.toString());
		ReqResp rejected = ctrl.getResponseQueue().poll();
		assertEquals(3L, rejected.getId().longValue());
		assertEquals(4502, rejected.getErrorCode());
		assertEquals("E", rejected.getOrdStatus());

		// Filling the gap with a security that has no route: row 5 is answered with 4012 and the
		// collector goes on to take row 6.
		order(5, "R", "999999", TODAY);
		ctrl.getCollector().collect();
		assertEquals("[1, 4, 6]", ids(ctrl.getRequestQueue()));
		assertEquals(4012, ctrl.getResponseQueue().poll().getErrorCode());

		// 未定义的请求类型、不合映射的字段值
		order(7, "R", "600000", TODAY);
		order(8, "R", "600000", TODAY);
		// ReqID XYZ is not a defined request type and gives 4501. Side 3 does not fit the field
		// mapping and gives 4503. Both answers come out in ReqNum order.
		sql(url, "UPDATE ReqResp SET ReqID = 'XYZ' WHERE ReqNum = 7");
		sql(url, "UPDATE ReqResp SET Side = '3' WHERE ReqNum = 8");
		ctrl.getCollector().collect();
		assertEquals(4501, ctrl.getResponseQueue().poll().getErrorCode());
		assertEquals(4503, ctrl.getResponseQueue().poll().getErrorCode());
	}

	/** 流控/忙类完成码：转同步发送，委托进重发队列；其他完成码按映射写回 */
	@Test
	public void responsorResendsOnThrottleCodes() {
		// Each throttle or busy code also serves as the pending order's request number, so one
		// value links the Response to the order placed by pending(code).
		DefaultResponsor responsor = (DefaultResponsor) ctrl.getResponsor();
		for (int code : new int[] { 10008, 11246 }) {
			// Switches back to asynchronous sending before each code, so the isSync check proves
			// that this code alone switched it.
			ctrl.getRequester().setSync(false, 0);
			ReqResp po = pending(code);
			responsor.processResponse(new Response(code, null, code, null));
			assertTrue("" + code, ctrl.getRequester().isSync());
			// After a throttle code the requester waits 50 between sends, and the order moves from
			// pending to the resend queue.
			assertEquals(50, ctrl.getRequester().getWaitPeriodInterval());
			assertEquals(po, ctrl.getPendingResendOrds().poll());
		}
		// Throttle codes write no answer back to the response queue.
		assertTrue(ctrl.getResponseQueue().isEmpty());

		pending(7);
		// Any other code is mapped and written back. For example, 10001 with an empty body gives
		// error code 2001 and status F, and nothing is queued for resend.
		responsor.processResponse(new Response(10001, new byte[0], 7, null));
		ReqResp answer = ctrl.getResponseQueue().poll();
		assertEquals(2001, answer.getErrorCode());
		assertEquals("F", answer.getOrdStatus());
		assertTrue(ctrl.getPendingResendOrds().isEmpty());
	}

	/** 批量写失败时逐条写（已有的行被更新）；逐条仍写不进的，两次后抛出，余下的留待重试 */
	@Test
	public void injectorFallsBackToOneByOne() throws Throwable {
		// The existing row with ExecNum 2 makes the batch insert of reports 1 to 3 fail. The
		// one-by-one write then updates it, which is why SeqNum 99 becomes 2.
		sql(url, "INSERT INTO ExecReport(ExecNum, SetID, BcastType, SeqNum) VALUES (2, 1, 'ER', 99)");
		ctrl.getInjector().connect();
		// report() numbers each new report as tradeCount + queued + 1, so the three offers get
		// SeqNum 1, 2 and 3.
		for (String type : new String[] { "ER", "ER", "ER" }) {
			ctrl.getBroadcastQueue().offer(report(type));
		}
		ctrl.getInjector().inject();
		assertEquals("[1|1, 2|2, 3|3]", sql(url, "SELECT ExecNum, SeqNum FROM ExecReport ORDER BY ExecNum").toString());
		assertEquals(3, ctrl.getPbu().getTradeCount());

		// These reports get SeqNum 4, 5 and 6. The middle one has a BcastType too long to be
		// written, so only 4 is stored before inject throws.
		for (String type : new String[] { "ER", "TOO-LONG-TYPE", "ER" }) {
			ctrl.getBroadcastQueue().offer(report(type));
		}
		try {
			ctrl.getInjector().inject();
			fail("a row that can't be written stops the injection");
		} catch (Throwable expected) {
			// 交由主循环处理
		}
		assertEquals("[1|1, 2|2, 3|3, 4|4]", sql(url, "SELECT ExecNum, SeqNum FROM ExecReport ORDER BY ExecNum").toString());
		// Reports 5 and 6 remain in the re-inject list for the next attempt.
		assertTrue(((DefaultInjector) ctrl.getInjector()).outputDumpPiece().toString().contains("reInjectExecReportList.size=2"));
		ctrl.getInjector().disconnect();
	}

	/** 公共数据：库停掉、重连失败后续到的数据照样引起重连，库恢复后都写入；日初清理（reset）后再启动不另起主循环 */
	@Test
	public void pubDataLoopReconnectsAfterAFailedReconnectAndRunsOnce() throws Throwable {
		// The H2 file of the public database. Renaming it to away makes the database unreachable,
		// and renaming it back restores it.
		final File dbFile = new File(tmp.getRoot(), "pubdata.mv.db"), away = new File(tmp.getRoot(), "away.mv.db");
		// IFEXISTS=TRUE makes H2 refuse to connect while the file is away, instead of creating a
		// new empty database at that path.
		final String pub = "jdbc:h2:" + tmp.getRoot().getAbsolutePath() + "/pubdata;IFEXISTS=TRUE";
		// Creates the database and its tables without IFEXISTS, before the file exists.
		sql("jdbc:h2:" + tmp.getRoot().getAbsolutePath() + "/pubdata", "RUNSCRIPT FROM 'classpath:/sql/ezstep-schema.sql'");
		PbuConfigManager.getInstance().load();
		// Points the shared pub-data connection settings at the test database. The original URL is
		// put back in the finally block.
		BrokerDbConn cfg = PbuConfigManager.getInstance().getPubDataDbConnection();
		String url = cfg.getJdbcUrl();
		cfg.setJdbcUrl(pub);
		// Swaps in a persistence object with no open connections. The returned original is
		// restored in the finally block.
		JDBCPersistence shared = TestDb.persistence(null);
		final List<String> rounds = new CopyOnWriteArrayList<String>();
		// Records each reconnect-round event. On the round-2 event it moves the file back, so
		// round 1 fails and a later round can succeed.
		ChainServiceImpl.getInstance().getChain().addLast("ControllerRulesTest pubdata", new SimpleHandler() {
			public boolean processEvent(Event e) {
				if (e.getId() == 200001111 && e.getTxt() != null && e.getTxt().contains("重连数据库,round")) {
					rounds.add(e.getTxt());
					if (e.getTxt().endsWith("round2") && away.exists()) {
						away.renameTo(dbFile); // 库恢复
					}
				}
				return true;
			}
		});
		try {
			// The constructor is private, so reflection builds a fresh controller for this test.
			Constructor<PubdataController> c = PubdataController.class.getDeclaredConstructor();
			c.setAccessible(true);
			PubdataController pdc = c.newInstance();
			// Counts the PubdataController threads before start, so the final check can show that
			// exactly one loop was added.
			int loops = loops();
			assertTrue(pdc.start(ctrl));

			// SHUTDOWN closes the database so its file can be renamed.
			sql(pub, "SHUTDOWN");
			assertTrue(dbFile.renameTo(away)); // 库停掉
			pdc.getPubDataQueue().offer(pubData(1));
			StandInRig.await("a reconnect round", new Callable<Boolean>() {
				public Boolean call() {
					return !rounds.isEmpty();
				}
			});
			// Offered only after a failed round has been seen. It must still trigger a reconnect,
			// and both rows must arrive once the file is back.
			pdc.getPubDataQueue().offer(pubData(2)); // 重连失败后数据续到
			StandInRig.await("both rows in PubData", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return !away.exists() && sql(pub, "SELECT SeqNum FROM PubData ORDER BY SeqNum").toString().equals("[1, 2]");
				}
			});

			// After reset, a second start must reuse the running loop: the thread count is still
			// the starting count plus one.
			pdc.reset();
			assertTrue(pdc.start(ctrl));
			assertEquals(loops + 1, loops());
		} finally {
			TestDb.persistence(shared);
			cfg.setJdbcUrl(url);
		}
	}

	/**
	 * Counts live threads named PubdataController.
	 */
	private static int loops() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			n += t.getName().equals("PubdataController") ? 1 : 0;
		}
		return n;
	}

	private static PubData pubData(int seqNum) {
		PubData d = new PubData();
		d.setSeqNum(seqNum);
		d.setSetID((short) 2);
		d.setBcastType("PD");
		d.setTimeStamp(TODAY + "-09:30:00:000");
		return d;
	}

	private ExecReport report(String type) {
		ExecReport e = new ExecReport();
		// The next sequence number after the trades already counted and the reports still queued.
		// For example, with tradeCount 3 and one queued report it gives 5.
		e.setSeqNum(ctrl.getPbu().getTradeCount() + ctrl.getBroadcastQueue().size() + 1);
		e.setSetID((short) 1);
		e.setBcastType(type);
		e.setTimeStamp(TODAY + "-09:30:00:000");
		return e;
	}

	/**
	 * Registers a pending ORD order under reqNum, as if it had been sent and was waiting for an
	 * answer.
	 */
	private ReqResp pending(long reqNum) {
		ReqResp po = new ReqResp();
		po.setId(reqNum);
		po.setReqID("ORD");
		ctrl.getPendingOrds().put(reqNum, po);
		return po;
	}

	/**
	 * Inserts a broker-side request for PBU 99999 with side 1, price 1.000 and quantity 100. Only
	 * the status, security and date vary, and the date gets a fixed 09:30 time of day.
	 */
	private void order(int reqNum, String status, String security, String date) throws Exception {
		sql(url, "INSERT INTO ReqResp(ReqNum, ReqID, SecurityID, Pbu, Reff, Account, Side, Price, OrderQty, Text, OrdStatus, TimeStamp)"
				+ " VALUES (" + reqNum + ", 'ORD', '" + security + "', '99999', 'R', 'A1', '1', '1.000', 100, '', '" + status
				+ "', '" + date + "-09:30:00:000')");
	}

	/**
	 * Lists the request ids in queue order, for example "[1, 4]".
	 */
	private static String ids(Iterable<ReqResp> q) {
		List<Long> l = new ArrayList<Long>();
		for (ReqResp r : q) {
			l.add(r.getId());
		}
		return l.toString();
	}
}
