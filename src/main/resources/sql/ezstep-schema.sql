-- EzSTEP interface tables (plain SQL; H2: RunScript). Table names must match config/user.properties:
-- pbu.N.db.reqRespTable / execReportTable / subscribed.M.dbtable, pubdata.db.pubDataTable / externalRefDataTable.
-- Timestamps are text yyyyMMdd-HH:mm:ss:SSS. OrdStatus: R ready (written by the broker); E, F, O processed.

-- requests written by the broker, responses written back by EzSTEP
CREATE TABLE IF NOT EXISTS ReqResp (
	ReqNum BIGINT NOT NULL PRIMARY KEY,
	ReqID VARCHAR(10),
	SecurityID VARCHAR(12),
	Pbu VARCHAR(10),
	Reff VARCHAR(20),
	Account VARCHAR(20),
	Side VARCHAR(1),
	Price VARCHAR(20),
	OrderQty BIGINT,
	Text VARCHAR(64),
	OrdStatus VARCHAR(1),
	ErrorCode INT DEFAULT 0,
	LocalRespNum INT DEFAULT 0,
	OrderNo BIGINT,
	TimeStamp VARCHAR(21),
	SessionId VARCHAR(11)
);

-- execution reports of the PBU
CREATE TABLE IF NOT EXISTS ExecReport (
	ExecNum BIGINT NOT NULL PRIMARY KEY,
	SetID SMALLINT,
	BcastType VARCHAR(8),
	SeqNum INT,
	ExecReportText VARCHAR(8000),
	TimeStamp VARCHAR(21)
);

-- execution reports of the subscribed PBU 23456 (sample config), same columns
CREATE TABLE IF NOT EXISTS ExecReport23456 (
	ExecNum BIGINT NOT NULL PRIMARY KEY,
	SetID SMALLINT,
	BcastType VARCHAR(8),
	SeqNum INT,
	ExecReportText VARCHAR(8000),
	TimeStamp VARCHAR(21)
);

-- shared broadcasts (pub-data database)
CREATE TABLE IF NOT EXISTS PubData (
	PubNum BIGINT NOT NULL PRIMARY KEY,
	SetID SMALLINT,
	BcastType VARCHAR(8),
	SeqNum INT,
	MDText VARCHAR(8000),
	TimeStamp VARCHAR(21)
);

-- external reference data (pub-data database)
CREATE TABLE IF NOT EXISTS ExternalRefData (
	RefNum BIGINT NOT NULL PRIMARY KEY,
	TablIdCod VARCHAR(8),
	BizDate VARCHAR(8),
	Text VARCHAR(65535),
	TimeStamp VARCHAR(21)
);
