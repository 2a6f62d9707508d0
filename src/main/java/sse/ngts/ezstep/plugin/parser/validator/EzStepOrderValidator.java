/*
 * Checks a request in a fixed order and returns the first failure code: mapping lookup by ReqID,
 * then encoding of the fields through that mapping, then a reference lookup by security ID and
 * ReqID. Only when all three pass does it return 1.
 */
package sse.ngts.ezstep.plugin.parser.validator;

import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.plugin.parser.mapping.FieldMapping;
import sse.ngts.common.plugin.parser.mapping.MainMapElement;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.parser.mapping.EzStepMainMapping;

/**
 * 订单本地验证（交易日在DefaultCollector中已检查）。<br>
 * 返回 1 为有效，否则为本地拒绝的错误码：<br>
 * 4501 请求类型未定义；4503 字段不合映射定义（缺少、超长、取值或格式错）；4012 交易标的在路由表中不存在。
 */
public class EzStepOrderValidator {
	private static final int VALID = 1;
	private static final int ERR_UNKNOWN_REQ_ID = 4501;
	private static final int ERR_INVALID_FIELD = 4503;
	private static final int ERR_UNKNOWN_SECURITY = 4012;

	private static EzStepOrderValidator instance = new EzStepOrderValidator();

	public static EzStepOrderValidator getInstance() {
		return instance;
	}

	private EzStepOrderValidator() {
	}

	public int validate(ReqResp req) {
		MainMapElement mme = EzStepMainMapping.getInstance().getMainMapElement(req);
		if (mme == null) {
			return ERR_UNKNOWN_REQ_ID;
		}
		// A null byte result from the encoder stands for any field problem; the encoded bytes
		// themselves are discarded.
		if (FieldMapping.getInstance().toValuesBytes(mme, req) == null) {
			return ERR_INVALID_FIELD;
		}
		if (ATPRefData.getInstance().getRID(req.getSecurityID(), req.getReqID()) == null) {
			return ERR_UNKNOWN_SECURITY;
		}
		return VALID;
	}
}
