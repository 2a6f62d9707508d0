/*
 * Copies the environment and user config files into a temporary folder, changes and saves settings
 * through EzStepConfig and PbuConfigManager, then reloads the files into fresh instances. It
 * checks the saved values, the values left untouched, the file's leading comment, and that a
 * removed link is gone.
 */
package sse.ngts.ezstep.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import sse.ngts.ezstep.core.model.PbuConfig;

public class ConfigSaveTest {

	/** 环境号和PBU设置写回后重新读出相同的值；注释和其他行保留，删去的链路不再出现 */
	@Test
	public void savedSettingsLoadBack() throws Exception {
		File dir = Files.createTempDirectory("ezstep").toFile();
		File env = new File(dir, "ezstep.properties");
		File user = new File(dir, "user.properties");
		Files.copy(new File(EzStepConfig.CONFIG_FILE).toPath(), env.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(PbuConfigManager.USER_FILE).toPath(), user.toPath(), StandardCopyOption.REPLACE_EXISTING);

		EzStepConfig cfg = new EzStepConfig(env.getPath());
		cfg.init();
		cfg.setEnvNo("7");
		cfg.saveEnvNo();
		// A new instance reads the file again, so the check sees what was written rather than
		// state held in memory.
		EzStepConfig again = new EzStepConfig(env.getPath());
		again.init();
		assertEquals("7", again.getEnvNo());
		assertEquals(cfg.getAppTitle(), again.getAppTitle());

		PbuConfigManager mgr = new PbuConfigManager(user.getPath());
		mgr.load();
		PbuConfig pc = mgr.getPbuConfig("23456002001");
		// A backslash in the password checks that escaping survives the round trip.
		pc.setPassword("p\\w");
		pc.setCSIPLinks(new String[][] { { "127.0.0.2", "127.0.0.1" }, { "127.0.0.3", "127.0.0.1" } });
		pc.setCSTimeouts(new int[] { 5000, 6000 });
		pc.getBrokerConn().setJdbcUrl("jdbc:h2:mem:x;MODE=Oracle");
		mgr.save(pc);
		// The second save keeps one link, so the second link written by the first save must
		// disappear.
		pc.setCSIPLinks(new String[][] { { "127.0.0.4", "127.0.0.1" } });
		pc.setCSTimeouts(new int[] { 7000 });
		mgr.save(pc);

		PbuConfigManager loaded = new PbuConfigManager(user.getPath());
		loaded.load();
		PbuConfig lc = loaded.getPbuConfig("23456002001");
		assertEquals("p\\w", lc.getPassword());
		assertEquals(1, lc.getCSIPLinks().length);
		assertEquals("127.0.0.4 7000", lc.getCSIPLinks()[0][0] + " " + lc.getCSTimeouts()[0]);
		assertEquals("jdbc:h2:mem:x;MODE=Oracle", lc.getBrokerConn().getJdbcUrl());
		// Another PBU's password in the same file is unaffected by saving this PBU.
		assertEquals("11111111", loaded.getPbuConfig("12345001001").getPassword());
		String text = new String(Files.readAllBytes(user.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("# EzSTEP user config"));
		assertTrue(!text.contains("127.0.0.3") && text.contains("pbu.1.subscribed.1.memberId=23456"));
		env.delete();
		user.delete();
		dir.delete();
	}
}
