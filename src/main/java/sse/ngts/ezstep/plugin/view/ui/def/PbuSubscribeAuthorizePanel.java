/*
 * Maintains the list of PBUs authorized for one given PBU and shows it in a JEzDialog. The
 * constructor builds three parts: a table in the centre, add and delete buttons on the east, and a
 * hint label at the bottom. Add and delete change only the local table. Nothing is sent until
 * perform gets ID 4 and doSave fires an event with the owner PBU and the list as strings. loadData
 * and doSave work the same way: a background job fires an event carrying a map, and done reads the
 * "result" entry back from that same map.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.UIConstant;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.common.plugin.view.ui.swing.table.AbstractModelTablePanel;
import sse.ngts.common.plugin.view.ui.swing.thread.TimeConsumeJob;
import sse.ngts.common.plugin.view.ui.swing.thread.WaitDialogProgress;
import sse.ngts.ezstep.core.model.AuthorizedPbu;
import sse.ngts.ezstep.core.model.PBU;

/**   
 * @Description: 
 * 此面板是维护 PBU 授权收取执行报告的列表
 */

public class PbuSubscribeAuthorizePanel extends JEzPanel implements JEzDialogInterface {

  private static final long serialVersionUID = 3499247247328799076L;

  /**
   * The owner PBU. It is used in titles and as the "pbu" entry of both request maps. A null value
   * fails when consturctCentrePanel calls getName.
   */
  private PBU pbu;

  /**
   * Holds the user's local edits and is the only source for doSave.
   */
  private AuthorizedPbuTablePanel authorizedPbuTable;

  public PbuSubscribeAuthorizePanel(PBU pbu){
    this.pbu = pbu;
    initComponent();
  }

  /**
   * 
   * Method initComponent.
   */
  private void initComponent() {
    this.setLayout(new BorderLayout());
    // The centre panel is built first because it creates authorizedPbuTable, which the button
    // listeners use when pressed.
    JPanel centerPanel = consturctCentrePanel();
    JPanel eastPanel = constructEastPanel();
    JPanel southPanel = consturctSouthPanel();
    this.add(centerPanel, BorderLayout.CENTER);
    this.add(eastPanel, BorderLayout.EAST);
    this.add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * 
   * Method consturctCentrePanel.
   * 
   * @return JPanel
   */
  private JPanel consturctCentrePanel() {

    JPanel pane = new JPanel();
    pane.setBorder(BorderFactory.createTitledBorder(this.pbu.getName() + "授权列表:"));
    authorizedPbuTable = new AuthorizedPbuTablePanel();
    authorizedPbuTable.initTable();

    pane.setLayout(new BorderLayout());
    pane.add(authorizedPbuTable, BorderLayout.CENTER);
    return pane;
  }

  /**
   * 
   * Method constructEastPanel.
   * 
   * @return JPanel
   */
  private JPanel constructEastPanel() {
    JPanel pane = new JPanel();
    pane.setLayout(new GridBagLayout());

    JButton addBtn = new JButton("增加", UIConstant.ICON_BUTTON_ADD);
    addBtn.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Cancelling the input box returns null, and ValidityUtil.isValid decides whether the
        // input goes on.
        String pbu = JOptionPane.showInputDialog(
            PbuSubscribeAuthorizePanel.this, "请输入要新增的5位PBU号", "新增",
            JOptionPane.INFORMATION_MESSAGE);
        if (!ValidityUtil.isValid(pbu)) {
          return;
        }
        // Only the length of the trimmed text is checked, so "  12345 " is stored as "12345" and
        // "1234" is rejected. Rows already in the table are not searched before the new row is
        // added.
        if (5 != pbu.trim().length()) {
          JOptionPane.showMessageDialog(PbuSubscribeAuthorizePanel.this,
              "PBU的长度必须为[5]位", "错误", JOptionPane.ERROR_MESSAGE);
          return;
        }
        AuthorizedPbu pbuObject = new AuthorizedPbu();
        pbuObject.setPbu(pbu.trim());
        authorizedPbuTable.addRow(pbuObject);
      }
    });

    JButton deleteBtn = new JButton("删除", UIConstant.ICON_BUTTON_DELETE);
    deleteBtn.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        if (!ValidityUtil.isValid(authorizedPbuTable.getSelectRowsModels())) {
          return;
        }

        // Builds the text shown in the confirm prompt: selected "A" and "B" give "A, B".
        String operNameList = "";
        for(AuthorizedPbu pbu: authorizedPbuTable.getSelectRowsModels()){
          if("".equals(operNameList)){
            operNameList = operNameList + pbu.getPbu();
          }else{
            operNameList = operNameList + ", " + pbu.getPbu();
          }
        }

        if (operNameList == "") {
          return;
        }

        int result = JOptionPane.showConfirmDialog(UIManager.getInstance()
            .getFrame(), "确认要取消以下的PBU授权吗？" + "\n" + operNameList, "确认",
            JOptionPane.YES_NO_OPTION);
        // 0 is JOptionPane.YES_OPTION, so No or closing the prompt cancels.
        if (result != 0) {
          return;
        }

        // Removes the rows from the local table only; the server sees the change only after a
        // save.
        authorizedPbuTable.removeRow(authorizedPbuTable.getSelectRowsModels());
      }
    });

    // Add sits in row 0 and delete in row 1 of a single column.
    pane.add(addBtn, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.BASELINE, GridBagConstraints.NONE, new Insets(0, 5,
            10, 5), 0, 0));
    pane.add(deleteBtn, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.BASELINE, GridBagConstraints.NONE, new Insets(0, 5,
            10, 5), 0, 0));
    return pane;
  }

  /**
   * 
   * Method consturctSouthPanel.
   * 
   * @return JPanel
   */
  private JPanel consturctSouthPanel() {
    JPanel pane = new JEzPanel(new BorderLayout());
    JLabel label = new JLabel(
        "<html><font color='blue'>&nbsp;*&nbsp;本页面用来维护，PBU授权收取执行报告的PBU列表</font></html>");
    label.setPreferredSize(new Dimension(150, 30));
    pane.add(label, BorderLayout.CENTER);
    return pane;
  }

  private void doSave() {
    List<AuthorizedPbu> authorizedPbus = authorizedPbuTable.getAllRowsModels();
    // An empty list only shows a warning. The method then goes on to the confirmation, so an empty
    // list can still be saved.
    if (!ValidityUtil.isValid(authorizedPbus)) {
      JOptionPane.showMessageDialog(this, "列表为空，将不向任何PBU授权。", "错误", JOptionPane.WARNING_MESSAGE);
    }
    int result = JOptionPane.showConfirmDialog(
        UIManager.getInstance().getFrame(), "确认要保存PBU授权列表吗？", "确认", JOptionPane.YES_NO_OPTION);
    if (result != 0) {
      return;
    }

    final Map<String, Object> map = new HashMap<String, Object>();
    map.put("pbu", pbu);
    // The PBUs are sent as strings made by AuthorizedPbu.toStringList, not as model objects.
    map.put("authorizedPbus", AuthorizedPbu.toStringList(authorizedPbus));
    // This wait dialog has no owner. Its message is the second argument to startJob.
    final WaitDialogProgress progress = new WaitDialogProgress();
    progress.startJob(new TimeConsumeJob() {
      @Override
      public Object doInBackground(){
        Event event = new SimpleEvent(200000024, map, null, null);
        ChainServiceImpl.getInstance().getChain().fireEvent(event);
        // Returns the same map so done can check the job's value through progress.get(); the
        // outcome is read from its "result" entry.
        return map;
      }
      @Override
      public void done() {
        if (progress.get() == null || !(progress.get() instanceof Map)) {
          return;
        }

        // 没有返回结果
        if (map.get("result") == null){
          return;
        }
        if (!(map.get("result") instanceof Boolean)){
          JOptionPane.showMessageDialog(PbuSubscribeAuthorizePanel.this, "查询失败:"
              + map.get("result"), "错误", JOptionPane.ERROR_MESSAGE);
          return;
        }

        Boolean result = (Boolean) map.get("result");
        if (!result){
          JOptionPane.showMessageDialog(PbuSubscribeAuthorizePanel.this, "保存失败",
              "错误", JOptionPane.ERROR_MESSAGE);
          return;
        }
        JOptionPane.showMessageDialog(PbuSubscribeAuthorizePanel.this, "保存成功",
            "成功", JOptionPane.INFORMATION_MESSAGE);
      }
    }, "正在保存PBU授权列表...");
  }

  public void loadData(){
    final Map<String, Object> map = new HashMap<String, Object>();
    map.put("pbu", pbu);
    final WaitDialogProgress progress = new WaitDialogProgress();
    progress.startJob(new TimeConsumeJob() {
      @Override
      public Object doInBackground(){
        // The same map pattern is used with a different event ID. Here "result" must be a List of
        // strings.
        Event event = new SimpleEvent(200000023, map, null, null);
        ChainServiceImpl.getInstance().getChain().fireEvent(event);
        return map;
      }
      @Override
      public void done() {
        if (progress.get() == null || !(progress.get() instanceof Map)) {
          return;
        }

        // 没有返回结果
        if (map.get("result") == null){
          return;
        }

        if (!(map.get("result") instanceof List)){
          JOptionPane.showMessageDialog(PbuSubscribeAuthorizePanel.this, "查询失败:"
              + map.get("result"), "错误", JOptionPane.ERROR_MESSAGE);
          return;
        }

        @SuppressWarnings("unchecked")
        List<String> result = (List<String>) map.get("result");
        // The strings become AuthorizedPbu rows, and the table is cleared before they are added,
        // so a reload replaces the rows.
        List<AuthorizedPbu> pbus = AuthorizedPbu.toModelList(result);
        authorizedPbuTable.removeAllElement();
        authorizedPbuTable.addRows(pbus);
      }
    }, "正在读取PBU授权列表...");

  }

  @Override
  public boolean perform(int nResourceID) {
    // ID 4 starts the save job and returns false at once, whatever the outcome. ID 8 returns true,
    // and any other ID returns false.
    switch (nResourceID) {
    case 4: // 保存
      doSave();
      return false;
    case 8: // 取消
      return true;
    }
    return false;
  }

  @Override
  public void showAsDialog() {
    // A new dialog is built on every call, with the main frame as parent and this panel as content
    // and handler.
    JEzDialog dialog = new JEzDialog(UIManager.getInstance().getFrame(), this,
        this, 12, "PBU[" + pbu.getName() + "]执行报告授权");
    dialog.setSize(new Dimension(400, 300));
    dialog.centerDialog();
    // The load job starts before the dialog is shown.
    loadData();
    dialog.setVisible(true);
  }

  /**
   * A one-column table. The code, header and width arrays are matched by index, so column 0 is
   * bound to "pbu", headed "授权PBU" and 200 wide.
   */
  private static class AuthorizedPbuTablePanel extends AbstractModelTablePanel<AuthorizedPbu> {
    private static final long serialVersionUID = 2556386805730520613L;

    private String[] columnsCodes = { "pbu" };

    private String[] columnsNames = { "授权PBU" };

    private int[] columnWidths = { 200 };

    @Override
    protected String[] getColumnsNames() {
      return columnsNames;
    }

    @Override
    protected String[] getColumnsCodes() {
      return columnsCodes;
    }

    @Override
    protected int[] getColumnWidths() {
      return columnWidths;
    }
  }
}
