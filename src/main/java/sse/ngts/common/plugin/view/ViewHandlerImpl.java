/*
 * Handles view-framework events by id: splash and progress updates are queued to the event thread
 * without waiting, while frame creation and start completion wait for the event thread through
 * runAndWait. Unknown ids are ignored, and processEvent returns true for every event. The splash
 * field is shared between these steps but only touched on the event thread.
 */
package sse.ngts.common.plugin.view;

import java.awt.GraphicsEnvironment;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.core.plugin.Plugin;
import sse.ngts.common.plugin.view.ui.MainFrame;
import sse.ngts.common.plugin.view.ui.SplashWindow;

/**
 * 视图框架的事件：
 * 101000004 显示启动画面；101000001 启动进度（data为百分比，txt为说明）；
 * 101000003 建立主窗口（data为Map：app.name、app.title、app.panel、statusbar.visable），
 * 返回时主窗口已可显示（displayable）；101000002 启动完成：关闭启动画面，显示主窗口。
 * 没有显示设备时不显示启动画面，也不建立主窗口。
 */
public class ViewHandlerImpl extends SimpleHandler {
	private static final Logger log = Logger.getLogger(ViewHandlerImpl.class);

	/** 只在事件线程访问 */
	private SplashWindow splash;

	public ViewHandlerImpl(Plugin plugin) {
		super(plugin);
	}

	@Override
	public boolean processEvent(Event event) throws Exception {
		switch (event.getId()) {
		case 101000004:
			handleShowSplash();
			break;
		case 101000001:
			handleProgress(event);
			break;
		case 101000003:
			handleCreateFrame(event);
			break;
		case 101000002:
			handleStartFinished();
			break;
		default:
			break;
		}
		return true;
	}

	private void handleShowSplash() {
		// No splash without a display; later progress events then find splash null.
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				splash = new SplashWindow();
				splash.setVisible(true);
			}
		});
	}

	private void handleProgress(final Event event) {
		// Non-Integer data is ignored, so a progress event without a percentage changes nothing.
		if (GraphicsEnvironment.isHeadless() || !(event.getData() instanceof Integer)) {
			return;
		}
		log.info("startup " + event.getData() + "%: " + event.getTxt());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Progress queued after the splash task sees the window, since invokeLater runs
				// tasks in order; progress before any splash request is dropped.
				if (splash != null) {
					splash.setProgress((Integer) event.getData(), event.getTxt());
				}
			}
		});
	}

	private void handleCreateFrame(Event event) throws Exception {
		final Map<?, ?> map = (Map<?, ?>) event.getData();
		// Stored before the headless check, so the panel is available even when no frame is built.
		UIManager.getInstance().setMainPanel((JComponent) map.get("app.panel"));
		if (GraphicsEnvironment.isHeadless()) {
			log.warn("no display: main frame not created");
			return;
		}
		// Waits for the frame, so when processEvent returns the frame is packed and registered in
		// UIManager.
		runAndWait(new Runnable() {
			@Override
			public void run() {
				// Only Boolean.TRUE under statusbar.visable shows the status bar; a missing key
				// hides it.
				MainFrame frame = new MainFrame((String) map.get("app.name"), (String) map.get("app.title"),
						(JComponent) map.get("app.panel"), Boolean.TRUE.equals(map.get("statusbar.visable")));
				// pack使窗口可显示（displayable），主面板初始化时要用它创建图片
				frame.pack();
				// Sized to the screen area windows may use, which excludes taskbars.
				frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
				UIManager.getInstance().setFrame(frame);
			}
		});
	}

	private void handleStartFinished() throws Exception {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		runAndWait(new Runnable() {
			@Override
			public void run() {
				// The splash is disposed and cleared before the frame appears; the frame is null
				// when 101000003 never ran or ran without a display.
				if (splash != null) {
					splash.dispose();
					splash = null;
				}
				MainFrame frame = UIManager.getInstance().getFrame();
				if (frame != null) {
					frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
					frame.setVisible(true);
				}
			}
		});
	}

	private static void runAndWait(Runnable r) throws Exception {
		// invokeAndWait throws an Error on the event thread itself, so the task runs directly
		// there; exceptions from the task reach the caller wrapped by invokeAndWait.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeAndWait(r);
		}
	}
}
