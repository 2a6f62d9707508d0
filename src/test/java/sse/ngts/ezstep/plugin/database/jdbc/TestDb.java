/*
 * Shared test helpers for broker databases. pbu builds a schema at a URL and returns a PBU using
 * it. persistence swaps the JDBCPersistence singleton through reflection. sql runs one statement
 * on its own connection and returns rows as strings.
 */
package sse.ngts.ezstep.plugin.database.jdbc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;

/** 测试用的券商数据库：H2，用户sa/ezstep，用发布的表结构建表 */
public class TestDb {
	/** 在url处建表，返回以它为数据库（接口表ReqResp、ExecReport）的PBU */
	public static PBU pbu(String url, String memberId, String traderId) throws Exception {
		// Without IFEXISTS, H2 creates the database at url if it is absent, and the script then
		// creates the tables.
		sql(url, "RUNSCRIPT FROM 'classpath:/sql/ezstep-schema.sql'");
		BrokerDbConn db = new BrokerDbConn();
		db.setJdbcUrl(url);
		db.setUsername("sa");
		db.setPassword("ezstep");
		db.setReqRespTable("ReqResp");
		db.setExecReportTable("ExecReport");
		PbuConfig cfg = new PbuConfig();
		cfg.setBrokerConn(db);
		return new PBU(1, memberId, traderId, cfg);
	}

	/** 换上没有已开连接的持久化实例（不用别的测试留下的公共库连接），返回原实例；以原实例调用即换回 */
	public static JDBCPersistence persistence(JDBCPersistence use) throws Exception {
		// Reads the private static instance field. A null argument installs a new instance built
		// through the private constructor.
		Field f = JDBCPersistence.class.getDeclaredField("instance");
		f.setAccessible(true);
		JDBCPersistence old = (JDBCPersistence) f.get(null);
		if (use == null) {
			Constructor<JDBCPersistence> c = JDBCPersistence.class.getDeclaredConstructor();
			c.setAccessible(true);
			use = c.newInstance();
		}
		f.set(null, use);
		return old;
	}

	/** 券商一侧：另一连接上执行SQL，返回各行（列以|相连） */
	public static List<String> sql(String url, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		// A new connection for each call, closed in finally. Callers get a snapshot and keep no
		// connection open.
		Connection c = DriverManager.getConnection(url, "sa", "ezstep");
		try {
			Statement st = c.createStatement();
			// execute returns true only for a result set. DDL and updates return an empty list.
			if (st.execute(sql)) {
				ResultSet rs = st.getResultSet();
				while (rs.next()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						// Columns are joined by "|", for example "1|1". A SQL NULL appears as the
						// text "null".
						sb.append(i == 1 ? "" : "|").append(rs.getString(i));
					}
					rows.add(sb.toString());
				}
			}
		} finally {
			c.close();
		}
		return rows;
	}
}
