/*
 * Base fields of a private-stream header. Unlike the copy nested in PrivStmMsgData, this one
 * leaves bcastType unallocated.
 */
package sse.ngts.common.plugin.csconn.metadata;

import sse.ngts.common.core.ngts.NgtsConstant;

public abstract class PrivStreamMsgHdr implements BeNetData,
		NgtsConstant {
	protected short appDataLen;
	protected byte[] memberId = new byte[5]; // 用来控制客户端是否处理
	protected byte[] mrktId = new byte[4]; // 市场标识\n 70：OTC（固定收益）
	protected byte[] bcastType;
	protected int appStreamSeqNo;// 在AppDataLen之后的消息流序号
}
