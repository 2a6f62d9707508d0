/*
 * Loads the field-mapping definitions once, when the class initializes, and splits them into two
 * lookup tables: elements of kind func are keyed by function key, all others by request type.
 * Neither table is changed after construction.
 */
package sse.ngts.ezstep.plugin.parser.mapping;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import sse.ngts.common.plugin.parser.mapping.FieldMapping;
import sse.ngts.common.plugin.parser.mapping.MainMapElement;
import sse.ngts.ezstep.core.model.entity.ReqResp;

/**
 * EzSTEP 的报文映射：从类路径读取 ezstep-mapping.txt，按请求类型（ReqID）或功能键给出映射元素。
 */
public class EzStepMainMapping {
	private static final Logger log = Logger.getLogger(EzStepMainMapping.class);
	private static final String MAPPING_FILE = "ezstep-mapping.txt";

	private static EzStepMainMapping instance = new EzStepMainMapping();

	public static EzStepMainMapping getInstance() {
		return instance;
	}

	private Map<String, MainMapElement> orderMap = new ConcurrentHashMap<String, MainMapElement>();
	private Map<String, MainMapElement> funcMap = new ConcurrentHashMap<String, MainMapElement>();

	private EzStepMainMapping() {
		// The name resolves relative to this class's package on the classpath. Any load failure
		// becomes an IllegalStateException; thrown from a static initializer, it leaves the class
		// unusable.
		InputStream is = EzStepMainMapping.class.getResourceAsStream(MAPPING_FILE);
		try {
			// A later element with the same key replaces an earlier one.
			for (MainMapElement mme : FieldMapping.getInstance().load(is)) {
				("func".equals(mme.getKind()) ? funcMap : orderMap).put(mme.getKey(), mme);
			}
			is.close();
			log.info("mapping loaded, ReqID " + orderMap.keySet() + ", func " + funcMap.keySet());
		} catch (Exception e) {
			throw new IllegalStateException("failed to load " + MAPPING_FILE, e);
		}
	}

	/** 订单的请求类型对应的映射元素，未定义的请求类型为null */
	public MainMapElement getMainMapElement(ReqResp req) {
		String reqID = req.getReqID();
		// Trimmed so that ReqID values padded with spaces still match.
		return reqID == null ? null : orderMap.get(reqID.trim());
	}

	public MainMapElement searchMainMapElementByFuncKey(String funcKey) {
		return funcMap.get(funcKey);
	}
}
