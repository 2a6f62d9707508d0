/*
 * Writes each LogObject to a daily system log and, when it names a PBU, also to a daily file for
 * that PBU, both under the configured monitor log directory. Log4j loggers named
 * "MonitorLog.system" and "MonitorLog." plus the PBU name get their file appenders rebuilt when
 * the date changes, and per-PBU loggers are created on first use and cached in a concurrent map.
 * Each line is written at debug level as the time followed by the message prefixed with the PBU
 * name in brackets.
 */
package sse.ngts.ezstep.plugin.app.monitor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.LogObject;

/**
* Write the system log to the monitor.
*/
public class MonitorLogWriter
{
	private static final Logger log = Logger.getLogger(MonitorLogWriter.class);
	private static final String DATE_PATTERN = "yyyyMMdd";
	private static final String TIME_PATTERN = "HH:mm:ss";
	private static MonitorLogWriter instance = null;
	/**
	 * Date of the files currently open, in yyyyMMdd form; a change of this string triggers the
	 * rollover in printLog.
	 */
	private String today = new SimpleDateFormat(DATE_PATTERN).format(new Date());

	private Logger systemLog = null;
	private Map<String, Logger> pbuLoggerMap = null;

	/**
	* Get the singleton instance.
	*/
	public static synchronized MonitorLogWriter getInstance() {
		if (instance == null) {
			instance = new MonitorLogWriter();
		}
		return instance;
	}

	/**
	* Private constructor.
	*/
	private MonitorLogWriter()
	{
		updateSystemLogger();
		this.pbuLoggerMap = new ConcurrentHashMap<String, Logger>();
	}

	/**
	* Check if updating the logger is needed.
	* @return true If yes, otherwise false.
	*/
	private boolean needUpdateLogger()
	{
		String todayTemp = new SimpleDateFormat(DATE_PATTERN).format(new Date());

		if ((this.today == null) || (!(this.today.equals(todayTemp))))
			return true;
		return false;
	}

	private synchronized void updateSystemLogger()
	{
		this.systemLog = Logger.getLogger("MonitorLog.system");
		// Existing appenders are removed first because Log4j returns the same logger for the same
		// name, so a rebuild would otherwise write each line to both the old and the new file.
		this.systemLog.removeAllAppenders();
		this.today = new SimpleDateFormat(DATE_PATTERN).format(new Date());

		PatternLayout layout = new PatternLayout();
		String format = "%d{HH:mm:ss} %m%n";
		layout.setConversionPattern(format);
		// The name is the directory, "system", the date and ".log" joined directly, so the
		// directory setting needs a trailing separator for the file to land inside it.
		String fileName = EzStepConfig.getInstance().getMonitorSysLogDir() + "system" + this.today + ".log";
		try
		{
			FileAppender appender = new FileAppender(layout, fileName, true);
			this.systemLog.addAppender(appender);
			this.systemLog.setLevel(Level.DEBUG);
		}
		catch (IOException e)
		{
			// If the file cannot be opened the logger is left without appenders, so system lines
			// are lost until the next date change.
			log.error(e, e);
		}
	}

	private synchronized void updatePbuLogger(String pbuName)
	{
		if (!(ValidityUtil.isValid(pbuName))) {
			return;
		}

		Logger pbuLog = this.pbuLoggerMap.get(pbuName);
		if (pbuLog == null) {
			pbuLog = Logger.getLogger("MonitorLog." + pbuName);
		}

		pbuLog.removeAllAppenders();
		this.today = new SimpleDateFormat(DATE_PATTERN).format(new Date());

		PatternLayout layout = new PatternLayout();
		String format = "%d{HH:mm:ss} %m%n";
		layout.setConversionPattern(format);
		String fileName = EzStepConfig.getInstance()
			.getMonitorSysLogDir() + this.today + "_" + pbuName + ".log";
		try {
			FileAppender appender = new FileAppender(layout, fileName, true);
			pbuLog.addAppender(appender);
			pbuLog.setLevel(Level.DEBUG);

			// The logger is cached only after its appender opened, so a failed PBU logger is
			// retried on the next message for that PBU.
			this.pbuLoggerMap.put(pbuName, pbuLog);
		}
		catch (IOException e) {
			log.error(e, e);
		}
	}

	public void printLog(LogObject logObject) {
		if (logObject == null) {
			return;
		}

		if (needUpdateLogger()) {
			updateSystemLogger();
			// ConcurrentHashMap tolerates the puts made by updatePbuLogger while its key set is
			// being iterated.
			for (String pbuName : this.pbuLoggerMap.keySet()) {
				updatePbuLogger(pbuName);
			}
		}

		// Every message goes to the system log, even without a PBU; the name is concatenated as it
		// stands, so a null name shows as "[null]".
		String message = "[" + logObject.getPbuName() + "] " + 
			logObject.getMessage();
		this.systemLog.debug(message);
		if (ValidityUtil.isValid(logObject.getPbuName())) {
			// An unknown PBU name gets its logger on first use; the second lookup writes only if
			// that creation succeeded.
			if (this.pbuLoggerMap.get(logObject.getPbuName()) == null) {
				updatePbuLogger(logObject.getPbuName());
			}
			if (this.pbuLoggerMap.get(logObject.getPbuName()) != null) {
				this.pbuLoggerMap.get(
					logObject.getPbuName()).debug(message);
			}
		}
	}
}
