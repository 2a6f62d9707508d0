package sse.ngts.common.plugin.csconn;

/**
 * 报文头扩展字段的包装接口，供ICsConnection的submit方法使用
 */
public interface HdrExtInfo {

}
