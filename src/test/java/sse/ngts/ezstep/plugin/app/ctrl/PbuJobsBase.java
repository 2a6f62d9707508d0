package sse.ngts.ezstep.plugin.app.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sse.ngts.ezstep.plugin.app.ctrl.StandInRig.A;
import static sse.ngts.ezstep.plugin.app.ctrl.StandInRig.B;
import static sse.ngts.ezstep.plugin.app.ctrl.StandInRig.TODAY;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.ctrl.pubdata.PubdataController;

/**
 * PBU的工作（启动、停止、订单、执行报告、断档补齐、踢出）如用户所做：EzSTEP以 -M 方式运行，对着CS替身和H2库。
 * 子类给出平台和替身的环境号。
 */
public abstract class PbuJobsBase {
	static StandInRig rig;
	/** 公共数据控制器由本类的首次登录启动（一个JVM中它只启动一次，留在最先启动它的库上） */
	static boolean pubDataHere;
	/** 启动后、任何PBU登录前CS连接层所知的平台 */
	static int platformAtStart;

	static void up(int env, int platform, String traderA, String traderB) throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		pubDataHere = !PubdataController.getInstance().outputDumpPiece().toString().contains("RUNNING");
		rig = new StandInRig(env, platform, traderA, traderB);
		platformAtStart = CsConnContext.getInstance().getPlatform();
	}

	@AfterClass
	public static void down() throws Exception {
		if (rig != null) {
			rig.close();
			rig = null;
		}
	}

	@After
	public void stopBoth() throws Exception {
		rig.stop(A);
		rig.stop(B);
	}

	/** 启动到运行，每步有控制台信息；停止时登出请求送到CS */
	@Test
	public void loginReachesRunAndStopLogsOut() throws Exception {
		rig.start(A);
		assertEquals(PBU.Status.RUN, rig.pbu(A).getStatus());
		for (String step : new String[] { "连接数据库成功", "获取参考数据成功", "从主机获取数据成功", "检查数据库成功", "开始报单" }) {
			assertTrue(step + " in " + rig.console, rig.console.contains(rig.session(A) + ":" + step));
		}
		rig.stop(A);
		stubSays(rig.session(A) + " request 114");
	}

	/** 有效委托送出，CS的应答写回；计数增加 */
	@Test
	public void orderRowsGetTheirAnswers() throws Exception {
		rig.start(A);
		int before = rig.pbu(A).getOrderCount(), reports = rig.seqNums(A, "ExecReport").size();
		int ok = rig.order(A, "600000", A, TODAY);
		awaitRows(A, "SELECT COUNT(*) FROM ReqResp WHERE OrdStatus = 'R'", Collections.singletonList("0"));
		String q = "SELECT OrdStatus, ErrorCode, SessionId, LocalRespNum > 0, OrderNo IS NOT NULL FROM ReqResp WHERE ReqNum = ";
		assertEquals("O|1|" + rig.session(A) + "|TRUE|TRUE", rig.sql(A, q + ok).get(0));
		assertEquals(before + 1, rig.pbu(A).getOrderCount());
		assertEquals(before + 1, rig.pbu(A).getConfirmCount());
		// 停止前等其执行报告落库：否则它到下次登录才补回，之后的测试按库中行数算出的序号就错了
		awaitRows(A, "SELECT SeqNum FROM ExecReport ORDER BY SeqNum", upTo(reports + 1));
	}

	/** 委托的执行报告进ExecReport，注明的另一PBU及订阅它的PBU也收到，行情进PubData */
	@Test
	public void execReportsLandInTheirTables() throws Exception {
		rig.start(A);
		rig.start(B);
		int a = rig.seqNums(A, "ExecReport").size(), b = rig.seqNums(B, "ExecReport").size();
		int pub = rig.seqNums("pubdata", "PubData").size();
		int n = rig.order(A, "600036", B, TODAY);
		awaitRows(A, "SELECT SeqNum FROM ExecReport ORDER BY SeqNum", upTo(a + 1));
		awaitRows(B, "SELECT SeqNum FROM ExecReport ORDER BY SeqNum", upTo(b + 1));
		String text = rig.sql(A, "SELECT ExecReportText FROM ExecReport WHERE SeqNum = " + (a + 1)).get(0);
		if (rig.platform != 0) { // 平台0的私有流是二进制的成交/委托数据，订阅流在登录时和定时补取
			awaitRows(A, "SELECT SeqNum FROM ExecReport23456 ORDER BY SeqNum", upTo(b + 1));
			assertTrue(text, text.contains("\u000135=8\u0001") && text.contains("\u000111=R" + n + "\u0001"));
		} else {
			assertTrue(text, text.contains("shtTrdQty=100,") && text.contains("shtUsrOrdNo=R" + n + " "));
		}
		if (pubDataHere) {
			awaitRows("pubdata", "SELECT SeqNum FROM PubData ORDER BY SeqNum", upTo(pub + 1));
		}
	}

	/** 停止期间产生的执行报告（自己的和订阅的）在再次启动后补齐，每个序号一次 */
	@Test
	public void gapFilledAfterRestart() throws Exception {
		rig.start(B);
		int a = rig.seqNums(A, "ExecReport").size(), b = rig.seqNums(B, "ExecReport").size();
		rig.order(B, "600000", A, TODAY);
		rig.order(B, "510050", A, TODAY);
		awaitRows(B, "SELECT SeqNum FROM ExecReport ORDER BY SeqNum", upTo(b + 2));
		rig.start(A);
		awaitRows(A, "SELECT SeqNum FROM ExecReport ORDER BY SeqNum", upTo(a + 2));
		awaitRows(A, "SELECT SeqNum FROM ExecReport23456 ORDER BY SeqNum", upTo(b + 2));
	}

	/** 改口令（115），原口令错时显示CS的拒绝，成功后新口令写入配置并用于下次登录 */
	@Test
	public void passwordChangeAnsweredAndRefused() throws Exception {
		String s = rig.session(A);
		PBU pbu = rig.pbu(A);
		rig.start(A);
		try {
			assertEquals(s + "修改口令失败:10004", shown(chgPwd("99999999", "33333333")));
			assertEquals(s + "修改口令成功,请牢记新口令", shown(chgPwd("11111111", "33333333")));
			assertEquals("33333333", pbu.getPbuConfig().getPassword()); // 新口令写入配置
			rig.stop(A);
			rig.start(A);
			assertEquals(PBU.Status.RUN, pbu.getStatus());
		} finally {
			if (pbu.getStatus() == PBU.Status.RUN) { // 替身上的口令改回
				shown(chgPwd("33333333", "11111111"));
			}
			pbu.getPbuConfig().setPassword("11111111");
		}
	}

	/** 授权列表经407存到CS，打开时经406读回 */
	@Test
	public void authorisedListSavedAndReadBack() throws Exception {
		rig.start(A);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pbu", rig.pbu(A));
		map.put("authorizedPbus", Arrays.asList(B, "45678"));
		ChainServiceImpl.getInstance().getChain().fireEvent(new SimpleEvent(200000024, map, null, null));
		assertEquals(true, map.get("result"));
		map.remove("result");
		ChainServiceImpl.getInstance().getChain().fireEvent(new SimpleEvent(200000023, map, null, null));
		assertEquals(Arrays.asList(B, "45678"), map.get("result"));
		stubSays(rig.session(A) + " answer to request 407");
	}

	private static Runnable chgPwd(String oldPwd, String newPwd) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("oldPwd", oldPwd);
		map.put("newPwd", newPwd);
		return fire(new SimpleEvent(200001104, map, rig.session(A), null));
	}

	static Runnable fire(final SimpleEvent e) {
		return new Runnable() {
			public void run() {
				ChainServiceImpl.getInstance().getChain().fireEvent(e);
			}
		};
	}

	/** 在另一线程上执行（如对话框的后台任务），返回它弹出的消息框的文字并关掉该框 */
	static String shown(Runnable action) throws Exception {
		Thread t = new Thread(action);
		t.start();
		final String[] text = new String[1];
		StandInRig.await("a message box", new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						text[0] = "" + ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
						w.dispose();
						return true;
					}
				}
				return false;
			}
		});
		t.join(20000);
		return text[0];
	}

	private static List<String> upTo(int n) {
		List<String> l = new ArrayList<String>();
		for (int i = 1; i <= n; i++) {
			l.add("" + i);
		}
		return l;
	}

	private static void awaitRows(final String db, final String sql, final List<String> expected) throws Exception {
		final Object[] last = new Object[1];
		try {
			StandInRig.await(sql + " on " + db, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					last[0] = rig.sql(db, sql);
					return last[0].equals(expected);
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ": expected " + expected + " but was " + last[0]);
		}
	}

	static void stubSays(final String text) throws Exception {
		StandInRig.await("the stand-in to log " + text, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return rig.stubLog().contains(text);
			}
		});
	}
}
