/*
 * Static Swing helpers. One binds Enter and Space to clicking a focused button, two set text, a
 * listener and a mnemonic on components that are buttons, and one repaints the main frame's
 * background and title from EzStepConfig, using a pink tint outside production.
 */
package sse.ngts.ezstep.plugin.view.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.KeyStroke;

import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.UIUtils;
import sse.ngts.ezstep.core.config.EzStepConfig;

public class ViewUtils {
	/**
	 * Both key strokes map to this single key, so one action in the action map serves Enter and
	 * Space alike.
	 */
	private static final String CLICK_ENTER_ON_JBUTTON = "ClickEnterOnJButton";

	/**
	 * Background color of the main frame outside the production environment.
	 */
	public static final Color NO_PRD_BGCLR = new Color(0xff, 0xc4, 0xc4);

	/**
	 * Bindings go into the WHEN_FOCUSED input map, so the keys act only while the button has
	 * focus; doClick fires the same listeners a mouse click would.
	 */
	public static void bindKeyEventEnterToJButton(final JButton btn) {
		// Enter
		btn.getInputMap(JButton.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				CLICK_ENTER_ON_JBUTTON);
		// space
		btn.getInputMap(JButton.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
				CLICK_ENTER_ON_JBUTTON);
		btn.getActionMap().put(CLICK_ENTER_ON_JBUTTON, new AbstractAction() {
			private static final long serialVersionUID = 1663967178786481669L;

			@Override
			public void actionPerformed(ActionEvent e) {
				btn.doClick();
			}
		});
	}

	/**
	 * Non-button components are ignored entirely. For buttons, the text and listener are applied
	 * first, then the mnemonic.
	 */
	public static void configUIComponent(Object compnent, String text, int mnemonic, ActionListener listener) {
		configUIComponent(compnent, text, listener);
		if (compnent instanceof AbstractButton) {
			((AbstractButton) compnent).setMnemonic(mnemonic);
		}
	}

	/**
	 * A null listener sets only the text; passing the same listener on repeated calls adds it
	 * again each time, since Swing keeps duplicate listeners.
	 */
	public static void configUIComponent(Object compnent, String text, ActionListener listner) {
		if (compnent instanceof AbstractButton) {
			((AbstractButton) compnent).setText(text);
			if (listner != null) {
				((AbstractButton) compnent).addActionListener(listner);
			}
		}
	}

	/**
	 * The title is the app title followed by the title alert text, rebuilt on every call, so it
	 * can be called again after the config changes.
	 */
	public static void refreshMainFrameBackgroundAndTitle() {
		if (EzStepConfig.getInstance().isProdEnv()) {
			// The frame's current background RGB is copied into a new Color and passed to
			// UIUtils.setUIBackground, so production keeps the frame's existing colour. The
			// one-argument Color constructor drops alpha, so the copy is opaque.
			final Color defaultColor = new Color(UIManager.getInstance().getFrame().getBackground().getRGB());
			UIUtils.setUIBackground(UIManager.getInstance().getFrame(), defaultColor);
		} else {
			UIUtils.setUIBackground(UIManager.getInstance().getFrame(), NO_PRD_BGCLR);
		}

		UIManager.getInstance().getFrame()
				.setTitle(EzStepConfig.getInstance().getAppTitle() + EzStepConfig.getInstance().getTitleAlert());
	}
}
