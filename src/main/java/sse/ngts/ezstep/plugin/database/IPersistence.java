/*
 * Declares the storage operations used against broker databases: connection lifecycle, counters
 * and maxima that show how far request processing and broadcast streams have progressed, batch and
 * single-row writes, truncation, and ranged reads for backup. Per-PBU methods need connect(pbu)
 * first; the JDBC implementation throws an SQLException for an unconnected PBU. The no-argument
 * connect and disconnect must be called in pairs, because the public database is shared and
 * reference-counted. Results taken from MAX or MIN are 0 when no row matches, so an empty table
 * looks like one whose largest id is 0.
 */
package sse.ngts.ezstep.plugin.database;

import java.util.Date;
import java.util.List;

import sse.ngts.common.core.model.Entity;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.SubscribedPBU;
import sse.ngts.ezstep.core.model.entity.ReqResp;

/**
 * 券商数据库的持久化接口。<br>
 * 每个PBU一个连接（其BrokerDbConn）；PBU为null、或实体为PubData/ExternalRefData时为公共数据库。<br>
 * id（ReqNum、ExecNum、PubNum、RefNum）为表的主键。
 */
public interface IPersistence {

	/** 连接PBU的数据库（已连接则沿用） */
	void connect(PBU pbu) throws Exception;

	/** 断开PBU的数据库连接 */
	void disconnect(PBU pbu) throws Exception;

	/** 连接公共数据库（已连接则沿用，记使用者数） */
	void connect() throws Exception;

	/** 释放公共数据库，最后一个使用者释放时断开 */
	void disconnect() throws Exception;

	/** 已处理（OrdStatus为E、F、O）的请求数 */
	int getProcedOrdRecCnt(PBU pbu) throws Exception;

	/** 已回写的最大本地应答序号 */
	int getMaxLocalRespNum(PBU pbu) throws Exception;

	/** 本PBU执行报告表的最大ExecNum */
	int getMaxExecReportId(PBU pbu) throws Exception;

	/** 本PBU数据库中表table（订阅PBU的执行报告表）的最大ExecNum */
	int getMaxExecReportId(PBU pbu, String table) throws Exception;

	/** 本PBU执行报告表的记录数 */
	int getExecReportCount(PBU pbu) throws Exception;

	/** 待处理（OrdStatus为R）的最小ReqNum，无则0 */
	int getMinReadyOrdRec(PBU pbu) throws Exception;

	/** 已处理的最大ReqNum，无则0 */
	int getMaxProcedOrdRec(PBU pbu) throws Exception;

	/** 小于bound的已处理的最大ReqNum，无则0 */
	int getMaxProcedOrdRec(PBU pbu, int bound) throws Exception;

	/** 最大ReqNum，无则0 */
	int getMaxReqNum(PBU pbu) throws Exception;

	/**
	 * ReqNum大于seqNum的请求，按ReqNum升序，最多limit条
	 * 
	 * @param status OrdStatus的取值；为空则不限
	 */
	List<ReqResp> fetchOrdRecs(PBU pbu, long seqNum, int limit, List<String> status) throws Exception;

	/** 交易日tradeDate的记录数（时间戳以yyyyMMdd开头；ExternalRefData按BizDate） */
	int countByTrdDate(PBU pbu, Class<? extends Entity> entityClass, Date tradeDate) throws Exception;

	/** 非交易日tradeDate的记录数 */
	int countByNotTrdDate(PBU pbu, Class<? extends Entity> entityClass, Date tradeDate) throws Exception;

	/** 表的记录数 */
	int count(PBU pbu, Class<? extends Entity> entityClass) throws Exception;

	/** 按id批量更新（一个事务） */
	void update(PBU pbu, List<Entity> entities) throws Exception;

	/** 按id更新 */
	void update(PBU pbu, Entity entity) throws Exception;

	/** 按id更新，无此行则插入 */
	void saveOrUpdate(PBU pbu, Entity entity) throws Exception;

	/** 批量插入（一个事务） */
	void insert(PBU pbu, List<Entity> entities) throws Exception;

	/** 批量插入表table（订阅PBU的执行报告表） */
	void insert(PBU pbu, List<Entity> entities, String table) throws Exception;

	/**
	 * Single-entity form of the batch insert: it targets the configured table of the entity's
	 * class and, for PubData or ExternalRefData, the public database.
	 */
	void insert(PBU pbu, Entity entity) throws Exception;

	/**
	 * Same, but into the named table, as used for execution reports of a subscribed PBU; the
	 * connection is still chosen by the entity's class.
	 */
	void insert(PBU pbu, Entity entity, String table) throws Exception;

	/** 清空表 */
	void truncate(PBU pbu, Class<? extends Entity> entityClass) throws Exception;

	/** id大于fromId、不大于toId的行，按id升序，每行为各列的值（id在前），供备份文件使用 */
	List<List<?>> query(PBU pbu, Class<? extends Entity> entityClass, int fromId, int toId) throws Exception;

	/** 公共数据表的最大PubNum */
	int getMaxPubDataId() throws Exception;

	/** 外部参考数据表的最大RefNum */
	int getMaxExternalRefDataId() throws Exception;

	/**
	 * 广播流已入库的序号，升序
	 * 
	 * @param bcastPBU 广播流所在的表（dbtable）
	 * @param isPubDataStm true为公共数据库，否则为pbu的数据库
	 */
	List<Long> getSeqNumList(PBU pbu, SubscribedPBU bcastPBU, short setId, String bcastType, boolean isPubDataStm)
			throws Exception;

	/** 广播流已入库的最大序号，无则0 */
	int getMaxSeqNum(PBU pbu, SubscribedPBU bcastPBU, short setId, String bcastType, boolean isPubDataStm)
			throws Exception;
}
