/*
 * Implements persistence over plain JDBC with one connection per PBU name and one shared
 * public-database connection stored under the null key. Each operation resolves a DbConn through
 * conn, takes the table name from that connection's configuration and the column list from the
 * entity class, builds the SQL text, and runs it while holding a lock on that DbConn, so
 * statements on one connection never interleave. The map itself is guarded by the instance lock.
 * Entities are flattened by values in column order with the id first, and bind reorders them for
 * UPDATE.
 */
package sse.ngts.ezstep.plugin.database.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.common.core.model.Entity;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.SubscribedPBU;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.ExternalRefData;
import sse.ngts.ezstep.core.model.entity.PubData;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.database.IPersistence;

/**
 * JDBC持久化：每个PBU一个连接，公共数据库一个连接（键null）。<br>
 * PBU的连接由其控制器打开和关闭；公共数据库由公共数据控制器和外部参考数据共用，按使用者计数。<br>
 * 同一连接上的操作依次执行，批量操作在一个事务中。表结构见 sql/ezstep-schema.sql。
 */
public class JDBCPersistence implements IPersistence {
	private static final Logger log = Logger.getLogger(JDBCPersistence.class);

	/** 各表的列，第一列为id */
	private static final String[] REQRESP_COLS = { "ReqNum", "ReqID", "SecurityID", "Pbu", "Reff", "Account",
			"Side", "Price", "OrderQty", "Text", "OrdStatus", "ErrorCode", "LocalRespNum", "OrderNo", "TimeStamp",
			"SessionId" };
	/**
	 * Like each column list here, positions pair with values() and the first entry is the key used
	 * by updateSql and query.
	 */
	private static final String[] EXECREPORT_COLS = { "ExecNum", "SetID", "BcastType", "SeqNum", "ExecReportText",
			"TimeStamp" };
	private static final String[] PUBDATA_COLS = { "PubNum", "SetID", "BcastType", "SeqNum", "MDText", "TimeStamp" };
	private static final String[] EXTREF_COLS = { "RefNum", "TablIdCod", "BizDate", "Text", "TimeStamp" };

	/** 已处理的请求状态 */
	private static final String PROCESSED = "UPPER(OrdStatus) IN ('E','F','O')";

	/**
	 * Eagerly created singleton; the private constructor keeps every caller on one connection map.
	 */
	private static JDBCPersistence instance = new JDBCPersistence();

	/** 连接，键为PBU名，公共数据库为null */
	private final Map<String, DbConn> conns = new HashMap<String, DbConn>();

	/**
	 * Bundles a connection with its configuration, used for table names, and a log name. The
	 * object is also the lock for each statement on that connection. users is counted only by the
	 * no-argument connect, so PBU entries leave it at 0.
	 */
	private static class DbConn {
		final String name;
		final BrokerDbConn cfg;
		final Connection conn;
		int users;

		DbConn(String name, BrokerDbConn cfg, Connection conn) {
			this.name = name;
			this.cfg = cfg;
			this.conn = conn;
		}
	}

	public static JDBCPersistence getInstance() {
		return instance;
	}

	private JDBCPersistence() {
	}

	/**
	 * Reuses an existing connection for the same PBU name, so two calls open only one; the map is
	 * locked inside open.
	 */
	public void connect(PBU pbu) throws Exception {
		open(pbu.getName(), pbu.getPbuConfig().getBrokerConn());
	}

	/**
	 * Removes and closes the entry whatever other callers are doing; later calls for this PBU fail
	 * in conn until it is connected again.
	 */
	public synchronized void disconnect(PBU pbu) throws Exception {
		close(conns.remove(pbu.getName()));
	}

	public synchronized void connect() throws Exception {
		// open returns the new or existing entry, and the count rises once per call, so each
		// connect() needs one matching disconnect().
		open(null, PbuConfigManager.getInstance().getPubDataDbConnection()).users++;
	}

	public synchronized void disconnect() throws Exception {
		DbConn c = conns.get(null);
		// Example: two connect() calls leave users at 2; the first disconnect() drops it to 1 and
		// keeps the connection, and the second reaches 0 and closes it. A call with no entry does
		// nothing.
		if (c != null && --c.users <= 0) {
			close(conns.remove(null));
		}
	}

	/**
	 * Opens through DriverManager only when the key is absent; a failed getConnection throws
	 * before anything is put in the map, so a retry starts from scratch. The public entry is
	 * logged as pubdata.
	 */
	private synchronized DbConn open(String key, BrokerDbConn cfg) throws SQLException {
		DbConn c = conns.get(key);
		if (c == null) {
			Connection conn = DriverManager.getConnection(cfg.getJdbcUrl(), cfg.getUsername(), cfg.getPassword());
			c = new DbConn(key == null ? "pubdata" : key, cfg, conn);
			conns.put(key, c);
			log.info(c.name + " connected to " + cfg.getJdbcUrl());
		}
		return c;
	}

	/**
	 * Taking the DbConn lock waits for any statement still running on that connection before
	 * closing. A null entry, one never connected, is ignored.
	 */
	private void close(DbConn c) throws SQLException {
		if (c == null) {
			return;
		}
		synchronized (c) {
			c.conn.close();
		}
		log.info(c.name + " disconnected from database");
	}

	/** 实体所在的连接：PBU为null或公共数据实体时为公共数据库 */
	private synchronized DbConn conn(PBU pbu, Class<?> entityClass) throws SQLException {
		// PubData and ExternalRefData go to the public database even when a PBU is passed; every
		// other class uses the PBU's own connection.
		String key = (pbu == null || entityClass == PubData.class || entityClass == ExternalRefData.class) ? null
				: pbu.getName();
		DbConn c = conns.get(key);
		if (c == null) {
			throw new SQLException((key == null ? "公共数据库" : key) + "未连接数据库");
		}
		return c;
	}

	/**
	 * Table names come from each connection's configuration, so one entity class can map to
	 * different tables per broker.
	 */
	private static String table(DbConn c, Class<?> entityClass) {
		if (entityClass == ReqResp.class) {
			return c.cfg.getReqRespTable();
		} else if (entityClass == ExecReport.class) {
			return c.cfg.getExecReportTable();
		} else if (entityClass == PubData.class) {
			return c.cfg.getPubDataTable();
		} else if (entityClass == ExternalRefData.class) {
			return c.cfg.getExternalRefDataTable();
		}
		throw new IllegalArgumentException("no table for " + entityClass);
	}

	private static String[] columns(Class<?> entityClass) {
		if (entityClass == ReqResp.class) {
			return REQRESP_COLS;
		} else if (entityClass == ExecReport.class) {
			return EXECREPORT_COLS;
		} else if (entityClass == PubData.class) {
			return PUBDATA_COLS;
		} else if (entityClass == ExternalRefData.class) {
			return EXTREF_COLS;
		}
		throw new IllegalArgumentException("no columns for " + entityClass);
	}

	/** 实体各列的值，与columns()同序 */
	private static Object[] values(Entity e) {
		// ReqResp values are read through getField by column name, so they follow REQRESP_COLS
		// automatically; the other entities list their getters by hand in their column arrays'
		// order.
		if (e instanceof ReqResp) {
			Object[] v = new Object[REQRESP_COLS.length];
			for (int i = 0; i < v.length; i++) {
				v[i] = ((ReqResp) e).getField(REQRESP_COLS[i]);
			}
			return v;
		} else if (e instanceof ExecReport) {
			ExecReport r = (ExecReport) e;
			return new Object[] { r.getId(), r.getSetID(), r.getBcastType(), r.getSeqNum(), r.getExecReportText(),
					r.getTimeStamp() };
		} else if (e instanceof PubData) {
			PubData r = (PubData) e;
			return new Object[] { r.getId(), r.getSetID(), r.getBcastType(), r.getSeqNum(), r.getMDText(),
					r.getTimeStamp() };
		} else if (e instanceof ExternalRefData) {
			ExternalRefData r = (ExternalRefData) e;
			return new Object[] { r.getId(), r.getTablIdCod(), r.getBizDate(), r.getText(), r.getTimeStamp() };
		}
		throw new IllegalArgumentException("unknown entity " + e);
	}

	/** n个以逗号相连的参数占位符 */
	private static String marks(int n) {
		// Example: marks(3) gives "?,?,?".
		return String.join(",", Collections.nCopies(n, "?"));
	}

	private static String insertSql(String table, String[] cols) {
		return "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + marks(cols.length) + ")";
	}

	private static String updateSql(String table, String[] cols) {
		StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
		// Starts at 1 to skip the id: for EXECREPORT_COLS this yields SET
		// SetID=?,BcastType=?,SeqNum=?,ExecReportText=?,TimeStamp=? WHERE ExecNum=?.
		for (int i = 1; i < cols.length; i++) {
			sb.append(i == 1 ? "" : ",").append(cols[i]).append("=?");
		}
		return sb.append(" WHERE ").append(cols[0]).append("=?").toString();
	}

	/** 插入绑定全部列；更新绑定id以外的列，最后为id */
	private static void bind(PreparedStatement ps, Entity e, boolean forUpdate) throws SQLException {
		Object[] v = values(e);
		for (int i = 0; i < v.length; i++) {
			// For update the id (i=0) binds last and the other values keep their index: with six
			// columns SetID goes to parameter 1 and ExecNum to 6. For insert each value moves up
			// one to JDBC's 1-based parameters.
			int idx = forUpdate ? (i == 0 ? v.length : i) : i + 1;
			ps.setObject(idx, v[i]);
		}
	}

	/** 在一个事务中逐条执行 */
	private void batch(DbConn c, String sql, List<Entity> entities, boolean forUpdate) throws SQLException {
		synchronized (c) {
			Connection conn = c.conn;
			// Manual commit makes the whole list one transaction; autocommit is restored in
			// finally so later single statements on this shared connection commit at once.
			conn.setAutoCommit(false);
			PreparedStatement ps = null;
			try {
				ps = conn.prepareStatement(sql);
				for (Entity e : entities) {
					bind(ps, e, forUpdate);
					ps.addBatch();
				}
				ps.executeBatch();
				conn.commit();
			} catch (SQLException e) {
				// Any SQL failure undoes every row already sent in this batch before rethrowing.
				conn.rollback();
				throw e;
			} finally {
				if (ps != null) {
					ps.close();
				}
				conn.setAutoCommit(true);
			}
		}
	}

	private int execute(DbConn c, String sql, Object... args) throws SQLException {
		synchronized (c) {
			PreparedStatement ps = c.conn.prepareStatement(sql);
			try {
				for (int i = 0; i < args.length; i++) {
					ps.setObject(i + 1, args[i]);
				}
				// Returns the affected row count, which saveOrUpdate uses to decide whether to
				// insert.
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
	}

	/** 单值查询，NULL为0 */
	private int number(DbConn c, String sql, Object... args) throws SQLException {
		// An empty result or SQL NULL, such as MAX over no rows, gives 0.
		List<List<Object>> rows = rows(c, sql, 0, args);
		Object v = rows.isEmpty() ? null : rows.get(0).get(0);
		return v == null ? 0 : ((Number) v).intValue();
	}

	/** 查询各行各列的值 */
	private List<List<Object>> rows(DbConn c, String sql, int limit, Object... args) throws SQLException {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		synchronized (c) {
			PreparedStatement ps = c.conn.prepareStatement(sql);
			try {
				// JDBC treats 0 as no row cap; fetchOrdRecs passes its caller's limit here.
				ps.setMaxRows(limit);
				for (int i = 0; i < args.length; i++) {
					ps.setObject(i + 1, args[i]);
				}
				ResultSet rs = ps.executeQuery();
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					List<Object> row = new ArrayList<Object>(n);
					for (int i = 1; i <= n; i++) {
						row.add(rs.getObject(i));
					}
					rows.add(row);
				}
				rs.close();
			} finally {
				ps.close();
			}
		}
		return rows;
	}

	private String reqResp(DbConn c) {
		return table(c, ReqResp.class);
	}

	public int getProcedOrdRecCnt(PBU pbu) throws Exception {
		DbConn c = conn(pbu, ReqResp.class);
		return number(c, "SELECT COUNT(*) FROM " + reqResp(c) + " WHERE " + PROCESSED);
	}

	public int getMaxLocalRespNum(PBU pbu) throws Exception {
		DbConn c = conn(pbu, ReqResp.class);
		return number(c, "SELECT MAX(LocalRespNum) FROM " + reqResp(c));
	}

	public int getMaxExecReportId(PBU pbu) throws Exception {
		DbConn c = conn(pbu, ExecReport.class);
		return getMaxExecReportId(pbu, table(c, ExecReport.class));
	}

	public int getMaxExecReportId(PBU pbu, String table) throws Exception {
		return number(conn(pbu, ExecReport.class), "SELECT MAX(ExecNum) FROM " + table);
	}

	public int getExecReportCount(PBU pbu) throws Exception {
		return count(pbu, ExecReport.class);
	}

	public int getMinReadyOrdRec(PBU pbu) throws Exception {
		DbConn c = conn(pbu, ReqResp.class);
		return number(c, "SELECT MIN(ReqNum) FROM " + reqResp(c) + " WHERE UPPER(OrdStatus)='R'");
	}

	public int getMaxProcedOrdRec(PBU pbu) throws Exception {
		DbConn c = conn(pbu, ReqResp.class);
		return number(c, "SELECT MAX(ReqNum) FROM " + reqResp(c) + " WHERE " + PROCESSED);
	}

	public int getMaxProcedOrdRec(PBU pbu, int bound) throws Exception {
		DbConn c = conn(pbu, ReqResp.class);
		// Example: with processed ReqNums 3, 5 and 9, bound 9 gives 5; bound 3 matches no row and
		// gives 0.
		return number(c, "SELECT MAX(ReqNum) FROM " + reqResp(c) + " WHERE " + PROCESSED + " AND ReqNum<?", bound);
	}

	public int getMaxReqNum(PBU pbu) throws Exception {
		DbConn c = conn(pbu, ReqResp.class);
		return number(c, "SELECT MAX(ReqNum) FROM " + reqResp(c));
	}

	public List<ReqResp> fetchOrdRecs(PBU pbu, long seqNum, int limit, List<String> status) throws Exception {
		DbConn c = conn(pbu, ReqResp.class);
		// Columns are selected in REQRESP_COLS order so each row rebuilds through setField by
		// position.
		String sql = "SELECT " + String.join(",", REQRESP_COLS) + " FROM " + reqResp(c) + " WHERE ReqNum>?";
		List<Object> args = new ArrayList<Object>();
		args.add(seqNum);
		// A null or empty status list means no status filter; otherwise there is one placeholder
		// per status value.
		if (status != null && !status.isEmpty()) {
			sql += " AND OrdStatus IN (" + marks(status.size()) + ")";
			args.addAll(status);
		}
		List<ReqResp> list = new ArrayList<ReqResp>();
		for (List<Object> row : rows(c, sql + " ORDER BY ReqNum", limit, args.toArray())) {
			ReqResp r = new ReqResp();
			for (int i = 0; i < REQRESP_COLS.length; i++) {
				r.setField(REQRESP_COLS[i], row.get(i));
			}
			list.add(r);
		}
		return list;
	}

	/** 交易日判断的列：外部参考数据按业务日期，其余按时间戳 */
	private static String dateColumn(Class<?> entityClass) {
		return entityClass == ExternalRefData.class ? "BizDate" : "TimeStamp";
	}

	public int countByTrdDate(PBU pbu, Class<? extends Entity> entityClass, Date tradeDate) throws Exception {
		return countByDate(pbu, entityClass, tradeDate, "");
	}

	public int countByNotTrdDate(PBU pbu, Class<? extends Entity> entityClass, Date tradeDate) throws Exception {
		return countByDate(pbu, entityClass, tradeDate, "NOT ");
	}

	private int countByDate(PBU pbu, Class<? extends Entity> entityClass, Date tradeDate, String not)
			throws Exception {
		DbConn c = conn(pbu, entityClass);
		// Prefix match: the trade date is formatted to eight yyyyMMdd digits and % is appended, so
		// any value starting with that day counts. With NOT, the other rows count, except rows
		// whose column is NULL, which match neither form.
		return number(c, "SELECT COUNT(*) FROM " + table(c, entityClass) + " WHERE " + dateColumn(entityClass) + " "
				+ not + "LIKE ?", new SimpleDateFormat("yyyyMMdd").format(tradeDate) + "%");
	}

	public int count(PBU pbu, Class<? extends Entity> entityClass) throws Exception {
		DbConn c = conn(pbu, entityClass);
		return number(c, "SELECT COUNT(*) FROM " + table(c, entityClass));
	}

	public void update(PBU pbu, List<Entity> entities) throws Exception {
		// An empty list does nothing; otherwise the first element's class picks the table and
		// columns for all, so the list must hold one entity type.
		if (entities.isEmpty()) {
			return;
		}
		Class<?> cls = entities.get(0).getClass();
		DbConn c = conn(pbu, cls);
		batch(c, updateSql(table(c, cls), columns(cls)), entities, true);
	}

	public void update(PBU pbu, Entity entity) throws Exception {
		update(pbu, Collections.singletonList(entity));
	}

	public void saveOrUpdate(PBU pbu, Entity entity) throws Exception {
		Class<?> cls = entity.getClass();
		DbConn c = conn(pbu, cls);
		synchronized (c) {
			// Tries UPDATE first and INSERT only when no row matched. Holding the DbConn lock
			// across both keeps other threads on this connection from running between them, though
			// the two statements are not one transaction.
			if (execute(c, updateSql(table(c, cls), columns(cls)), rotate(values(entity))) == 0) {
				execute(c, insertSql(table(c, cls), columns(cls)), values(entity));
			}
		}
	}

	/** id移到最后，与updateSql的参数同序 */
	private static Object[] rotate(Object[] v) {
		// Example: values [id, a, b] become [a, b, id], matching updateSql's SET parameters
		// followed by the WHERE id.
		Object[] r = new Object[v.length];
		System.arraycopy(v, 1, r, 0, v.length - 1);
		r[v.length - 1] = v[0];
		return r;
	}

	public void insert(PBU pbu, List<Entity> entities) throws Exception {
		if (entities.isEmpty()) {
			return;
		}
		insert(pbu, entities, table(conn(pbu, entities.get(0).getClass()), entities.get(0).getClass()));
	}

	public void insert(PBU pbu, List<Entity> entities, String table) throws Exception {
		if (entities.isEmpty()) {
			return;
		}
		Class<?> cls = entities.get(0).getClass();
		batch(conn(pbu, cls), insertSql(table, columns(cls)), entities, false);
	}

	public void insert(PBU pbu, Entity entity) throws Exception {
		insert(pbu, Collections.singletonList(entity));
	}

	public void insert(PBU pbu, Entity entity, String table) throws Exception {
		insert(pbu, Collections.singletonList(entity), table);
	}

	public void truncate(PBU pbu, Class<? extends Entity> entityClass) throws Exception {
		DbConn c = conn(pbu, entityClass);
		// The table name comes from configuration, not from the caller.
		execute(c, "TRUNCATE TABLE " + table(c, entityClass));
	}

	public List<List<?>> query(PBU pbu, Class<? extends Entity> entityClass, int fromId, int toId) throws Exception {
		DbConn c = conn(pbu, entityClass);
		String[] cols = columns(entityClass);
		// fromId is exclusive and toId inclusive, so consecutive ranges such as (0,100] and
		// (100,200] do not overlap.
		String sql = "SELECT " + String.join(",", cols) + " FROM " + table(c, entityClass) + " WHERE " + cols[0]
				+ ">? AND " + cols[0] + "<=? ORDER BY " + cols[0];
		return new ArrayList<List<?>>(rows(c, sql, 0, fromId, toId));
	}

	public int getMaxPubDataId() throws Exception {
		DbConn c = conn(null, PubData.class);
		return number(c, "SELECT MAX(PubNum) FROM " + table(c, PubData.class));
	}

	public int getMaxExternalRefDataId() throws Exception {
		DbConn c = conn(null, ExternalRefData.class);
		return number(c, "SELECT MAX(RefNum) FROM " + table(c, ExternalRefData.class));
	}

	public List<Long> getSeqNumList(PBU pbu, SubscribedPBU bcastPBU, short setId, String bcastType,
			boolean isPubDataStm) throws Exception {
		// isPubDataStm picks the public connection instead of the PBU's. ExecReport is passed so
		// that the class itself does not redirect to the public key. The table comes from
		// bcastPBU, not from configuration.
		DbConn c = conn(isPubDataStm ? null : pbu, ExecReport.class);
		List<Long> list = new ArrayList<Long>();
		for (List<Object> row : rows(c, "SELECT SeqNum FROM " + bcastPBU.getDbtable()
				+ " WHERE SetID=? AND BcastType=? ORDER BY SeqNum", 0, setId, bcastType)) {
			list.add(((Number) row.get(0)).longValue());
		}
		return list;
	}

	public int getMaxSeqNum(PBU pbu, SubscribedPBU bcastPBU, short setId, String bcastType, boolean isPubDataStm)
			throws Exception {
		DbConn c = conn(isPubDataStm ? null : pbu, ExecReport.class);
		// Same connection choice as getSeqNumList; 0 when the stream has no rows yet.
		return number(c, "SELECT MAX(SeqNum) FROM " + bcastPBU.getDbtable() + " WHERE SetID=? AND BcastType=?", setId,
				bcastType);
	}
}
