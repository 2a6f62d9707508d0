/*
 * Lays out a trading-phase and clock panel on the left and a log panel on the right, which takes
 * the rest of the space. Every public method forwards to one of the two child panels. printLog
 * alone hands its work to the Swing event thread. The others call the child panel directly on the
 * caller's thread.
 */
package sse.ngts.ezstep.plugin.view.ui.def.console;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.SwingUtilities;

import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;

/**
 * 用于显示交易系统时间和交易时间段，系统打印的各类信息的面板。
 */
public class ConsolePanel extends JEzPanel {

    private static final long serialVersionUID = -6835721327930338107L;

    /** 系统时间和交易时间段面板。 */
    private PhasePanel phasePanel;

    /** 各类信息面板 */
    private LogPanel logPanel;

    /**
     * 默认构造函数。
     */
    public ConsolePanel() {
        this.init();
    }

    /**
     * 初始化界面。
     */
    private void init() {

        this.phasePanel = new PhasePanel();
        this.logPanel = new LogPanel();

        this.setLayout(new GridBagLayout());
        // Column 0 has zero weights and fill NONE, so the phase panel keeps its preferred size,
        // anchored to the west.
        this.add(
                this.phasePanel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        // Column 1 takes all extra width and height (weights 1.0, fill BOTH), so the log table
        // grows with the window.
        this.add(this.logPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
    }

    /**
     * 设置交易单元下拉框内容。
     */
    public void replaceAllPbu(List<PBU> list) {
        this.logPanel.replaceAllPbu(list);
    }

    /**
     * 更新公告信息。
     */
    public void updateNotice(String msg) {
        this.logPanel.updateNotice(msg);
    }

    /**
     * 取得公告信息。
     */
    public String getNotice() {
        return this.logPanel.getNotice();
    }

    /**
     * 刷新交易系统属性。
     */
    public void updateGTS() {
        this.phasePanel.updateGTS();
    }

    /**
     * 打印日志。
     */
    public void printLog(final LogObject logObject) {
        SwingUtilities.invokeLater(new Runnable() { // 事件来自各业务线程，表格及其行数限制在事件线程上处理
            public void run() {
                // This runs later on the event thread, so printLog returns before the row appears.
                // logObject is declared final so this anonymous Runnable can capture it.
                logPanel.printLog(logObject);
            }
        });
    }

    /**
     * 更新时钟显示。
     */
    public void updClock() {
        this.phasePanel.updClock();
    }

}
