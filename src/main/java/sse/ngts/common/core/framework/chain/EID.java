package sse.ngts.common.core.framework.chain;

/**
 * 事件号常量接口的标记。
 */
public interface EID {
}
