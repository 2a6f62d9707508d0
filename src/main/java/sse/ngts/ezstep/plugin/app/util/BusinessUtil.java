/*
 * Helpers for STEP-format messages: reading the value of tag 26 from an SOH-delimited tag=value
 * string, and deriving a numeric code from a trade date and a PBU.
 */
package sse.ngts.ezstep.plugin.app.util;

import sse.ngts.common.core.util.StringUtil;
import sse.ngts.common.core.util.ValidityUtil;

public class BusinessUtil {
	
	public static final String STEP_SOH = String.valueOf((char)0x01);
	public static final String STEP_TAG_DELIMITER = "=";
	
	public static final String STEP_CLTYPE_TAG = "26";
	
	public static final int FACTOR = 13;
	
	/**
	 * parse clType in the stepStr
	 */
	public static String parseClType(String stepStr) {
		if (!ValidityUtil.isValid(stepStr)) {
			return "";
		}
		
		String []tags = StringUtil.split(stepStr, STEP_SOH);
		if (tags.length == 0) {
			return "";
		}
		
		// Only fields that split into exactly two parts on "=" are checked, so a value containing
		// "=" is skipped. The first matching tag wins.
		for (String each : tags) {
			String[] tagArr = StringUtil.split(each, STEP_TAG_DELIMITER);
			if (tagArr != null && tagArr.length == 2) {
				String tag = tagArr[0];
				if (STEP_CLTYPE_TAG.equals(tag)) { 
					return tagArr[1];
				}
			}
		}
		
		return "";
	}

	/**
	 * 获取feCode
	 */
	public static double generateFECODE(String tradeDate, String pbu) {
		
		if (!ValidityUtil.isValid(tradeDate) || !ValidityUtil.isValid(pbu)) {
			return -1;
		}
		
		// A non-numeric tradeDate makes Long.valueOf throw out of this method.
		long tradeDateCode = Long.valueOf(tradeDate) + 1000;
		
		long pbuCode = 0L;
		try {
			pbuCode = Long.valueOf(pbu);
			pbuCode += 1;
		} catch (Exception e) {
			char []array = pbu.toCharArray();
			for (int i = 0; i < array.length; i ++) {
				pbuCode += (long)array[i];
			}
		}
		
		// The product is computed in long and then widened to double. For example, tradeDate
		// "1000" becomes 2000 and pbu "1" becomes 2, giving 2 × 2000 × 13 = 52000.
		double result = pbuCode * tradeDateCode * FACTOR;
		
		return result;
	}
	
}
