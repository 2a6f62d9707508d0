/*
 * Runs the application as a child process with -M in a temporary directory. The config is copied
 * from the project with envNo rewritten to 9, and three H2 databases are built from the schema.
 * CsStub is started for env 9 as a second process. The test then acts like the monitor agent: it
 * writes a command file, waits for result.txt to show that command's Code, and polls status.txt
 * and the monitor logs. tearDown destroys both processes.
 */
package sse.ngts.ezstep.plugin.app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sse.ngts.ezstep.core.model.PBU;

/**
 * -M 无人值守：程序（子进程，临时目录中的配置与H2库）对照交易所替身（env 9）执行监控代理写入的命令文件
 */
public class CommandProcessorTest {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process stub;
	private Process app;
	private File dir;

	@After
	public void tearDown() {
		if (app != null) {
			app.destroy();
		}
		if (stub != null) {
			stub.destroy();
		}
	}

	private String read(String name) throws Exception {
		File f = new File(dir, name);
		// A file that does not exist yet reads as empty, so await keeps polling instead of
		// failing.
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), UTF8) : "";
	}

	/** 等待文件内容匹配 */
	private Matcher await(String name, String regex) throws Exception {
		// DOTALL lets a pattern span the lines of multi-line files such as status.txt.
		Pattern p = Pattern.compile(regex, Pattern.DOTALL);
		// Polls every 200 ms for up to 60 s. On timeout it fails and shows the file and out.log.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			Matcher m = p.matcher(read(name));
			if (m.find()) {
				return m;
			}
			Thread.sleep(200);
		}
		fail(name + " never matched " + regex + ":\n" + read(name) + "\n" + read("out.log"));
		return null;
	}

	/** 写命令文件（代理的写法），返回结果文件中的Code */
	private int command(String cmd, String opt) throws Exception {
		// The time is echoed back as Agent in result.txt. Matching it ties the Code to this
		// command and not to an earlier result.
		String time = new SimpleDateFormat("yyyyMMdd HH:mm:ss,SSS").format(new Date());
		File t = new File(dir, "monitor/command.tmp");
		Files.write(t.toPath(), ("Command=" + cmd + "\nOPT=" + opt + "\nTime=" + time + "\n").getBytes(UTF8));
		// The command is written to command.tmp and then moved atomically, so the application
		// never reads a half-written command.txt.
		Files.move(t.toPath(), new File(dir, "monitor/command.txt").toPath(), StandardCopyOption.ATOMIC_MOVE);
		Matcher m = await("monitor/result.txt", "Code = (\\d+).*Agent = " + Pattern.quote(time));
		return Integer.parseInt(m.group(1));
	}

	private Process start(String log, String... cmd) throws Exception {
		// Merges stderr into stdout and writes both to a log file in dir, where await can read it.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, log)).start();
	}

	@Test(timeout = 180000)
	public void commandFileDrivesLoginAndStatusFile() throws Exception {
		// The test is skipped on headless machines.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		dir = tmp.getRoot();
		File cfg = tmp.newFolder("config");
		for (String f : new String[] { "ezstep.properties", "user.properties", "ezstep.task" }) {
			String s = new String(Files.readAllBytes(new File("config", f).toPath()), UTF8);
			// Multiline mode rewrites every envNo line in each copied file.
			Files.write(new File(cfg, f).toPath(), s.replaceAll("(?m)^envNo=.*$", "envNo=9").getBytes(UTF8));
		}
		for (String db : new String[] { "pbu12345", "pbu23456", "pubdata" }) {
			Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/data/" + db, "sa", "ezstep");
			c.createStatement().execute("RUNSCRIPT FROM 'classpath:/sql/ezstep-schema.sql'");
			c.close();
		}
		String java = System.getProperty("java.home") + "/bin/java";
		// With env 9 the stub listens on MD port 10005+900=10905 and UD port 10006+900=10906. Its
		// startup line names the UD port, and the next wait checks for it.
		stub = start("stub.log", java, new File("stubs/CsStub.java").getAbsolutePath(), "9", "0",
				new File("stubs/cs-data.txt").getAbsolutePath());
		await("stub.log", "UD port 10906");
		app = start("out.log", java, "-cp", System.getProperty("java.class.path"),
				"sse.ngts.ezstep.plugin.app.EzStepMain", "-M");
		// Waits until the application has written its first status file.
		await("monitor/status.txt", "\\[TIME\\]");

		assertEquals(0, command("LOGIN", "12345001001"));
		// After the login, operator 12345001001 shows as RUN and 23456002001 still shows as STOP.
		await("monitor/status.txt", "Operator = 12345001001\\s+Status = " + PBU.Status.RUN.getValue()
				+ "\\s.*Operator = 23456002001\\s+Status = " + PBU.Status.STOP.getValue() + "\\s");
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(read("monitor/log/system" + today + ".log").contains("[12345001001]"));
		assertTrue(read("monitor/log/" + today + "_12345001001.log").contains("(COMMAND)"));

		assertEquals(2, command("RESTART", "12345001001"));
		assertEquals(4, command("LOGIN", "99999001001"));
		// STOP must end the process with exit status 0 within 30 seconds.
		assertEquals(0, command("STOP", ""));
		assertTrue(app.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, app.exitValue());
	}
}
