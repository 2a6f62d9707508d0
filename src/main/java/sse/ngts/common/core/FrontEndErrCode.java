package sse.ngts.common.core;

/**
 * 前置本地错误码常量接口的标记。
 */
public interface FrontEndErrCode {
}
