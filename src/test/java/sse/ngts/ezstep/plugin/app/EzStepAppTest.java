/*
 * Starts the application with no arguments and its bundled configuration, lets the Swing event
 * queue drain, then checks the frame title, that the main panel sits inside the frame, and the
 * name and status of each row of the PBU table.
 */
package sse.ngts.ezstep.plugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import sse.ngts.common.core.framework.RuntimeManager;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.view.ui.def.MainPanel;

public class EzStepAppTest {

	/** 启动（EzStepApp.init，随附的配置）建立主窗口：标题、主面板、示例PBU的行（需要显示设备） */
	@Test(timeout = 60000)
	public void initBuildsMainFrameWithThePbuRows() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// exit is overridden to throw, so a startup path that would end the JVM fails the test
		// instead.
		EzStepApp app = new EzStepApp() {
			@Override
			public void exit(int status) {
				throw new AssertionError("exit " + status);
			}
		};
		RuntimeManager.getInstance().setApplication(app);
		try {
			app.init(new String[0]);
			// An empty task run with invokeAndWait returns only after the events queued before it,
			// so UI work that init queued is done before the checks.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			MainPanel panel = (MainPanel) UIManager.getInstance().getMainPanel();
			assertEquals("EzSTEP", UIManager.getInstance().getFrame().getTitle());
			assertTrue(SwingUtilities.isDescendingFrom(panel, UIManager.getInstance().getFrame()));
			List<String> rows = new ArrayList<String>();
			for (PBU pbu : panel.getPbuTablePanel().getAllRowsModels()) {
				rows.add(pbu.getName() + " " + pbu.getStatus());
			}
			assertEquals("[12345001001 STOP, 23456002001 STOP]", rows.toString());
		} finally {
			// Disposes every window even when an assertion fails, so later tests in the same JVM
			// start without them.
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		}
	}
}
