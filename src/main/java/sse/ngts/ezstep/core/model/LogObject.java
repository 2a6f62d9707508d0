/*
 * Holds one console or monitor log entry built from a chain event. It is stamped with the time of
 * conversion rather than any time carried by the event.
 */
package sse.ngts.ezstep.core.model;

import java.util.Date;
import java.util.Map;

import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.model.Model;

/**
 * 控制台及监控日志的一条消息。
 */
public class LogObject implements Model {
	public enum Type {
		INFO, LOCAL_ERROR, HOST_ERROR
	}

	private Date time;
	private Type type = Type.INFO;
	private String pbuName = "";
	private String memberId = "";
	private String traderId = "";
	private Integer errorCode;
	private String message;

	/**
	 * 由显示事件生成：owner为会话名(PBU 5位 + 交易员6位)，
	 * data为Map时取其中的type(Type)和errorCode，txt为消息内容。
	 */
	public static LogObject convertFromEvent(Event event) {
		LogObject o = new LogObject();
		o.time = new Date();
		if (event.getOwner() instanceof String) {
			o.pbuName = (String) event.getOwner();
			// The owner is split at 5 characters: owner 12345ABC001 gives memberId 12345 and
			// traderId ABC001. An owner of 5 or fewer characters becomes the memberId, with an
			// empty traderId. A non-String owner leaves all three fields empty.
			o.memberId = o.pbuName.length() > 5 ? o.pbuName.substring(0, 5) : o.pbuName;
			o.traderId = o.pbuName.length() > 5 ? o.pbuName.substring(5) : "";
		}
		if (event.getData() instanceof Map) {
			Map<?, ?> data = (Map<?, ?>) event.getData();
			// Missing or wrongly typed entries keep the defaults, which are type INFO and
			// errorCode null.
			if (data.get("type") instanceof Type) {
				o.type = (Type) data.get("type");
			}
			if (data.get("errorCode") instanceof Number) {
				o.errorCode = ((Number) data.get("errorCode")).intValue();
			}
		}
		o.message = event.getTxt();
		return o;
	}

	public Date getTime() {
		return time;
	}

	public Type getType() {
		return type;
	}

	public String getPbuName() {
		return pbuName;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getTraderId() {
		return traderId;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
