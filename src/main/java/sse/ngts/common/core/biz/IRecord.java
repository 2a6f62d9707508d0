/*
 * Record whose fields are read and written by field name, tied to a session id.
 */
package sse.ngts.common.core.biz;

/**
 * 可按字段名读写的记录，供报文映射使用。
 */
public interface IRecord {
	void setField(String fieldName, Object value);

	Object getField(String fieldName);

	String getSessionId();
}
