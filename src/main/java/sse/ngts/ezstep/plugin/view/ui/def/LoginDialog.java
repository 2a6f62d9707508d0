/*
 * Builds a login panel for one PBU: it shows the PBU's member and trader ids and its broker
 * database settings read-only, and takes the operator password and database password as input. The
 * constructor lays out the form, then copies values from the PBU; showAsDialog wraps the panel in
 * a dialog once and reuses it. When button 2 is confirmed, doOk checks the operator password,
 * writes both passwords back into the PBU's config, and processLogon fires a start-request event
 * carrying that same PBU object on the shared chain service.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.util.CommonUtil;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.text.SimpleDocument;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;

/**
 * 登录窗体
 */
public class LoginDialog
extends JPanel
implements JEzDialogInterface {
	private static final long serialVersionUID = -5222356613269656888L;

	/**
	 * 构造函数
	 */
	public LoginDialog(PBU pbu) {
		this.pbu = pbu;

		// The layout must exist before transferData fills the fields, since both work on the same
		// field instances.
		jbInit();
		transferData(pbu);
	}
	/**
	 * Dialog callback: only resource 2, the button relabelled in showAsDialog, does work, and its
	 * result is whatever doOk returns; any other id returns true at once.
	 */
	public boolean perform(int nResourceID) {
		switch (nResourceID) {
		case 2:	// OK按钮
			return doOk();

		default:
			return true;
		}
	}
	public void showAsDialog() {
		// The dialog is built only on the first call, so later calls just move focus to the
		// operator password and show the same dialog again, keeping whatever was typed before.
		if (dialog == null) {
			dialog = new JEzDialog(UIManager.getInstance().getFrame(), this, this, 10, "登录");
			dialog.getButtonInstance(2).setText("启动(S)");
			dialog.getButtonInstance(2).setMnemonic(KeyEvent.VK_S);
			dialog.setSize(new Dimension(300,320));
			dialog.centerDialog();
		}

		jTextFieldOperPw.requestFocus();
		dialog.setVisible(true);
	}

	/**
	 * 画面初始化
	 */
	private void jbInit() {

		// 交易员口令
		SimpleDocument pwDoc = new SimpleDocument();
		// The document caps typing at 8 characters; doOk still checks the byte length, because one
		// character can encode to more than one byte.
		pwDoc.setMaxLength(8);
		jTextFieldOperPw.setDocument(pwDoc);

		// 数据库口令
		SimpleDocument dbPwDoc = new SimpleDocument();
		dbPwDoc.setMaxLength(64);
		jTextFieldDBPw.setDocument(dbPwDoc);

		// PBU Label
		JLabel jLabelPbu = new JLabel();
		jLabelPbu.setText("PBU\uff1a");

		// 交易员代码Label
		JLabel jLabelOperCode = new JLabel();
		jLabelOperCode.setText("\u4ea4\u6613\u5458\u4ee3\u7801\uff1a");

		// 交易员口令Label
		JLabel jLabelOperPw = new JLabel();
		jLabelOperPw.setText("\u4ea4\u6613\u5458\u53e3\u4ee4\uff1a");

		// JDBC URL Label
		JLabel jLabelDatabase = new JLabel();
		jLabelDatabase.setText("JDBC URL\uff1a");

		// 数据库用户Label
		JLabel jLabelDBUser = new JLabel();
		jLabelDBUser.setText("\u6570\u636e\u5e93\u7528\u6237\uff1a");

		// 数据库口令Label
		JLabel jLabelDBPw = new JLabel();
		jLabelDBPw.setText("\u6570\u636e\u5e93\u53e3\u4ee4\uff1a");

		// PBU
		jTextFieldPbu.setEditable(false);
		// 交易员代码
		jTextFieldUser.setEditable(false);

		// JDBC URL
		jTextFieldDatabase.setEditable(false);
		// 数据库用户
		jTextFieldDBUser.setEditable(false);

		// PBU
		JPanel jPanelOper = new JPanel();
		jPanelOper.setLayout(new GridBagLayout());
		// Each row puts a right-aligned label in column 0 with weight 0 and its field in column 1
		// with weight 1, so only the fields stretch when the dialog widens.
		jPanelOper.add(jLabelPbu, new GridBagConstraints(0, 0, 1, 1, 0, 0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		jPanelOper.add(jTextFieldPbu, new GridBagConstraints(1, 0, 1, 1, 1, 0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

		// 交易员代码
		jPanelOper.add(jLabelOperCode, new GridBagConstraints(0, 1, 1, 1, 0, 0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		jPanelOper.add(jTextFieldUser, new GridBagConstraints(1, 1, 1, 1, 1, 0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

		// 交易员口令
		jPanelOper.add(jLabelOperPw, new GridBagConstraints(0, 2, 1, 1, 0, 0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		jPanelOper.add(jTextFieldOperPw, new GridBagConstraints(1, 2, 1, 1, 1, 0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

		// 数据库
		JPanel jPanelDB = new JPanel();
		jPanelDB.setLayout(new GridBagLayout());

		// JDBC URL
		jPanelDB.add(jLabelDatabase, new GridBagConstraints(0, 0, 1, 1, 0, 0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		jPanelDB.add(jTextFieldDatabase, new GridBagConstraints(1, 0, 1, 1, 1, 0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

		// 数据库用户
		jPanelDB.add(jLabelDBUser, new GridBagConstraints(0, 1, 1, 1, 0, 0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		jPanelDB.add(jTextFieldDBUser, new GridBagConstraints(1, 1, 1, 1, 1, 0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

		// 数据库口令
		jPanelDB.add(jLabelDBPw, new GridBagConstraints(0, 2, 1, 1, 0, 0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		jPanelDB.add(jTextFieldDBPw, new GridBagConstraints(1, 2, 1, 1, 1, 0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

		// 布局
		setLayout(new GridBagLayout());
		// Both titled panels get weight 1 in both directions, so they share any extra height
		// evenly.
		add(jPanelOper, new GridBagConstraints(0, 1, 1, 1, 1, 1
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(jPanelDB, new GridBagConstraints(0, 2, 1, 1, 1, 1
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		TitledBorder tborderOper = new TitledBorder("\u4ea4\u6613\u5458");
		jPanelOper.setBorder(tborderOper);
		TitledBorder tborderDB = new TitledBorder("\u6570\u636e\u5e93");
		jPanelDB.setBorder(tborderDB);

		// 按键监听
		KeyListener klPwd = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter in the operator password only moves focus to the database password when
				// something has been typed; an empty field keeps focus.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// 密码为空的场合不处理
					if (jTextFieldOperPw.getText().length() == 0)
						return;

					jTextFieldDBPw.grabFocus();
				}
			}
		};

		KeyListener klDbPwd = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Reads the dialog field, which is set by showAsDialog; Enter clicks button 2
					// just as the mouse would.
					dialog.getButtonInstance(2).doClick();
					// Clearing the key code keeps listeners that see this same event later from
					// treating it as Enter again.
					e.setKeyCode(KeyEvent.VK_UNDEFINED);
				}
			}
		};
		jTextFieldOperPw.addKeyListener(klPwd);
		jTextFieldDBPw.addKeyListener(klDbPwd);
	}

	/**
	 * 显示数据
	 */
	private void transferData(PBU pbu) {
		this.pbu = pbu;

		// Null ids become empty text, so the read-only fields never hold null.
		jTextFieldPbu.setText(CommonUtil.convertNullToEmpty(pbu.getMemberId()));
		jTextFieldUser.setText(CommonUtil.convertNullToEmpty(pbu.getTraderId()));

		if(pbu.getPbuConfig().getBrokerConn() != null){	// broker数据源配置
			// Only a BrokerDbConn fills the database fields; with any other connection type, or
			// none, they stay empty.
			if(pbu.getPbuConfig().getBrokerConn() instanceof BrokerDbConn){	// 读取数据库连接信息
				BrokerDbConn db = (BrokerDbConn)pbu.getPbuConfig().getBrokerConn();

				jTextFieldDatabase.setText(CommonUtil.convertNullToEmpty(db.getJdbcUrl()));	
				// The tooltip repeats the full value, since a long URL or user name can be cut off
				// in the narrow field.
				jTextFieldDatabase.setToolTipText(jTextFieldDatabase.getText());
				jTextFieldDBUser.setText(CommonUtil.convertNullToEmpty(db.getUsername()));
				jTextFieldDBUser.setToolTipText(jTextFieldDBUser.getText());
				jTextFieldDBPw.setText(db.getPassword());
			}
		}

		jTextFieldOperPw.setText(pbu.getPbuConfig().getPassword());
	}

	/**
	 * 按下OK按钮的处理
	 */
	public boolean doOk() {
		// 交易员口令
		byte[] bPwd = jTextFieldOperPw.getText().getBytes();
		// getBytes uses the platform default charset, so the limit counts bytes: eight ASCII
		// characters give 8 bytes and pass, but three characters of 3 bytes each give 9 and are
		// rejected.
		if (bPwd.length == 0) {
			JOptionPane.showMessageDialog(LoginDialog.this, "\u4ea4\u6613\u5458\u53e3\u4ee4\u4e0d\u80fd\u4e3a\u7a7a\u3002");
			jTextFieldOperPw.grabFocus();
			return false;
		}
		if (bPwd.length > 8) {
			JOptionPane.showMessageDialog(LoginDialog.this, "\u4ea4\u6613\u5458\u53e3\u4ee4\u6700\u957f\u4e3a8\u5b57\u8282\u3002");
			jTextFieldOperPw.grabFocus();
			return false;
		}

		// The password is written into the PBU's config before the event fires, so handlers of
		// that event read the value just entered.
		pbu.getPbuConfig().setPassword(jTextFieldOperPw.getText());
		// The database password is written for any non-null broker connection, even one that is
		// not a BrokerDbConn, whose field transferData never filled.
		if (pbu.getPbuConfig().getBrokerConn() != null) {
			pbu.getPbuConfig().getBrokerConn().setPassword(jTextFieldDBPw.getText());
		}
		
		processLogon(pbu);
		return true;
	}
	
	/**
	 * 执行登录处理
	 */
	public void processLogon(PBU pbu){

		// Handlers get the PBU under "pbu", the mode "NORMAL" under "operationType", and this
		// panel under "trigger".
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pbu", pbu);
		map.put("operationType", "NORMAL");
		map.put("trigger", this);
		// PBU启动请求事件
		Event event = new SimpleEvent(200000001, map, pbu.getName(), null);

		// The event goes to the chain held by the ChainServiceImpl singleton, not to any listener
		// owned by this panel.
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
	}
	/**
	 * Null until the first showAsDialog call, which is the only place it is created.
	 */
	private JEzDialog dialog;

	// 画面构成
	private JTextField jTextFieldPbu = new JTextField(); 						// PBU
	private JTextField jTextFieldUser = new JTextField(); 						// 交易员代码
	/**
	 * Declared as JTextField but built as JPasswordField, so input is masked while getText still
	 * returns the plain text.
	 */
	private JTextField jTextFieldOperPw = new JPasswordField(); 				// 交易员口令
	private JTextField jTextFieldDatabase = new JTextField(); 					// 数据库
	private JTextField jTextFieldDBUser = new JTextField(); 					// 数据库用户
	private JTextField jTextFieldDBPw = new JPasswordField(); 					// 数据库口令

	/**
	 * The same PBU object passed to the constructor; doOk changes its config in place rather than
	 * working on a copy.
	 */
	private PBU pbu;
}
