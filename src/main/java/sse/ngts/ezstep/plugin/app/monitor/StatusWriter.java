/*
 * Builds a plain-text, INI-style snapshot of system and per-operator status and overwrites the
 * configured monitor status file with it. getInstance lazily creates one shared instance.
 * updateStatus assembles sections in a fixed order: [OESStatus], one [OperatorStatus.n] per PBU,
 * an optional [NOTICE] and then [TIME]. It hands the finished text to write, which replaces the
 * whole file. The file name, line separator and " = " assignment string are fields shared by both
 * steps.
 */
package sse.ngts.ezstep.plugin.app.monitor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import sse.ngts.common.core.Version;
import sse.ngts.common.core.util.CommonUtil;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.ezstep.core.EnvMgr;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.view.ui.AbstractMainPanel;

/**
 * 状态文件写入器
 */
public class StatusWriter {
	/** 时间格式 字符串 */
	public static final String DATETIME_PATTERN = "yyyyMMdd HH:mm:ss,SSS";

	/** 文件名 */
	private String fileName = EzStepConfig.getInstance()
			.getMonitorStatusFile();

	/** 换行符 */
	private String lineSeparator = System.getProperty("line.separator");

	/** 赋值符 */
	private String assignment = " = ";
	
	/** 静态实例 */
	private static StatusWriter instance = null;
	
	/** 构造器 */
	private StatusWriter() {

	}

	/**
	 * 取得Singleton实例
	 */
	public synchronized static StatusWriter getInstance() {
		// The method is synchronized on the class, so two concurrent first calls still create only
		// one instance.
		if (instance == null) {
			instance = new StatusWriter();
		}
		return instance;
	}

	/**
	 * 更新状态
	 * 
	 * @param users
	 * @throws IOException
	 */
	public void updateStatus(List<PBU> users) throws IOException {
		// The whole report is built in memory first, so the file is opened and overwritten once;
		// an exception while building leaves the previous file untouched.
		StringBuffer status = new StringBuffer();

		status.append("[OESStatus]").append(lineSeparator);

		// 系统状态
		// 系统启动模式
		status.append("StartMode").append(assignment).append(
				EnvMgr.getInstance().getUserContext().getStartupMode()).append(
				lineSeparator);
		// 版本号
		status.append("OESVersion").append(assignment).append(
				Version.getInstance().getVersionAttr()).append(lineSeparator);
		// 券商类型
		status.append("OESType").append(assignment).append("ASHR").append(
				lineSeparator);
		// 操作员个数
		status.append("OperatorTotal").append(assignment).append(users.size())
				.append(lineSeparator);
		// 当前预警状态
		status.append("WarningLevel").append(assignment).append(
				EnvMgr.getInstance().getUserContext().getWarningLevel())
				.append(lineSeparator);
		// A blank line closes each section, so readers can split the file on empty lines.
		status.append(lineSeparator);

		// Operator sections are numbered from 1 in list order: the first PBU becomes
		// [OperatorStatus.1]. An empty list gives OperatorTotal = 0 and no operator sections.
		for (int i = 0; i < users.size(); i++) {
			PBU user = users.get(i);
			status.append("[OperatorStatus.").append((i + 1)).append("]")
					.append(lineSeparator);
			// PBU ID
			status.append("Operator").append(assignment).append(
					CommonUtil.convertNullToEmpty((user.getMemberId()
							+ user.getTraderId()))).append(lineSeparator);
			// PBU状态
			status.append("Status").append(assignment).append(
					user.getStatus().getValue()).append(lineSeparator);
			// PBU当前处理的工作
			status.append("Work").append(assignment).append(
					CommonUtil.convertNullToEmpty(user.getWork())).append(
					lineSeparator);
			// 连接的交易所前置IP
			status.append("CSIP").append(assignment).append(
					CommonUtil.convertNullToEmpty(user.getCsIP())).append(
					lineSeparator);
			// 本地连接IP
			status.append("LocalIP").append(assignment).append(
					CommonUtil.convertNullToEmpty(user.getLocalIP())).append(
					lineSeparator);
			// 提交申报数
			status.append("OrdNumSubmitted").append(assignment).append(
					user.getOrderCount()).append(lineSeparator);
			// 已确认申报数
			status.append("OrdNumConfirmed").append(assignment).append(
					user.getConfirmCount()).append(lineSeparator);
			// 接收的成交回报数
			status.append("TradeNumber").append(assignment).append(
					user.getTradeCount()).append(lineSeparator);
			// PBU的处理能力
			status.append("Capability").append(assignment).append(
					user.getCapability()).append(lineSeparator);
			// PBU的处理速率
			status.append("ProcessRate").append(assignment).append(
					user.getUnitSent()).append(lineSeparator);
			// PBU最大记录数
			status.append("MaxOrderNumber").append(assignment).append(
					user.getMaxRecNum()).append(lineSeparator);
			// PBU的预警灯
			status.append("WarningLevel").append(assignment).append(
					user.getLamp().getValue()).append(lineSeparator);

			// The blank line ending each operator section keeps the next header separated.
			status.append(lineSeparator);
		}

		// The NOTICE section is written only when a main panel exists and is an AbstractMainPanel;
		// otherwise the operator sections are followed directly by [TIME].
		if (UIManager.getInstance().getMainPanel() != null
				&& UIManager.getInstance().getMainPanel() instanceof AbstractMainPanel) {
			AbstractMainPanel mainPanel = (AbstractMainPanel) UIManager
					.getInstance().getMainPanel();
			// 系统信息
			status.append("[NOTICE]").append(lineSeparator);
			status.append("Content").append(assignment).append(
					mainPanel.getConsolePanel().getNotice()).append(
					lineSeparator).append(lineSeparator);
		}
		
		// 生成报文时间
		status.append("[TIME]").append(lineSeparator);
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe. It
		// renders an 8-digit date, a space, then hours:minutes:seconds with milliseconds after a
		// comma.
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_PATTERN);
		status.append("Time").append(assignment).append(
				sdf.format(new Date(System.currentTimeMillis())))
				.append(lineSeparator);

		write(status.toString());

	}

	/**
	 * <p>
	 * 文件写入操作
	 * </p>
	 * 
	 * @param content
	 * @throws IOException
	 */
	private void write(String content) throws IOException {
		FileOutputStream out = null;
		try {
			// Passing false truncates the file, so it only ever holds the latest snapshot.
			out = new FileOutputStream(fileName, false);
			// getBytes() encodes with the platform default charset.
			out.write(content.getBytes());
			out.flush();
			out.close();
		} catch (IOException e) {
			// On failure the stream is closed if it was opened, and any error from that close is
			// swallowed, so the caller receives the original IOException.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
			throw e;
		}
	}

}
