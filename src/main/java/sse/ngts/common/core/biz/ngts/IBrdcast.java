/*
 * Serializable broadcast message that exposes its fields as a name-to-value string map.
 */
package sse.ngts.common.core.biz.ngts;

import java.io.Serializable;
import java.util.Map;

/**
 * 主机广播消息，字段以名称-值的Map给出。
 */
public interface IBrdcast extends Serializable {
	Map<String, String> getDataMap();
}
