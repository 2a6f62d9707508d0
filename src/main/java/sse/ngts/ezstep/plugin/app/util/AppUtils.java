/*
 * Static helpers used around the application. They build a fixed-width 16-character application id
 * from a PBU and the product version, and convert between free-form external version strings and a
 * compact "9"-prefixed numeric form. They also encode requests and decode responses through the
 * field mapping element for a ReqResp, sleep at fine precision, and check blank strings and cron
 * expressions. The methods keep no state between calls beyond constants and the fixed application
 * type.
 */
package sse.ngts.ezstep.plugin.app.util;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;

import sse.ngts.common.core.Version;
import sse.ngts.common.core.biz.ngts.IResp;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.parser.mapping.FieldMapping;
import sse.ngts.common.plugin.parser.mapping.MainMapElement;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.parser.mapping.EzStepMainMapping;

public class AppUtils {
	private static final Logger log = Logger.getLogger(AppUtils.class);

	private static String appType = "P";

	private static final String EMPTY = "";
	private static final String NON_DIGIT_PAT = "[^\\d]*";
	private static final int MAINED_LEN = 4;
	private static final int SONED_LEN = 2;

	/**
	 * When more than 2 ms remain, the sleep loop uses Thread.sleep; at or below that it only
	 * yields or spins.
	 */
	private static final long SLEEP_PRECISION = TimeUnit.MILLISECONDS.toNanos(2);
    /**
     * When 10 µs or less remain, the loop busy-spins without yielding.
     */
    private static final long SPIN_YIELD_PRECISION = TimeUnit.MICROSECONDS.toNanos(10);

	public static String getApplId(String pbu){
		return getApplId(pbu,1);
	}

	public static String getApplId(String pbu,int dbTyp){
		// The prefix plus the version always total 16 characters. For pbu "12345" and dbTyp 1, the
		// prefix "#~123451P" has 9 characters, leaving 7 for the version.
		int dataLength = 16;
		String prefix = "#~" + pbu + dbTyp + appType;
		int vLen = (dataLength - prefix.length());
		String version = Version.getInstance().getVersionAttr();
		if (version == null) {
			version = "UNKNOWN";
		}

		// The version is padded with spaces and then cut to vLen, so a longer version is
		// truncated.
		for (int i = version.length() - 1; i < vLen; i++) {
			version += " ";
		}
		version = version.substring(0, vLen);

		return prefix + version;
	}

	/**
	 * FEVersion转成applId的V2版本信息 <br>
	 * 返回 "9" + 主版本(4位) + Update版本(2位)
	 *
	 * @note     1.版本号为“1.2 Update4”做转版处理
	 *           2.版本号为“1.32 Update10”做转版处理
	 *           3.版本号为“1.18 Update9”做转版处理
	 *           4.版本号为“2.23”做转版处理
	 *           5.版本号为“3.16 Update5”做转版处理
	 *           6.版本号为“3.16”做转版处理
	 */
	public static String feVersion2V2ApplId(String feVersion) {

		String msg = "外部版本号FEVersion[" + feVersion + "]为空或格式不正确！";
		if (!ValidityUtil.isValid(feVersion)) {
			log.warn(msg);
			return EMPTY;
		}

		// Lowercasing first makes the split case-insensitive. Two "update" markers give three
		// parts and are rejected, and split drops trailing empty strings, so "3.16 Update" yields
		// one part and gets "00".
		String[] arr = feVersion.toLowerCase().split("update");

		if (arr == null || arr.length <= 0 || arr.length > 2) {
			log.warn(msg);
			return EMPTY;
		}

		// Non-digits are stripped and the result is fitted to 4 digits. For "1.32 Update10", "132"
		// becomes "0132" and "10" stays, giving "9013210".
		String mainEd = arr[0].replaceAll(NON_DIGIT_PAT, EMPTY);
		if (mainEd.length() != MAINED_LEN) {
			mainEd = feVersionPartialFormat(mainEd, MAINED_LEN);
		}

		String sonEd;
		if (arr.length == 1) {
			sonEd = "00";
		} else {
			sonEd = arr[1].replaceAll(NON_DIGIT_PAT, EMPTY);
			if (sonEd.length() != SONED_LEN) {
				sonEd = feVersionPartialFormat(sonEd, SONED_LEN);
			}
		}

		// For "2.23", the main part becomes "0223" and the update part "00", giving "9022300".
		String ret = "9" + mainEd + sonEd;
		log.info("FEVersion[" + feVersion + "] to " + ret);
		return ret;
	}

	/*
	 * 返回0120版 Update5样式
	 * 入参样式9012005
	 */
	public static String v2ApplId2FeVersion(String version){
		// Reverses the format for a 7-character input: "9012005" splits into "0120" and "05", and
		// one leading zero is dropped, giving "0120版 Update5".
		String temp1 = version.substring(1,5);
		String temp2 = version.substring(5);
		if(temp2.startsWith("0")){
			temp2=temp2.replaceFirst("0", "");
		}
		return temp1+"版 Update"+temp2;
	}

	/**
	 * Left-pads with zeros, or keeps the leftmost len digits: "5" with len 2 gives "05" and
	 * "12345" with len 4 gives "1234". An invalid string is returned unchanged.
	 */
	private static String feVersionPartialFormat(String ver, int len) {
		if (!ValidityUtil.isValid(ver))
			return ver;
		ver = ver.trim();
		if (ver.length() > len)
			ver = ver.substring(0, len);
		else if (ver.length() < len) {
			StringBuilder sbr = new StringBuilder();
			for (int i = 0; i < len - ver.length(); i++)
				sbr.append('0');
			ver = sbr.toString() + ver;
		}
		return ver;
	}

	public static String getUpdateMsg(String curr, String update){
		return "当前EzSTEP版本["+curr+"]较低，可能导致后续无法登陆, "
				+ "建议升级至["+update+"]及以上版本。详情可咨询技术服务热线, 或前往 www.exchange.example 市场服务相关专栏下载最新版 EzSTEP 进行升级。";
	}

	public static String getUpdateMsgHtml(String update){
		return "<html><font color = 'blue' size='5'>当前EzSTEP版本较低，可能导致后续无法登陆, "
		+ "建议升级至[ " + update + " ]及以上版本。</font>"
		+"<br><br><font size=4>详情可咨询技术服务热线, 或前往 "
		+ "<u>www.exchange.example</u> 市场服务相关专栏下载最新版 EzSTEP 进行升级。</font></html>";

	}

	public static byte[] encodeReq(ReqResp req) {
		MainMapElement mme = EzStepMainMapping.getInstance().getMainMapElement(req);
		if (mme == null) {
			log.error(req.getSessionId() + " MainMapElement mme not found for " + req.getId());
			return null;
		}
		return FieldMapping.getInstance().toValuesBytes(mme, req);
	}

	public static ReqResp parseResp(IResp resp, ReqResp po, String sessionId) {

		if (resp == null || po == null) {
			return null;
		}

		MainMapElement mme = EzStepMainMapping.getInstance().getMainMapElement(po);
		if (mme == null) {
			log.error(po.getSessionId() + " MainMapElement mme not found for " + po.getId());
			return null;
		}

		ReqResp result = null;
		try {
			String errorCode = null;
			// Non-local rejects map the completion code to a legacy error code through the field
			// mapping, while local rejects use the code as is. Either way the code is parsed as an
			// int, so a non-numeric code is caught below and yields null.
			if(false==resp.isLocalRej())
			{
				 errorCode = FieldMapping.getInstance().getLegacyErrCodByComplCode(""+resp.getComplCode());
			}
			else
			{
				 errorCode = ""+resp.getComplCode();
			}
			result = (ReqResp) FieldMapping.getInstance().toLegacyRecord(mme, resp.getData(), po,
					Integer.parseInt(errorCode),sessionId);
		} catch (Throwable t) {
			log.error(po.getSessionId() + " parseResp error", t);
		}
		if (result == null)
			return null;

		// Stamps the passed-in po with the host time plus a fixed ":000" millisecond suffix.
		po.setTimeStamp((TimeUtils.getHostTimeStrByFormat("yyyyMMdd-HH:mm:ss")+":000"));

		return result;
	}

	/**
	 * 毫秒级休眠(cpu消耗比较高)
	 *
	 * @param milliDuration
	 *            毫秒
	 */
	public static void sleepOfMs(int milliDuration) {
		long nanoDuration = TimeUnit.MILLISECONDS.toNanos(milliDuration);
		sleepOfNano(nanoDuration);
	}

	public static void sleepOfNano(long nanoDuration) {
		// The deadline is fixed up front so time spent sleeping or yielding counts, and the
		// remaining time is re-measured on every pass. An interrupt restores the flag and returns
		// early, and a zero or negative duration makes one pass that does nothing.
		final long end = System.nanoTime() + nanoDuration;
        long timeLeft = nanoDuration;
        do {
			if (timeLeft > SLEEP_PRECISION) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					log.error("Sleep interrupted", e);
					Thread.currentThread().interrupt();
					break;
				}
        	} else {
        		if (timeLeft > SPIN_YIELD_PRECISION) {
					Thread.yield();
				}
        	}
            timeLeft = end - System.nanoTime();
        } while (timeLeft > 0);
	}

	/**
	 * 校验cron表达式是否合法
	 */
	public static boolean legalCronExpress(String cronExpress) {
		// A null or blank string fails before Quartz parses it.
		if (emptyCheck(cronExpress)) {
			return false;
		}

		return CronExpression.isValidExpression(cronExpress);
	}

	public static boolean emptyCheck(String str) {
		return null == str || str.trim().isEmpty();
	}

	public static boolean emptyCheck(String... strList) {
		// Returns true at the first null or blank element, and an empty argument list gives false.
		for (String str : strList) {
			if (emptyCheck(str))
				return true;
		}
		return false;
	}

}
