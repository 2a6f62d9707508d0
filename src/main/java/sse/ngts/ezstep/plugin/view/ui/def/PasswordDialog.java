/*
 * Lets a trader change their password from a small Swing panel shown inside a JEzDialog.
 * showAsDialog builds the dialog on first use and keeps it in the dialog field. transferData fills
 * the read-only PBU and trader fields and clears the three password fields. When the dialog calls
 * perform with ID 2, doOk reads the fields and validatePassword shows a message box for the first
 * rule that fails. If all rules pass, changePassword fires a chain event from a background job
 * behind a wait dialog, and that wait dialog is owned by the dialog field.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.SmplFocusTraversalPolicy;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.common.plugin.view.ui.swing.text.SimpleDocument;
import sse.ngts.common.plugin.view.ui.swing.thread.TimeConsumeJob;
import sse.ngts.common.plugin.view.ui.swing.thread.WaitDialogProgress;
import sse.ngts.ezstep.plugin.view.UIDataPool;

/**   
 * @Description: 
 * 修改密码对话框
 */
public class PasswordDialog extends JEzPanel implements JEzDialogInterface {

  private static final long serialVersionUID = -1987765827833353669L;

  /**
   * matches() must cover the whole string, so "ab12" passes and "ab-1" fails. An empty string also
   * passes here, so emptiness is checked later in validatePassword.
   */
  private static final Pattern VALID_PASSWORD_PATTERN = Pattern
      .compile("[0-9a-zA-Z]*");

  /** 定义修改密码组件 */
  private JPanel jMainPanel = new JPanel();
  private JLabel pbuLabel = new JLabel(); // PBU标签
  private JLabel jLabelOperCode = new JLabel(); // 交易员代码标签
  private JLabel jLabelOldPW = new JLabel(); // 原密码标签
  private JLabel jLabelNewPW = new JLabel(); // 新密码标签
  private JLabel jLabelPWConfirm = new JLabel(); // 密码确认标签
  private JTextField jTextFieldPBU = new JTextField(); // PBU文本框
  private JTextField jTextFieldOper = new JTextField(); // 交易员代码文本框
  private JTextField jTextFieldOldPass = new JPasswordField(); // 原密码文本框
  private JTextField jTextFieldNewPass = new JPasswordField(); // 新密码文本框
  private JTextField jTextFieldConfirmPass = new JPasswordField(); // 确认密码文本框

  /**
   * Created on the first showAsDialog call and reused after that. It is also the owner of the wait
   * dialog in changePassword, so it is null if the panel has never been shown.
   */
  private JEzDialog dialog;

  /**
   * 构造方法，初始化GUI
   */
  public PasswordDialog() {
    jbInit();
  }

  /**
   * 初始化GUI
   */
  private void jbInit() {
    // Each password field gets its own SimpleDocument capped at 8. One Swing document shared by
    // several fields would show the same text in all of them.
    SimpleDocument oldDoc = new SimpleDocument();
    oldDoc.setMaxLength(8);
    jTextFieldOldPass.setDocument(oldDoc);

    SimpleDocument newDoc = new SimpleDocument();
    newDoc.setMaxLength(8);
    jTextFieldNewPass.setDocument(newDoc);

    SimpleDocument confirmDoc = new SimpleDocument();
    confirmDoc.setMaxLength(8);
    jTextFieldConfirmPass.setDocument(confirmDoc);

    /** 设置组件标题 */
    pbuLabel.setText("PBU：");
    jLabelOperCode.setText("交易员代码：");
    jLabelOldPW.setText("原口令：");
    jLabelNewPW.setText("新口令：");
    jLabelPWConfirm.setText("口令确认：");
    // Both fields only display values; transferData fills them.
    jTextFieldPBU.setEditable(false);
    jTextFieldPBU.setText("");
    jTextFieldOper.setEditable(false);
    jTextFieldOper.setText("");
    jTextFieldOldPass.setText("");
    jTextFieldNewPass.setText("");
    jTextFieldConfirmPass.setText("");
    TitledBorder tborderOper = new TitledBorder("交易员");
    jMainPanel.setBorder(tborderOper);
    jMainPanel.setLayout(new GridBagLayout());

    /** 将各组件添加到主面板中 */
    jMainPanel.add(pbuLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(5, 5, 5, 0), 0, 0));
    jMainPanel.add(jTextFieldPBU, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
            5, 5), 0, 0));
    jMainPanel.add(jLabelOperCode, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0),
        0, 0));
    jMainPanel.add(jTextFieldOper, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
            5, 5), 0, 0));
    jMainPanel.add(jLabelOldPW, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0),
        0, 0));
    jMainPanel.add(jTextFieldOldPass, new GridBagConstraints(1, 2, 1, 1, 1.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
            5, 0, 5, 5), 0, 0));
    jMainPanel.add(jLabelNewPW, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0),
        0, 0));
    jMainPanel.add(jTextFieldNewPass, new GridBagConstraints(1, 3, 1, 1, 1.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
            5, 0, 5, 5), 0, 0));
    jMainPanel.add(jLabelPWConfirm, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0),
        0, 0));
    jMainPanel.add(jTextFieldConfirmPass, new GridBagConstraints(1, 4, 1, 1,
        1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(5, 0, 5, 5), 0, 0));

    // The titled inner panel has weights 1.0 and fill BOTH, so it takes all the space of this
    // panel.
    setLayout(new GridBagLayout());
    add(jMainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(5, 5, 5, 5), 0, 0));

    // Only the three password fields are added to the focus chain, in order old, new, confirm. The
    // read-only PBU and trader fields are left out.
    SmplFocusTraversalPolicy simplePolicy = new SmplFocusTraversalPolicy();
    simplePolicy.addComponentToFocusChain(jTextFieldOldPass);
    simplePolicy.addComponentToFocusChain(jTextFieldNewPass);
    simplePolicy.addComponentToFocusChain(jTextFieldConfirmPass);
    setFocusTraversalPolicy(simplePolicy);
  }

  /**
   * Call this before showing the dialog, because doOk builds the account name from these two
   * fields. Clearing the password fields removes text left from an earlier use of the reused
   * dialog.
   */
  public void transferData(String pbu, String traderId) {
    jTextFieldPBU.setText(pbu);
    jTextFieldOper.setText(traderId);
    jTextFieldOldPass.setText("");
    jTextFieldNewPass.setText("");
    jTextFieldConfirmPass.setText("");
  }

  /**
   * Only ID 2 runs doOk, and its result is false when validation fails. Any other ID returns true
   * without doing anything.
   */
  public boolean perform(int nResourceID) {
    switch (nResourceID) {
    case 2: // 确认按钮
      return doOk();

    default:
      break;
    }

    return true;
  }

  /**
   * 确认按钮处理
   */
  private boolean doOk() {
    String oldPass = jTextFieldOldPass.getText();
    String newPass = jTextFieldNewPass.getText();
    String confirmPass = jTextFieldConfirmPass.getText();

    if (!validatePassword(oldPass, newPass, confirmPass)) {
      return false;
    }

    // The account name is the PBU text followed directly by the trader code, with no separator:
    // "12345" and "T001" give "12345T001". doOk returns true as soon as the job is started, not
    // when the change has finished.
    changePassword(jTextFieldPBU.getText() + jTextFieldOper.getText(), oldPass,
        newPass);

    return true;
  }

  /**
   * Method changePassword.
   * 
   * @param name
   *            String
   * @param oldPass
   *            String
   * @param newPass
   *            String
   */
  private void changePassword(final String name, final String oldPass,
      final String newPass) {

    // The event payload has two entries, keyed "oldPwd" and "newPwd".
    final Map<String, String> map = new HashMap<String, String>();
    map.put("oldPwd", oldPass);
    map.put("newPwd", newPass);

    // 等待子对话框
    final WaitDialogProgress progress = new WaitDialogProgress(dialog, "信息",
        "正在连接主机修改密码，请稍候...");
    // doInBackground fires the event off the event thread. done is empty, so nothing here reports
    // the outcome.
    progress.startJob(new TimeConsumeJob() {

      @Override
      public Object doInBackground() {
        // The account name goes to the event as its third argument, beside the map.
        final Event event = new SimpleEvent(200001104, map, name, null);
        ChainServiceImpl.getInstance().getChain().fireEvent(event);
        return null;
      }

      @Override
      public void done() {
      }

    });
  }

  /**
   * Method validatePassword.
   * 
   * @param oldPass
   *            String
   * @param newPass
   *            String
   * @param confirmPass
   *            String
   * @return boolean
   */
  private boolean validatePassword(String oldPass, String newPass,
      String confirmPass) {
    // Checks run in order, and the first failure shows its message and returns false. For example,
    // new "abc" with confirm "abd" stops here, and no later rule is checked.
    if (!newPass.equals(confirmPass)) {
      JOptionPane.showMessageDialog(this, "请确保新口令和口令确认一致");
      return false;
    }

    if (!VALID_PASSWORD_PATTERN.matcher(newPass).matches()) {
      JOptionPane.showMessageDialog(this, "新口令只能是字母或数字");
      return false;
    }

    // This runs before the empty checks. With all three fields empty, new equals confirm, ""
    // matches the pattern, and new equals old, so the user sees the "no need to change" message,
    // not "cannot be empty".
    if (newPass.equals(oldPass)) {
      JOptionPane.showMessageDialog(this, "新口令和原口令一致,无需修改");
      return false;
    }

    // getBytes uses the platform default charset. The new password already matched the ASCII
    // pattern, so its byte count equals its length. The old password is not pattern-checked, so a
    // non-ASCII character can count as more than one byte.
    byte[] bOldPasswd = oldPass.getBytes(); // 密码明文
    byte[] bNewPasswd = newPass.getBytes(); // 密码明文

    if (bOldPasswd.length == 0) {
      JOptionPane.showMessageDialog(this, "原口令不能为空");
      return false;
    }

    if (bNewPasswd.length == 0) {
      JOptionPane.showMessageDialog(this, "新口令不能为空");
      return false;
    }

    // The limits are counted in bytes, while the documents cap the fields at 8 characters.
    if (bOldPasswd.length > 8) {
      JOptionPane.showMessageDialog(this, "原口令最长为8字节");
      return false;
    }

    if (bNewPasswd.length > 8) {
      JOptionPane.showMessageDialog(this, "新口令最长为8字节");
      return false;
    }

    // Needs the GTS object from UIDataPool to exist and report ready; only after that is the
    // market-closed state checked.
    if (null == UIDataPool.getInstance().getGts() || false == UIDataPool.getInstance().getGts().isGTSReady()) {
      JOptionPane.showMessageDialog(this, "必须先登录获得交易时间表");
      return false;
    }

    if (UIDataPool.getInstance().getGts().isMarketClosed()) {
      JOptionPane.showMessageDialog(this, "闭市后不能修改口令");
      return false;
    }

    return true;
  }

  /**
   * Method showAsDialog.
   */
  public void showAsDialog() {
    // 密码对话框
    if (dialog == null) {
      // The main frame is the parent, and this panel is both the content and the action handler.
      dialog = new JEzDialog(UIManager.getInstance().getFrame(), this, this,
          10, "修改密码");
      dialog.setSize(new Dimension(280, 280));
      dialog.centerDialog();
    }

    // Focus is requested on the old password field each time the dialog is shown.
    jTextFieldOldPass.requestFocus();

    dialog.setVisible(true);
  }
}
