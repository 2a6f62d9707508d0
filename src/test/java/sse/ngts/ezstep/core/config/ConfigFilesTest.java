package sse.ngts.ezstep.core.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;

public class ConfigFilesTest {

	@Test
	public void shippedFilesLoad() throws Exception {
		EzStepConfig cfg = new EzStepConfig(EzStepConfig.CONFIG_FILE);
		cfg.init();
		assertEquals("JDBC", cfg.getPersistenceMethod());
		assertEquals(0, cfg.getPlatform());
		Integer.parseInt(cfg.getEnvNo());
		assertTrue(cfg.getBcastStmTransmitter().startsWith("sse.ngts.ezstep.plugin.app.bcast."));
		ProdEvenoConfig prod = new ProdEvenoConfig(EzStepConfig.CONFIG_FILE);
		prod.init();
		assertFalse(prod.isProdEnvNo(cfg.getEnvNo()));

		PbuConfigManager mgr = new PbuConfigManager(PbuConfigManager.USER_FILE);
		mgr.load();
		List<PBU> pbus = mgr.getPbus();
		assertEquals(2, pbus.size());
		for (PBU pbu : pbus) {
			assertEquals(11, pbu.getName().length());
			assertTrue(pbu == mgr.getPbu(pbu.getName()));
			assertEquals(PBU.Status.STOP, pbu.getStatus());
			PbuConfig pc = mgr.getPbuConfig(pbu.getName());
			assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.1" }, pc.getCSIPLinks()[0]);
			assertEquals(pc.getCSIPLinks().length, pc.getCSTimeouts().length);
			assertTrue(pc.getCSTimeouts()[0] > 0 && pc.getWanRetry() >= 1);
			BrokerDbConn db = pc.getBrokerConn();
			assertTrue(db.getJdbcUrl().startsWith("jdbc:h2:./data/pbu" + pbu.getMemberId()));
			assertEquals("ReqResp", db.getReqRespTable());
			assertEquals("ExecReport", db.getExecReportTable());
		}
		assertEquals("12345001001", pbus.get(0).getName());
		assertEquals("23456", pbus.get(0).getSubscribedPBU().get(0).getMemberId());
		assertEquals("ExecReport23456", pbus.get(0).getSubscribedPBU().get(0).getDbtable());
		assertEquals("PubData", mgr.getPubDataDbConnection().getPubDataTable());
		assertEquals("ExternalRefData", mgr.getPubDataDbConnection().getExternalRefDataTable());

		new TasksActiveConfig(TasksActiveConfig.TASK_FILE).init();
	}

	@Test
	public void missingOrBrokenFilesThrow() throws Exception {
		String user = new String(Files.readAllBytes(new File(PbuConfigManager.USER_FILE).toPath()), StandardCharsets.UTF_8);
		assertThrows(new PbuConfigManager(temp(user.replace("pbu.2.link.1.csIp", "x"))));
		assertThrows(new PbuConfigManager(temp(user.replace("pbu.1.db.reqRespTable", "x"))));
		assertThrows(new PbuConfigManager(temp(user.replace("traderId=001001", "traderId=01"))));
		assertThrows(new PbuConfigManager("config/none.properties"));
		assertThrows(new EzStepConfig(temp("platform=ATP")));
		assertThrows(new EzStepConfig("config/none.properties"));
		assertThrows(new ProdEvenoConfig(temp("envNo=1")));
		assertThrows(new TasksActiveConfig(temp("dailyClear.startHour=24")));
	}

	@Test
	public void tasksDumpThenInitGivesBackSettings() throws Exception {
		String f = temp(new String(Files.readAllBytes(new File(TasksActiveConfig.TASK_FILE).toPath()), StandardCharsets.UTF_8));
		TasksActiveConfig tasks = new TasksActiveConfig(f);
		tasks.init();
		TasksActiveConfig.getDailyClearBean().setTimingEnable(true);
		TasksActiveConfig.getDailyClearBean().setStartHour("07");
		TasksActiveConfig.getPbuStartStopBean().setTimingEnable(true);
		TasksActiveConfig.getPbuStartStopBean().setStopHour("15");
		TasksActiveConfig.getPbuStartStopBean().setStopMinute("30");
		tasks.dump();
		TasksActiveConfig.getDailyClearBean().setTimingEnable(false);
		tasks.init();
		assertTrue(TasksActiveConfig.getDailyClearBean().isTimingEnable());
		assertEquals("07", TasksActiveConfig.getDailyClearBean().getStartHour());
		assertTrue(TasksActiveConfig.getPbuStartStopBean().isTimingEnable());
		assertEquals("15", TasksActiveConfig.getPbuStartStopBean().getStopHour());
		assertEquals("30", TasksActiveConfig.getPbuStartStopBean().getStopMinute());
		assertEquals("09", TasksActiveConfig.getPbuStartStopBean().getStartHour());
	}

	private static String temp(String content) throws Exception {
		File f = File.createTempFile("ezstep", ".properties");
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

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
