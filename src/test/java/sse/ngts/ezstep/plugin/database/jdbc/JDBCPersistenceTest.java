package sse.ngts.ezstep.plugin.database.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sse.ngts.ezstep.plugin.database.jdbc.TestDb.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sse.ngts.common.core.model.Entity;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.ReqResp;

/** 对临时目录中新建的H2数据库（用发布的表结构）执行持久化操作 */
public class JDBCPersistenceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final JDBCPersistence persistence = JDBCPersistence.getInstance();
	private String url;
	private PBU pbu;

	@Before
	public void setUp() throws Exception {
		url = "jdbc:h2:" + tmp.getRoot().getAbsolutePath() + "/pbu";
		pbu = TestDb.pbu(url, "12345", "001001");
		persistence.connect(pbu);
	}

	@After
	public void tearDown() throws Exception {
		persistence.disconnect(pbu);
	}

	private void order(int reqNum, String status) throws Exception {
		sql(url, "INSERT INTO ReqResp (ReqNum, ReqID, SecurityID, Pbu, Account, Side, Price, OrderQty, OrdStatus, TimeStamp)"
				+ " VALUES (" + reqNum + ", 'ORD', '600000', '12345', 'A123456789', '1', '10.500', 100, '" + status
				+ "', '20240102-09:30:00:000')");
	}

	private static List<Long> ids(List<ReqResp> list) {
		List<Long> ids = new ArrayList<Long>();
		for (ReqResp r : list) {
			ids.add(r.getId());
		}
		return ids;
	}

	private static ExecReport report(long id, int seqNum) {
		ExecReport e = new ExecReport();
		e.setId(id);
		e.setSetID((short) 1);
		e.setBcastType("ER");
		e.setSeqNum(seqNum);
		e.setExecReportText("8=STEP.1.0.0\u000135=8");
		e.setTimeStamp("20240102-09:30:0" + id + ":000");
		return e;
	}

	@Test
	public void fetchOrdRecsReturnsRowsAfterSeqNumInOrderWithStatusFilter() throws Exception {
		order(5, "R");
		order(2, "R");
		order(4, "F");
		order(3, "r");
		order(1, "O");
		List<ReqResp> list = persistence.fetchOrdRecs(pbu, 1, 10, Arrays.asList("R", "r"));
		assertEquals(Arrays.asList(2L, 3L, 5L), ids(list));
		assertEquals("600000", list.get(0).getSecurityID());
		assertEquals("10.500", list.get(0).getField("Price"));
		assertEquals(100L, list.get(0).getField("OrderQty"));
		assertEquals(Arrays.asList(2L, 3L), ids(persistence.fetchOrdRecs(pbu, 1, 2, Arrays.asList("R", "r"))));
		// 不限状态（序号连续性检查时）
		assertEquals(Arrays.asList(3L, 4L, 5L), ids(persistence.fetchOrdRecs(pbu, 2, 10, new ArrayList<String>())));
		// 收集器的起点：最小待处理2，已处理的最大4，2之前已处理的最大1
		assertEquals(2, persistence.getMinReadyOrdRec(pbu));
		assertEquals(4, persistence.getMaxProcedOrdRec(pbu));
		assertEquals(1, persistence.getMaxProcedOrdRec(pbu, 2));
		assertEquals(2, persistence.getProcedOrdRecCnt(pbu));
	}

	@Test
	public void updateWritesResponseBackIntoItsRow() throws Exception {
		order(1, "R");
		order(2, "R");
		ReqResp r = persistence.fetchOrdRecs(pbu, 0, 1, Collections.singletonList("R")).get(0);
		r.setField("OrderNo", 777L);
		r.setErrorCode(1);
		r.setOrdStatus("O");
		r.setLocalRespNum(1);
		r.setSessionId("12345001001");
		persistence.update(pbu, Collections.<Entity> singletonList(r));
		assertEquals("[O|1|1|777|12345001001|A123456789]",
				sql(url, "SELECT OrdStatus, ErrorCode, LocalRespNum, OrderNo, SessionId, Account FROM ReqResp WHERE ReqNum=1").toString());
		assertEquals("[R|0|null]", sql(url, "SELECT OrdStatus, ErrorCode, OrderNo FROM ReqResp WHERE ReqNum=2").toString());
		assertEquals(1, persistence.getMaxLocalRespNum(pbu));
	}

	@Test
	public void queryReturnsIdRangeAsBackupWritesIt() throws Exception {
		persistence.insert(pbu, Arrays.<Entity> asList(report(1, 11), report(2, 12), report(3, 13)));
		List<List<?>> rows = persistence.query(pbu, ExecReport.class, 1, 3);
		assertEquals("[[2, 1, ER, 12, 8=STEP.1.0.0\u000135=8, 20240102-09:30:02:000], "
				+ "[3, 1, ER, 13, 8=STEP.1.0.0\u000135=8, 20240102-09:30:03:000]]", rows.toString());
		assertEquals(3, persistence.getMaxExecReportId(pbu));
	}

	@Test
	public void truncateEmptiesTable() throws Exception {
		order(1, "R");
		order(2, "O");
		persistence.truncate(pbu, ReqResp.class);
		assertEquals(0, persistence.count(pbu, ReqResp.class));
		assertEquals(0, persistence.getMaxReqNum(pbu));
	}

	@Test
	public void wrongPasswordFailsToConnectWithMessage() throws Exception {
		try {
			PBU other = TestDb.pbu(url, "12345", "001002");
			other.getPbuConfig().getBrokerConn().setPassword("wrong");
			persistence.connect(other);
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("password"));
		}
	}
}
