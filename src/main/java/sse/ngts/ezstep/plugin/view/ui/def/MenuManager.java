/*
 * Builds the main window's PBU menus. It inserts items for selecting PBUs, batch start and stop,
 * environment setup, scheduled tasks, stopping the beep, forced logout and ATP advance orders at
 * fixed positions in the framework's system menu. It then removes the view menu and adds a tool
 * menu with two database dialogs. All of this happens in the constructor, so the framework frame
 * and its menubar must already exist when a MenuManager is created. Batch start and stop read the
 * ticked PBUs from the parent panel's table, ask for confirmation and fire one chain event per
 * PBU; the other actions open dialogs.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.UIUtils;
import sse.ngts.common.plugin.view.ui.swing.UIConstant;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;
import sse.ngts.ezstep.plugin.view.ui.ViewUtils;

public class MenuManager {
	private static final Logger log = Logger.getLogger(MenuManager.class);
	
	/**
	 * Main panel whose PBU table supplies the rows for select all, unselect all and both batch
	 * actions.
	 */
	private MainPanel parent;
	
	/**
	 * Field initializers run before the constructor body, so every action exists by the time init
	 * attaches them to menu items.
	 */
	private Action configEnvNoAction = new ConfigEnvNoAction();
	private Action batchLoginAction = new BatchLoginAction();
	private Action batchLogoutAction = new BatchLogoutAction();
	private Action forceLogutAction = new ForceLogoutAction();
	private Action dbTruncateAction = new DbTruncateAction();
	private Action dbInsertEmptyRecordAction = new DBInsertEmptyRecordAction();
	private Action configQuartzAction = new ConfigQuartzAction();
	private Action atpTrialAheadAction = new TrialAheadAction();
	
	public MenuManager(MainPanel mainPanel) {
		this.parent = mainPanel;
		init();
	}
	
	/**
	 * Order matters: the system menu is filled first, then the view menu is removed, then the tool
	 * menu is appended as a user-defined menu.
	 */
	private void init() {
		initFileMenu();
		
		UIManager.getInstance().getFrame().getMenubar().remove(UIManager.getInstance().getFrame().getMenubar().getViewMenu());
		
		initToolMenu();
	}
	
	private void initFileMenu() {
		JMenuItem jMenuItemSelectAll = new JMenuItem("PBU全选(A)");
		jMenuItemSelectAll.setMnemonic('A');
		jMenuItemSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
		jMenuItemSelectAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Ticks every PBU row; the unselect item below passes false to clear them all.
				parent.getPbuTablePanel().changeAllPbuCheckStatus(true);
			}
		});
		
		JMenuItem jMenuItemUnSelectAll = new JMenuItem("PBU取消全选(Z)");
		jMenuItemUnSelectAll.setMnemonic('Z');
		jMenuItemUnSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.ALT_MASK));
		jMenuItemUnSelectAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				parent.getPbuTablePanel().changeAllPbuCheckStatus(false);
			}
		});
		JMenuItem jMenuItemBatchLogin = new JMenuItem(batchLoginAction);
		jMenuItemBatchLogin.setMnemonic('D');
		jMenuItemBatchLogin.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.ALT_MASK));
		
		// Replaces the instance made by the field initializer; because this runs during
		// construction, getBatchLogoutAction returns this new instance, the same one the menu item
		// uses.
		this.batchLogoutAction = new BatchLogoutAction();
		JMenuItem jMenuItemBatchLogout = new JMenuItem(batchLogoutAction);
		jMenuItemBatchLogout.setMnemonic('T');
		jMenuItemBatchLogout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.ALT_MASK));
		
		JMenuItem jMenuItemEnvNo = new JMenuItem(configEnvNoAction);
		jMenuItemEnvNo.setMnemonic('G');
		jMenuItemEnvNo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.ALT_MASK));
		
		JMenuItem jBeepItem = new JMenuItem("停止报警(B)");
		jBeepItem.setMnemonic('B');
		jBeepItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.ALT_MASK));
		jBeepItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				UIUtils.stopBeep();
			}
		});
		
		// Forced logout gets neither a mnemonic nor an accelerator, so it is reachable only by
		// clicking.
		JMenuItem forceLogoutItem = new JMenuItem(forceLogutAction);
		
		JMenuItem atpTrialAheadItem = new JMenuItem(atpTrialAheadAction);
		atpTrialAheadItem.setMnemonic('H');
		atpTrialAheadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.ALT_MASK));
		
		JMenuItem configQuartzItem = new JMenuItem(configQuartzAction);
		
		// add to system menu.
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insert(jMenuItemSelectAll, 0);
		// Positions 0 to 15 are filled in ascending order, each index counting the items and
		// separators already inserted, so the framework's own system-menu entries end up below
		// position 15. Inserting or removing an entry means renumbering every later index.
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insert(jMenuItemUnSelectAll, 1);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insertSeparator(2);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insert(jMenuItemBatchLogin, 3);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insert(jMenuItemBatchLogout, 4);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insertSeparator(5);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insert(jMenuItemEnvNo, 6);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insertSeparator(7);

		
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insert(configQuartzItem, 8);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insertSeparator(9);
		// With scheduling off, the quartz item (index 8) and its separator (index 9) are hidden
		// rather than removed, so indices 10 to 15 still line up. The separator is fetched with
		// getMenuComponent because JMenu.getItem returns null for a non-item.
		if(!EzStepConfig.getInstance().getSchedule()){
			UIManager.getInstance().getFrame().getMenubar().getSystemMenu().getItem(8).setVisible(false);
			UIManager.getInstance().getFrame().getMenubar().getSystemMenu().getMenuComponent(9).setVisible(false);
		}
		
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insert(jBeepItem, 10);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insertSeparator(11);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insert(forceLogoutItem, 12);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insertSeparator(13);

		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insert(atpTrialAheadItem, 14);
		UIManager.getInstance().getFrame().getMenubar().getSystemMenu().insertSeparator(15);
	}
	
	private void initToolMenu() {
		// The tool menu holds only the two database maintenance dialogs; neither item has a
		// shortcut.
		JMenu toolMenu = new JMenu("工具");
		
		JMenuItem dbTruncateItem = new JMenuItem(dbTruncateAction);
		JMenuItem dbInsertEmptyRecordItem = new JMenuItem(dbInsertEmptyRecordAction);
		
		toolMenu.add(dbTruncateItem);
		toolMenu.add(dbInsertEmptyRecordItem);
		
		UIManager.getInstance().getFrame().getMenubar().addUserDefinedMenu(toolMenu);
	}

	/**
	 * Starts every ticked PBU after a yes/no confirmation that lists their member IDs; nothing
	 * ticked shows a warning instead.
	 */
	private class BatchLoginAction extends AbstractAction {
		private static final long serialVersionUID = -373862410536281177L;
		
		public BatchLoginAction() {
			super("批量启动PBU(D)", UIConstant.ICON_BUTTON_RUN_ALL);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			batchLogin();
		}		
		
		private void batchLogin() {
			// A null or empty list falls through to the warning dialog in the else branch.
			List<PBU> lists=parent.getPbuTablePanel().getAllCheckedPbus();
			if(lists != null && lists.size() > 0) {
				String info = "确认要启动以下PBU么？";
				String operNameList = "";
				// Joins member IDs with ", "; for example, members 1001, 1002 and 1003 produce
				// "1001, 1002, 1003", shown on a new line under the question.
				for(PBU pbu:lists) {
					if("".equals(operNameList)) {
						operNameList+=pbu.getMemberId();
					} else {
						operNameList+=", "+pbu.getMemberId();
					} 
				}
				if(operNameList == "") return;
				info += "\n" + operNameList;
				int result = JOptionPane.showConfirmDialog(UIManager.getInstance().getFrame(), info, "启动确认",JOptionPane.YES_NO_OPTION);
			    if(result == JOptionPane.YES_OPTION){			    	 
			    	// Each PBU first gets its latest configuration from PbuConfigManager by name,
			    	// so the PBU object placed in the event carries the current settings rather
			    	// than those held by the table.
			    	for(PBU pbu:lists) {
						/* 通过PbuConfigManager获取最新配置 */
			    		PbuConfig config=PbuConfigManager.getInstance().getPbuConfig(pbu.getName());
						pbu.setPbuConfig(config);
			    		
			    		log.info(pbu.getName() + " manually batch login start....");
						// The event payload holds the PBU, operationType "BATCH" and the action
						// itself as trigger. Code 200000001 marks a start, the PBU name is passed
						// too, and the fourth argument is null here, unlike the logout path.
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("pbu", pbu);
						map.put("operationType", "BATCH");
						map.put("trigger", this);
						Event event = new SimpleEvent(200000001, map, pbu.getName(), null);
						// One event per PBU is fired in list order; a "no" answer fires none.
						ChainServiceImpl.getInstance().getChain().fireEvent(event);
			    	}
			    }		    
			    return ;
			} else {
				String info = "请在需要启动的PBU前打勾。";
				JOptionPane.showMessageDialog(UIManager.getInstance().getFrame(),info, "信息", JOptionPane.WARNING_MESSAGE);
			}	
		}
	}

	/**
	 * Same flow as batch start, but it fires code 200000002 with a "manually batch logout" text as
	 * the fourth argument. Nothing is logged before firing.
	 */
	private class BatchLogoutAction extends AbstractAction {
		private static final long serialVersionUID = -373862410536281177L;
		
		public BatchLogoutAction() {
			super("批量停止PBU(T)", UIConstant.ICON_BUTTON_STOP);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			batchLogout();
		}
		
		private void batchLogout() {
			List<PBU> lists=parent.getPbuTablePanel().getAllCheckedPbus();
			if(lists != null && lists.size() > 0) {
				String info = "确认要停止以下PBU么？";
				String operNameList ="";
				for(PBU pbu:lists) {
					if("".equals(operNameList)) {
						operNameList+=pbu.getMemberId();
					} else {
						operNameList+=", "+pbu.getMemberId();
					}		    	
				}
				if(operNameList == "") return;
				info += "\n" + operNameList;
				int result = JOptionPane.showConfirmDialog(UIManager.getInstance().getFrame(), info, "停止确认",JOptionPane.YES_NO_OPTION);
			    if(result == JOptionPane.YES_OPTION){
			    	for(PBU pbu:lists) { 
			    		/* 通过PbuConfigManager获取最新配置 */
			    		PbuConfig config=PbuConfigManager.getInstance().getPbuConfig(pbu.getName());
						pbu.setPbuConfig(config);
			    		
						String txt = pbu.getName() + " manually batch logout";
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("pbu", pbu);
						map.put("operationType", "BATCH");
						map.put("trigger", this);
						Event event = new SimpleEvent(200000002, map, pbu.getName(), txt);
						ChainServiceImpl.getInstance().getChain().fireEvent(event);
			    	}
			    }		    	
			} else {
				String info = "请在需要停止的PBU前打勾。";
				JOptionPane.showMessageDialog(UIManager.getInstance().getFrame(),info, "信息", JOptionPane.WARNING_MESSAGE);
			}	
		}
	}
	
	private class ConfigEnvNoAction extends AbstractAction {
		private static final long serialVersionUID = -373862410536281177L;
		
		public ConfigEnvNoAction() {
			super("配置环境(G)", UIConstant.ICON_BUTTON_CONFIGURATION);
		}
		
		/**
		 * A new environment dialog is built on each use, and the frame's background and title are
		 * refreshed once showAsDialog returns.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			EnvNoCfgDlg dlg = new EnvNoCfgDlg();
			dlg.showAsDialog();
			
			ViewUtils.refreshMainFrameBackgroundAndTitle();
		}
	}
	
	private class ForceLogoutAction extends AbstractAction {
		private static final long serialVersionUID = 5459511458437336613L;
		public ForceLogoutAction() {
			super("强制注销PBU", UIConstant.ICON_BUTTON_USER_CONFIG);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Opens a fresh forced-logout panel on each use.
			ForceLogoutPanel dialog = new ForceLogoutPanel();		
			dialog.showAsDialog();
		}
	}
	
	private class TrialAheadAction extends AbstractAction {
		private static final long serialVersionUID = 5459511458437336613L;
		public TrialAheadAction() {
			super("ATP平台配置提前发单(H)");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog is constructed before the platform check, so its constructor runs even
			// when the message box is shown instead.
			TrialAheadCfgDlg dialog = new TrialAheadCfgDlg();
			// only the ATP platform (1) supports this setting
			if(CsConnContext.getInstance().getPlatform() == 1) {	
				dialog.showAsDialog();
			} else {	
				JOptionPane.showMessageDialog(UIManager.getInstance().getFrame(), "仅支持ATP平台配置提前发单", "信息", JOptionPane.INFORMATION_MESSAGE);					
			}			
		}
	}
	
	private class DbTruncateAction extends AbstractAction {
		private static final long serialVersionUID = 5459511458437336613L;
		public DbTruncateAction() {
			super("清理接口表数据", UIConstant.ICON_BUTTON_TOOL_CLEAR);
		}
		
		/**
		 * Each invocation opens a new truncate panel; the action holds no state between uses.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			DBTruncatePanel dialog = new DBTruncatePanel();
			dialog.showAsDialog();
		}
	}
	
	private class DBInsertEmptyRecordAction extends AbstractAction {
		private static final long serialVersionUID = 5459511458437336613L;
		public DBInsertEmptyRecordAction() {
			super("插入空记录数据", UIConstant.ICON_BUTTON_TOOL_INSERT);
		}
		
		/**
		 * Each invocation opens a new empty-record insert panel.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			DBInsertEmptyRecordPanel dialog = new DBInsertEmptyRecordPanel();
			dialog.showAsDialog();
		}
	}
	
	private class ConfigQuartzAction extends AbstractAction {
		private static final long serialVersionUID = -950710857825320239L;
		
		public ConfigQuartzAction() {
			super("定时任务配置");
		}
		
		/**
		 * Reachable only when the schedule flag is on, since otherwise its menu item is hidden and
		 * has no accelerator.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			QuartzCfgDlg dlg = new QuartzCfgDlg();
			dlg.showAsDialog();
		}
	}

	/**
	 * Returns the instance attached to the batch-start menu item, which carries its label and
	 * icon.
	 */
	public Action getBatchLoginAction() {
		return batchLoginAction;
	}

	/**
	 * Returns the instance set during construction, which replaced the field-initializer instance.
	 */
	public Action getBatchLogoutAction() {
		return batchLogoutAction;
	}

	public Action getConfigEnvNoAction() {
		return configEnvNoAction;
	}
	
	
}
