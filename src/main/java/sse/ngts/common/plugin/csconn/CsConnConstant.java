/*
 * Shared constants for the connection layer: pool sizes and timeouts, single-byte markers, id
 * lengths and numeric set ids.
 */
package sse.ngts.common.plugin.csconn;

public interface CsConnConstant {
	int BCAST_POOL_SIZE = 100000;
	int BCAST_TIMEOUT = 5*60*1000;
	long CHK_TIMEOUT_INTERVAL = 500;//millisecond
	
	byte LONG_TC_TYPE = 'L';
	byte SHORT_TC_TYPE = 'S';
	byte EMPTY_CHAR = ' ';
	byte MISS_GROUP_ID = '#';
	
	int RTRSMS_TIMEOUT = 60*1000;	//retransmit timeout
	
	short XWAN_FAKE_WSTN_ID = 10003;
	
	int MD_RETRY_NUMBER = 5;
	int MD_RETRY_INTERVAL = 10000;
	
	int MEMBER_ID_LEN = 5;
	int MARKET_ID_LEN = 4;
	
	/**
	 * Each text set id is its short value zero-padded to four digits, e.g. 200 becomes "0200" and
	 * 101 becomes "0101".
	 */
	String DEFAULT_ATP_SETID_TXT = "0200";
	short DEFAULT_ATP_SETID = 200;
	short DEFAULT_DTP_SETID = 300;
	
	String ECR_SETID_TXT = "0100";
	short ECR_SETID = 100;
	
	String BT_SETID_TXT = "0101";
	short BT_SETID = 101;
}
