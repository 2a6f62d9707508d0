/*
 * Shows and edits two scheduled-job settings: a daily clear job, and a pair of PBU login and
 * logout jobs. Each setting has an on/off radio pair and HH:mm time spinners. The constructor
 * builds the panels, then loadData copies the current TasksActiveConfig beans into the controls.
 * When perform receives 2, doOk writes the spinner times back into the same beans, fires job
 * events through the ChainServiceImpl chain according to each switch, and then calls dump on the
 * TasksActiveConfig instance. showAsDialog wraps this panel in a new JEzDialog on every call.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.ezstep.core.config.TasksActiveConfig;

/**
 * 定时数据清理及PBU自动登錄注销 配置.
 */
public class QuartzCfgDlg extends JEzPanel implements JEzDialogInterface {

    private static final long serialVersionUID = -3086593175655294560L;

    private static final Logger log = Logger.getLogger(QuartzCfgDlg.class);
    
    /**
     * Used as the jobName value of every daily clear event fired from doOk.
     */
    private static final String DAILY_CLEAR_JOB_NAME = "DailyClear";//定时清理接口表数据
    
    /**
     * Used as the jobName of the login events, and as loginJobName in the logout registration
     * event.
     */
    private static final String PBU_LOGIN_JOB_NAME = "PbuLogin";
    
    /**
     * Used as the jobName of the logout events, and as logoutJobName in the logout registration
     * event.
     */
    private static final String PBU_LOGOUT_JOB_NAME = "PbuLogout";

    /**
     * The group lets only one of the on/off buttons be selected, and loadData always selects one
     * of them, so doOk normally finds exactly one branch true.
     */
    ButtonGroup dailyClearBG = new ButtonGroup();
    JRadioButton dailyClearSwitchOn = new JRadioButton();
    JRadioButton dailyClearSwitchOff = new JRadioButton();
    /**
     * The SpinnerDateModel holds a full Date, but only its hour and minute are shown and read
     * back.
     */
    JSpinner dailyClearTimeSpinner = new JSpinner(new SpinnerDateModel());

    ButtonGroup pbuLoginLogoutBG = new ButtonGroup();
    JRadioButton pbuLoginLogoutSwitchOn = new JRadioButton();
    JRadioButton pbuLoginLogoutSwitchOff = new JRadioButton();
    JSpinner loginTimeSpinner = new JSpinner(new SpinnerDateModel());
    /**
     * The login and logout spinners share the single on/off switch above, so the two jobs are
     * always enabled or disabled together.
     */
    JSpinner logoutTimeSpinner = new JSpinner(new SpinnerDateModel());

    /**
     * The components already exist as field initialisers, so initGUI only lays them out and groups
     * the radio buttons; loadData then fills them from the current configuration.
     */
    public QuartzCfgDlg() {
        this.initGUI();
        this.loadData();
    }

    private void initGUI() {
        this.setLayout(new BorderLayout());
        JPanel centerPanel = this.constructCenterPanel();
        JPanel southPanel = this.constructSouthPanel();
        this.add(centerPanel, BorderLayout.CENTER);
        this.add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * Row 0 holds the switch and row 1 the time. Empty buttons fill columns 0 and 6 to 9, so the
     * label, radios and spinner sit at fixed columns.
     */
    private JPanel constructCenterPanel() {
        JPanel panel = new JEzPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("清理接口表数据配置"));

        JLabel dailyClearSwitch = new JLabel("定时任务开关");
        this.dailyClearSwitchOn.setText("开");
        this.dailyClearSwitchOff.setText("关");
        this.dailyClearBG.add(this.dailyClearSwitchOn);
        this.dailyClearBG.add(this.dailyClearSwitchOff);

        JLabel dailyClearTime = new JLabel("每日执行时间");
        // The HH:mm pattern limits display and editing to hours and minutes; the date part of the
        // spinner value is kept but never shown.
        JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(this.dailyClearTimeSpinner, "HH:mm");
        this.dailyClearTimeSpinner.setEditor(timeEditor);

        // 第1行
        panel.add(new JButton(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // The label spans columns 1 to 3 with weightx 0.1. The on and off radios take single
        // columns 4 and 5 with no extra width.
        panel.add(dailyClearSwitch, new GridBagConstraints(1, 0, 3, 1, 0.1, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(this.dailyClearSwitchOn, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(this.dailyClearSwitchOff, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // This filler spans columns 6 to 9 and takes weightx 0.4, so most spare width goes to the
        // right of the radio buttons.
        panel.add(new JButton(), new GridBagConstraints(6, 0, 4, 1, 0.4, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // 第2行
        panel.add(new JButton(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(dailyClearTime, new GridBagConstraints(1, 1, 3, 1, 0.1, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // The spinner spans columns 4 to 6 with weightx 0.4, so it widens when the dialog is
        // resized.
        panel.add(this.dailyClearTimeSpinner, new GridBagConstraints(4, 1, 3, 1, 0.4, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(new JButton(), new GridBagConstraints(7, 1, 3, 1, 0.1, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        return panel;
    }

    /**
     * Uses the same column plan as the center panel, plus a third row for the logout time.
     */
    private JPanel constructSouthPanel() {
        JPanel panel = new JEzPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("PBU自动登录注销配置"));

        JLabel pbuLoginLogoutSwitch = new JLabel("定时任务开关");
        this.pbuLoginLogoutSwitchOn.setText("开");
        this.pbuLoginLogoutSwitchOff.setText("关");
        this.pbuLoginLogoutBG.add(this.pbuLoginLogoutSwitchOn);
        this.pbuLoginLogoutBG.add(this.pbuLoginLogoutSwitchOff);

        JLabel loginTime = new JLabel("每日登录时间");
        JSpinner.DateEditor loginTimeEditor = new JSpinner.DateEditor(this.loginTimeSpinner, "HH:mm");
        this.loginTimeSpinner.setEditor(loginTimeEditor);

        JLabel logoutTime = new JLabel("每日注销时间");
        JSpinner.DateEditor logoutTimeEditor = new JSpinner.DateEditor(this.logoutTimeSpinner, "HH:mm");
        this.logoutTimeSpinner.setEditor(logoutTimeEditor);

        // 第1行
        panel.add(new JButton(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(pbuLoginLogoutSwitch, new GridBagConstraints(1, 0, 3, 1, 0.1, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(this.pbuLoginLogoutSwitchOn, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(this.pbuLoginLogoutSwitchOff, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(new JButton(), new GridBagConstraints(6, 0, 4, 1, 0.4, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // 第2行
        panel.add(new JButton(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(loginTime, new GridBagConstraints(1, 1, 3, 1, 0.1, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(this.loginTimeSpinner, new GridBagConstraints(4, 1, 3, 1, 0.4, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(new JButton(), new GridBagConstraints(7, 1, 3, 1, 0.1, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        // 第3行
        panel.add(new JButton(), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(logoutTime, new GridBagConstraints(1, 2, 3, 1, 0.1, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(this.logoutTimeSpinner, new GridBagConstraints(4, 2, 3, 1, 0.4, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        panel.add(new JButton(), new GridBagConstraints(7, 2, 3, 1, 0.1, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        return panel;
    }

    /**
     * Selects exactly one radio per group from isTimingEnable, and sets each spinner from the
     * bean's stored hour and minute strings.
     */
    private void loadData() {
        TasksActiveConfig.DailyClearBean dailyClear = TasksActiveConfig.getDailyClearBean();
        if (dailyClear.isTimingEnable()) {
            this.dailyClearSwitchOn.setSelected(true);
        } else {
            this.dailyClearSwitchOff.setSelected(true);
        }
        Calendar dailyClearCal = Calendar.getInstance();
        // Integer.parseInt throws NumberFormatException on a non-numeric or null hour or minute,
        // and that exception escapes the constructor. A value such as "09" parses to 9.
        dailyClearCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dailyClear.getStartHour()));
        dailyClearCal.set(Calendar.MINUTE, Integer.parseInt(dailyClear.getStartMinute()));
        // The Date is today at the stored hour and minute, with the current seconds kept; only
        // HH:mm matters, because doOk reads back just those fields.
        this.dailyClearTimeSpinner.setValue(dailyClearCal.getTime());

        TasksActiveConfig.PbuStartStopBean pbuStartStop = TasksActiveConfig.getPbuStartStopBean();
        if (pbuStartStop.isTimingEnable()) {
            this.pbuLoginLogoutSwitchOn.setSelected(true);
        } else {
            this.pbuLoginLogoutSwitchOff.setSelected(true);
        }
        // Login and logout each get their own Calendar, so setting one time cannot change the
        // other.
        Calendar loginCal = Calendar.getInstance();
        loginCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(pbuStartStop.getStartHour()));
        loginCal.set(Calendar.MINUTE, Integer.parseInt(pbuStartStop.getStartMinute()));
        this.loginTimeSpinner.setValue(loginCal.getTime());
        Calendar logoutCal = Calendar.getInstance();
        logoutCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(pbuStartStop.getStopHour()));
        logoutCal.set(Calendar.MINUTE, Integer.parseInt(pbuStartStop.getStopMinute()));
        this.logoutTimeSpinner.setValue(logoutCal.getTime());
    }

    @Override
    public boolean perform(int nResourceID) {
        // Only 2 triggers doOk; every other id returns true without touching the configuration.
        switch (nResourceID) {
        case 2: // To do actions when click ok button.
            return this.doOk();
        default: // To do actions when click cancel and close button.
            return true;
        }
    }

    /**
     * The beans are updated from the spinners first, so the register events below read the new
     * times through the bean getters. The switch-driven events and dump run after that. This
     * method always returns true, even when an event throws.
     */
    private boolean doOk() {
        TasksActiveConfig.DailyClearBean dailyClear = TasksActiveConfig.getDailyClearBean();
        TasksActiveConfig.PbuStartStopBean pbuStartStop = TasksActiveConfig.getPbuStartStopBean();

        // Formatting with HH:mm always yields two-digit, zero-padded parts. For example, 9:05
        // becomes "09:05", so the hour is stored as "09" and the minute as "05".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Object dailyClearTimeValue = this.dailyClearTimeSpinner.getValue();
        // If the value is not a Date, the bean keeps its previous hour and minute.
        if (dailyClearTimeValue instanceof Date) {
            Date dailyClearTime = (Date)dailyClearTimeValue;
            String time = format.format(dailyClearTime);
            dailyClear.setStartHour(time.split(":")[0]);
            dailyClear.setStartMinute(time.split(":")[1]);
        }

        Object loginTimeValue = this.loginTimeSpinner.getValue();
        if (loginTimeValue instanceof Date) {
            Date loginTime = (Date)loginTimeValue;
            String time = format.format(loginTime);
            pbuStartStop.setStartHour(time.split(":")[0]);
            pbuStartStop.setStartMinute(time.split(":")[1]);
        }

        Object logoutTimeValue = this.logoutTimeSpinner.getValue();
        if (logoutTimeValue instanceof Date) {
            Date logoutTime = (Date)logoutTimeValue;
            String time = format.format(logoutTime);
            pbuStartStop.setStopHour(time.split(":")[0]);
            pbuStartStop.setStopMinute(time.split(":")[1]);
        }
        // 数据库表清理
        try {
            // When on, the job is re-sent even if it was already enabled. Event 200001132
            // (isRegistration true) is fired before 200001133, which carries the start time. This
            // lets an edited time be applied without toggling the switch.
            if (this.dailyClearSwitchOn.isSelected()) {
                dailyClear.setTimingEnable(true);

                Map<String, Object> removeMap = new HashMap<String, Object>();
                removeMap.put("jobName", DAILY_CLEAR_JOB_NAME);
                removeMap.put("isRegistration", true);
                Event removeEvent = new SimpleEvent(200001132, removeMap, this, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(removeEvent);

                Map<String, Object> registerMap = new HashMap<String, Object>();
                registerMap.put("jobName", DAILY_CLEAR_JOB_NAME);
                // Values are read back from the bean, which was set from the spinner a few lines
                // above.
                registerMap.put("startHour", dailyClear.getStartHour());
                registerMap.put("startMinute", dailyClear.getStartMinute());
                Event registerEvent = new SimpleEvent(200001133, registerMap, this, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(registerEvent);
            } else if (this.dailyClearSwitchOff.isSelected()) {
                // Turning off sends event 200001132 with isRegistration false only if the bean was
                // enabled, so saving with the switch already off fires no event.
                if (dailyClear.isTimingEnable()) {
                    dailyClear.setTimingEnable(false);
                    
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("jobName", DAILY_CLEAR_JOB_NAME);
                    map.put("isRegistration", false);
                    Event event = new SimpleEvent(200001132, map, this, null);
                    ChainServiceImpl.getInstance().getChain().fireEvent(event);
                }
            }

            // Both login and logout go through event 200001134 with isRegistration true. Then
            // 200001135 carries the login start time and 200001136 carries the stop time.
            if (this.pbuLoginLogoutSwitchOn.isSelected()) {
                pbuStartStop.setTimingEnable(true);
                Map<String, Object> removeLoginMap = new HashMap<String, Object>();
                removeLoginMap.put("jobName", PBU_LOGIN_JOB_NAME);
                removeLoginMap.put("isRegistration", true);
                Event removeLoginEvent = new SimpleEvent(200001134, removeLoginMap, this, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(removeLoginEvent);
                
                Map<String, Object> removeLogoutMap = new HashMap<String, Object>();
                removeLogoutMap.put("jobName", PBU_LOGOUT_JOB_NAME);
                removeLogoutMap.put("isRegistration", true);
                Event removeLogoutEvent = new SimpleEvent(200001134, removeLogoutMap, this, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(removeLogoutEvent);

                Map<String, Object> loginMap = new HashMap<String, Object>();
                loginMap.put("jobName", PBU_LOGIN_JOB_NAME);
                loginMap.put("startHour", pbuStartStop.getStartHour());
                loginMap.put("startMinute", pbuStartStop.getStartMinute());
                Event loginEvent = new SimpleEvent(200001135, loginMap, this, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(loginEvent);

                Map<String, Object> logoutMap = new HashMap<String, Object>();
                // Unlike the other events, this map uses logoutJobName and loginJobName keys
                // instead of jobName, and passes both job names together with the stop time.
                logoutMap.put("logoutJobName", PBU_LOGOUT_JOB_NAME);
                logoutMap.put("loginJobName", PBU_LOGIN_JOB_NAME);
                logoutMap.put("stopHour", pbuStartStop.getStopHour());
                logoutMap.put("stopMinute", pbuStartStop.getStopMinute());
                Event logoutEvent = new SimpleEvent(200001136, logoutMap, this, null);
                ChainServiceImpl.getInstance().getChain().fireEvent(logoutEvent);
            } else if(this.pbuLoginLogoutSwitchOff.isSelected()) {
                // As with the daily clear switch, both 200001134 events fire only on a change from
                // enabled to disabled.
                if (pbuStartStop.isTimingEnable()) {
                    pbuStartStop.setTimingEnable(false);
                    Map<String, Object> removeLoginMap = new HashMap<String, Object>();
                    removeLoginMap.put("jobName", PBU_LOGIN_JOB_NAME);
                    removeLoginMap.put("isRegistration", false);
                    Event removeLoginEvent = new SimpleEvent(200001134, removeLoginMap, this, null);
                    ChainServiceImpl.getInstance().getChain().fireEvent(removeLoginEvent);
                    
                    Map<String, Object> removeLogoutMap = new HashMap<String, Object>();
                    removeLogoutMap.put("jobName", PBU_LOGOUT_JOB_NAME);
                    removeLogoutMap.put("isRegistration", false);
                    Event removeLogoutEvent = new SimpleEvent(200001134, removeLogoutMap, this, null);
                    ChainServiceImpl.getInstance().getChain().fireEvent(removeLogoutEvent);
                }
            }
        } catch (Exception e) {
           // A failure from any event is only logged; the bean changes already made stay in place,
           // and events after the failing one are not fired.
           log.error("check job exists error" + e);
        }
        // Runs outside the try, so it is reached even after an event has thrown.
        TasksActiveConfig.getInstance().dump();

        return true;
    }

    /**
     * 以对话框方式显示.
     */
    public void showAsDialog() {
        // A new dialog is created on every call, each wrapping this same panel. The 18 is passed
        // through to JEzDialog as given.
        JEzDialog dialog = new JEzDialog(UIManager.getInstance().getFrame(), this, this, 18,
                "定时任务配置");
        dialog.setSize(new Dimension(350, 290));
        dialog.centerDialog();
        dialog.setVisible(true);
    }
}
