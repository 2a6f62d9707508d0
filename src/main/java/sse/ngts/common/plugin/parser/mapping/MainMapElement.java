package sse.ngts.common.plugin.parser.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个请求类型（或功能键）的映射：请求体的域和响应体写回记录的域，按报文中的顺序。
 */
public class MainMapElement {
	/** 报文中的一个域 */
	static class Field {
		/** 记录中的字段名，"-" 为无对应字段 */
		String name;
		/** A 文本，I 整数，D 定点小数，T 本机时间 */
		char type;
		/** D 类型的小数位数 */
		int scale;
		int length;
		/** 允许的取值，null 为不限 */
		List<String> values;
	}

	private final String kind;
	private final String key;
	final List<Field> reqFields = new ArrayList<Field>();
	final List<Field> respFields = new ArrayList<Field>();

	MainMapElement(String kind, String key) {
		this.kind = kind;
		this.key = key;
	}

	/** order（按请求类型ReqID）或 func（功能键） */
	public String getKind() {
		return kind;
	}

	public String getKey() {
		return key;
	}
}
