/*
 * Checks that private-stream gap recovery, started by DefaultController.recoverPrivStm, ends with
 * a logout event for the PBU when its broker database cannot be opened. A handler on the event
 * chain collects the event texts, and the test polls for them because recovery reports on another
 * thread.
 */
package sse.ngts.ezstep.plugin.app.bcast;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;
import sse.ngts.ezstep.plugin.app.ctrl.def.DefaultController;

/** 登录时的私有流断档恢复 */
public class PrivStmRecoveryMgrTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 券商库连不上时恢复失败：报错并注销该PBU，而不是当作没有缺口 */
	@Test
	public void recoveryFailsWhenDatabaseCannotBeReached() throws Exception {
		final List<String> logouts = new CopyOnWriteArrayList<String>();
		ChainServiceImpl.getInstance().getChain().addLast("PrivStmRecoveryMgrTest", new SimpleHandler() {
			public boolean processEvent(Event e) {
				if (e.getId() == 200000002 && "99997009001".equals(e.getOwner())) {
					logouts.add(e.getTxt());
				}
				return true;
			}
		});
		BrokerDbConn db = new BrokerDbConn();
		// IFEXISTS=TRUE makes H2 refuse to create a missing database, and the temporary folder is
		// empty, so every connection attempt fails.
		db.setJdbcUrl("jdbc:h2:" + tmp.getRoot() + "/none;IFEXISTS=TRUE");
		db.setUsername("sa");
		db.setPassword("ezstep");
		PbuConfig cfg = new PbuConfig();
		cfg.setBrokerConn(db);
		new DefaultController(new PBU(1, "99997", "009001", cfg)).recoverPrivStm();
		// 100 polls of 100 ms give the recovery about ten seconds to fire the event before the
		// assertion runs.
		for (int i = 0; i < 100 && logouts.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(logouts.toString(), logouts.toString().contains("logout by BcastStmDBGapRecovery"));
	}
}
