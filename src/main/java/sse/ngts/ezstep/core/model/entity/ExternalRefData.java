/*
 * Mutable bean for one external reference-data row whose inherited id is RefNum. JDBCPersistence
 * keeps it in the public database whatever PBU is passed, and counts rows per trade date by
 * BizDate rather than TimeStamp.
 */
package sse.ngts.ezstep.core.model.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

import sse.ngts.common.core.model.Entity;

/**
 * 外部参考数据表ExternalRefData的一行；id即RefNum。
 */
public class ExternalRefData extends Entity {
	private String tablIdCod;
	private String bizDate;
	private String text;
	private String timeStamp;

	/**
	 * Widens an int id to Long for the inherited setter.
	 */
	public void setId(int id) {
		setId(Long.valueOf(id));
	}

	public String getTablIdCod() {
		return tablIdCod;
	}

	public void setTablIdCod(String tablIdCod) {
		this.tablIdCod = tablIdCod;
	}

	/** 交易日 yyyyMMdd */
	public String getBizDate() {
		return bizDate;
	}

	public void setBizDate(String bizDate) {
		this.bizDate = bizDate;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** yyyyMMdd-HH:mm:ss:SSS */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Formats with ReqResp's shared pattern; a new SimpleDateFormat per call avoids sharing that
	 * non-thread-safe formatter.
	 */
	public void setTimeStamp(Date date) {
		this.timeStamp = new SimpleDateFormat(ReqResp.TIMESTAMP_PATTERN).format(date);
	}
}
