/*
 * Swing panel that edits the environment number stored in EzStepConfig and runs inside a
 * JEzDialog. The constructor loads the current value into a text field and maps Enter to the
 * dialog's button 2. perform sends button 2 to doOk. doOk refuses the change while any PBU is not
 * stopped, then validates and normalises the input, saves it, and fires event 200001125.
 * showAsDialog has to create the dialog before Enter is handled, because the key listener reads
 * the dialog field.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.common.plugin.view.ui.swing.text.NumberDocument;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;

/**
 * 配置环境号：保存到 config/ezstep.properties，并发出环境号变更事件(200001125)。
 * CS端口随环境号：MD 10005+100*环境号，UD 10006+100*环境号（登录时生效）。
 */
public class EnvNoCfgDlg extends JEzPanel implements JEzDialogInterface {
	private static final Logger log = Logger.getLogger(EnvNoCfgDlg.class);
	private static final long serialVersionUID = 4417203385312645120L;

	private JTextField jTextFieldEnvNo = new JTextField();

	private JEzDialog dialog;

	public EnvNoCfgDlg() {
		NumberDocument doc = new NumberDocument();
		// Caps input at two characters, which fits the 0–99 range.
		doc.setMaxLength(2);
		jTextFieldEnvNo.setDocument(doc);
		jTextFieldEnvNo.setText(EzStepConfig.getInstance().getEnvNo());
		jTextFieldEnvNo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Enter clicks button 2 and so follows the same path as perform(2) into doOk;
				// dialog is null until showAsDialog runs.
				if (e.getKeyChar() == '\n')
					dialog.getButtonInstance(2).doClick();
			}
		});

		JPanel jPanelCfg = new JPanel(new GridBagLayout());
		jPanelCfg.setBorder(new TitledBorder(""));
		jPanelCfg.add(new JLabel("环境号："), new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		jPanelCfg.add(jTextFieldEnvNo, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		jPanelCfg.add(new JLabel("<html><font color='BLUE'>范围 [0,99]；CS端口 MD 10005+100×环境号，UD 10006+100×环境号</font></html>"),
				new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 0, 5), 0, 0));
		setLayout(new GridBagLayout());
		add(jPanelCfg, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
	}

	/**
	 * 环境号须为0~99的数字
	 */
	public static boolean validateEnvNo(String envNo) {
		try {
			// A null argument throws NullPointerException and bad text throws
			// NumberFormatException, and both give false; trimming accepts " 5", while "100" fails
			// the range check.
			int n = Integer.parseInt(envNo.trim());
			return n >= 0 && n <= 99;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private boolean doOk() {
		// A single PBU that is not in STOP aborts before the config is touched.
		for (PBU pbu : PbuConfigManager.getInstance().getPbus()) {
			if (pbu.getStatus() != PBU.Status.STOP) {
				JOptionPane.showConfirmDialog(this, "请在停止所有交易员之后再修改EzSTEP配置", "错误",
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		String text = jTextFieldEnvNo.getText();
		if (!validateEnvNo(text)) {
			JOptionPane.showConfirmDialog(this, "环境号必须为数字，范围[0,99]", "错误", JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Reparsing removes padding and leading zeros, so "07" is stored as "7".
		String envNo = String.valueOf(Integer.parseInt(text.trim()));
		String old = EzStepConfig.getInstance().getEnvNo();
		EzStepConfig.getInstance().setEnvNo(envNo);
		try {
			EzStepConfig.getInstance().saveEnvNo();
		} catch (Exception e) {
			log.error("save envNo failed", e);
			// Restores the previous value so the in-memory config does not differ from the unsaved
			// file after a failed save.
			EzStepConfig.getInstance().setEnvNo(old);
			JOptionPane.showConfirmDialog(this, "保存环境号失败：" + e.getMessage(), "错误", JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		log.info("envNo changed from " + old + " to " + envNo);
		// The event fires only after a successful save and carries the normalised value.
		ChainServiceImpl.getInstance().getChain().fireEvent(new SimpleEvent(200001125, envNo, null, "envNo=" + envNo));
		return true;
	}

	@Override
	public boolean perform(int nResourceID) {
		// Only resource 2 runs validation; every other ID returns true without changing anything.
		switch (nResourceID) {
		case 2:
			return doOk();
		default:
			return true;
		}
	}

	/**
	 * 以对话框方式显示.
	 */
	@Override
	public void showAsDialog() {
		dialog = new JEzDialog(UIManager.getInstance().getFrame(), this, this, 10,
				EzStepConfig.getInstance().getAppTitle() + "配置环境");
		dialog.setSize(new Dimension(420, 180));
		dialog.centerDialog();
		jTextFieldEnvNo.requestFocus();
		dialog.setVisible(true);
	}
}
