/*
 * Pairs a sent request with its response once one arrives, and records when the request was last
 * sent so a caller can tell when to resend it. isExpired compares the time since markSentTime with
 * the resend interval from CsConnCfg.
 */
package sse.ngts.common.plugin.csconn.msg;

import sse.ngts.common.plugin.csconn.CsConnCfg;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;

/**
 * 代表一个请求响应对的NMSG
 */
public class BeNetReqRspPairMsg implements Cloneable
{
	private boolean isRespRecved;
	/**
	 * 原始的请求NMSG
	 */
	private BeNetPkgData request;
	/**
	 * 返回的响应NMSG, 如果{@link #isRespRecved} = false, 此属性为null
	 */
	private BeNetPkgData response;
	private final static long RESEND_NONE = -1;
	/**
	 * -1 means never sent, which isExpired treats as not expired.
	 */
	private long lastSentTime = RESEND_NONE;
	
	public BeNetReqRspPairMsg(BeNetPkgData bnmReq)
	{
		this.isRespRecved = false;
		this.request = bnmReq;
	}
	
	public BeNetReqRspPairMsg clone()
	{
		// Copies only the request; the copy has no response and counts as never sent.
		return new BeNetReqRspPairMsg(this.request);
	}
	
	public String getMsgId()
	{
		return request.getMsgId();
	}
	
	public BeNetPkgData getRequest()
	{
		return request;
	}
	
	public BeNetPkgData getResponse()
	{
		return response;
	}
	
	public boolean isRespReceived()
	{
		return isRespRecved;
	}
	
	public void setBeNetRspMsg(BeNetPkgData bnpd)
	{
		this.response = bnpd;
		isRespRecved = true;
	}
	
	public long getLastSentTime()
	{
		return lastSentTime;
	}
	
	public void markSentTime()
	{
		this.lastSentTime = System.currentTimeMillis();
	}
	
	/**
	 * 此请求是否已过期（是否需要重新发送）
	 */
	public boolean isExpired()
	{
		if (lastSentTime == RESEND_NONE)
			return false;
		
		long currTime = System.currentTimeMillis();
		// Math.abs also covers a clock that has moved backwards. For example, a request sent at
		// 1000 ms with a 3000 ms interval expires at 4000 ms.
		if (Math.abs(currTime - lastSentTime) >= CsConnCfg.getInstance().getResendInterval())
			return true;
		return false;
	}
}
