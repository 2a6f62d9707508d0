/*
 * Polls a properties-format command file on a background thread and runs LOGIN, LOGOUT and STOP
 * commands, writing each outcome through CmdResultWriter. The singleton's constructor registers a
 * chain handler and starts the polling thread, which works only in startup mode 2 with monitoring
 * enabled. Each poll loads the file, skips stale, far-future or repeated timestamps and rejects
 * older ones, then fires a login or logout event on the chain or exits the process. Login results
 * arrive later as chain events that the inner handler writes to the result file, while logout and
 * stop report success at once.
 */
package sse.ngts.ezstep.plugin.app.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import sse.ngts.common.core.exception.CmdException;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.ezstep.core.EnvMgr;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;

/**
* Polls the monitor command file and executes its commands.
*/
public class CommandProcessor
 implements Runnable
{
	private static final Logger log = Logger.getLogger(CommandProcessorHandler.class);

	private static CommandProcessor instance = null;

	private long lastRunTime = -1;
	/**
	 * Timestamp in milliseconds of the last executed command, used to skip re-reads of an
	 * unchanged file and to reject commands dated before it; -1 means none yet.
	 */
	private long lastCmdTime = -1;
	/**
	 * Volatile so that stop() called from another thread ends the polling loop at its next check.
	 */
	private volatile boolean running = false;

	private static final int CHK_INTERVAL = 1000;

	private static final int CMD_SUCCESS = 0;
	private static final int CMD_ERR_FORMAT = 1;
	private static final int CMD_ERR_UNSUPPORTED = 2;
	private static final int CMD_ERR_TIME = 3;
	private static final int CMD_ERR_LOGIN = 4;
	private static final int CMD_ERR_LOGOUT = 5;

	private static final String CMD_LOGIN = "LOGIN";
	private static final String CMD_LOGOUT = "LOGOUT";
	private static final String CMD_STOP = "STOP";

	/**
	* Get the only CommandProcessor instance.
	*/
	public static synchronized CommandProcessor getInstance() {
		if (instance == null)
			instance = new CommandProcessor();
		return instance;
	}

	/**
	* Private constructor to avoid it being instantiated.
	*/
	private CommandProcessor() {
		ChainServiceImpl.getInstance().getChain().addLast("CommandProcessor Handler", new CommandProcessorHandler());
		// The thread starts inside the constructor, so the first getInstance call is enough to
		// begin polling.
		new Thread(this, "CommandProcessor").start();
	}

	/*
	* @see java.lang.Runnable#run()
	*/
	public void run() {
		// Outside startup mode 2 the thread ends at once and the command file is never read.
		if (EnvMgr.getInstance().getUserContext().getStartupMode() != 2) {
			return;
		}

		if (this.running) {
			return;
		}

		// With monitoring disabled in the configuration running stays false and the loop below
		// never starts.
		this.running = EzStepConfig.getInstance().isMonitorSupported();

		while (this.running)
		{
			try {
				if (TimeUtils.timeout(this.lastRunTime, 
					EzStepConfig.getInstance().getMonitorRefreshInterval())) {
					processCommandFile();
					this.lastRunTime = System.currentTimeMillis();
				}

				// The loop wakes every second but reads the file only once the configured refresh
				// interval has passed since the last read.
				Thread.sleep(CHK_INTERVAL);
			}
			catch (Throwable e) {
				// Any failure, runtime errors included, is logged and polling continues.
				log.error("Fail to process command file: ", e);
			}
		}
		this.running = false;
	}

	/**
	* Check if we have a command file to process.
	*/
	private void processCommandFile()
		throws FileNotFoundException, IOException
	{
		try {
			Command command = loadCmdFile();
			processCommand(command);
		} catch (CmdException ce) {
			// Command errors are reported in the result file with their code, message and command
			// time instead of being propagated.
			dumpToCmdResultFile(ce.getErrorCode(), ce.getMessage(), 
				ce.getTime());
		}
	}

	/**
	* Process the command.
	*/
	private void processCommand(Command command)
		throws CmdException
	{
		if (command == null) {
			return;
		}
		String time = command.getTime();

		Date dTime = null;

		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyyMMdd HH:mm:ss,SSS");
			// The timestamp must match "yyyyMMdd HH:mm:ss,SSS"; a missing Time property becomes an
			// empty string and fails here with CMD_ERR_FORMAT.
			dTime = sdf.parse(time);
		}
		catch (ParseException ex) {
			throw new CmdException(CMD_ERR_FORMAT, "TimeStamp error", time);
		}

		long currentCmdTime = dTime.getTime();
		long now = System.currentTimeMillis();
		long gap = now - currentCmdTime;
		// Commands more than 10 seconds old are skipped silently, e.g. a file stamped 15 s ago is
		// left unprocessed and no result is written.
		if (gap > 10000L) {
			return;
		}

		// A timestamp more than 10 seconds ahead is skipped too, and resets lastCmdTime so a
		// following command with an earlier timestamp is not rejected as out of order.
		if (gap < -10000L) {
			this.lastCmdTime = -1L;

			return;
		}

		if (currentCmdTime < this.lastCmdTime) {
			throw new CmdException(
				CMD_ERR_TIME, "TimeStamp is earlier than expected.", 
				time);
		}

		// The file is re-read on every poll, so an unchanged file keeps the same timestamp and is
		// not executed again.
		if (currentCmdTime == this.lastCmdTime) {
			return;
		}

		// Recorded before the command runs, so a command that then fails is not retried from the
		// same file.
		this.lastCmdTime = currentCmdTime;
		String cmd = command.getCmd();

		if (cmd.equals(CMD_LOGIN)) {
			PBU pbu = PbuConfigManager.getInstance().getPbu(
				command.getOpt());
			if (pbu == null) {
				throw new CmdException(
					CMD_ERR_LOGIN, 
					"Pbu object for operator(PBU) " + 
					command.getOpt() + 
					" not found", 
					time);
			}

			log.info(pbu.getName() + " by command processor login start....");
			// The login event carries the PBU, the operation type "COMMAND" and the Command
			// itself, which lets the handler below write the later result under the command's
			// time.
			Map map = new HashMap();
			map.put("pbu", pbu);

			map.put("operationType", "COMMAND");
			map.put("trigger", command);

			Event event = new SimpleEvent(
				200000001, map, 
				pbu.getName(), cmd);
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

		}
		else if (cmd.equals(CMD_LOGOUT)) {
			PBU pbu = PbuConfigManager.getInstance().getPbu(
				command.getOpt());
			if (pbu == null) {
				throw new CmdException(
					CMD_ERR_LOGOUT, 
					"Pbu for operator(PBU) " + 
					command.getOpt() + 
					" not found", 
					time);
			}

			String txt = pbu.getName() + " logout by command processor";

			Map map = new HashMap();
			map.put("pbu", pbu);

			map.put("operationType", "BATCH");
			map.put("trigger", command);

			Event event = new SimpleEvent(
				200000002, map, 
				pbu.getName(), txt);

			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			// Logout reports success as soon as the event has been fired, without waiting for a
			// result event.
			dumpSuccToCmdResultFile(time);
		}
		else if (cmd.equals(CMD_STOP)) {
			// The result is written before System.exit, which ends the process, so success is the
			// last outcome recorded.
			dumpSuccToCmdResultFile(time);
			log.info("EzStep closed by command processor!");
			System.exit(0);
		} else {
			// An unknown or empty Command property gives CMD_ERR_UNSUPPORTED.
			throw new CmdException(CMD_ERR_UNSUPPORTED, 
				"Command not supported", time);
		}
	}

	/**
	* Dump the result with no error to file.
	*/
	private void dumpSuccToCmdResultFile(String time) {
		dumpToCmdResultFile(CMD_SUCCESS, "Command accepted", time);
	}

	/**
	* Dump the result to file.
	*/
	private void dumpToCmdResultFile(int code, String message, String time) {
		try {
			CmdResultWriter.getInstance().updCmdResult(code, 
				message, time);
		} catch (IOException ex) {
			log.warn("Fail to update the result file: ", ex);
		}
	}

	/**
	* Load command file.
	*/
	private Command loadCmdFile()
		throws CmdException
	{
		// A missing file means nothing to do and yields null, which processCommand ignores.
		Properties prop = new Properties();
		File file = new File(EzStepConfig.getInstance().getMonitorCmdFile());

		if (!(file.exists())) {
			return null;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			prop.load(fis);
			fis.close();
		} catch (Exception e) {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
			// Read failures are reported with an empty time, since no timestamp could be read.
			throw new CmdException(CMD_ERR_FORMAT, e.getMessage(), "");
		}

		String cmd = prop.getProperty("Command");
		String opt = prop.getProperty("OPT");
		String pwd = prop.getProperty("PWD");
		String pwd2 = prop.getProperty("PWD2");
		String time = prop.getProperty("Time");

		return new Command(cmd, opt, pwd, pwd2, time);
	}

	/**
	* @return Returns the running.
	*/
	public boolean isRunning() {
		return this.running;
	}

	public void stop() {
		this.running = false;
	}

	/**
	 * Holds one command as read from the file; every getter trims its value and turns a missing
	 * property into an empty string.
	 */
	public static class Command
	{
		private String cmd = null;
		private String opt = null;
		private String pbuPW = null;
		private String dbPW = null;
		private String time = null;

		public Command(String cmd, String opt, String pwd, String pwd2, String time)
		{
			this.cmd = cmd;
			this.opt = opt;
			this.pbuPW = pwd;
			this.dbPW = pwd2;
			this.time = time;
		}

		public String getCmd() {
			return this.cmd == null ? "" : this.cmd.trim();
		}

		public String getOpt() {
			return this.opt == null ? "" : this.opt.trim();
		}

		public String getPBUPwd() {
			return this.pbuPW == null ? "" : this.pbuPW.trim();
		}

		public String getDBPwd() {
			return this.dbPW == null ? "" : this.dbPW.trim();
		}

		public String getTime() {
			return this.time == null ? "" : this.time.trim();
		}

		/**
		 * Leaves out both password fields.
		 */
		public String toString() {
			return "cmd=" + this.cmd + ",operator=" + this.opt + ",time=" + this.time;
		}
	}

	private class CommandProcessorHandler extends SimpleHandler {
		public boolean processEvent(Event event) throws Exception {
			// Events whose data is not a Command are passed over; for 200000009 a success, and for
			// 200000010 a login error with the event's text, is written under the command's time.
			if ((event.getData() == null) || (!(event.getData() instanceof CommandProcessor.Command))) 
				return true;
			CommandProcessor.Command cmd = (CommandProcessor.Command)event.getData();
			switch (event.getId()) {
			case 200000009:

				CommandProcessor.this.dumpSuccToCmdResultFile(cmd.getTime());
				break;
			case 200000010:

				CommandProcessor.this.dumpToCmdResultFile(CMD_ERR_LOGIN, event.getTxt(), cmd.getTime());
				break;
			}
			return true;
		}
	}
}
