/*
 * Callback that Chain invokes once per fired event; Chain logs a thrown exception and moves on to
 * the next handler.
 */
package sse.ngts.common.core.framework.chain;

public interface Handler {
	/**
	 * 处理事件；处理结果可写回事件数据中的Map。
	 */
	boolean processEvent(Event event) throws Exception;
}
