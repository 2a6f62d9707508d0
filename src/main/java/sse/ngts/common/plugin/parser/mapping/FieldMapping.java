/*
 * Converts between record fields and fixed-width message bodies using a plain-text mapping, and
 * turns host completion codes into broker error codes. load parses the text into MainMapElement
 * entries and fills the completion code table of the single shared instance. toValuesBytes lays
 * out a request body field by field, and toLegacyRecord reads a response body back into the
 * record. Text fields are space-padded ASCII, integers are big-endian signed values of the field's
 * byte width, and decimals are integers scaled by the field's scale.
 */
package sse.ngts.common.plugin.parser.mapping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import sse.ngts.common.core.biz.IRecord;

/**
 * 按映射定义在记录的字段和报文体之间转换，并把主机完成码转成券商错误码。<br>
 * 映射定义为纯文本（格式见 ezstep-mapping.txt 的说明），由 load 读入。<br>
 * 写回时：本地拒绝（无响应体）OrdStatus 为 E，主机接受（错误码1）为 O，主机拒绝为 F。
 */
public class FieldMapping {
	private static final Logger log = Logger.getLogger(FieldMapping.class);
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private static final String FIELD_ERROR_CODE = "ErrorCode";
	private static final String FIELD_ORD_STATUS = "OrdStatus";
	private static final String FIELD_SESSION_ID = "SessionId";

	/**
	 * Single shared instance, so completion codes from every load call accumulate in the same
	 * table.
	 */
	private static FieldMapping instance = new FieldMapping();

	public static FieldMapping getInstance() {
		return instance;
	}

	/** 完成码 -> 错误码 */
	private Map<String, String> complCodeMap = new ConcurrentHashMap<String, String>();

	private FieldMapping() {
	}

	/**
	 * 读入映射定义，返回其中的映射元素；完成码表并入本实例。
	 */
	public List<MainMapElement> load(InputStream is) throws IOException {
		List<MainMapElement> list = new ArrayList<MainMapElement>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		MainMapElement cur = null;
		String line;
		int no = 0;
		while ((line = reader.readLine()) != null) {
			no++;
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			// Tokens are the kind, then, for req and resp lines, the name, the type with optional
			// scale digits, the length and optional |-separated allowed values. For example, "req
			// Price D3 8" gives type D, scale 3 and 8 bytes.
			String[] t = line.split("\\s+");
			if ("order".equals(t[0]) || "func".equals(t[0])) {
				cur = new MainMapElement(t[0], t[1]);
				list.add(cur);
			} else if ("req".equals(t[0]) || "resp".equals(t[0])) {
				// Field lines attach to the latest order or func line, so a field line that comes
				// before any such line is rejected.
				if (cur == null || t.length < 4) {
					throw new IOException("mapping line " + no + " invalid: " + line);
				}
				MainMapElement.Field f = new MainMapElement.Field();
				f.name = t[1];
				f.type = t[2].charAt(0);
				f.scale = t[2].length() > 1 ? Integer.parseInt(t[2].substring(1)) : 0;
				f.length = Integer.parseInt(t[3]);
				f.values = t.length > 4 ? Arrays.asList(t[4].split("\\|")) : null;
				("req".equals(t[0]) ? cur.reqFields : cur.respFields).add(f);
			} else if ("compl".equals(t[0])) {
				// A repeated completion code replaces the earlier mapping for that code.
				complCodeMap.put(t[1], t[2]);
			} else {
				throw new IOException("mapping line " + no + " invalid: " + line);
			}
		}
		return list;
	}

	/**
	 * 按请求域把记录的字段编成请求体；有字段不合定义（缺少数值、超长、不在取值范围、格式错）时返回null。
	 */
	public byte[] toValuesBytes(MainMapElement mme, IRecord record) {
		if (mme == null || record == null) {
			return null;
		}
		// Every field has a fixed width, so the body size is the sum of the lengths and the buffer
		// ends exactly full.
		int size = 0;
		for (MainMapElement.Field f : mme.reqFields) {
			size += f.length;
		}
		ByteBuffer buf = ByteBuffer.allocate(size);
		MainMapElement.Field cur = null;
		try {
			for (MainMapElement.Field f : mme.reqFields) {
				cur = f;
				// T fields take no record value. A '-' placeholder writes blanks for an A field
				// and zero for numeric types.
				Object value = f.type == 'T' ? null : "-".equals(f.name) ? (f.type == 'A' ? null : "0") : record.getField(f.name);
				if (f.values != null && (value == null || !f.values.contains(value.toString().trim()))) {
					throw new IllegalArgumentException("value not allowed: " + value);
				}
				switch (f.type) {
				case 'A':
					byte[] b = value == null ? new byte[0] : value.toString().trim().getBytes(ASCII);
					if (b.length > f.length) {
						throw new IllegalArgumentException("too long: " + value);
					}
					buf.put(b);
					for (int i = b.length; i < f.length; i++) {
						buf.put((byte) ' ');
					}
					break;
				case 'I':
					putInt(buf, Long.parseLong(value.toString().trim()), f.length);
					break;
				case 'D':
					// With scale 2, "12.34" becomes 1234. "12.345" still has a fraction after the
					// shift, so longValueExact throws and the whole body is refused.
					putInt(buf, new BigDecimal(value.toString().trim()).movePointRight(f.scale).longValueExact(), f.length);
					break;
				case 'T':
					putInt(buf, System.currentTimeMillis(), f.length);
					break;
				default:
					throw new IllegalArgumentException("unknown type " + f.type);
				}
			}
		} catch (RuntimeException e) {
			// Any runtime failure, including a null value for a numeric field or a parse error, is
			// logged with the field being mapped and turns the result into null.
			log.warn(record.getSessionId() + " cannot map field " + (cur == null ? "" : cur.name) + " of "
					+ mme.getKey() + ": " + e.getMessage());
			return null;
		}
		return buf.array();
	}

	private static void putInt(ByteBuffer buf, long v, int length) {
		// Signed range check for widths under 8 bytes: a length of 2 allows -32768 to 32767.
		if (length < 8 && (v < -(1L << (length * 8 - 1)) || v >= (1L << (length * 8 - 1)))) {
			throw new IllegalArgumentException("out of range: " + v);
		}
		// Writes the low length bytes of the value, most significant first.
		for (int i = length - 1; i >= 0; i--) {
			buf.put((byte) (v >> (i * 8)));
		}
	}

	/** 主机完成码对应的券商错误码，表中没有的原样返回 */
	public String getLegacyErrCodByComplCode(String complCode) {
		// ConcurrentHashMap rejects null keys, so a null complCode throws NullPointerException.
		String code = complCodeMap.get(complCode);
		return code == null ? complCode : code;
	}

	/**
	 * 把响应体按响应域写回记录，并写入错误码、处理状态和会话名。
	 * 
	 * @param data 响应体，本地拒绝时为null
	 */
	public IRecord toLegacyRecord(MainMapElement mme, byte[] data, IRecord record, int errCode, String sessionId) {
		// Response fields are copied only when a body exists and errCode is 1. A body that comes
		// with any other code leaves the record's fields as they were.
		if (data != null && errCode == 1) {
			int offset = 0;
			for (MainMapElement.Field f : mme.respFields) {
				// A short body stops at the first field that no longer fits, and later fields keep
				// their earlier record values.
				if (offset + f.length > data.length) {
					break;
				}
				if (!"-".equals(f.name)) {
					record.setField(f.name, readValue(f, data, offset));
				}
				offset += f.length;
			}
		}
		record.setField(FIELD_ERROR_CODE, errCode);
		record.setField(FIELD_ORD_STATUS, data == null ? "E" : (errCode == 1 ? "O" : "F"));
		record.setField(FIELD_SESSION_ID, sessionId);
		return record;
	}

	private static Object readValue(MainMapElement.Field f, byte[] data, int offset) {
		if (f.type == 'A') {
			return new String(data, offset, f.length, ASCII).trim();
		}
		// The first byte keeps its sign and the following bytes are added unsigned, so the bytes
		// FF FE read as -2. D values then apply the scale: 1234 with scale 2 gives "12.34".
		long v = data[offset];
		for (int i = 1; i < f.length; i++) {
			v = (v << 8) | (data[offset + i] & 0xFF);
		}
		return f.type == 'D' ? BigDecimal.valueOf(v, f.scale).toPlainString() : Long.valueOf(v);
	}
}
