/*
 * Immutable IResp that holds a completion code, payload bytes and a request number. The
 * four-argument constructor delegates with localRej false, which marks a host reply; the
 * five-argument form can mark a local rejection.
 */
package sse.ngts.common.core.biz.ngts;

public class Response implements IResp {
	private final int complCode;
	private final byte[] data;
	private final long reqNum;
	private final boolean localRej;

	/**
	 * 主机应答
	 */
	public Response(int complCode, byte[] data, long reqNum, String txnCod) {
		this(complCode, data, reqNum, txnCod, false);
	}

	/**
	 * localRej为true时是本地拒绝，complCode为本地错误码
	 */
	public Response(int complCode, byte[] data, long reqNum, String txnCod, boolean localRej) {
		this.complCode = complCode;
		// The array is stored without copying, so later changes to the caller's array show through
		// getData.
		this.data = data;
		this.reqNum = reqNum;
		this.localRej = localRej;
	}

	public long getId() {
		return reqNum;
	}

	public int getComplCode() {
		return complCode;
	}

	public boolean isLocalRej() {
		return localRej;
	}

	public byte[] getData() {
		return data;
	}
}
