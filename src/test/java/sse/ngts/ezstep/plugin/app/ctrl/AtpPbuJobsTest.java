/*
 * Runs the shared PBU job tests on platform 1 with the stub CS on environment 8, and adds a test
 * of the send-ahead dialog. The dialog is refused while PBU A runs and for the value 201; an
 * accepted 150 reaches the config singleton, ezstep.properties and, after the next login, the
 * monitoring data the stub logs.
 */
package sse.ngts.ezstep.plugin.app.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sse.ngts.ezstep.plugin.app.ctrl.StandInRig.A;

import java.awt.Container;

import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.plugin.view.ui.def.TrialAheadCfgDlg;

/** 平台1（ATP）上PBU的工作，替身CS用环境号8 */
public class AtpPbuJobsTest extends PbuJobsBase {
	@BeforeClass
	public static void up() throws Exception {
		up(8, 1, "003", "004");
	}

	/** 提前发单对话框从启动起可用；PBU运行时或超出[0,200]拒绝；接受的值写入配置文件，随监控数据（PMDATA）送到CS */
	@Test
	public void sendAheadRefusedOrUsed() throws Exception {
		assertEquals(1, platformAtStart);
		final TrialAheadCfgDlg dlg = new TrialAheadCfgDlg();
		// The text field is found by position: the second component of the dialog's first
		// container.
		JTextField field = (JTextField) ((Container) dlg.getComponent(0)).getComponent(1);
		Runnable ok = new Runnable() {
			public void run() {
				dlg.perform(2);
			}
		};
		try {
			rig.start(A);
			field.setText("150");
			assertEquals("请在停止所有交易员之后再修改EzSTEP配置", shown(ok));
			rig.stop(A);
			field.setText("201");
			assertEquals("提前量必须为正整数，范围[0,200]", shown(ok));
			// The refused value leaves the stored send-ahead value at 0.
			assertEquals(0, EzStepConfig.getInstance().getAtpTrialAhead());
			field.setText("150");
			Thread t = new Thread(ok); // 若再弹框拒绝，不挡住测试
			t.start();
			t.join(20000);
			assertEquals(150, EzStepConfig.getInstance().getAtpTrialAhead());
			assertTrue(rig.read("ezstep.properties").contains("cs.atpTrialAhead=150"));
			rig.start(A);
			stubSays(rig.session(A) + " PMDATA accepted {\"a1\":150,");
		} finally {
			// Resets the value to 0 so it does not carry into later tests in the same JVM.
			EzStepConfig.getInstance().setAtpTrialAhead(0);
		}
	}
}
