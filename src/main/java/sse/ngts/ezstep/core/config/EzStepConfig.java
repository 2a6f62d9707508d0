/*
 * Lazily created singleton holding the application settings; each field starts at its default and
 * is overwritten by init from config/ezstep.properties, relative to the working directory. The
 * getters reflect the file only after init; a missing file, or a number or boolean that does not
 * parse, makes init throw, and fields read before the bad key have already changed. setEnvNo with
 * saveEnvNo, and setAtpTrialAhead, write single values back through saveProperties, which edits
 * the file line by line, so comments and order survive. The str, num and bool helpers return the
 * default for an absent key.
 */
package sse.ngts.ezstep.core.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import sse.ngts.common.core.util.ValidityUtil;

/**
 * 应用配置，读取工作目录下的 config/ezstep.properties。<br>
 * 未配置的项取默认值；文件缺失或数值项无法解析时 init() 抛出异常。
 */
public class EzStepConfig {
	private static final Logger log = Logger.getLogger(EzStepConfig.class);

	/** 配置目录，相对工作目录 */
	public static final String CONFIG_DIR = "config/";

	/** 应用配置文件 */
	public static final String CONFIG_FILE = CONFIG_DIR + "ezstep.properties";

	private static EzStepConfig instance = null;

	/**
	 * Path of the properties file, read by init and also the target of every write-back.
	 */
	private final String fileName;

	private String appTitle = "EzSTEP";
	private int releaseLevel = 0;
	private int platform = 0;
	private String envNo = "0";
	private boolean schedule = true;
	private String persistenceMethod = "JDBC";
	private String bcastStmTransmitter = "sse.ngts.ezstep.plugin.app.bcast.BcastStmBitMapTransmitter";

	// 监控接口
	private boolean monitorSupported = true;
	private String monitorCmdFile = "./monitor/command.txt";
	private String monitorCmdResFile = "./monitor/result.txt";
	private String monitorStatusFile = "./monitor/status.txt";
	private String monitorSysLogDir = "./monitor/log/";
	private int monitorRefreshInterval = 1000;

	// Cookie
	private boolean cookieKept = true;
	private String cookieDir = "./cookie/";

	// CS 会话(毫秒)
	private int csRdrTimeOut = 20000;
	private int syncReqTimeout = 30000;
	private int resendInterval = 60000;
	private int gtsInqInterval = 120000;
	private int specialTimeout = 60000;
	private int synPeriodInterval = 50;
	private int endingPeriodLength = 2000;
	private int atpTrialAhead = 0;
	private int reffRetryTimes = 3;
	private short defaultHromRoutSet = 1;
	private int heartbeatItemsPerLine = 10;

	// 队列及批量
	private int bcastBatchSize = 45;
	private int bcastMaxQSize = 10000;
	private int reqQueueCeiling = 10000;
	private int reqIterator = 5;
	private int respIterator = 5;
	private int brdcastIterator = 5;
	private int dbOrdFetchUnit = 100;
	private int dbRespDumpUnit = 100;
	private int dbTrdDumpUnit = 100;
	private int dbPubDataDumpUnit = 100;
	private int dbReconnectTimes = 3;
	private boolean recNumGapChecked = true;

	// 告警及界面
	private int alarmGapForStreams = 1000;
	private int alarmGapForPubData = 1000;
	private int evtShowSize = 500;
	private int uiUnitSentUpdInterval = 2;
	private int queuePeekSnapInfoInterval = 60000;

	public static synchronized EzStepConfig getInstance() {
		if (instance == null) {
			instance = new EzStepConfig(CONFIG_FILE);
		}
		return instance;
	}

	/**
	 * getInstance always passes CONFIG_FILE; other paths can be given only from this package.
	 */
	EzStepConfig(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 读取Properties文件，缺失或无法读取时抛出异常。
	 */
	static Properties loadProperties(String fileName) throws IOException {
		File file = new File(fileName);
		// isFile rejects both a missing path and a directory, and the message carries the absolute
		// path.
		if (!file.isFile()) {
			throw new IOException("file not found: " + file.getAbsolutePath());
		}
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} catch (IllegalArgumentException e) {
			throw new IOException(fileName + ": " + e.getMessage());
		} finally {
			in.close();
		}
		return p;
	}

	/**
	 * 改写Properties文件：values中的键就地改值，以removedPrefix开头而不在values中的键删除，
	 * 新的键加在最后一个改动的行之后（没有则在文件末尾）；其他行和注释不变。
	 */
	static void saveProperties(String fileName, Map<String, String> values, String removedPrefix) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1"));
		try {
			for (String l = in.readLine(); l != null; l = in.readLine()) {
				lines.add(l);
			}
		} finally {
			in.close();
		}
		// rest starts with every key to set and loses each key found in the file; whatever remains
		// is inserted afterwards.
		Map<String, String> rest = new LinkedHashMap<String, String>(values);
		int last = lines.size();
		for (int i = 0; i < lines.size(); i++) {
			String t = lines.get(i).trim();
			// Blank lines and comment lines (# or !) are kept unchanged.
			if (t.length() == 0 || t.startsWith("#") || t.startsWith("!")) {
				continue;
			}
			// The key is the text before the first = or :, trimmed, e.g. "envNo = 3" gives envNo.
			String key = t.split("[=:]", 2)[0].trim();
			if (rest.containsKey(key)) {
				// A matched line becomes key=value and loses its old spacing; if a key appears
				// twice, only its first line changes, because the key has left rest.
				lines.set(i, key + "=" + escape(rest.remove(key)));
				last = i + 1;
			} else if (removedPrefix != null && key.startsWith(removedPrefix)) {
				// i-- undoes the loop's i++, so the line that moved into this slot is examined
				// next; last then points at the removed line's position.
				lines.remove(i--);
				last = i + 1;
			}
		}
		for (Map.Entry<String, String> e : rest.entrySet()) {
			// New keys go after the last changed or removed line, in the order of values, or at
			// the end when nothing matched; e.g. lines [a=1, b=2, c=3] with values {b:5, d:7}
			// become a=1, b=5, d=7, c=3.
			lines.add(last++, e.getKey() + "=" + escape(e.getValue()));
		}
		// The file is truncated and rewritten in place only after it has been fully read; each
		// line ends with the platform separator.
		Writer out = new OutputStreamWriter(new FileOutputStream(fileName), "ISO-8859-1");
		try {
			for (String l : lines) {
				out.write(l + System.getProperty("line.separator"));
			}
		} finally {
			out.close();
		}
		log.info(fileName + " saved: " + values.keySet());
	}

	private static String escape(String v) {
		StringBuilder b = new StringBuilder();
		for (char c : v.toCharArray()) {
			if (c == '\\') {
				b.append("\\\\");
			} else if (c < 0x20 || c > 0x7e) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	public void init() throws Exception {
		Properties p = loadProperties(fileName);
		appTitle = str(p, "app.title", appTitle);
		releaseLevel = num(p, "app.releaseLevel", releaseLevel);
		platform = num(p, "platform", platform);
		envNo = str(p, "envNo", envNo);
		schedule = bool(p, "schedule", schedule);
		persistenceMethod = str(p, "persistenceMethod", persistenceMethod);
		bcastStmTransmitter = str(p, "bcastStmTransmitter", bcastStmTransmitter);

		monitorSupported = bool(p, "monitor.supported", monitorSupported);
		monitorCmdFile = str(p, "monitor.cmdFile", monitorCmdFile);
		monitorCmdResFile = str(p, "monitor.resultFile", monitorCmdResFile);
		monitorStatusFile = str(p, "monitor.statusFile", monitorStatusFile);
		monitorSysLogDir = str(p, "monitor.logDir", monitorSysLogDir);
		// Makes the directory end with a separator, so callers can append a file name, e.g.
		// ./monitor/log becomes ./monitor/log/.
		if (!monitorSysLogDir.endsWith("/") && !monitorSysLogDir.endsWith(File.separator)) {
			monitorSysLogDir += "/";
		}
		monitorRefreshInterval = num(p, "monitor.refreshInterval", monitorRefreshInterval);

		cookieKept = bool(p, "cookie.kept", cookieKept);
		cookieDir = str(p, "cookie.dir", cookieDir);

		csRdrTimeOut = num(p, "cs.readerTimeout", csRdrTimeOut);
		syncReqTimeout = num(p, "cs.syncReqTimeout", syncReqTimeout);
		resendInterval = num(p, "cs.resendInterval", resendInterval);
		gtsInqInterval = num(p, "cs.gtsInqInterval", gtsInqInterval);
		specialTimeout = num(p, "cs.refDataTimeout", specialTimeout);
		synPeriodInterval = num(p, "cs.syncPeriodInterval", synPeriodInterval);
		endingPeriodLength = num(p, "cs.endingPeriodLength", endingPeriodLength);
		atpTrialAhead = num(p, "cs.atpTrialAhead", atpTrialAhead);
		reffRetryTimes = num(p, "cs.refDataRetryTimes", reffRetryTimes);
		// Parsed as an int and then cast, so values outside the short range wrap, e.g. 65537
		// becomes 1.
		defaultHromRoutSet = (short) num(p, "cs.defaultRoutSet", defaultHromRoutSet);
		heartbeatItemsPerLine = num(p, "cs.heartbeatItemsPerLine", heartbeatItemsPerLine);

		bcastBatchSize = num(p, "queue.bcastBatchSize", bcastBatchSize);
		bcastMaxQSize = num(p, "queue.bcastMaxSize", bcastMaxQSize);
		reqQueueCeiling = num(p, "queue.reqCeiling", reqQueueCeiling);
		reqIterator = num(p, "queue.reqIterator", reqIterator);
		respIterator = num(p, "queue.respIterator", respIterator);
		brdcastIterator = num(p, "queue.bcastIterator", brdcastIterator);
		dbOrdFetchUnit = num(p, "db.ordFetchUnit", dbOrdFetchUnit);
		dbRespDumpUnit = num(p, "db.respDumpUnit", dbRespDumpUnit);
		dbTrdDumpUnit = num(p, "db.trdDumpUnit", dbTrdDumpUnit);
		dbPubDataDumpUnit = num(p, "db.pubDataDumpUnit", dbPubDataDumpUnit);
		dbReconnectTimes = num(p, "db.reconnectTimes", dbReconnectTimes);
		recNumGapChecked = bool(p, "db.recNumGapChecked", recNumGapChecked);

		alarmGapForStreams = num(p, "alarm.gapForStreams", alarmGapForStreams);
		alarmGapForPubData = num(p, "alarm.gapForPubData", alarmGapForPubData);
		evtShowSize = num(p, "ui.evtShowSize", evtShowSize);
		uiUnitSentUpdInterval = num(p, "ui.unitSentUpdInterval", uiUnitSentUpdInterval);
		queuePeekSnapInfoInterval = num(p, "log.queuePeekSnapInterval", queuePeekSnapInfoInterval);
		log.info("config loaded from " + fileName + ": platform=" + platform + ", envNo=" + envNo);
	}

	static String str(Properties p, String key, String def) {
		String v = p.getProperty(key);
		// A present key is trimmed but never replaced by the default, so "key=" yields an empty
		// string.
		return v == null ? def : v.trim();
	}

	static int num(Properties p, String key, int def) throws Exception {
		String v = p.getProperty(key);
		// A value that ValidityUtil.isValid rejects falls back to the default; anything else must
		// parse as a decimal int, with surrounding spaces allowed, or init fails and names the
		// key.
		if (!ValidityUtil.isValid(v)) {
			return def;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new Exception("invalid number for " + key + ": " + v);
		}
	}

	static boolean bool(Properties p, String key, boolean def) throws Exception {
		String v = p.getProperty(key);
		if (!ValidityUtil.isValid(v)) {
			return def;
		}
		// Only true or false, in any case, is accepted, so "yes" or "1" make init throw instead of
		// quietly becoming false.
		if (!"true".equalsIgnoreCase(v.trim()) && !"false".equalsIgnoreCase(v.trim())) {
			throw new Exception("invalid boolean for " + key + ": " + v);
		}
		return Boolean.parseBoolean(v.trim());
	}

	public String getAppTitle() {
		return appTitle;
	}

	/** 窗口标题的环境提示，非生产环境时显示环境号 */
	public String getTitleAlert() {
		// Empty in production; otherwise the environment number is appended to the title text.
		return isProdEnv() ? "" : " [非生产环境 #" + envNo + "]";
	}

	public int getReleaseLevel() {
		return releaseLevel;
	}

	/** 0 BMP, 1-4 ATP */
	public int getPlatform() {
		return platform;
	}

	public String getEnvNo() {
		return envNo;
	}

	public void setEnvNo(String envNo) {
		this.envNo = envNo;
	}

	/** 环境号写回配置文件 */
	public void saveEnvNo() throws IOException {
		// Rewrites only the envNo line with the current field, so setEnvNo must come first; a null
		// prefix deletes nothing.
		saveProperties(fileName, Collections.singletonMap("envNo", envNo), null);
	}

	public boolean isProdEnv() {
		// Decided by ProdEvenoConfig for the current envNo on every call, so setEnvNo takes effect
		// at once.
		return ProdEvenoConfig.getInstance().isProdEnvNo(envNo);
	}

	public boolean getSchedule() {
		return schedule;
	}

	public String getPersistenceMethod() {
		return persistenceMethod;
	}

	public String getBcastStmTransmitter() {
		return bcastStmTransmitter;
	}

	public boolean isMonitorSupported() {
		return monitorSupported;
	}

	public String getMonitorCmdFile() {
		return monitorCmdFile;
	}

	public String getMonitorCmdResFile() {
		return monitorCmdResFile;
	}

	public String getMonitorStatusFile() {
		return monitorStatusFile;
	}

	/** 以分隔符结尾 */
	public String getMonitorSysLogDir() {
		return monitorSysLogDir;
	}

	public int getMonitorRefreshInterval() {
		return monitorRefreshInterval;
	}

	public boolean getCookieKept() {
		return cookieKept;
	}

	public String getCookieDir() {
		return cookieDir;
	}

	public int getCsRdrTimeOut() {
		return csRdrTimeOut;
	}

	public int getSyncReqTimeout() {
		return syncReqTimeout;
	}

	public int getResendInterval() {
		return resendInterval;
	}

	public int getGtsInqInterval() {
		return gtsInqInterval;
	}

	public int getSpecialTimeout() {
		return specialTimeout;
	}

	public int getSynPeriodInterval() {
		return synPeriodInterval;
	}

	public int getEndingPeriodLength() {
		return endingPeriodLength;
	}

	public int getAtpTrialAhead() {
		return atpTrialAhead;
	}

	public String getAtpTrialAheadStr() {
		return String.valueOf(atpTrialAhead);
	}

	public void setAtpTrialAhead(int atpTrialAhead) {
		this.atpTrialAhead = atpTrialAhead;
		// The field has already changed; a failed write is only logged, so the new value holds for
		// this run while the file keeps the old one.
		try { // 接受的提前量写回配置文件，重启后仍用它
			saveProperties(fileName, Collections.singletonMap("cs.atpTrialAhead", String.valueOf(atpTrialAhead)), null);
		} catch (IOException e) {
			log.error("save cs.atpTrialAhead failed", e);
		}
	}

	public int getReffRetryTimes() {
		return reffRetryTimes;
	}

	public short getDefaultHromRoutSet() {
		return defaultHromRoutSet;
	}

	public int getHeartbeatItemsPerLine() {
		return heartbeatItemsPerLine;
	}

	public int getBcastBatchSize() {
		return bcastBatchSize;
	}

	public int getBcastMaxQSize() {
		return bcastMaxQSize;
	}

	public int getReqQueueCeiling() {
		return reqQueueCeiling;
	}

	public int getReqIterator() {
		return reqIterator;
	}

	public int getRespIterator() {
		return respIterator;
	}

	public int getBrdcastIterator() {
		return brdcastIterator;
	}

	public int getDbOrdFetchUnit() {
		return dbOrdFetchUnit;
	}

	public int getDbRespDumpUnit() {
		return dbRespDumpUnit;
	}

	public int getDbTrdDumpUnit() {
		return dbTrdDumpUnit;
	}

	public int getDbPubDataDumpUnit() {
		return dbPubDataDumpUnit;
	}

	public int getDbReconnectTimes() {
		return dbReconnectTimes;
	}

	public boolean isRecNumGapChecked() {
		return recNumGapChecked;
	}

	public int getAlarmGapForStreams() {
		return alarmGapForStreams;
	}

	public int getAlarmGapForPubData() {
		return alarmGapForPubData;
	}

	public int getEvtShowSize() {
		return evtShowSize;
	}

	public int getUIUnitSentUpdInterval() {
		return uiUnitSentUpdInterval;
	}

	public int getQueuePeekSnapInfoInterval() {
		return queuePeekSnapInfoInterval;
	}
}
