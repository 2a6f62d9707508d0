/*
 * Holds one request/response row and exposes each column by name. setField accepts loosely typed
 * values (strings, numbers, dates) and converts them; getField returns the stored value. Both
 * match case-insensitively against the same sixteen names, and ReqNum maps to the inherited entity
 * id. JDBCPersistence relies on this pair to bind all columns on write and to rebuild a ReqResp
 * from each fetched row, so a new column needs a branch in both methods and an entry in its column
 * list.
 */
package sse.ngts.ezstep.core.model.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sse.ngts.common.core.biz.IRecord;
import sse.ngts.common.core.model.Entity;

/**
 * 请求响应表ReqResp的一行：券商写入的请求，EzSTEP回写的响应。<br>
 * 字段名即表的列名，也是报文映射使用的字段名(setField/getField不区分大小写)；ReqNum为实体id。
 */
public class ReqResp extends Entity implements IRecord {
	/**
	 * Fixed layout: eight date digits, a dash, then time to milliseconds. getTimeStampDateFormat
	 * depends on the first eight characters being the date.
	 */
	public static final String TIMESTAMP_PATTERN = "yyyyMMdd-HH:mm:ss:SSS";

	private String reqID;
	private String securityID;
	private String pbu;
	private String reff;
	private String account;
	private String side;
	private String price;
	/**
	 * OrderQty and OrderNo are boxed so a NULL column stays null, while ErrorCode and LocalRespNum
	 * are primitives that fall back to 0.
	 */
	private Long orderQty;
	private String text;
	private String ordStatus;
	private int errorCode;
	private int localRespNum;
	private Long orderNo;
	private String timeStamp;
	private String sessionId;

	/**
	 * Unknown names throw IllegalArgumentException instead of being ignored, so a misspelt column
	 * fails at once. Numeric fields go through toLong, so an Integer, a BigDecimal or a digit
	 * string from JDBC all work; a non-numeric string throws NumberFormatException.
	 */
	public void setField(String fieldName, Object value) {
		if ("ReqNum".equalsIgnoreCase(fieldName)) {
			setId(toLong(value));
		} else if ("ReqID".equalsIgnoreCase(fieldName)) {
			reqID = toStr(value);
		} else if ("SecurityID".equalsIgnoreCase(fieldName)) {
			securityID = toStr(value);
		} else if ("Pbu".equalsIgnoreCase(fieldName)) {
			pbu = toStr(value);
		} else if ("Reff".equalsIgnoreCase(fieldName)) {
			reff = toStr(value);
		} else if ("Account".equalsIgnoreCase(fieldName)) {
			account = toStr(value);
		} else if ("Side".equalsIgnoreCase(fieldName)) {
			side = toStr(value);
		} else if ("Price".equalsIgnoreCase(fieldName)) {
			price = toStr(value);
		} else if ("OrderQty".equalsIgnoreCase(fieldName)) {
			orderQty = toLong(value);
		} else if ("Text".equalsIgnoreCase(fieldName)) {
			text = toStr(value);
		} else if ("OrdStatus".equalsIgnoreCase(fieldName)) {
			ordStatus = toStr(value);
		} else if ("ErrorCode".equalsIgnoreCase(fieldName)) {
			Long v = toLong(value);
			// A NULL or blank value becomes 0; values beyond int range are narrowed by intValue.
			errorCode = v == null ? 0 : v.intValue();
		} else if ("LocalRespNum".equalsIgnoreCase(fieldName)) {
			Long v = toLong(value);
			localRespNum = v == null ? 0 : v.intValue();
		} else if ("OrderNo".equalsIgnoreCase(fieldName)) {
			orderNo = toLong(value);
		} else if ("TimeStamp".equalsIgnoreCase(fieldName)) {
			// A Date is formatted with TIMESTAMP_PATTERN; anything else, such as a database
			// string, is kept as its toString text.
			if (value instanceof Date) {
				setTimeStamp((Date) value);
			} else {
				timeStamp = toStr(value);
			}
		} else if ("SessionId".equalsIgnoreCase(fieldName)) {
			sessionId = toStr(value);
		} else {
			throw new IllegalArgumentException("ReqResp has no field " + fieldName);
		}
	}

	/**
	 * Returns fields as stored: ErrorCode and LocalRespNum come back as boxed Integers and are
	 * never null, while the string and Long fields may be null.
	 */
	public Object getField(String fieldName) {
		if ("ReqNum".equalsIgnoreCase(fieldName)) {
			return getId();
		} else if ("ReqID".equalsIgnoreCase(fieldName)) {
			return reqID;
		} else if ("SecurityID".equalsIgnoreCase(fieldName)) {
			return securityID;
		} else if ("Pbu".equalsIgnoreCase(fieldName)) {
			return pbu;
		} else if ("Reff".equalsIgnoreCase(fieldName)) {
			return reff;
		} else if ("Account".equalsIgnoreCase(fieldName)) {
			return account;
		} else if ("Side".equalsIgnoreCase(fieldName)) {
			return side;
		} else if ("Price".equalsIgnoreCase(fieldName)) {
			return price;
		} else if ("OrderQty".equalsIgnoreCase(fieldName)) {
			return orderQty;
		} else if ("Text".equalsIgnoreCase(fieldName)) {
			return text;
		} else if ("OrdStatus".equalsIgnoreCase(fieldName)) {
			return ordStatus;
		} else if ("ErrorCode".equalsIgnoreCase(fieldName)) {
			return errorCode;
		} else if ("LocalRespNum".equalsIgnoreCase(fieldName)) {
			return localRespNum;
		} else if ("OrderNo".equalsIgnoreCase(fieldName)) {
			return orderNo;
		} else if ("TimeStamp".equalsIgnoreCase(fieldName)) {
			return timeStamp;
		} else if ("SessionId".equalsIgnoreCase(fieldName)) {
			return sessionId;
		}
		throw new IllegalArgumentException("ReqResp has no field " + fieldName);
	}

	private static String toStr(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Numbers keep their value via longValue, which drops any fraction. Other values become
	 * trimmed text, so " 42 " gives 42, and an empty or all-blank string gives null rather than an
	 * exception.
	 */
	private static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String s = value.toString().trim();
		return s.length() == 0 ? null : Long.valueOf(s);
	}

	public String getReqID() {
		return reqID;
	}

	public void setReqID(String reqID) {
		this.reqID = reqID;
	}

	public String getSecurityID() {
		return securityID;
	}

	public void setSecurityID(String securityID) {
		this.securityID = securityID;
	}

	public String getPbu() {
		return pbu;
	}

	public void setPbu(String pbu) {
		this.pbu = pbu;
	}

	public String getReff() {
		return reff;
	}

	public void setReff(String reff) {
		this.reff = reff;
	}

	public String getOrdStatus() {
		return ordStatus;
	}

	public void setOrdStatus(String ordStatus) {
		this.ordStatus = ordStatus;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setLocalRespNum(int localRespNum) {
		this.localRespNum = localRespNum;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * A new formatter per call, since SimpleDateFormat is not thread-safe.
	 */
	public void setTimeStamp(Date date) {
		this.timeStamp = new SimpleDateFormat(TIMESTAMP_PATTERN).format(date);
	}

	/* 时间戳的日期部分，yyyy-MM-dd；无法解析时原样返回 */
	public String getTimeStampDateFormat() {
		// Null or shorter than eight characters: returned untouched.
		if (timeStamp == null || timeStamp.length() < 8) {
			return timeStamp;
		}
		// The leading yyyyMMdd digits are reparsed and rewritten with dashes as yyyy-MM-dd; a
		// ParseException, for example on letters, returns the original stamp.
		try {
			Date d = new SimpleDateFormat("yyyyMMdd").parse(timeStamp.substring(0, 8));
			return new SimpleDateFormat("yyyy-MM-dd").format(d);
		} catch (ParseException e) {
			return timeStamp;
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
