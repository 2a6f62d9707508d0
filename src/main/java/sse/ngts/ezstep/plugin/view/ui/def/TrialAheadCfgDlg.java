/*
 * Edits the ATP trial-ahead value, in milliseconds, shown in one text field loaded from
 * EzStepConfig. When perform receives 2, doOk refuses the change while any PBU is in RUN status.
 * It then checks that the text is an integer from 0 to 200 and stores it with setAtpTrialAhead.
 * The dialog is created once by showAsDialog and reused. The Enter-key handler in the text field
 * clicks that dialog's button 2, so it depends on showAsDialog having run.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.common.plugin.view.ui.swing.text.SimpleDocument;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;

public class TrialAheadCfgDlg extends JEzPanel implements JEzDialogInterface {

    private static final long serialVersionUID = -2671138370632558548L;

    private JLabel jLabelTrialAhead = new JLabel();

    private JTextField jTextFieldTrialAhead = new JTextField();

    private JLabel jLabelUtil = new JLabel();

    private JLabel jLabelGuide = new JLabel();

    private JPanel jPanelCfg = new JPanel();

    /**
     * Stays null until the first showAsDialog call; later calls reuse it.
     */
    private JEzDialog dialog;

    public TrialAheadCfgDlg() {
        this.jbInit();
        this.transferData();
    }

    private void jbInit() {
        // 文本框
        SimpleDocument trialAheadDoc = new SimpleDocument();
        // Caps input at three characters, which is enough for the upper bound of 200 but also
        // allows entries like "-99" that validation later rejects.
        trialAheadDoc.setMaxLength(3);
        this.jTextFieldTrialAhead.setDocument(trialAheadDoc);
        // Pressing Enter in the field clicks the dialog's button 2, which routes through perform
        // to doOk. The dialog field must already be set by showAsDialog.
        this.jTextFieldTrialAhead.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n')
                    TrialAheadCfgDlg.this.dialog.getButtonInstance(2).doClick();
            }
        });

        this.jLabelTrialAhead.setText("ATP平台各交易时间段提前：");
        this.jLabelUtil.setText("毫秒(ms)尝试发单");
        this.jLabelGuide.setText("<html><font color='BLUE'>范围 [0,200]毫秒</font></html>");

        // 配置面板
        TitledBorder trialAheadBdr = new TitledBorder("");
        this.jPanelCfg.setBorder(trialAheadBdr);
        this.jPanelCfg.setLayout(new GridBagLayout());
        this.jPanelCfg.add(this.jLabelTrialAhead, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        this.jPanelCfg.add(this.jTextFieldTrialAhead, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        this.jPanelCfg.add(this.jLabelUtil, new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The guide label spans four columns on row 1, below the label, field and unit.
        this.jPanelCfg.add(this.jLabelGuide, new GridBagConstraints(0, 1, 4, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // 视图
        this.setLayout(new GridBagLayout());
        this.add(this.jPanelCfg, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * 确定.
     */
    public boolean doOk() {
        // 判断PBU上有无交易员正在运行
        List<PBU> pbus = PbuConfigManager.getInstance().getPbus();
        // A null PBU list skips the running check. The first PBU found in RUN status shows the
        // error and stops the save.
        if (pbus != null)
            for (PBU pbu : pbus)
                if (pbu.getStatus() == PBU.Status.RUN) {
                    JOptionPane.showConfirmDialog(this, "请在停止所有交易员之后再修改EzSTEP配置", "错误",
                                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
        String trialAheadStr = this.jTextFieldTrialAhead.getText();
        if (!validateTrialAhead(trialAheadStr)) {
            return false;
        }
        // parseInt cannot fail here, because validateTrialAhead has just accepted the same string.
        EzStepConfig.getInstance().setAtpTrialAhead(Integer.parseInt(trialAheadStr));

        return true;
    }

    /**
     * Out-of-range values are turned into a NumberFormatException so they share the single error
     * dialog with unparsable input. Examples: "150" passes; "250", "-1", "" and "1a" each show the
     * error and return false. A null string also ends in NumberFormatException.
     */
    public static boolean validateTrialAhead(String envNoStr) {
        try {
            int envNo = Integer.valueOf(envNoStr);
            if (envNo < 0 || envNo > 200) {
                throw new NumberFormatException();
            }
            return true;
        } catch (NumberFormatException nfe) {
            JOptionPane.showConfirmDialog(UIManager.getInstance().getFrame(), "提前量必须为正整数，范围[0,200]", "错误",
                            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private void transferData() {
        // Loads the stored value as a string, so the field shows the current setting each time the
        // panel is built.
        this.jTextFieldTrialAhead.setText(EzStepConfig.getInstance().getAtpTrialAheadStr());
    }

    /**
     * 
     * @see sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface#perform(int)
     */
    @Override
    public boolean perform(int nResourceID) {
        switch (nResourceID) {
        case 2:
            return this.doOk();
        default:
            return true;
        }
    }

    /**
     * 以对话框方式显示.
     */
    public void showAsDialog() {
        // Size and centring are applied only once, when the dialog is first created. The 10 is
        // passed through to JEzDialog as given.
        if (this.dialog == null) {
            this.dialog = new JEzDialog(UIManager.getInstance().getFrame(), this, this, 10,
                            EzStepConfig.getInstance().getAppTitle() + "配置提前发单");
            this.dialog.setSize(new Dimension(360, 180));
            this.dialog.centerDialog();
        }
        // Focus is requested before setVisible.
        this.jTextFieldTrialAhead.requestFocus();
        this.dialog.setVisible(true);
    }
}
