/*
 * Keeps a buffer of log objects, newest first, capped at the configured event show size. A
 * filtered copy of that buffer is shown in a LogTablePanel. Each incoming log goes through
 * printLog(LogObject), which stores it and shows it only if it passes the current error-only
 * checkbox and the PBU combo selection. Changing either control calls filterData, which clears the
 * table and replays the whole buffer under the new settings. The combo's items come from
 * replaceAllPbu, and a separate label shows free notice text.
 */
package sse.ngts.ezstep.plugin.view.ui.def.console;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.view.ui.swing.combobox.JEzComboBox;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;

/**
 * 各类信息面板。
 *
 */
public class LogPanel extends JEzPanel {

	/** serial version id */
	private static final long serialVersionUID = -5757867454736927048L;

	/** 未指定交易单元 */
	public static final String ALL_PBU = "所有PBU";

	/** 公告 */
	private JLabel jLabelGuideLineDetail = new JLabel();

	/** 只显示异常类消息的复选框 */
	private JCheckBox jCbxOnlyErrorInfo;

	/** 交易单元选择的下拉框 */
	private JEzComboBox jComboBoxPBU;

	/** 核心日志事件的显示表格 */
	private LogTablePanel logTable;

	/** 最新消息列表 */
	private List<LogObject> messages = new ArrayList<>();

	/**
	 * 构造函数
	 */
	public LogPanel() {
		this.initComponents();
	}

	/**
	 * 初始化组件
	 */
	private void initComponents() {
		JPanel north = this.constructNorthPanel();
		logTable = new LogTablePanel();

		this.setLayout(new BorderLayout());
		this.add(north, BorderLayout.NORTH);
		this.add(logTable, BorderLayout.CENTER);
	}

	/**
	 * 构建北面的输入面板。
	 *
	 * @return 北面的输入面板
	 */
	private JPanel constructNorthPanel() {

		JLabel jLabelSysInfo = new JLabel("系统信息", JLabel.LEFT);

		jCbxOnlyErrorInfo = new JCheckBox("仅显示错误类消息");
		jCbxOnlyErrorInfo.setSelected(false);
		jCbxOnlyErrorInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A selected checkbox means viewAll is false, so INFO rows are hidden. The whole
				// buffer is replayed from scratch rather than patching the table.
				filterData(!jCbxOnlyErrorInfo.isSelected(), (String) jComboBoxPBU.getSelectedItem(),
						messages);
			}
		});

		jComboBoxPBU = new JEzComboBox();
		jComboBoxPBU.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Choosing another PBU rebuilds the table the same way, using the checkbox's
				// current state.
				filterData(!jCbxOnlyErrorInfo.isSelected(), (String) jComboBoxPBU.getSelectedItem(),
						messages);
			}
		});

		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 5));
		panel.add(jLabelSysInfo);
		panel.add(new JSeparator());
		panel.add(jCbxOnlyErrorInfo);
		panel.add(new JSeparator());
		panel.add(jComboBoxPBU);
		panel.add(jLabelGuideLineDetail);

		return panel;
	}

	/**
	 * 更新公告信息。
	 */
	public void updateNotice(String msg) {
		jLabelGuideLineDetail.setText(msg);
	}

	/**
	 * 取得公告信息。
	 */
	public String getNotice() {
		return jLabelGuideLineDetail.getText();
	}

	/**
	 * 打印日志。
	 */
	public void printLog(LogObject logObject) {
		if (null == logObject)
			return;

		// Both error types fire event 200001118 through the chain service before the log is
		// stored. This happens whatever the current filters are, so hidden errors still fire it.
		if (logObject.getType() == LogObject.Type.LOCAL_ERROR || logObject.getType() == LogObject.Type.HOST_ERROR) {
			Event event = new SimpleEvent(200001118, null, null, null);
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
		}
		// Inserting at index 0 keeps messages newest first, and one oldest entry is dropped once
		// the limit is exceeded. Example: with limit 3 and [c,b,a], adding d gives [d,c,b,a], then
		// [d,c,b].
		messages.add(0, logObject);
		if (messages.size() > EzStepConfig.getInstance().getEvtShowSize())
			messages.remove(messages.size() - 1);
		// The table applies the same limit itself in LogTablePanel.printLog, so the buffer and the
		// table trim in step.
		this.printLog(!jCbxOnlyErrorInfo.isSelected(), (String) jComboBoxPBU.getSelectedItem(), logObject);
	}

	public void printLog(String pbu, LogObject logObject) {
		if (null == logObject)
			return;

		String filter = null;
		// A null, empty or ALL_PBU value all mean no member filter.
		if (null == pbu || pbu.length() == 0 || pbu.equals(LogPanel.ALL_PBU)) {
			filter = LogPanel.ALL_PBU;
		} else
			filter = pbu;

		// The member id is matched by prefix: filter "A1" lets member "A12" through. This form
		// ignores the error-only checkbox and inserts at row 0 directly.
		if (logObject.getMemberId().startsWith(filter) || filter.equals(LogPanel.ALL_PBU))
			logTable.insertRow(0, logObject);
	}

	/**
	 * 打印日志。
	 */
	public void printLog(boolean viewAll, String pbu, LogObject logObject) {
		if (null == logObject)
			return;

		String filter = null;
		if (null == pbu || pbu.length() == 0 || pbu.equals(LogPanel.ALL_PBU)) {
			filter = LogPanel.ALL_PBU;
		} else
			filter = pbu;

		// A row is shown only if it is not INFO or viewAll is true, and its member id starts with
		// the filter or no filter is set. Example: with viewAll false, an INFO log is skipped
		// whatever its PBU.
		if ((viewAll || !(logObject.getType() == LogObject.Type.INFO))
				&& (logObject.getMemberId().startsWith(filter) || filter.equals(LogPanel.ALL_PBU)))
			logTable.printLog(logObject);
	}

	/**
	 * 根据选项过滤事件并打印。
	 *
	 * @param viewAll
	 *            为true时显示所有消息，为false时不显示INFO类消息。
	 * @param pbu
	 *            指定交易单元进行过滤，为LogPanel.ALL_PBU时不过滤。
	 * @param messages
	 *            保存待过滤打印的所有事件的集合。
	 */
	public void filterData(boolean viewAll, String pbu, List<LogObject> messages) {
		logTable.removeAllElement();
		if (null == messages)
			return;
		// Replays oldest first; each printLog inserts at row 0, so the table ends up newest first
		// like messages. The table is cleared before the null check, so a null list leaves it
		// empty.
		for (int i = messages.size() - 1; i >= 0; i--)
			this.printLog(viewAll, pbu, messages.get(i));
	}

	/**
	 * 设置交易单元下拉框内容。
	 */
	public void replaceAllPbu(List<PBU> list) {
		// When ValidityUtil rejects the list, the combo keeps its current items.
		if (!ValidityUtil.isValid(list))
			return;
		DefaultComboBoxModel dcbm = (DefaultComboBoxModel) jComboBoxPBU.getModel();
		dcbm.removeAllElements();
		// ALL_PBU always goes in first, so the unfiltered view stays selectable after a refresh.
		dcbm.addElement(LogPanel.ALL_PBU);
		for (PBU pbu : list) {
			dcbm.addElement(pbu.getMemberId());
		}
	}

}
