/*
 * Models one trading unit as a session. It holds the unit's fixed identity and configuration, plus
 * mutable state shown in the UI such as status, warning lamp, current work, the links in use and
 * counters. The status setter also drives the lamp. The enums supply display text and lamp
 * colours, and getWarningLevelLamp turns a lamp into a small painted icon.
 */
package sse.ngts.ezstep.core.model;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.List;

import javax.swing.Icon;

import sse.ngts.common.core.ISession;
import sse.ngts.common.core.model.Model;

/**
 * 交易单元(PBU)：会话名为 PBU 5位 + 交易员(子组 3位 + 序号 3位)，共11位。<br>
 * 保存界面显示的状态及计数，配置见 PbuConfig。
 */
public class PBU implements ISession, Model {

	/** 运行状态 */
	public enum Status {
		/**
		 * Each constant has a fixed int value and text. getStateTxt returns the text and maps null
		 * to an empty string.
		 */
		STOP(0, "停止"), LOGIN(1, "登录中"), INIT(2, "初始化"), RUN(3, "运行"), LOGOUT(4, "注销中");

		private final int value;
		private final String txt;

		Status(int value, String txt) {
			this.value = value;
			this.txt = txt;
		}

		public int getValue() {
			return value;
		}
	}

	/** 当前工作 */
	public enum Work {
		EMPTY(""), CONNECT_TO_DB("连接数据库"), CONNECT_TO_CS("连接主机"), INQ_REF("获取参考数据"),
		INQ_GTS("获取全局时间表"), CHECK_DB("检查数据库"), FEEDING("报盘"), GAP_DETECTED("发现序号缺口"),
		CAN_LOGOUT("可以退出"), LOGOUT("注销");

		private final String workTxt;

		Work(String workTxt) {
			this.workTxt = workTxt;
		}

		public String getWorkTxt() {
			return workTxt;
		}
	}

	/** 预警灯，值越大级别越高 */
	public enum WarningLevelLamp {
		/**
		 * Each level carries the colour that getWarningLevelLamp paints.
		 */
		UNKNOWN(0, Color.GRAY), GREEN(1, Color.GREEN), YELLOW(2, Color.YELLOW), RED(3, Color.RED);

		private final int value;
		private final Color color;

		WarningLevelLamp(int value, Color color) {
			this.value = value;
			this.color = color;
		}

		public int getValue() {
			return value;
		}
	}

	private int id;
	/**
	 * Built once from memberId + traderId and never reassigned. PbuConfigManager looks PBUs up by
	 * this name, and toString returns it.
	 */
	private String name;
	private String memberId;
	private String traderId;
	private PbuConfig pbuConfig;

	/**
	 * Status, lamp and the counters are volatile, so a write by one thread is seen by reads on
	 * other threads; the other fields are not volatile.
	 */
	private volatile Status status = Status.STOP;
	private volatile WarningLevelLamp lamp = WarningLevelLamp.UNKNOWN;
	private boolean checked;
	private String work;
	private String phase;
	private String csIP;
	private String localIP;
	private volatile int orderCount;
	private volatile int confirmCount;
	private volatile int tradeCount;
	private volatile int throttle;
	private volatile int unitSent;
	private volatile int maxRecNum;

	/**
	 * @param id 在用户配置中的序号
	 */
	public PBU(int id, String memberId, String traderId, PbuConfig pbuConfig) {
		// The id is the N of the pbu.N group in the user file. PbuConfigManager.save uses it to
		// choose which keys to rewrite.
		this.id = id;
		this.memberId = memberId;
		this.traderId = traderId;
		this.name = memberId + traderId;
		this.pbuConfig = pbuConfig;
	}

	public static String getStateTxt(Status status) {
		return status == null ? "" : status.txt;
	}

	/** 预警灯图标 */
	public static Icon getWarningLevelLamp(final WarningLevelLamp lamp) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(lamp.color);
				// Draws a 12-pixel circle, offset by 1 inside the 14x14 icon, filled with the lamp
				// colour and outlined in dark gray.
				g.fillOval(x + 1, y + 1, 12, 12);
				g.setColor(Color.DARK_GRAY);
				g.drawOval(x + 1, y + 1, 12, 12);
			}

			public int getIconWidth() {
				return 14;
			}

			public int getIconHeight() {
				return 14;
			}
		};
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getTraderId() {
		return traderId;
	}

	public PbuConfig getPbuConfig() {
		return pbuConfig;
	}

	public void setPbuConfig(PbuConfig pbuConfig) {
		this.pbuConfig = pbuConfig;
	}

	public List<SubscribedPBU> getSubscribedPBU() {
		// Returns null when no configuration is attached; otherwise returns the configuration's
		// live list.
		return pbuConfig == null ? null : pbuConfig.getSubscribedPBU();
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * 设置状态并随之设置预警灯：运行为绿，登录/初始化/注销中为黄，活动后停止为红（可手工取消）。
	 */
	public void setStatus(Status status) {
		// The lamp is chosen before the status is overwritten, because the STOP case compares
		// against the old status. RUN to STOP turns the lamp red. STOP to STOP leaves it
		// unchanged, so the initial UNKNOWN, or a lamp reset through setLamp, survives repeated
		// stops.
		if (status == Status.RUN) {
			lamp = WarningLevelLamp.GREEN;
		} else if (status == Status.STOP) {
			if (this.status != Status.STOP) {
				lamp = WarningLevelLamp.RED;
			}
		} else {
			lamp = WarningLevelLamp.YELLOW;
		}
		this.status = status;
	}

	public WarningLevelLamp getLamp() {
		return lamp;
	}

	public void setLamp(WarningLevelLamp lamp) {
		this.lamp = lamp;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getWork() {
		return work;
	}

	public void setWork(String work) {
		this.work = work;
	}

	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

	public String getCsIP() {
		return csIP;
	}

	public void setCsIP(String csIP) {
		this.csIP = csIP;
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	public int getConfirmCount() {
		return confirmCount;
	}

	public void setConfirmCount(int confirmCount) {
		this.confirmCount = confirmCount;
	}

	public int getTradeCount() {
		return tradeCount;
	}

	public void setTradeCount(int tradeCount) {
		this.tradeCount = tradeCount;
	}

	public int getThrottle() {
		return throttle;
	}

	public void setThrottle(int throttle) {
		this.throttle = throttle;
	}

	/** 处理能力：主机分配的流速权值 */
	public int getCapability() {
		// Returns the same value as getThrottle.
		return throttle;
	}

	public int getUnitSent() {
		return unitSent;
	}

	public void setUnitSent(int unitSent) {
		this.unitSent = unitSent;
	}

	public int getMaxRecNum() {
		return maxRecNum;
	}

	public void setMaxRecNum(int maxRecNum) {
		this.maxRecNum = maxRecNum;
	}

	@Override
	public String toString() {
		return name;
	}
}
