/*
 * Singleton that opens a Swing dialog for editing the PBU settings held by PbuConfigManager. The
 * list on the left shows every PBU name; selecting one copies its PbuConfig into the form through
 * transferData. The dialog action routed to perform runs doSave, which validates the form, writes
 * the values back into that same PbuConfig and asks PbuConfigManager to save it.
 */
package sse.ngts.common.plugin.config;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.common.plugin.view.ui.swing.text.NumberDocument;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;

/**
 * 配置维护：列出用户配置中的PBU，编辑并保存所选PBU的设置（config/user.properties）。
 */
public class ConfigManager {
	private static final Logger log = Logger.getLogger(ConfigManager.class);

	private static final ConfigManager instance = new ConfigManager();

	public static ConfigManager getInstance() {
		return instance;
	}

	private ConfigManager() {
	}

	/**
	 * 打开配置对话框并选中指定PBU
	 */
	public void showConfigDialogAndSelectNode(String pbuName) {
		// A new panel is built on each call, so the PBU list is read fresh from PbuConfigManager
		// each time the dialog opens.
		PbuCfgPanel panel = new PbuCfgPanel();
		// Selecting before the dialog is shown lets the selection listener fill the form; a name
		// not in the list leaves nothing selected and the form empty.
		panel.list.setSelectedValue(pbuName, true);
		panel.showAsDialog();
	}

	private static class PbuCfgPanel extends JEzPanel implements JEzDialogInterface {
		private static final long serialVersionUID = -6307215329466372095L;

		private JList<String> list;
		private JTextField password = new JPasswordField();
		private JTextField wanRetry = new JTextField();
		/** 每行一条链路：CS地址 本地地址 超时(毫秒)，第一行为主链路 */
		private JTextArea links = new JTextArea(3, 30);
		private JTextField dbUrl = new JTextField();
		private JTextField dbUser = new JTextField();
		private JTextField dbPassword = new JPasswordField();
		private JTextField reqRespTable = new JTextField();
		private JTextField execReportTable = new JTextField();

		PbuCfgPanel() {
			List<String> names = new ArrayList<String>();
			// The list holds names only; transferData and doSave look each config up by the
			// selected name.
			for (PBU pbu : PbuConfigManager.getInstance().getPbus()) {
				names.add(pbu.getName());
			}
			list = new JList<String>(names.toArray(new String[names.size()]));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Skips the intermediate events of a selection in progress so the form is
					// filled once per change.
					if (!e.getValueIsAdjusting()) {
						transferData();
					}
				}
			});
			// doSave still checks the retry text itself against nine digits and a minimum of 1.
			wanRetry.setDocument(new NumberDocument());

			JPanel form = new JPanel(new GridBagLayout());
			form.setBorder(new TitledBorder("PBU配置"));
			int row = 0;
			row = addRow(form, row, "交易员口令：", password);
			row = addRow(form, row, "重试次数：", wanRetry);
			row = addRow(form, row, "<html>CS链路：<br>(CS地址 本地地址 超时ms)</html>", new JScrollPane(links));
			row = addRow(form, row, "数据库URL：", dbUrl);
			row = addRow(form, row, "数据库用户：", dbUser);
			row = addRow(form, row, "数据库口令：", dbPassword);
			row = addRow(form, row, "申报表：", reqRespTable);
			addRow(form, row, "执行报告表：", execReportTable);

			setLayout(new BorderLayout());
			add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), form), BorderLayout.CENTER);
		}

		private int addRow(JPanel form, int row, String label, JComponent field) {
			// Column 0 holds the right-aligned label; column 1 gets weightx 1, so the field takes
			// all extra width.
			form.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));
			form.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 5), 0, 0));
			// Returns the next free row so the constructor can chain calls.
			return row + 1;
		}

		/** 所选PBU的配置显示到表单 */
		private void transferData() {
			PbuConfig cfg = PbuConfigManager.getInstance().getPbuConfig(list.getSelectedValue());
			// Null when nothing is selected; the form then keeps its previous contents.
			if (cfg == null) {
				return;
			}
			password.setText(cfg.getPassword());
			wanRetry.setText(String.valueOf(cfg.getWanRetry()));
			StringBuilder b = new StringBuilder();
			// Links and timeouts are read as parallel arrays by index: link {cs1, local1} with
			// timeout 3000 gives the line "cs1 local1 3000".
			for (int i = 0; i < cfg.getCSIPLinks().length; i++) {
				b.append(cfg.getCSIPLinks()[i][0]).append(' ').append(cfg.getCSIPLinks()[i][1]).append(' ')
						.append(cfg.getCSTimeouts()[i]).append('\n');
			}
			links.setText(b.toString());
			BrokerDbConn db = cfg.getBrokerConn();
			dbUrl.setText(db.getJdbcUrl());
			dbUser.setText(db.getUsername());
			dbPassword.setText(db.getPassword());
			reqRespTable.setText(db.getReqRespTable());
			execReportTable.setText(db.getExecReportTable());
		}

		private boolean doSave() {
			// Looked up again by name, so the object edited here is the one PbuConfigManager
			// returns.
			PbuConfig cfg = PbuConfigManager.getInstance().getPbuConfig(list.getSelectedValue());
			if (cfg == null) {
				return error("请选择一个PBU。");
			}
			List<String[]> ls = new ArrayList<String[]>();
			List<Integer> ts = new ArrayList<Integer>();
			for (String line : links.getText().split("\n")) {
				// Blank or whitespace-only lines are skipped rather than rejected.
				if (!ValidityUtil.isValid(line)) {
					continue;
				}
				// Fields may be separated by spaces, tabs or commas: "cs1, local1 3000" yields
				// three fields.
				String[] f = line.trim().split("[\\s,]+");
				// Nine digits at most keep the value below 2^31, so Integer.valueOf cannot
				// overflow; 999999999 is the largest accepted timeout.
				if (f.length != 3 || !f[2].matches("\\d{1,9}")) {
					return error("CS链路格式错误：" + line);
				}
				ls.add(new String[] { f[0], f[1] });
				ts.add(Integer.valueOf(f[2]));
			}
			if (ls.isEmpty()) {
				return error("至少配置一条CS链路");
			}
			// The same nine-digit limit guards parseInt; an empty field or 0 is rejected.
			if (!wanRetry.getText().matches("\\d{1,9}") || Integer.parseInt(wanRetry.getText()) < 1) {
				return error("重试次数至少为1");
			}
			// The database user is not required here, only the URL and both table names.
			if (!ValidityUtil.isValid(dbUrl.getText()) || !ValidityUtil.isValid(reqRespTable.getText())
					|| !ValidityUtil.isValid(execReportTable.getText())) {
				return error("数据库URL、申报表和执行报告表不能为空");
			}
			// Every check above runs before any setter, so a rejected form leaves the config
			// unchanged.
			int[] t = new int[ts.size()];
			for (int i = 0; i < t.length; i++) {
				t[i] = ts.get(i);
			}
			// Passwords are stored as typed; the other text fields are trimmed.
			cfg.setPassword(password.getText());
			cfg.setWanRetry(Integer.parseInt(wanRetry.getText()));
			cfg.setCSIPLinks(ls.toArray(new String[ls.size()][]));
			cfg.setCSTimeouts(t);
			BrokerDbConn db = cfg.getBrokerConn();
			db.setJdbcUrl(dbUrl.getText().trim());
			db.setUsername(dbUser.getText().trim());
			db.setPassword(dbPassword.getText());
			db.setReqRespTable(reqRespTable.getText().trim());
			db.setExecReportTable(execReportTable.getText().trim());
			try {
				// If save throws, the values set above stay in the in-memory config.
				PbuConfigManager.getInstance().save(cfg);
			} catch (Exception e) {
				log.error("save config of " + cfg.getName() + " failed", e);
				return error("保存失败：" + e.getMessage());
			}
			log.info("config of " + cfg.getName() + " saved");
			JOptionPane.showMessageDialog(this, cfg.getName() + " 配置已保存", "信息", JOptionPane.INFORMATION_MESSAGE);
			// Returns false here as on every error path.
			return false;
		}

		/**
		 * Returns false so each check can end with return error(...).
		 */
		private boolean error(String msg) {
			JOptionPane.showConfirmDialog(this, msg, "错误", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		@Override
		public boolean perform(int nResourceID) {
			// Resource id 4 runs the save; any other id returns true without checks.
			switch (nResourceID) {
			case 4:
				return doSave();
			default:
				return true;
			}
		}

		@Override
		public void showAsDialog() {
			// The parent frame from UIManager may be null before the main window is built or
			// without a display.
			JEzDialog dialog = new JEzDialog(UIManager.getInstance().getFrame(), this, this, 20,
					EzStepConfig.getInstance().getAppTitle() + "配置维护");
			dialog.setSize(new Dimension(680, 420));
			dialog.centerDialog();
			dialog.setVisible(true);
		}
	}
}
