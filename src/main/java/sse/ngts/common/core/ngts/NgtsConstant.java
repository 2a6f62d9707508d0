package sse.ngts.common.core.ngts;

/**
 * NGTS报文常量。
 */
public interface NgtsConstant {
	/** 重传(恢复)的广播在广播头填充域fill03中带此标记 */
	byte[] RCVRD_BCAST_FILLER = { 'R', 'C', 'V' };
}
