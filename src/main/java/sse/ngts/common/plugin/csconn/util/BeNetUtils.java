/*
 * Collects stateless static helpers for BeNet traffic. They compare transaction codes, copy
 * strings into fixed-width byte fields and split a user name into three fields. Others build a
 * connection id from the clock, serialise data objects, and pick a data class from a request id or
 * transaction code, falling back to a raw BeNetDataAdapter. The rest format a space-padded IP
 * field, read the completion code and record number from the request/response message classes, and
 * test error codes. The only shared member is the close-late-session listener.
 */
package sse.ngts.common.plugin.csconn.util;

import java.util.Calendar;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;

import sse.ngts.common.plugin.csconn.filedata.BeNetBigZippedFilePiece;
import sse.ngts.common.plugin.csconn.filedata.BeNetZippedFilePiece;
import sse.ngts.common.plugin.csconn.metadata.ATPPbuAccountLimitQueryResponse;
import sse.ngts.common.plugin.csconn.metadata.BcastReXmitReqData;
import sse.ngts.common.plugin.csconn.metadata.BcastReXmitRespData;
import sse.ngts.common.plugin.csconn.metadata.BcastSyncReqData;
import sse.ngts.common.plugin.csconn.metadata.BcastSyncRespData;
import sse.ngts.common.plugin.csconn.metadata.BeBcastSubscribeReqData;
import sse.ngts.common.plugin.csconn.metadata.BeBcastSubscribeRespData;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;
import sse.ngts.common.plugin.csconn.metadata.BeNetDataAdapter;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.metadata.BePbuSubscribeAuthorizeData;
import sse.ngts.common.plugin.csconn.metadata.LoginSuccessData;
import sse.ngts.common.plugin.csconn.metadata.MonitorMetricsData;
import sse.ngts.common.plugin.csconn.metadata.MonitorMetricsType;
import sse.ngts.common.plugin.csconn.metadata.OdrShtRespData;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgListData;
import sse.ngts.common.plugin.csconn.msg.BeNetMsg;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.BeNetShtData;
import sse.ngts.common.plugin.csconn.msg.LSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.MSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.VSBeNetMsgReqRsp;

public final class BeNetUtils {

	/** 超时后才建立的连接无人使用，建立时即关闭 */
	public static final IoFutureListener CLOSE_LATE_SESSION = new IoFutureListener() {
		// The cast assumes the listener is attached to a ConnectFuture, and a failed connect has
		// no session to close.
		public void operationComplete(IoFuture f) {
			if (((ConnectFuture) f).isConnected()) f.getSession().close();
		}
	};
	/**
	 * See if the txnCod matches exactly the ba.
	 * @param txnCod The string to compare.
	 * @param ba The byte array to be compared.
	 * @return True if the two are the same.
	 */
	public static boolean cmpTxnCod(String txnCod, byte[] ba) {
		return BeNetUtils.compare(txnCod, ba, 0);
	}

	/**
	 * Compares the default-charset bytes of txnCod with ba; the lengths must be equal and start
	 * must lie inside the array. An empty txnCod fails the start check, so it never matches.
	 */
	private static boolean compare(String txnCod, byte[] ba, int start) {
		if(txnCod == null || ba == null) return false;
		
		byte[] ba1 = txnCod.getBytes();
		if(ba1.length != ba.length) return false;
		if(start < 0 || start > ba1.length -1) return false;
		for(int i = start; i < ba1.length; i++) {
			if(ba1[i] != ba[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Copies at most length bytes to the front of dest without padding: "ABC" with length 6 writes
	 * 3 bytes and leaves the rest unchanged. Null, empty or out-of-range arguments make it return
	 * silently.
	 */
	public static void copyStrToBytes(String src, byte[] dest, int length) {
		if(src == null || src.length() == 0
			|| dest == null || dest.length == 0
			|| dest.length < length || length <= 0) {
			return;
		}
		byte[] srcByteArray = src.getBytes();
		int len = (srcByteArray.length < length) ? srcByteArray.length : length;
		System.arraycopy(srcByteArray, 0, dest, 0, len);
	}
	
	/**
	 * The name's bytes are split at fixed offsets: bytes 0-4 go to pbuId, 5-7 to trdSubGrpCod and
	 * 8-10 to trdId. Anything after byte 11 is ignored, and names shorter than 11 bytes throw.
	 */
	public static void copyStrToUser(String str, byte[] pbuId, byte[] trdSubGrpCod, byte[] trdId) {
		if(str == null) {
			//TODO: need to define the exception type
			throw new RuntimeException("Invalid username string, NULL");
		}
		if(pbuId == null || pbuId.length != 5) {
			//TODO: need to define the exception type
			throw new RuntimeException("Invalid PBU ID array");
		}
		if(trdSubGrpCod == null || trdSubGrpCod.length != 3) {
			//TODO: need to define the exception type
			throw new RuntimeException("Invalid TRD SUB GRP COD array");
		}
		if(trdId == null || trdId.length != 3) {
			//TODO: need to define the exception type
			throw new RuntimeException("Invalid TRD ID array");			
		}
		byte[] bUser = str.getBytes();
		if(bUser.length < 5 + 3 + 3) {
			//TODO: need to define the exception type
			throw new RuntimeException("Invalid username length, "+bUser.length);
		} else {
			//bUser.length >= 5 + 3 + 3
			System.arraycopy(bUser, 0, pbuId, 0, 5);
			System.arraycopy(bUser, 5, trdSubGrpCod, 0, 3);
			System.arraycopy(bUser, 8, trdId, 0, 3);
		}
	}

	/**
	 * hh % 3 keeps the value within 25959, which fits a short: 14:05:09 gives 2*10000 + 5*100 + 9
	 * = 20509. The same id recurs every three hours and within the same second.
	 */
	public static short createConnId() {
		Calendar cal = Calendar.getInstance();
		int hh = cal.get(Calendar.HOUR_OF_DAY);
		//hh valid range is 0 - 23
		hh %= 3;
		int mm = cal.get(Calendar.MINUTE);
		int ss = cal.get(Calendar.SECOND);
		return (short)(hh * 10000 + mm * 100 + ss);
	}
	
	/**
	 * An adapter already holds raw bytes and returns its own array. Other types are serialised
	 * into a buffer of length() bytes, which is flipped to read them back.
	 */
	public static byte[] getBytesFromData(BeNetData data) {
		if(data == null) return null;
		if(data instanceof BeNetDataAdapter) {
			return ((BeNetDataAdapter)data).getData();
		}
		ByteBuffer buffer = ByteBuffer.allocate(data.length());
		data.fillBuffer(buffer);
		buffer.flip();
		
		byte[] bytes = new byte[data.length()];
		buffer.get(bytes);
		
		return bytes;
	}
	
	/**
	 * Chooses the data class from direction and request id: requests map only 401, 402 and
	 * 405-407, and 338 responses map only when complCod is 1. Any other id or direction falls back
	 * to a raw adapter of the given length.
	 */
	public static BeNetData createDataByReqId(short reqId, int length, int complCod, byte dir) {
		BeNetData data = null;
		
		if(dir == BeNetShtData.DIRECTION_REQUEST) {//NGTS_HEADER.DIR_REQ_QRY
			switch(reqId) {
			case 401:
				data = new BcastSyncReqData();
				break;
			case 402:
				data = new BcastReXmitReqData();
				break;
			//情况1，股份会员端订阅、取消订阅广播流请求，认证请求
			case 405:
				data = new BeBcastSubscribeReqData();
				break;
			case 406:
				data = new BePbuSubscribeAuthorizeData();
				break;
			case 407:
				data = new BePbuSubscribeAuthorizeData();
				break;
			}
		} else if(dir == BeNetShtData.DIRECTION_RESPONSE) {//NGTS_HEADER.DIR_RSP_ANS
			switch(reqId) {
			case 338:
				//交易确认响应
				if(complCod == 1) {
					data = new OdrShtRespData();
				}
				break;
				
			case 401:
				data = new BcastSyncRespData();
				break;
			case 402:
				data = new BcastReXmitRespData();
				break;
			case 405:
				data = new BeBcastSubscribeRespData();
				break;
			case 406:
				data = new BePbuSubscribeAuthorizeData();
				break;
			case 407:
				data = new BePbuSubscribeAuthorizeData();
				break;
			case 422:
				data = new ATPPbuAccountLimitQueryResponse();
				break;
			case 424:
				data = new ATPPbuAccountLimitQueryResponse();
				break;
			}
		}
		if(data == null) {
			data = new BeNetDataAdapter(length);
		}
		
		return data;
	}
	
	/**
	 * The first byte picks the family. '7' and '5' map every code, while '2', '3' and 'P' need an
	 * exact six-character match. Unmatched codes become a raw adapter, and a null or empty array
	 * throws on txnCod[0].
	 */
	public static BeNetData createDataByTxnCod(byte[] txnCod, int dataLength) {
		BeNetData data = null;
		
		if(txnCod[0] == '2') {
			if(cmpTxnCod("2ROBSS", txnCod)
					||cmpTxnCod("2ROBSY", txnCod)) {
				data = new BcastSyncRespData();
			} else if(cmpTxnCod("2ROBX1", txnCod)
					||cmpTxnCod("2ROBX2", txnCod)) {
				data = new BcastReXmitRespData();
			}
		} else if(txnCod[0] == '7') {
			data = new PrivStmMsgListData(dataLength);
		} else if(txnCod[0] == '5') {
			data = new BeNetMsg();
		} else if(txnCod[0] == 'P') {
			if(cmpTxnCod("PSUCCE", txnCod)) {
				data = new LoginSuccessData();
			} else if(cmpTxnCod("PRESRF", txnCod)
					|| cmpTxnCod("PDATRF", txnCod)) {
				// For retransmission file
				data = new BeNetZippedFilePiece(dataLength);
			} else if(cmpTxnCod("PRESST", txnCod)
					|| cmpTxnCod("PDATST", txnCod)) {
				// For recovery service file
				data = new BeNetBigZippedFilePiece(dataLength);
			} else if(cmpTxnCod("PRESSP", txnCod)
					|| cmpTxnCod("PDATSP", txnCod)) {
				// For snapshot service file
				data = new BeNetZippedFilePiece(dataLength);
			} else if(cmpTxnCod("PMCSYN", txnCod)) {
				// To sync monitor metrics
				data = new MonitorMetricsType();
			} else if(cmpTxnCod("PMDATA", txnCod)) {
				// To send monitor metrics
				data = new MonitorMetricsData();
			}
		} else if(txnCod[0] == '3') {
			if(cmpTxnCod("3ROBSS", txnCod)
					|| cmpTxnCod("3ROBSY", txnCod)) {
				data = new BcastSyncReqData();
			} else if(cmpTxnCod("3ROBX1", txnCod)
					||cmpTxnCod("3ROBX2", txnCod)) {
				data = new BcastReXmitReqData();
			}
		}
		if(data == null) {
			data = new BeNetDataAdapter(dataLength);
		}
		
		return data;
	}
	
	public static String getIpAddr(byte[]csIpAddr) {
		if(csIpAddr == null) return null;
		StringBuffer sb = new StringBuffer();
		char lastChar = '.';
		for(int i = 0; i < csIpAddr.length; i++) {
			if(csIpAddr[i] == 0) {
				break;
			}
			//need to skip the char of space and leading zeros
			if(csIpAddr[i] == 32) {
				// space
				continue;
			}
			// lastChar changes only when a byte is kept, so a run of leading zeros is skipped
			// until the last digit of the octet.
			if(csIpAddr[i] == 0x30 && lastChar == '.'
					&& i + 1 < csIpAddr.length && Character.isDigit(csIpAddr[i + 1])) {
				// 0
				continue;
			}
			lastChar = (char)csIpAddr[i];
			sb.append(lastChar);
		}
		if(sb.length() > 0) {
			return sb.toString().trim();
		} else {
			return null;
		}
	}
	
	/**
	 * Writes the serialised form into the first length() bytes of targetBuffer and leaves the rest
	 * untouched. If the data is longer than the target, nothing is written and no error is raised.
	 */
	public static void fillBuffer(BeNetData respData, byte[] targetBuffer) {
		if(respData == null || targetBuffer == null) {
			return;
		}
		int length = respData.length();
		if(length > targetBuffer.length) {
			return;
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		respData.fillBuffer(buffer);
		buffer.position(0);
		buffer.get(targetBuffer, 0, length);
	}
	
	/**
	 * Returns -1 for null or any type not listed, since instanceof is false on null.
	 */
	public static int getComplCode(BeNetPkgData input) {
		int complCode = -1;
		//case 1：由gateWay应答的pkg消息
		if(input instanceof VSBeNetMsgReqRsp) {
			VSBeNetMsgReqRsp msg = (VSBeNetMsgReqRsp)input;
			complCode = msg.getComplCod();
		} else if(input instanceof MSBeNetMsgReqRsp) {
			MSBeNetMsgReqRsp msg = (MSBeNetMsgReqRsp)input;
			complCode = msg.getComplCod();
		} else if(input instanceof LSBeNetMsgReqRsp) {
			LSBeNetMsgReqRsp msg = (LSBeNetMsgReqRsp)input;
			complCode = msg.getComplCod();
		} else if(input instanceof BeNetMsgReqRsp) {
			BeNetMsgReqRsp msg = (BeNetMsgReqRsp)input;
			complCode = msg.getComplCod();
		}
		
		return complCode;
	}
	
	/**
	 * Same dispatch as getComplCode but reads the record number, with -1 meaning no listed type
	 * matched.
	 */
	public static long getResubmitNo(BeNetPkgData input) {
		long resubmitNo = -1;
		
		if(input instanceof BeNetMsgReqRsp) {
			resubmitNo = ((BeNetMsgReqRsp)input).getRecnum();
		} else if(input instanceof VSBeNetMsgReqRsp) {
			resubmitNo = ((VSBeNetMsgReqRsp)input).getRecnum();
		} else if(input instanceof MSBeNetMsgReqRsp) {
			resubmitNo = ((MSBeNetMsgReqRsp)input).getRecnum();
		} else if(input instanceof LSBeNetMsgReqRsp) {
			resubmitNo = ((LSBeNetMsgReqRsp)input).getRecnum();
		}
		
		return resubmitNo;
	}
	
	// suppose invoke update sync in such case 
	public static boolean isSyncErrCode(int errCode) {
		// Exactly these seven codes count, so a -1 from getComplCode never matches.
		return errCode == 10756
			||	errCode == 508
			||	errCode == 507
			||	errCode == 13300
			||	errCode == 13306
			||	errCode == 13312
			||	errCode == 10008;
	}

}
