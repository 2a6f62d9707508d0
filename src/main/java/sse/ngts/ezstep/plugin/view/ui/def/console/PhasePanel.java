/*
 * Shows a clock, a trading phase label and a read-only list of phase start–end times, all stacked
 * in one GridBag column. updClock refreshes the clock text with TimeUtils. updateGTS reads the
 * trading system object from UIDataPool, rewrites the phase ranges, changes the clock caption and
 * colours the phase description. Until updateGTS finds a non-null object, the caption keeps its
 * first text and the phase fields stay empty.
 */
package sse.ngts.ezstep.plugin.view.ui.def.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.ezstep.plugin.view.UIDataPool;

/**
 * 系统时间和交易时间段的面板。
 *
 */
public class PhasePanel extends JEzPanel {

    /** serial version id */
    private static final long serialVersionUID = -4452422483133838471L;

    /** 日期格式 */
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** 系统时间标识。 */
    private JLabel lblTime;

    /** 交易阶段标识。 */
    private JLabel lblTrdPhase;

    /** 各交易阶段起止时间。 */
    private JTextArea jTextAreaTradingPhase;

    /** 时间描述 */
    JLabel jLabelCurrTime = new JLabel();

    /**
     * 构造函数
     */
    public PhasePanel() {
        this.init();
    }

    /**
     * 初始化。
     */
    private void init() {

        this.setLayout(new BorderLayout());
        this.add(this.constructTimePanel(), BorderLayout.CENTER);
    }

    /**
     * 构建时间面板。
     */
    private JPanel constructTimePanel() {

        Font tFont = new Font("Dialog", Font.BOLD, 14);

        // This is the first caption; updateGTS replaces it once trading system data exists.
        jLabelCurrTime.setText("本地时间：");
        lblTime = new JLabel();
        lblTime.setFont(tFont);
        // The label shows the time at construction until the first updClock call.
        lblTime.setText(new SimpleDateFormat(DATETIME_PATTERN).format(new Date()));

        JLabel jLabelHstStatus = new JLabel();
        jLabelHstStatus.setText("交易主机状态：");

        lblTrdPhase = new JLabel();
        lblTrdPhase.setText("");
        lblTrdPhase.setFont(tFont);

        JLabel jLabelTrdPhase = new JLabel();
        jLabelTrdPhase.setText("交易时间段：");

        jTextAreaTradingPhase = new JTextArea();
        jTextAreaTradingPhase.setEditable(false);
        // Matching the panel background makes the read-only text area look like a plain label.
        jTextAreaTradingPhase.setBackground(this.getBackground());
        jTextAreaTradingPhase.setText("");

        JPanel timePanel = new JPanel();
        timePanel.setLayout(new GridBagLayout());
        // Rows 0 to 5 alternate caption and value. Value rows use a 15-pixel left inset so they
        // sit indented under their captions.
        timePanel.add(this.jLabelCurrTime, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        timePanel.add(lblTime, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));
        timePanel.add(jLabelHstStatus, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        timePanel.add(this.lblTrdPhase, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));
        timePanel.add(jLabelTrdPhase, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        timePanel.add(jTextAreaTradingPhase, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));

        return timePanel;
    }

    /**
     * 刷新交易系统属性。
     */
    public void updateGTS() {

        // Without trading system data nothing changes, including the caption.
        if (UIDataPool.getInstance().getGts() == null)
            return;

        int[] phasestart = UIDataPool.getInstance().getGts().getPhaseStart();
        int[] phaseend = UIDataPool.getInstance().getGts().getPhaseEnd();

        // Start and end times pair by index, one line per phase, in the form "HH:mm:ss --
        // HH:mm:ss".
        if (phasestart != null && phaseend != null) {

            StringBuffer buf = new StringBuffer();
            // The loop length comes from phasestart; a phase whose time fails to parse is left out
            // with no line.
            for (int i = 0; i < phasestart.length; i++) {
                try {
                    buf.append(TimeUtils.getGTSTimeStr(phasestart[i], "HH:mm:ss") + " -- "
                            + TimeUtils.getGTSTimeStr(phaseend[i], "HH:mm:ss") + "\n");
                } catch (ParseException e) {
                    // ignore this exception
                }
            }
            // The text is replaced only when both arrays exist; otherwise the earlier ranges stay
            // shown.
            jTextAreaTradingPhase.setText(buf.toString());
        }

        jLabelCurrTime.setText("交易系统时间：");

        String phaseDesc = UIDataPool.getInstance().getGts().getTradingPhaseDesc();
        lblTrdPhase.setText(phaseDesc);
        // The first three matched descriptions turn the label red and the fourth turns it blue;
        // any other text keeps the colour set last.
        if ("开市前".equals(phaseDesc)) {
            lblTrdPhase.setForeground(Color.RED);
        } else if ("休市".equals(phaseDesc)) {
            lblTrdPhase.setForeground(Color.RED);
        } else if ("闭市".equals(phaseDesc)) {
            lblTrdPhase.setForeground(Color.RED);
        } else if ("开市".equals(phaseDesc)) {
            lblTrdPhase.setForeground(Color.BLUE);
        }
    }

    /**
     * 更新时钟显示。
     */
    public void updClock() {
        // The caller sets how often this runs. Each call uses the same pattern as the initial
        // text.
        lblTime.setText(TimeUtils.getHostTimeStrByFormat(DATETIME_PATTERN));
    }
}
