package sse.ngts.common.core.biz;

/**
 * 业务常量接口的标记。
 */
public interface BizConstant {
}
