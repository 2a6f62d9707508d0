/*
 * Read-only view of the reply to one request, whether the host sent it or it was rejected locally.
 */
package sse.ngts.common.core.biz.ngts;

/**
 * 对一笔申报的应答：主机应答或本地拒绝。
 */
public interface IResp {
	/** 申报号(reqNum) */
	long getId();

	int getComplCode();

	/** true为本地拒绝，complCode即本地错误码 */
	boolean isLocalRej();

	byte[] getData();
}
