/*
 * Dialog panel that collects checked PBUs, a database password and a reqNum, then fires event
 * 200000022 on the event chain with them. The constructor builds the form from PbuConfigManager's
 * PBU list. showAsDialog wraps the panel in a JEzDialog whose button presses come back through
 * perform, and OK runs doOk. doOk validates the input, asks for confirmation, and fires the event
 * inside a WaitDialogProgress job with a parameter map. When the job is done, that same map is
 * checked for "result" and "message" entries to report the outcome.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.SwingCommon;
import sse.ngts.common.plugin.view.ui.swing.combobox.ComboCheckBoxEntry;
import sse.ngts.common.plugin.view.ui.swing.combobox.JComboCheckBox;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.common.plugin.view.ui.swing.text.NumberDocument;
import sse.ngts.common.plugin.view.ui.swing.text.SimpleDocument;
import sse.ngts.common.plugin.view.ui.swing.thread.TimeConsumeJob;
import sse.ngts.common.plugin.view.ui.swing.thread.WaitDialogProgress;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;

public class DBInsertEmptyRecordPanel extends JEzPanel implements JEzDialogInterface {

	private static final long serialVersionUID = 1308631475602250334L;

	/**
	 * Pre-filled into the reqNum field; it matches the 1,000,000 mentioned in the south-panel
	 * note.
	 */
	public static final long DEFAULT_REQNUM = 1000000L;

	/**
	 * 交易员选择框
	 */
	private JComboCheckBox pbuCombo;

	/**
	 * 数据库密码输入框
	 */
	private JPasswordField dbPasswordText;

	/**
	 * REQNUM输入框
	 */
	private JTextField reqNumTxt;

	/**
	 * constructor
	 */
	public DBInsertEmptyRecordPanel() {
		init();
	}

	/**
	 * The centre holds the form, or only a message when there are no PBUs; the south holds the
	 * explanatory note.
	 */
	private void init() {
		setLayout(new BorderLayout());
		JPanel centerPanel = consturctCentrePanel();
		JPanel southPanel = consturctSouthPanel();
		add(centerPanel, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);
	}

	private JPanel consturctCentrePanel() {
		final List<PBU> pbus = PbuConfigManager.getInstance().getPbus();
		// With no PBUs, no input field is created and all three fields stay null; doOk relies on
		// this through its pbuCombo null check.
		if (null == pbus || pbus.size() <= 0) {
			return SwingCommon.constructMessagePanel("没有找到对应的PBU信息");
		}

		final JPanel pane = new JEzPanel(new GridBagLayout());
		pane.setBorder(BorderFactory.createTitledBorder("数据库插入空记录"));

		// 【交易员】：LABEL
		final JLabel pbuLabel = new JLabel("交易员:");

		// 【交易员】：多选框
		pbuCombo = new JComboCheckBox();
		// Each entry wraps the PBU object itself, and doOk reads the checked ones back as a List
		// of PBU.
		for (PBU pbu : pbus) {
			pbuCombo.addItem(new ComboCheckBoxEntry(pbu));
		}

		// 【交易员】：提示信息
		final JLabel pbuLabelDesc = new JLabel("(*请选择要进行插入空记录的交易员)");
		pbuLabelDesc.setForeground(Color.red);

		// 【数据库口令】：LABEL
		final JLabel passwordLabel = new JLabel("数据库口令:");

		// 【数据库口令】：输入框
		dbPasswordText = new JPasswordField();
		SimpleDocument pwDoc = new SimpleDocument();
		// The document is replaced before any text is set, since installing a new document
		// discards earlier contents.
		dbPasswordText.setDocument(pwDoc);

		// 【数据库口令】：提示信息
		final JLabel passwordLabelDesc = new JLabel("(*请输入数据库口令)");
		passwordLabelDesc.setForeground(Color.red);

		// 【reqNum编号】：LABEL
		final JLabel reqNumLabel = new JLabel("reqNum编号:");

		// 【reqNum编号】：输入框
		reqNumTxt = new JTextField();
		// NumberDocument is installed before setText, so the default value is inserted through it
		// rather than lost.
		reqNumTxt.setDocument(new NumberDocument());
		reqNumTxt.setText(String.valueOf(DEFAULT_REQNUM));

		// layout
		pane.add(pbuLabel, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		// Column 0 holds the east-anchored labels, column 1 the inputs with weight 0.6 so they
		// take most extra width, and column 2 the red hints. Rows 0 to 2 are PBU, password and
		// reqNum, and the reqNum row has no hint.
		pane.add(pbuCombo, new GridBagConstraints(1, 0, 1, 1, 0.60, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		pane.add(pbuLabelDesc, new GridBagConstraints(2, 0, 1, 1, 0.1, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

		pane.add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0.1, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		pane.add(dbPasswordText, new GridBagConstraints(1, 1, 1, 1, 0.6, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		pane.add(passwordLabelDesc, new GridBagConstraints(2, 1, 1, 1, 0.1, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

		pane.add(reqNumLabel, new GridBagConstraints(0, 2, 1, 1, 0.1, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		pane.add(reqNumTxt, new GridBagConstraints(1, 2, 1, 1, 0.6, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

		return pane;
	}

	private JPanel consturctSouthPanel() {
		final JPanel pane = new JEzPanel(new BorderLayout());
		final JLabel label = new JLabel("<html>" + "<font color='blue'>&nbsp;"
				+ "*&nbsp;本功能是在数据库灾备切换时，用于向【请求响应表ReqResp】表插入一条空记录。"
				+ "可以指定插入的空记录的reqNum，如不指定默认为1,000,000</font></html>");
		// A 150 by 50 preferred size gives the south region a 50-pixel-high note; BorderLayout
		// uses only that height there and stretches the width.
		label.setPreferredSize(new Dimension(150, 50));
		pane.add(label, BorderLayout.CENTER);

		return pane;
	}

	/**
	 * Checks run in a fixed order: PBUs, then password, then reqNum. Each failure shows an error
	 * box, moves focus to that field and stops.
	 */
	private void doOk() {

		// 没有PBU信息时只构造了提示面板，没有可执行的内容
		if (null == pbuCombo) {
			return;
		}

		// 检查交易员设置，不允许空值
		if (!ValidityUtil.isValid(pbuCombo.getCheckedUserObjects())) {
			JOptionPane.showMessageDialog(this, "请选择要进行插入空记录的交易员", "错误", JOptionPane.ERROR_MESSAGE);
			pbuCombo.requestFocus();
			return;
		}

		// 检查数据库口令，不允许空值
		if (!ValidityUtil.isValid(dbPasswordText.getPassword())) {
			JOptionPane.showMessageDialog(this, "请输入数据库口令", "错误", JOptionPane.ERROR_MESSAGE);
			dbPasswordText.requestFocus();
			return;
		}

		// 检查reqNum
		if (!ValidityUtil.isValid(reqNumTxt.getText())) {
			JOptionPane.showMessageDialog(this, "请指定reqNum的值", "错误", JOptionPane.ERROR_MESSAGE);
			reqNumTxt.requestFocus();
			return;
		}

		final List<PBU> targetPBUs = pbuCombo.getCheckedUserObjects();
		// The password leaves the char array here because it travels as a String in the event map.
		final String password = new String(dbPasswordText.getPassword());
		// Surrounding spaces are trimmed before parsing, and the value is boxed into the map as a
		// Long.
		final long reqNum = Long.valueOf(reqNumTxt.getText().trim());

		// 对用户进行确认
		String operNameList = "";
		// Builds a comma-separated list of member ids; for example, ids 1 and 2 give "1, 2".
		for (PBU pbu : targetPBUs) {
			if ("".equals(operNameList)) {
				operNameList = operNameList + pbu.getMemberId();
			} else {
				operNameList = operNameList + ", " + pbu.getMemberId();
			}
		}

		if (operNameList == "") {
			return;
		}

		int result = JOptionPane.showConfirmDialog(this, "确认要向以下PBU插入空记录么？\n" + operNameList, "确认",
				JOptionPane.YES_NO_OPTION);
		// YES_OPTION and OK_OPTION share the value 0, so only Yes proceeds; No or closing the box
		// returns.
		if (result != JOptionPane.OK_OPTION) {
			return;
		}

		// 组织参数，整个过程比较耗时，使用progress显示
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("pbus", targetPBUs);
		map.put("password", password);
		map.put("reqnum", reqNum);

		WaitDialogProgress progress = new WaitDialogProgress();
		// The event is fired in doInBackground and the outcome dialogs are shown in done(); the
		// last argument is the text the wait dialog shows.
		progress.startJob(new TimeConsumeJob() {
			@Override
			public Object doInBackground() {
				// 通过事件链转发插入空记录请求
				final Event event = new SimpleEvent(200000022, map, null, null);
				ChainServiceImpl.getInstance().getChain().fireEvent(event);

				return map;
			}

			@Override
			public void done() {
				if (null != progress.get() && progress.get() instanceof Map) {
					// A missing "result" entry is reported as an unknown failure.
					if (null == map.get("result")) {
						JOptionPane.showMessageDialog(DBInsertEmptyRecordPanel.this, "操作失败，出现未知错误", "错误",
								JOptionPane.ERROR_MESSAGE);
						return;
					}

					// A present "result" must be a Boolean; "message" is shown only on failure,
					// and a null message is printed as "null".
					boolean result = (Boolean) map.get("result");
					String message = (String) map.get("message");
					if (result) {
						JOptionPane.showMessageDialog(DBInsertEmptyRecordPanel.this, "操作成功。", "错误",
								JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(DBInsertEmptyRecordPanel.this, "操作失败:" + message, "错误",
								JOptionPane.ERROR_MESSAGE);
					}
				}

			}
		}, "正在进行插入空记录操作...");
	}

	@Override
	public boolean perform(int nResourceID) {
		switch (nResourceID) {
		// OK
		case 2:
			doOk();
			break;

		// Close
		case 16:
			return true;

		default:
			break;
		}
		return false;
	}

	public void showAsDialog() {
		// Button mask 18 is OK (2) plus Close (16), the same ids perform receives. The OK button
		// is relabelled after creation, and setVisible comes after sizing and centring.
		final JEzDialog dialog = new JEzDialog(UIManager.getInstance().getFrame(), // Frame
				this, // panel
				this, // callback
				18, // button: OK | Close
				"插入空记录数据"); // title
		dialog.getButtonInstance(2).setText("执行");
		dialog.setSize(new Dimension(480, 250));
		dialog.centerDialog();
		dialog.setVisible(true);
	}
}
