/*
 * Builds the daily-start database cleanup form: a combo box of targets ("ALL", "pubdata",
 * optionally "externalrefdata", then each configured PBU) and a database password field, or just a
 * message panel when no PBU is configured. showAsDialog wraps the panel in a dialog whose button
 * ids reach perform, and id 2 runs doOk. doOk validates the choice and password, turns them into a
 * target PBU list plus two table flags, asks for confirmation, then fires chain event 200000021 in
 * a background job. One HashMap carries the inputs into the event and the "result" and "message"
 * values back to done, which reports the outcome on screen.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.SwingCommon;
import sse.ngts.common.plugin.view.ui.swing.combobox.JEzComboBox;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.common.plugin.view.ui.swing.text.SimpleDocument;
import sse.ngts.common.plugin.view.ui.swing.thread.TimeConsumeJob;
import sse.ngts.common.plugin.view.ui.swing.thread.WaitDialogProgress;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;

/**
 * 「数据库日初清理」面板
 */
public class DBTruncatePanel extends JEzPanel
    implements JEzDialogInterface {

    private static final long serialVersionUID = -9108923431531465230L;

    /**
     * PBU下拉框
     */
    private JEzComboBox pbuText;

    /**
     * 数据库口令
     */
    private JPasswordField dbPasswordText;

    /**
     * 构造函数
     */
    public DBTruncatePanel() {
        // init runs inside the constructor, so pbuText and dbPasswordText are created, or left
        // null when no PBU exists, before the panel can be shown.
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // 设置布局
        setLayout(new BorderLayout());

        // 构造主面板
        JPanel centerPanel = consturctCentrePanel();

        // 构造按钮面板
        JPanel southPanel = consturctSouthPanel();

        // 添加到本面板内
        add(centerPanel, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * 构造主面板
     *
     * @return 面板
     */
    private JPanel consturctCentrePanel() {
        // The same PBU list is read again in doOk when "ALL" is chosen, so the combo items and the
        // "ALL" expansion both come from this manager.
        List<PBU> pbus = PbuConfigManager.getInstance().getPbus();

        // With a null or empty list the method returns only a message panel and both fields stay
        // null; doOk checks pbuText for that case.
        if (pbus != null && pbus.size() > 0) {
            JPanel pane = new JEzPanel(new GridBagLayout());
            pane.setBorder(BorderFactory.createTitledBorder("数据库日初清理"));

            JLabel pbuLabel = new JLabel("交易员:");
            pbuText = new JEzComboBox();

            // The placeholder is a String, so it gets past the type check in doOk and is rejected
            // only by the final else of the keyword match there.
            pbuText.addItem("-- 请选择 --");

            // Keyword entries are plain Strings that doOk trims and matches case-insensitively;
            // PBU objects follow them in the same combo box.
            pbuText.addItem("ALL");

            pbuText.addItem("pubdata");

            //- 如果配置了外部参考数据表，则添加externalrefdata选项
            if(ValidityUtil.isValid(PbuConfigManager.getInstance().getPubDataDbConnection().getExternalRefDataTable())){
                // Offered only when the pubdata connection names a non-empty external reference
                // data table.
                pbuText.addItem("externalrefdata");
            }

            // 获取PBU项
            for (PBU pbu : pbus) {
                pbuText.addItem(pbu);
            }

            JLabel pbuLabelDesc = new JLabel("(*请选择要进行数据库日初清理的交易员)");
            pbuLabelDesc.setForeground(Color.red);


            // 口令
            JLabel passwordLabel = new JLabel("数据库口令:");
            dbPasswordText = new JPasswordField();
            SimpleDocument pwDoc = new SimpleDocument();
            //- 密码长度不作限制
            dbPasswordText.setDocument(pwDoc);

            JLabel passwordLabelDesc = new JLabel("(*请输入数据库口令)");
            passwordLabelDesc.setForeground(Color.red);

            // Each row has three columns (label, input, red hint) with weights 0.1, 0.6 and 0.1,
            // so most extra width goes to the input column; row 0 is the target, row 1 the
            // password.
            pane.add(pbuLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.1, 0, GridBagConstraints.EAST,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
            pane.add(pbuText,
                new GridBagConstraints(1, 0, 1, 1, 0.6, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
            pane.add(pbuLabelDesc,
                new GridBagConstraints(2, 0, 1, 1, 0.1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

            pane.add(passwordLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.1, 0, GridBagConstraints.EAST,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
            pane.add(dbPasswordText,
                new GridBagConstraints(1, 1, 1, 1, 0.6, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
            pane.add(passwordLabelDesc,
                new GridBagConstraints(2, 1, 1, 1, 0.1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

            // Each selection change clears the password, so a password typed for one target is not
            // carried over to another; item events fire for both deselect and select, and clearing
            // twice does no harm.
            pbuText.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    dbPasswordText.setText("");
                }
            });
            return pane;
        }

        return SwingCommon.constructMessagePanel("没有找到对应的PBU信息");
    }

    /**
     * 构造按钮面板
     *
     * @return 面板
     */
    private JPanel consturctSouthPanel() {
        JPanel pane = new JEzPanel(new BorderLayout());

        JLabel label = new JLabel(
            "<html><font color='blue'>&nbsp;*&nbsp;请选择需要数据库日初清理的交易员并输入数据库口令.</font></html>");
        // The 30-pixel preferred height sets the hint row's height in the SOUTH slot; BorderLayout
        // stretches its width to the panel anyway.
        label.setPreferredSize(new Dimension(150, 30));

        pane.add(label, BorderLayout.CENTER);
        return pane;
    }

    /**
     * 确定
     */
    private void doOk() {
        // 没有PBU信息时只构造了提示面板，没有可清理的交易员
        if (pbuText == null) {
            return;
        }

        if (pbuText.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, "请选择要进行数据库日初清理的交易员", "错误", JOptionPane.ERROR_MESSAGE);

            pbuText.requestFocus();

            return;
        }

        // Items are only PBU objects or Strings, so this catches only an unexpected item type; the
        // placeholder String passes and is handled below.
        if (!(pbuText.getSelectedItem() instanceof PBU) && !(pbuText.getSelectedItem() instanceof String)) {
            JOptionPane.showMessageDialog(this, "请选择要进行数据库日初清理的交易员", "错误", JOptionPane.ERROR_MESSAGE);
            pbuText.requestFocus();
            return;
        }

        boolean isPubDataClear = false; //- 标记公共数据表是否清理
        boolean isExternalRefDataClear = false; //- 标记外部数据表是否清理

        //- 要清理的PBU
        List<PBU> targetPBUs = new ArrayList<PBU>();

        //- 操作的PBU列表
        String operNameList = "";

        String confimMsg = "";    //- 确认消息

        // Worked cases: "ALL" gives every configured PBU plus both flags; "pubdata" gives an empty
        // list and only isPubDataClear; "externalrefdata" gives only isExternalRefDataClear; "--
        // 请选择 --" matches nothing and shows the selection error.
        if (pbuText.getSelectedItem() instanceof String) {
            String pbuStr = ((String)pbuText.getSelectedItem()).trim();
            if ("ALL".equalsIgnoreCase(pbuStr)) {
                targetPBUs.addAll(PbuConfigManager.getInstance().getPbus());
                isPubDataClear = true;
                isExternalRefDataClear = true;  //- 对外部数据表也进行清理
            } else if ("pubdata".equalsIgnoreCase(pbuStr)) {
                isPubDataClear = true;
            } else if ("externalrefdata".equalsIgnoreCase(pbuStr)) {
                isExternalRefDataClear = true;
            } else {
                JOptionPane.showMessageDialog(this, "请选择要进行数据库日初清理的交易员", "错误", JOptionPane.ERROR_MESSAGE);

                pbuText.requestFocus();

                return;
            }
        } else {
            PBU pbu = (PBU)pbuText.getSelectedItem();
            targetPBUs.add(pbu);
        }

        // The password is checked after the target, so a bad selection is reported first and focus
        // goes to the combo box.
        if (!ValidityUtil.isValid(dbPasswordText.getPassword())) {
            JOptionPane.showMessageDialog(this, "请输入数据库口令", "错误", JOptionPane.ERROR_MESSAGE);

            dbPasswordText.requestFocus();

            return;
        }

        //- 获取PBU名称显示字符串
        for (PBU pbu : targetPBUs) {
            if (operNameList.isEmpty()) {
                operNameList += pbu.getName();
            } else {
                operNameList += ", " + pbu.getName();
            }
        }

        if (isPubDataClear) {
            confimMsg += "公共数据表【pubdata】" + "\n";
        }

        if (isExternalRefDataClear) {
            confimMsg += "外部参考数据表【externalrefdata】" + "\n";
        }

        // With no PBUs, e.g. "pubdata" alone, the question names only the tables; otherwise the
        // tables come first, then the traders in brackets.
        if (operNameList.isEmpty()) {
            if(confimMsg.isEmpty()) {
                return;
            }
            confimMsg = "确认对" + confimMsg + "进行数据库清理备份操作吗？";
        } else {
            confimMsg = "确认对" + confimMsg + "交易员【" + operNameList + "】" + "进行数据库清理备份操作吗？";
        }
        // 确认框
        int result = JOptionPane.showConfirmDialog(this, confimMsg, "确认", JOptionPane.YES_NO_OPTION);

        // 如果确认
        if (result != JOptionPane.YES_OPTION) {
            // Any answer other than Yes, including closing the confirm box, stops here and nothing
            // is sent.
            return;
        }

        // The char array from the field is turned into a String because the map hands every value
        // to the event as an Object.
        String password = new String(dbPasswordText.getPassword());

        final Map<String, Object> map = new HashMap<String, Object>();

        // The event receives "pbus", "password", "isPubDataClear" and "isExternalRefDataClear";
        // the list is empty when only tables were chosen.
        map.put("pbus", targetPBUs);
        map.put("password", password);

        //- 是否涉及到清理公共数据表
        map.put("isPubDataClear", isPubDataClear);

        //- 是否涉及到清理外部参考数据表
        map.put("isExternalRefDataClear", isExternalRefDataClear);

        final WaitDialogProgress progress = new WaitDialogProgress();

        // The job runs fireEvent in doInBackground while the wait dialog shows the given text;
        // done later reads the results from the same map.
        progress.startJob(new TimeConsumeJob() {
                @Override
                public Object doInBackground() {
                    // The map is the event payload and no single PBU name is passed, as the
                    // targets are listed in the map under "pbus".
                    Event event = new SimpleEvent(200000021, map, null, null);

                    ChainServiceImpl.getInstance().getChain().fireEvent(event);

                    return map;
                }

                @Override
                public void done() {
                    // done goes on only when the job's value is a Map, which doInBackground
                    // returns after fireEvent; any other value ends it silently.
                    if ((progress.get() == null) || !(progress.get() instanceof Map)) {
                        return;
                    }

                    // A missing "result" key means nothing was written back into the map, which is
                    // shown as an unknown error.
                    if (map.get("result") == null) {
                        JOptionPane.showMessageDialog(DBTruncatePanel.this, "操作失败，出现未知错误", "错误",
                            JOptionPane.ERROR_MESSAGE);

                        return;
                    }

                    // "result" is unboxed to a boolean; "message" is shown only on failure.
                    boolean result = (Boolean)map.get("result");
                    String message = (String)map.get("message");

                    if (result) {
                        JOptionPane.showMessageDialog(DBTruncatePanel.this, "数据库备份清理操作成功。清理前备份的数据位于EzTEP目录：./archive/", "成功",
                            JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(DBTruncatePanel.this, "操作失败:" + message, "错误",
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }, "正在进行数据库日初清理...");

    }

    @Override
    public boolean perform(int nResourceID) {
        // Id 2, the button relabelled "清理" in showAsDialog, runs doOk and returns false; id 16
        // returns true; every other id returns false.
        switch (nResourceID) {

            //按钮--确定
            case 2:
                doOk();
                return false;

            case 16:
                return true;

            default:
                return false;
        }
    }

    @Override
    public void showAsDialog() {
        // The panel is passed twice: as the dialog content and as the JEzDialogInterface whose
        // perform receives the button ids.
        JEzDialog dialog = new JEzDialog(UIManager.getInstance().getFrame(), this, this,
                18, "数据库日初清理");

        dialog.getButtonInstance(2).setText("清理");

        // The fixed 480x200 size is set before centerDialog, so centering uses the final size.
        dialog.setSize(new Dimension(480, 200));

        // 移到屏幕中间
        dialog.centerDialog();

        // 显示对话框
        dialog.setVisible(true);
    }
}
