/*
 * Checks that every configuration class rejects a missing file or a broken setting by throwing an
 * exception with a non-empty message. Broken user files are copies of the real user file with a CS
 * address key or a table key removed, or with the trader id shortened.
 */
package sse.ngts.ezstep.core.config;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigFilesTest {

	@Test
	public void missingOrBrokenFilesThrow() throws Exception {
		String user = new String(Files.readAllBytes(new File(PbuConfigManager.USER_FILE).toPath()), StandardCharsets.UTF_8);
		assertThrows(new PbuConfigManager(temp(user.replace("pbu.2.link.1.csIp", "x"))));
		assertThrows(new PbuConfigManager(temp(user.replace("pbu.1.db.reqRespTable", "x"))));
		// The trader id is cut from six characters to two.
		assertThrows(new PbuConfigManager(temp(user.replace("traderId=001001", "traderId=01"))));
		assertThrows(new PbuConfigManager("config/none.properties"));
		// An environment file that holds only this one setting must be refused.
		assertThrows(new EzStepConfig(temp("platform=ATP")));
		assertThrows(new EzStepConfig("config/none.properties"));
		assertThrows(new ProdEvenoConfig(temp("envNo=1")));
		// A start hour of 24 must be refused.
		assertThrows(new TasksActiveConfig(temp("dailyClear.startHour=24")));
	}

	private static String temp(String content) throws Exception {
		File f = File.createTempFile("ezstep", ".properties");
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Calls the loading method of whichever class it is given. The test fails if no exception is
	 * thrown, or if the exception's message is empty.
	 */
	private static void assertThrows(Object config) {
		try {
			if (config instanceof PbuConfigManager) {
				((PbuConfigManager) config).load();
			} else if (config instanceof EzStepConfig) {
				((EzStepConfig) config).init();
			} else if (config instanceof ProdEvenoConfig) {
				((ProdEvenoConfig) config).init();
			} else {
				((TasksActiveConfig) config).init();
			}
		} catch (Exception e) {
			assertTrue(e.getMessage() != null && e.getMessage().length() > 0);
			return;
		}
		fail("no exception");
	}
}
