/*
 * Runs the shared PBU job tests on platform 0 with the stub CS on environment 7, and adds tests
 * for a refused login, a kick-out, the connection check and a forced logout. Each test drives PBUs
 * through the shared rig and judges the outcome by PBU status, recorded state events, map entries
 * or text in the stub's log.
 */
package sse.ngts.ezstep.plugin.app.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sse.ngts.ezstep.plugin.app.ctrl.StandInRig.A;
import static sse.ngts.ezstep.plugin.app.ctrl.StandInRig.B;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.schedule.timer.HealthDaemon;

/** 平台0（BMP）上PBU的工作，替身CS用环境号7；与平台无关的登录拒绝、踢出、强制注销只在此平台上测 */
public class BmpPbuJobsTest extends PbuJobsBase {
	@BeforeClass
	public static void up() throws Exception {
		up(7, 0, "001", "002");
	}

	/** 交易员口令错，PBU回到停止；程序仍可用 */
	@Test
	public void refusedLoginLeavesPbuStopped() throws Exception {
		PBU pbu = rig.pbu(A);
		// A wrong trader password makes the login fail; the finally block restores the configured
		// password even if start throws, so later logins work.
		pbu.getPbuConfig().setPassword("99999999");
		try {
			rig.start(A);
		} finally {
			pbu.getPbuConfig().setPassword("11111111");
		}
		assertEquals(PBU.Status.STOP, pbu.getStatus());
		// The LOGIN state must have been seen, so the PBU went through a login attempt rather than
		// never leaving STOP.
		assertTrue(rig.states.toString(), rig.states.contains(pbu.getName() + " LOGIN"));
		stubSays("PFAILU (wrong trader password)");
		rig.start(A);
		assertEquals(PBU.Status.RUN, pbu.getStatus());
	}

	/** CS踢出会话，PBU停止 */
	@Test
	public void kickOutStopsPbu() throws Exception {
		rig.start(A);
		assertEquals(PBU.Status.RUN, rig.pbu(A).getStatus());
		rig.kick(A);
		StandInRig.await("the kick-out to stop " + A, new Callable<Boolean>() {
			public Boolean call() {
				return rig.pbu(A).getStatus() == PBU.Status.STOP;
			}
		});
		stubSays(rig.session(A) + " 9C1_16 kick-out");
	}

	/** 每秒的连接检查对同一连接只记一次（整天运行不增长） */
	@Test
	public void connectionCheckKeepsOneEntryPerConnection() throws Exception {
		rig.start(A);
		// ConnectionCheckTask is reached by reflection and built with the HealthDaemon singleton
		// as its outer instance; it is run three times, then its private csConnMap is read.
		Class<?> c = Class.forName(HealthDaemon.class.getName() + "$ConnectionCheckTask");
		Constructor<?> k = c.getDeclaredConstructor(HealthDaemon.class);
		k.setAccessible(true);
		Runnable task = (Runnable) k.newInstance(HealthDaemon.getInstance());
		for (int i = 0; i < 3; i++) {
			task.run();
		}
		Field f = c.getDeclaredField("csConnMap");
		f.setAccessible(true);
		Map<?, ?> links = (Map<?, ?>) f.get(task);
		// One running PBU gives one key, and after three runs its list must still hold one entry,
		// not three.
		assertEquals(links.toString(), 1, links.size());
		assertEquals(links.toString(), 1, ((List<?>) links.values().iterator().next()).size());
	}

	/** 强制注销（MD报文32），结果和信息回到对话框的map；口令错得到CS的失败 */
	@Test
	public void forceLogoutAnswered() throws Exception {
		// A wrong password gives result false; the right one gives true, and both messages carry
		// the session name.
		assertEquals("false 注销[" + rig.session(B) + "]失败", forceLogout("99999999"));
		stubSays("telegram 2 complCod 1 " + rig.session(B));
		assertEquals("true 注销[" + rig.session(B) + "]成功", forceLogout("22222222"));
		stubSays(rig.session(B) + " has no UD session to kick");
	}

	private static String forceLogout(String password) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pbu", rig.pbu(B));
		map.put("password", password);
		// The Runnable fires event 200000020 on this thread, and result and message are read from
		// the same map right after, so the handler must have set them by the time fireEvent
		// returns.
		fire(new SimpleEvent(200000020, map, rig.session(B), null)).run();
		return map.get("result") + " " + map.get("message");
	}
}
