/*
 * Main window body that builds the toolbar, a vertical split of the PBU table over the console,
 * and a glass-pane banner, then keeps them updated from events on the shared chain. The
 * constructor builds the widgets and appends a handler whose switch routes each event id to one
 * private handle method, which checks the payload type and forwards it to the table or console
 * panel. Some handlers show modal dialogs or re-post new events onto the same chain. Callers must
 * run init() after the frame exists and then postInit(), since the banner and environment checks
 * use the frame and the menu manager that init() creates.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.RuntimeManager;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.UIUtils;
import sse.ngts.common.plugin.view.ui.swing.splitpane.JEzSplitPane;
import sse.ngts.common.plugin.view.ui.swing.thread.TimeConsumeJob;
import sse.ngts.common.plugin.view.ui.swing.thread.WaitDialogProgress;
import sse.ngts.common.plugin.view.util.EzRGBImageFilter;
import sse.ngts.ezstep.core.EnvMgr;
import sse.ngts.ezstep.core.EzSTEPCoreConstant;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.view.ui.AbstractMainPanel;
import sse.ngts.ezstep.plugin.view.ui.ViewUtils;
import sse.ngts.ezstep.plugin.view.ui.def.console.ConsolePanel;

public class MainPanel extends AbstractMainPanel {
	private static final Logger log = Logger.getLogger(MainPanel.class);
	private static final long serialVersionUID = -8274771326181546643L;
	private MenuManager menuManager;
	private ToolBarPanel toolBarPanel;
	private PbuTablePanel pbuTable;
	private ConsolePanel consolePanel;
	/**
	 * Banner label shared by initBackGround, which installs it as the frame's glass pane, and
	 * refreshBgGlass, which later only swaps its icon.
	 */
	private JLabel glass = new JLabel();

	private SimpleHandler handler = new MainPanelHandler();

	public MainPanel() {
		initCompnent();
	}

	private void initCompnent() {
		setLayout(new BorderLayout());
		toolBarPanel = new ToolBarPanel(this);
		add(toolBarPanel, BorderLayout.NORTH);
		add(constructCenterPanel(), BorderLayout.CENTER);

		// Registration happens in the constructor, so the handler starts receiving chain events
		// before init() has created the menu manager or loaded any rows.
		ChainServiceImpl.getInstance().getChain().addLast("MainPanel Handler",
				handler);
	}

	/**
	 * Dispatches on the numeric event id to the matching handle method; ids not listed fall to the
	 * default branch and are ignored, and true is returned for every event, handled or not.
	 */
	private class MainPanelHandler extends SimpleHandler {
		@Override
		public boolean processEvent(Event event) throws Exception {
			// 按事件编号分发
			switch (event.getId()) {
			case 200000004:
				handlePrepareMonitor(event);
				break;
			case 200000011:
				handleUpdTraderWork(event);
				break;
			case 200000013:
				handleUpdMaxRecnum(event);
				break;
			case 200000014:
				handleUpdTraderStatus(event);
				break;
			case 200000016:
				handleUDLost(event);
				break;
			case 200001003:
				handleDbRecGap(event);
				break;
			case 200001101:
				handleSyncBcastCfm(event);
				break;
			case 200001105:
				handleChgPwdResult(event);
				break;
			case 200001109:
				handleShowNotice(event);
				break;
			case 200001110:
				handleShowGTS(event);
				break;
			case 200001111:
				handleEvtShow(event);
				break;
			case 200001116:
				handleUpdClock(event);
				break;
			case 200001117:
				handleUIReset(event);
				break;
			case 200001118:
				handleBeep(event);
				break;
			case 200001119:
				handleUpdIpInfo(event);
				break;
			case 200001120:
				handleUpdThrottle(event);
				break;
			case 200001124:
				handleLampChg(event);
				break;
			case 200001125:
				handleEnvNoChg(event);
				break;
			case 200001126:
				handleAddTraderPhaseTxt(event);
				break;
			case 200001127:
				handleSetRespCnt(event);
				break;
			case 200001128:
				handleSetTradeCnt(event);
				break;
			case 200001129:
				handleSetOrdCnt(event);
				break;
			case 200001130:
				handleSetUnitSent(event);
				break;
			case 200001131:
				handleError(event);
				break;
			default:
				break;
			}
			return true;
		}
	}

	private void handleShowNotice(Event event) {
		// A payload that is not a String is logged and dropped; the notice is only pushed to the
		// console when it is valid and differs from the text already shown, so a repeated notice
		// causes no redraw.
		if (false == event.getData() instanceof String) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		String msg = (String) event.getData();
		if (!ValidityUtil.isValid(msg)) {
			return;
		}
		if (ValidityUtil.isValid(msg)
				&& !msg.equals(getConsolePanel().getNotice())) {
			getConsolePanel().updateNotice(msg);
		}
	}

	private void handleShowGTS(Event event) {
		getConsolePanel().updateGTS();
	}

	/**
	 * 一些自定义的业务消息需要显示在CONSLE中，而不仅仅打印到日志文件中，本响应函数可以将这类事件显示到CONSOLE中
	 * 
	 * @param event
	 */
	private void handleEvtShow(Event event) {
		if (event == null) {
			return;
		}
		// The text is logged unchanged when it already contains the owner's string form, otherwise
		// it is prefixed; for owner "P1" and text "login ok" the log line is "P1:login ok".
		log.info(event.getTxt().contains(event.getOwner() + "") ? event
				.getTxt() : event.getOwner() + ":" + event.getTxt());
		getConsolePanel().printLog(LogObject.convertFromEvent(event));
	}

	/**
	 * The four counter handlers below share one rule: the payload must be an Integer and the owner
	 * is cast to String as the row key, otherwise a warning is logged and the table is untouched.
	 */
	private void handleSetOrdCnt(Event event) {
		if (!(event.getData() instanceof Integer)) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		Integer value = (Integer) event.getData();
		getPbuTablePanel().setOrdCnt((String) event.getOwner(), value);
	}

	private void handleSetRespCnt(Event event) {
		if (!(event.getData() instanceof Integer)) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		Integer value = (Integer) event.getData();
		getPbuTablePanel().setRespCnt((String) event.getOwner(), value);
	}

	private void handleSetTradeCnt(Event event) {
		if (!(event.getData() instanceof Integer)) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		Integer value = (Integer) event.getData();
		getPbuTablePanel().setTradeCnt((String) event.getOwner(), value);
	}

	private void handleSetUnitSent(Event event) {
		if (!(event.getData() instanceof Integer)) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		Integer value = (Integer) event.getData();
		getPbuTablePanel().updUnitSent((String) event.getOwner(), value);
	}

	private void handleUpdTraderWork(Event event) {
		// Only the work's display text reaches the table, not the PBU.Work value itself.
		if (!(event.getData() instanceof PBU.Work)) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		PBU.Work work = (PBU.Work) event.getData();
		getPbuTablePanel().updTraderWork((String) event.getOwner(),
				work.getWorkTxt());
	}

	private void handleAddTraderPhaseTxt(Event event) {
		if (!(event.getData() instanceof String)) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		String value = (String) event.getData();
		getPbuTablePanel().updTraderPhase((String) event.getOwner(), value);
	}

	private void handleUpdMaxRecnum(Event event) {
		if (!(event.getData() instanceof Integer)) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		Integer value = (Integer) event.getData();
		getPbuTablePanel().updMaxRecnum((String) event.getOwner(), value);
	}

	private void handleUpdClock(Event event) {
		getConsolePanel().updClock();
	}

	private void handleUpdTraderStatus(Event event) {
		// Same guard as the other handlers: a payload of another type, or null, fails instanceof
		// and is logged then dropped.
		if (false == event.getData() instanceof PBU.Status) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		PBU.Status value = (PBU.Status) event.getData();
		getPbuTablePanel().updTraderStatus((String) event.getOwner(), value);
	}

	private void handlePrepareMonitor(Event event) {
		getPbuTablePanel().prepareMonitor();
	}

	private void handleSyncBcastCfm(Event event) {
		if (false == event.getData() instanceof Map) {
			log.warn("Invalid event arrived:" + event);
			return;
		}
		// The user's choice is written into the map carried by the event under "cfmResult" rather
		// than returned, so the sender must read that map after this handler has run.
		Map callbackMap = (Map) event.getData();
		String title = "请确认";
		int cod = 0;
		// The dialog appears only in startup mode 1; in any other mode cod stays 0 and full
		// retransmission is chosen without asking.
		if (1 == EnvMgr.getInstance().getUserContext().getStartupMode()) {
			String[] options = { "全传", "续传", "不传" };
			cod = JOptionPane.showOptionDialog(null, event.getTxt(), title,
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					options, options[0]);
			UIUtils.beep();
		}
		// showOptionDialog returns the index of the chosen button, so 0 is the first option and 1
		// the second; closing the dialog returns -1, which, like the third button, falls to the
		// else branch and selects no retransmission.
		if (cod == 0) {
			callbackMap.put("cfmResult",
					EzSTEPCoreConstant.BCastReTransType.OPTION_BCASTTRANS_ALL);
		} else if (cod == 1) {
			callbackMap
					.put("cfmResult",
							EzSTEPCoreConstant.BCastReTransType.OPTION_BCASTTRANS_CONTINUE);
		} else {
			callbackMap.put("cfmResult",
					EzSTEPCoreConstant.BCastReTransType.OPTION_BCASTTRANS_NO);
		}
	}

	private void handleChgPwdResult(Event event) {
		// Purely informational; the button pressed is ignored.
		JOptionPane.showConfirmDialog(null, event.getTxt(), "提示",
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
	}

	private void handleError(Event event) {
		String title = "请确认";
		int cod = 0;

		// The dialog is parented to the main frame and the event text gets a question appended; 0
		// is JOptionPane.YES_OPTION, and any other answer, including closing the dialog, leaves
		// the application running.
		cod = JOptionPane.showConfirmDialog(UIManager.getInstance().getFrame(),
				event.getTxt()+"，现在退出系统吗？", title, JOptionPane.YES_NO_OPTION);
		UIUtils.beep();
		if (cod == 0) {
			WaitDialogProgress progress = new WaitDialogProgress(UIManager
					.getInstance().getFrame(), "信息", "正在处理中，请稍候...");
			// The exit call runs inside a background job so the wait dialog can be shown while the
			// application shuts down; done() has nothing left to do.
			progress.startJob(new TimeConsumeJob() {
				@Override
				public Object doInBackground() {
					log.info("user exit app");
					RuntimeManager.getInstance().exitApplication(0);
					return null;
				}

				@Override
				public void done() {
				}
			}, "正在关闭，请稍候...");
			return;
		} else {
			return;
		}
	}

	private void handleUIReset(Event event) {
		getPbuTablePanel().resetUI((String) event.getOwner());
	}

	/**
	 * 申报表中有信息被遗漏
	 * 
	 * @param e
	 */
	private void handleDbRecGap(Event e) {
		// The payload is unboxed as a Long gap position and formatted into the message text.
		long position = (Long) e.getData();
		String msg = "申报表中id存在缺口,位置" + position;
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("type", LogObject.Type.LOCAL_ERROR);
		data.put("errorCode", 257);
		// Two follow-up events are fired: first a console entry typed LOCAL_ERROR with error code
		// 257, under an id this class routes to handleEvtShow, then a PBU.Work.GAP_DETECTED value
		// for the same owner, under the id routed to handleUpdTraderWork.
		Event evt = new SimpleEvent(200001111,
				data, e.getOwner(), msg);
		ChainServiceImpl.getInstance().getChain().fireEvent(evt);
		evt = new SimpleEvent(200000011, PBU.Work.GAP_DETECTED,
				evt.getOwner(), null);
		ChainServiceImpl.getInstance().getChain().fireEvent(evt);
	}

	/**
	 * 将事件内容转为控制台打印事件
	 * 
	 * @param event
	 */
	private void handleUDLost(Event event) {
		Map<String, Object> data = new HashMap<String, Object>();
		// An Integer payload becomes a HOST_ERROR entry carrying that number as its error code;
		// anything else, including null, is printed as plain INFO.
		if (null != event.getData() && (event.getData() instanceof Integer)) {
			data.put("type", LogObject.Type.HOST_ERROR);
			data.put("errorCode", event.getData());
		} else {
			data.put("type", LogObject.Type.INFO);
		}
		// Re-posted under the id this class routes to handleEvtShow, keeping the original owner
		// and text.
		Event evt = new SimpleEvent(200001111,
				data, event.getOwner(), event.getTxt());
		ChainServiceImpl.getInstance().getChain().fireEvent(evt);
	}

	private void handleBeep(Event event) {
		UIUtils.beep();
	}

	private void handleUpdIpInfo(Event event) {
		if (event.getData() instanceof Map) {
			// The map is expected to hold String values under "csIP" and "localIP"; a missing key
			// yields null for that address.
			String csIP = (String) ((Map) event.getData()).get("csIP");
			String localIP = (String) ((Map) event.getData()).get("localIP");
			getPbuTablePanel().updIpInfo((String) event.getOwner(), csIP,
					localIP);
		} else {
			MainPanel.log.warn("Invalid event arrived:" + event);
		}
	}

	private void handleUpdThrottle(Event event) {
		if (event.getData() instanceof Integer) {
			Integer value = (Integer) event.getData();
			getPbuTablePanel().updThrottle((String) event.getOwner(), value);

		} else {
			MainPanel.log.warn("Invalid event arrived:" + event);
		}
	}

	/**
	 * A lamp change and an environment-number change both redraw the banner, since its colour
	 * depends on the lamps and its text on the environment number.
	 */
	private void handleLampChg(Event event) {
		refreshBgGlass();
	}

	private void handleEnvNoChg(Event event) {
		refreshBgGlass();
	}

	private JPanel constructCenterPanel() {
		JPanel pbuPanel = constructPBUPanel();
		consolePanel = new ConsolePanel();
		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		// The console's preferred height is one third of the screen, e.g. 360 pixels on a
		// 1080-pixel-high screen, with the table above taking the rest of the split.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		consolePanel
				.setPreferredSize(new Dimension(screenSize.width,
						screenSize.height / 3));
		JEzSplitPane split = new JEzSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.add(pbuPanel, "flexible");
		split.add(consolePanel, "flexible");
		pane.add(split, BorderLayout.CENTER);
		return pane;
	}

	private JPanel constructPBUPanel() {
		pbuTable = new PbuTablePanel();
		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		pane.add(pbuTable, BorderLayout.CENTER);
		return pane;
	}

	/**
	 * 刷新背景
	 */
	public void refreshBgGlass() {
		Color imColor = null;
		// Starting from UNKNOWN, the loop keeps the lamp with the highest getValue() across all
		// PBUs; an empty list leaves UNKNOWN, which is drawn in black.
		PBU.WarningLevelLamp maxLamp = PBU.WarningLevelLamp.UNKNOWN;
		List<PBU> list = PbuConfigManager.getInstance().getPbus();
		if (list == null) {
			return;
		}
		for (PBU pbu : list) {
			if (pbu.getLamp().getValue() > maxLamp.getValue()) {
				maxLamp = pbu.getLamp();
			}
		}
		// The worst lamp level is also stored in the user context, so it is updated on every
		// refresh even though the banner is only drawn afterwards.
		EnvMgr.getInstance().getUserContext().setWarningLevel(maxLamp.getValue());
		if (maxLamp == PBU.WarningLevelLamp.GREEN) {
			imColor = Color.GREEN;
		} else if (maxLamp == PBU.WarningLevelLamp.YELLOW) {
			imColor = Color.YELLOW;
		} else if (maxLamp == PBU.WarningLevelLamp.RED) {
			imColor = Color.RED;
		} else {
			imColor = Color.BLACK;
		}
		// AWT's Component.createImage(int, int) returns null while the component is not
		// displayable, so this method needs the panel to be on screen when a lamp or environment
		// change arrives.
		Image im = createImage(900, 210);
		Graphics graphicsOfImg = im.getGraphics();
		if (imColor != null) {
			graphicsOfImg.setColor(imColor);// 设置文字颜色
		}
		String content = getHightlightTitle();

		graphicsOfImg.setFont(new Font("Dialog", Font.BOLD, 150)); // 设置字体和大小
		graphicsOfImg.drawString(content, 60, 160); // 把高亮文字画到图片上。笔触定位在（60、160）
		// The drawn text is passed through EzRGBImageFilter with the lamp colour before becoming
		// the banner icon, as initBackGround does with black.
		EzRGBImageFilter imgf = new EzRGBImageFilter(80, imColor);
		im = createImage(new FilteredImageSource(im.getSource(), imgf));
		Icon mktIcon = new ImageIcon(im);

		if (mktIcon != null) {
			glass.setHorizontalAlignment(JLabel.CENTER);
			glass.setVerticalAlignment(JLabel.CENTER);
			glass.setHorizontalTextPosition(JLabel.CENTER);
			glass.setVerticalTextPosition(JLabel.CENTER);
			glass.setIcon(mktIcon);
		}
	}

	/**
	 * 窗体的背景
	 */
	private void initBackGround() {

		/**
		 * 背景文字
		 */
		Image im = UIManager.getInstance().getFrame()
				.createImage(900, 210);
		Graphics graphicsOfImg = im.getGraphics();
		Color imColor = Color.BLACK;
		graphicsOfImg.setColor(imColor);
		String content = getHightlightTitle();
		graphicsOfImg.setFont(new Font("Dialog", Font.BOLD, 150)); // 设置字体和大小
		graphicsOfImg.drawString(content, 60, 160); // 把高亮文字画到图片上。笔触定位在（60、160）

		EzRGBImageFilter imgf = new EzRGBImageFilter(80, imColor);
		im = UIManager.getInstance().getFrame().createImage(
				new FilteredImageSource(im.getSource(), imgf));
		Icon mktIcon = new ImageIcon(im);
		if (mktIcon != null) {
			glass.setHorizontalAlignment(JLabel.CENTER);
			glass.setVerticalAlignment(JLabel.CENTER);
			glass.setHorizontalTextPosition(JLabel.CENTER);
			glass.setVerticalTextPosition(JLabel.CENTER);
			glass.setIcon(mktIcon);
		}
		// Making the label the frame's glass pane and showing it puts the banner over the whole
		// window; later refreshes only replace its icon.
		UIManager.getInstance().getFrame().setGlassPane(glass);
		glass.setVisible(true);
	}

	public static String getHightlightTitle() {
		// The title is a release-level label followed by the environment number in parentheses,
		// e.g. the TEST level with environment number 3 gives "测试版(3)"; an unmatched level falls
		// back to the platform name with three leading spaces.
		if (EzSTEPCoreConstant.RELEASE_LEVEL.DEV.getValue() == EzStepConfig.getInstance().getReleaseLevel()) {
			return "开发版" + "(" + EzStepConfig.getInstance().getEnvNo() + ")";
		} else if (EzSTEPCoreConstant.RELEASE_LEVEL.TEST.getValue() == EzStepConfig.getInstance()
				.getReleaseLevel()) {
			return "测试版" + "(" + EzStepConfig.getInstance().getEnvNo() + ")";
		} else if (EzSTEPCoreConstant.RELEASE_LEVEL.PRODUCT.getValue() == EzStepConfig.getInstance()
				.getReleaseLevel()) {
			return "生产版" + "(" + EzStepConfig.getInstance().getEnvNo() + ")";
		}
		return "   "+EzStepConfig.getInstance().getPlatform() + "(" + EzStepConfig.getInstance().getEnvNo() + ")";
	}

	@Override
	public void init() {
		// Menu and toolbar come first because envNoValidation in postInit needs the menu manager,
		// and the banner is built after the rows are loaded.
		initMenuAndToolbar();
		initData();
		initBackGround();
		initDynamicMenu();
		initXMLmenu();
	}

	private void initDynamicMenu() {

	}

	private void initXMLmenu() {
	}

	private void initMenuAndToolbar() {
		menuManager = new MenuManager(this);
		toolBarPanel.init();
	}

	private void initData() {
		// A null list leaves both the table and the console empty without error.
		List<PBU> list = PbuConfigManager.getInstance().getPbus();
		if (list == null) {
			return;
		}
		getPbuTablePanel().addRows(list, false);
		getConsolePanel().replaceAllPbu(list);
	}

	@Override
	public void postInit() {
		envNoValidation();
	}

	/**
	 * 验证环境号
	 */
	public void envNoValidation() {
		// Production environments skip both checks; an environment number that fails validation
		// opens the environment-number configuration action straight away.
		if (!EzStepConfig.getInstance().isProdEnv()) {
			if (!EnvNoCfgDlg.validateEnvNo(EzStepConfig.getInstance()
					.getEnvNo())) {
				getMenuManager().getConfigEnvNoAction().actionPerformed(null);
			} else if (1 == EnvMgr.getInstance().getUserContext()
					.getStartupMode()) {
				int result = 1;
				String warning = new StringBuilder()
						.append("<html><p>")
						.append("您现在的EzSTEP配置使用的是<font color=RED size=8 ><b>#")
						.append(EzStepConfig.getInstance().getEnvNo())
						.append("</b></font>")
						.append("环境，不是生产环境，您需要继续吗？").append("</p></html>")
						.toString();
				// Only an explicit No reopens the configuration; Yes or closing the dialog
				// continues with the current environment.
				result = JOptionPane.showConfirmDialog(this, warning, "确认",
						JOptionPane.YES_NO_OPTION);
				if (result == JOptionPane.NO_OPTION) {
					getMenuManager().getConfigEnvNoAction().actionPerformed(
							null);
				}
			}
		}
		// Runs on every path, including production, so the frame background and title always
		// reflect the final environment number.
		ViewUtils.refreshMainFrameBackgroundAndTitle();
	}

	@Override
	public ConsolePanel getConsolePanel() {
		return consolePanel;
	}

	@Override
	public PbuTablePanel getPbuTablePanel() {
		return pbuTable;
	}

	public MenuManager getMenuManager() {
		return menuManager;
	}

	public ToolBarPanel getToolBarPanel() {
		return toolBarPanel;
	}

	/**
	 * 清空后在增加所有PBU
	 */
	public void reloadTable() {
		// Rows are cleared before the PBU list is read, so a null list leaves the table empty
		// while the console keeps its previous PBUs.
		getPbuTablePanel().removeAllElement();
		List<PBU> list = PbuConfigManager.getInstance().getPbus();
		if (list == null) {
			return;
		}
		getPbuTablePanel().addRows(list);
		getConsolePanel().replaceAllPbu(list);
	}

}
