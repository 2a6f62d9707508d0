/*
 * Shows one table row per PBU and lets the user act on them; columns come from three parallel
 * arrays of codes, headers and widths, and the checkbox, lamp and status columns get their own
 * editor or renderers. The right-click menu enables its items from the selected row's status and
 * lamp, and its actions open login, password, configuration or authorization dialogs, or fire a
 * stop event through the chain service. The public update methods take a PBU key, find the first
 * row whose member id is a prefix of it, change the PBU's fields and redraw only the affected
 * cells with updateCell. The checked flag is stored on each PBU object: the checkbox editor and
 * changeAllPbuCheckStatus write it, and getAllCheckedPbus reads it.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.util.CommonUtil;
import sse.ngts.common.plugin.config.ConfigManager;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.UIConstant;
import sse.ngts.common.plugin.view.ui.swing.popupmenu.JEzPopupMenu;
import sse.ngts.common.plugin.view.ui.swing.table.AbstractModelTablePanel;
import sse.ngts.common.plugin.view.ui.swing.table.EzTableCellRenderer;
import sse.ngts.common.plugin.view.ui.swing.table.ModelTableModel;
import sse.ngts.ezstep.core.EnvMgr;
import sse.ngts.ezstep.core.model.PBU;

/**
 * PBU表格
 */
public class PbuTablePanel extends AbstractModelTablePanel<PBU> {
	
	private static final long serialVersionUID = -2014676237103444884L;
	
	/** 列编码 */
	private String[] columnsCodes = new String[] {"id","checked","memberId","traderId","lamp","status","csIP","localIP","work","phase","orderCount","confirmCount","tradeCount","throttle","unitSent","maxRecNum"};
	
	/** 列名称 */
	private String[] columnsNames = new String[] {"序号","选择","PBU","交易员","图","状态","CS IP","Local IP","工作","时段","委托数量","应答数量","执行报告数量","流速权值","速度","最大序号"};
	
	/** 列宽度 */
	private int[] columnWidths    = new int[]    {45,   45,  50,    80,      30,  70,    100,      100,       80,    80,    90,        90,        90,         70,          65,        80};
	
	/**
	 * One instance of each action is kept for the panel's lifetime, so every popup menu built
	 * later and the getter at the end all share the same Action objects.
	 */
	private Action runAction = new RunAction();
	private Action stopAction = new StopAction();
	private Action modifyPasswordAction = new ModifyPasswordAction();
	private Action configurationAction = new ConfigurationAction();
	private Action resetPbuLampAction = new ResetPbuLampAction();
	private Action pbuSubscribeAuthorizeAction = new PbuSubscribeAuthorizeAction();
	
	public PbuTablePanel() {
		super();
		init();
	}
	
	/**
	 * Runs once from the constructor, after the base class has built the table from the column
	 * arrays, so the column model already holds all 16 columns.
	 */
	private void init() {
		initTable();
		scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Each column index is compared with the position that CommonUtil.isInTheArray reports for
		// a code; with the current arrays "checked" is 1, "lamp" is 4 and "status" is 5. Moving a
		// code in columnsCodes moves its special editor or renderer with it.
		for (int i=0; i<getTable().getColumnModel().getColumnCount(); i++) {
			if (i == CommonUtil.isInTheArray(columnsCodes, "checked")) {
				TableColumn tc = getTable().getColumnModel().getColumn(i);
		        tc.setCellEditor(new CheckCellEditor());
		        tc.setCellRenderer(new CheckCellRenderer());
			} else if (i == CommonUtil.isInTheArray(columnsCodes, "lamp")) {
				  TableColumn tc = getTable().getColumnModel().getColumn(i);
			      tc.setCellRenderer(new LampCellRenderer());
			}  else if (i == CommonUtil.isInTheArray(columnsCodes, "status")) {
				  TableColumn tc = getTable().getColumnModel().getColumn(i);
			      tc.setCellRenderer(new StatusCellRenderer());
			}
		}
	}

	/**
	 * 自适应模式
	 */
	@Override
	protected int getTableAutoResizeMode() {
		return JTable.AUTO_RESIZE_ALL_COLUMNS;
	}
	
	/**
	 * 列编码
	 */
	@Override
	protected String[] getColumnsCodes() {
		return this.columnsCodes;
	}
	
	/**
         * 列名称
	 */
	@Override
	protected String[] getColumnsNames() {
		return this.columnsNames;
	}
	
	/**
	 * 列宽
	 */
	@Override
	protected int[] getColumnWidths() {
		return this.columnWidths;
	}
	
	/**
	 * 表格模型
	 */
	@Override
	protected ModelTableModel<PBU> constructModelTableModel() {
		// The column name list and the code list are matched by position, so a code at index i
		// gets the header at index i; a null array is passed on as a null list.
		String[] columnNames = getColumnsNames();
		String[] columnCodes = getColumnsCodes();
		return new ModelTableModel<PBU>(new ArrayList<PBU>(),columnNames==null?null:Arrays.asList(columnNames),columnCodes==null?null:Arrays.asList(columnCodes)) {

			private static final long serialVersionUID = 1468928896014885653L;
			
			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the checkbox column is forced editable, which lets CheckCellEditor toggle
				// the flag; every other column follows the base model's rule.
				if (column == getColumnIndex("checked")) {
					return true;
				}
				return super.isCellEditable(row, column);
			}
		};
	}
	
	/**
	 * 弹出式菜单
	 */
	protected JEzPopupMenu constructPopupMenu() {
		
		// A new menu is built on each call, and its enabled states are taken from whatever row is
		// selected at that moment.
		JEzPopupMenu menu = new JEzPopupMenu();
		
		JMenuItem startButton = new JMenuItem(runAction);
		startButton.setMnemonic(KeyEvent.VK_S);
		
		JMenuItem stopButton = new JMenuItem(stopAction);
		stopButton.setMnemonic(KeyEvent.VK_T);
		
		JMenuItem modifyPasswordButton = new JMenuItem(modifyPasswordAction);
		modifyPasswordButton.setMnemonic(KeyEvent.VK_P);
		
		JMenuItem configurationButton = new JMenuItem(configurationAction);
		configurationButton.setMnemonic(KeyEvent.VK_M);
		
		JMenuItem resetLampButton = new JMenuItem(resetPbuLampAction);
		resetLampButton.setMnemonic(KeyEvent.VK_L);
		
		JMenuItem pbuSubscribeAuthorizeButton = new JMenuItem(pbuSubscribeAuthorizeAction);
		
		PBU pbu;
		
		// With no selected row this block is skipped and every item keeps the enabled state it had
		// when created.
		if (getSelectRowModel() != null) {
			pbu = getSelectRowModel();
			// Start is offered only for a STOP row and stop only for a RUN row; any other status
			// disables both. Subscription authorization needs a running PBU.
			switch (pbu.getStatus()) {
				case STOP:
					startButton.setEnabled(true);
					stopButton.setEnabled(false);
					pbuSubscribeAuthorizeButton.setEnabled(false);
					break;
				case RUN:
					startButton.setEnabled(false);
					stopButton.setEnabled(true);
					pbuSubscribeAuthorizeButton.setEnabled(true);
					break;
				default:
					startButton.setEnabled(false);
					stopButton.setEnabled(false);
					pbuSubscribeAuthorizeButton.setEnabled(false);
					break;
			}		
			
			// The lamp reset item is offered only while the lamp is RED, which matches what
			// ResetPbuLampAction clears.
			if (pbu.getLamp() == PBU.WarningLevelLamp.RED) {
				resetLampButton.setEnabled(true);
			} else {
				resetLampButton.setEnabled(false);
			}
		}
		
		menu.add(startButton);
		menu.add(stopButton);
		menu.add(modifyPasswordButton);
		menu.add(configurationButton);
		menu.add(resetLampButton);
		
		menu.add(pbuSubscribeAuthorizeButton);
		
		return menu;
	}
	
	/*
	 * 获取已勾选的PBU
	 */
	public List<PBU> getAllCheckedPbus() {
		// Three results are possible: null when the table has no rows, an empty list when rows
		// exist but none is checked, and otherwise the checked PBUs in row order.
		if (getAllRowsModels() != null && getAllRowsModels().size() > 0) {
			List<PBU> pbus = new ArrayList<PBU>();
			for (PBU pbu : getAllRowsModels()) {
				if (pbu.getChecked()) {
					pbus.add(pbu);
				}
			}
			return pbus;
		}
		return null;
	}
	
	/**
	 * Checkbox 编辑器
	 */
    private class CheckCellEditor extends DefaultCellEditor {

    	private static final long serialVersionUID = 5718369697754949254L;
		/**
		 * Holds the row that Swing last asked this editor to edit, so the item listener knows
		 * which PBU to update; it is set in getTableCellEditorComponent before the box is shown.
		 */
		private int row = -1;

    	public CheckCellEditor() {
			super(new JCheckBox());
			final JCheckBox box = (JCheckBox)getComponent();
			box.addItemListener(new ItemListener(){
				@Override
				public void itemStateChanged(ItemEvent e) {
					// The checkbox event writes straight into the PBU object, so the flag is kept
					// even if the edit is never committed through the table model.
					PBU pbu = getRowObjectModel(row);
					if (pbu == null) return;
					if (box.isSelected()) {
						pbu.setChecked(true);
					} else {
						pbu.setChecked(false);
					}
				}
			});
			box.setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// This must be stored before the parent class loads the value into the box, because
			// setting the value can fire itemStateChanged for this row.
			this.row = row;
			return super.getTableCellEditorComponent(table, value, isSelected, row,
					column);
		}
    }
	
	/**
	 * Checkbox 渲染器
	 */
    private class CheckCellRenderer extends JCheckBox implements TableCellRenderer {

		private static final long serialVersionUID = 5084899296387919341L;
		
		public CheckCellRenderer() {
			super();
			this.setHorizontalAlignment(SwingConstants.CENTER);
			this.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// Unselected cells copy the colours of the cell to their left (column 0, "id", for the
			// checkbox column), so this column looks the same as its row even when that renderer
			// uses alternating colours.
			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			} else {
				setBackground(table.getCellRenderer(row, column-1).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column-1).getBackground());
				setForeground(table.getCellRenderer(row, column-1).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column-1).getForeground());
			}
			
			if (value instanceof Boolean) {
				this.setSelected((Boolean)value);
			}
			
			return this;
		}
    	
    }
    
    /**
	 * Lamp 渲染器
	 */
    private class LampCellRenderer extends EzTableCellRenderer {

		private static final long serialVersionUID = 5084899296387919341L;
		
		public LampCellRenderer() {
			super();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// A lamp value is shown as an icon only, and the text set by the base renderer is
			// cleared; any other value keeps the base renderer's text.
			if (value instanceof PBU.WarningLevelLamp) {
				this.setIcon(PBU.getWarningLevelLamp((PBU.WarningLevelLamp)value));
				this.setText(null);
			}
			
			return this;
		}  	
    }
    
    /**
	 * Status 渲染器
	 */
    private class StatusCellRenderer extends EzTableCellRenderer {

		private static final long serialVersionUID = 5084899296387919341L;
		
		public StatusCellRenderer() {
			super();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// A status value is shown as the text from PBU.getStateTxt instead of the enum's own
			// text.
			if (value instanceof PBU.Status) {
				this.setText(PBU.getStateTxt((PBU.Status)value));
			}
			
			return this;
		} 	
    }
	
	
    private class RunAction extends AbstractAction {
		
		private static final long serialVersionUID = 1L;

		public RunAction() {
			super("启动(S)",UIConstant.ICON_BUTTON_RUN);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// No selection shows a warning. A selection of more than one row does nothing, and
			// exactly one row opens the login dialog for that PBU.
			if (getSelectRowsModels() != null && getSelectRowsModels().size() > 0) {
				List<PBU> pbus = getSelectRowsModels();
				if (pbus.size() == 1) {
					LoginDialog dialog = new LoginDialog(pbus.get(0));
					dialog.showAsDialog();
				}
			} else {
				JOptionPane.showMessageDialog(
						UIManager.getInstance().getFrame(), 
						"请至少选少选择一个PBU。", 
						"提示", 
						JOptionPane.WARNING_MESSAGE);
			}
		}
	} 
	 
    private class StopAction extends AbstractAction {
    	
		private static final long serialVersionUID = 1L;

		public StopAction() {
			super("停止(T)",UIConstant.ICON_BUTTON_STOP);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (getSelectRowsModels() != null && getSelectRowsModels().size() > 0) {
				List<PBU> pbus = getSelectRowsModels();
				// Only the first selected PBU is stopped.
				PBU pbu = pbus.get(0);
				
				String warning = "确认要停止交易员："+pbu.getName()+"的运行吗？";
				// Starts at 0, which is JOptionPane.YES_OPTION, so when the startup mode is not 1
				// no dialog appears and the stop goes ahead without asking.
				int result = 0;
				if (1 == EnvMgr.getInstance().getUserContext().getStartupMode()) {
					result = JOptionPane.showConfirmDialog(UIManager.getInstance().getFrame(), 
							warning,
							"确认",
							JOptionPane.YES_NO_OPTION);
				}
				
				// Choosing No or closing the dialog returns a value other than YES_OPTION, so no
				// event is fired.
				if (result == JOptionPane.YES_OPTION) {
					String txt = pbu.getName()+" logout manually";
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("pbu", pbu);
					map.put("operationType", "NORMAL");
					map.put("trigger", this);
					// The event carries the PBU, the operation type and this action as trigger in
					// a map, with the PBU name and a text message; it is fired through the chain
					// service's chain.
					Event event = new SimpleEvent(200000002,map,pbu.getName(),txt);
			    	ChainServiceImpl.getInstance().getChain().fireEvent(event);
				}
			} else {
				JOptionPane.showMessageDialog(
						UIManager.getInstance().getFrame(), 
						"请至少选少选择一个PBU。", 
						"提示", 
						JOptionPane.WARNING_MESSAGE);
			}
		}
	} 
    
    private class ModifyPasswordAction extends AbstractAction {
		
		private static final long serialVersionUID = 1L;

		public ModifyPasswordAction() {
			super("修改密码(P)",UIConstant.ICON_BUTTON_PASSWORD);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (getSelectRowsModels() != null && getSelectRowsModels().size() > 0) {
				// The list check only decides whether to warn; the PBU actually used comes from
				// getSelectRowModel, and if that is null the action does nothing.
				PBU pbu = getSelectRowModel();
				
				if (pbu == null) return;
				
				PasswordDialog dialog = new PasswordDialog();
				dialog.transferData(pbu.getMemberId(), pbu.getTraderId());
				dialog.showAsDialog();
				
			} else {
				JOptionPane.showMessageDialog(
						UIManager.getInstance().getFrame(), 
						"请选择一个PBU。", 
						"提示", 
						JOptionPane.WARNING_MESSAGE);
			}
			
		}
	} 
    
    private class ConfigurationAction extends AbstractAction {
		
		private static final long serialVersionUID = 1L;

		public ConfigurationAction() {
			super("配置维护(M)",UIConstant.ICON_BUTTON_CONFIGURATION);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Unlike the other actions, this one checks only the single selected row, and opens
			// the configuration dialog at the node named after the PBU.
			if (getSelectRowModel() == null) {
				JOptionPane.showMessageDialog(
						UIManager.getInstance().getFrame(), 
						"请选择一个PBU。", 
						"提示", 
						JOptionPane.WARNING_MESSAGE);
					return;	
			}
			
			PBU pbu = getSelectRowModel();
			ConfigManager.getInstance().showConfigDialogAndSelectNode(pbu.getName());
		}
	} 
    
    /**
     * 修改红色警示灯
     */
    private class ResetPbuLampAction extends AbstractAction {

		private static final long serialVersionUID = 4700110854137535042L;

		public ResetPbuLampAction() {
			super("取消红色警示(L)",null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PBU pbu = getSelectRowModel();
			
			if (pbu == null) return;
			
			// The lamp is set back to UNKNOWN in the model, and only the lamp cell is redrawn so
			// the icon changes at once.
			pbu.setLamp(PBU.WarningLevelLamp.UNKNOWN);
			updateCell(pbu, getTableModel().getColumnIndex("lamp"), pbu.getLamp());
		}
    }
    
    private class PbuSubscribeAuthorizeAction extends AbstractAction {
	
	private static final long serialVersionUID = 1L;

	public PbuSubscribeAuthorizeAction() {
		super("PBU执行报告授权",UIConstant.ICON_BUTTON_CONFIGURATION);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Same flow as ModifyPasswordAction: warn when nothing is selected, otherwise open the
		// authorization dialog for the selected PBU.
		if (getSelectRowsModels() != null && getSelectRowsModels().size() > 0) {
			PBU pbu = getSelectRowModel();
			
			if (pbu == null) return;
			
			PbuSubscribeAuthorizePanel dialog = new PbuSubscribeAuthorizePanel(pbu);
			dialog.showAsDialog();
			
		} else {
			JOptionPane.showMessageDialog(
					UIManager.getInstance().getFrame(), 
					"请选择一个PBU。", 
					"提示", 
					JOptionPane.WARNING_MESSAGE);
		}
		
	}
} 
	
	//--------------------------------------------------------------------------------------------
	// Plugin 交互
	//--------------------------------------------------------------------------------------------
	
	/**
	 * 改变所有PBU的勾选状态
	 */
	public void changeAllPbuCheckStatus(boolean isChecked) {
		// Each row's flag is set on the PBU and its checkbox cell is redrawn one at a time;
		// getAllCheckedPbus reflects the change straight away.
		if (getAllRowsModels() == null)  return;
		
		for (PBU item : getAllRowsModels()) {
			item.setChecked(isChecked);
			updateCell(item, getTableModel().getColumnIndex("checked"), item.getChecked());
		}
	}
	
	/**
	 * 设置订单数
	 */
	public void setOrdCnt(String pbu,int value) {
		if (getAllRowsModels() == null)  return;
		
		for (PBU item : getAllRowsModels()) {
			// A row matches when its member id is a prefix of the key, and the first match in row
			// order wins. For example, the key "12345" matches a row with member id "123" placed
			// before a row with "12345". The cell is redrawn from the count the PBU already holds.
			if (pbu.startsWith(item.getMemberId())) {
				updateCell(item, getTableModel().getColumnIndex("orderCount"), item.getOrderCount());
				break;
			}
		}
	}
	
	/**
	 * 设置应答数
	 */
	public void setRespCnt(String pbu,int value) {
		if (getAllRowsModels() == null)  return;
		
		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				updateCell(item, getTableModel().getColumnIndex("confirmCount"), item.getConfirmCount());
				break;
			}
		}
	}
	
	/**
	 * 设置执行报告数
	 */
	public void setTradeCnt(String pbu,int value) {
		if (getAllRowsModels() == null)  return;
		
		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				updateCell(item, getTableModel().getColumnIndex("tradeCount"), item.getTradeCount());
				break;
			}
		}
	}
	
	/**
	 * 设置最大序号
	 */
	public void updMaxRecnum(String pbu,int value) {
		if (getAllRowsModels() == null)  return;
		
		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				updateCell(item, getTableModel().getColumnIndex("maxRecNum"), item.getMaxRecNum());
				break;
			}
		}
	}
	
	/**
	 * 设置交易员工作状态
	 */
	public void updTraderWork(String pbu,String value) {
		if (getAllRowsModels() == null)  return;

		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				// The work field is written and redrawn only when it changes; a null current value
				// counts as a change, so the first update always redraws.
				if (item.getWork() == null || !item.getWork().equals(value)) {
					item.setWork(value);
					updateCell(item, getTableModel().getColumnIndex("work"), item.getWork());
				}
				break;
			}
		}
	}
	
	/**
	 * 设置交易员工作时段
	 */
	public void updTraderPhase(String pbu,String value) {
		if (getAllRowsModels() == null)  return;

		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				// Same change check as updTraderWork, applied to the phase column.
				if (item.getPhase() == null || !item.getPhase().equals(value) ) {
					item.setPhase(value);
					updateCell(item, getTableModel().getColumnIndex("phase"), item.getPhase());
				}
				break;
			}
		}
	}
	
	/**
	 * 设置交易员状态
	 */
	public void updTraderStatus(String pbu,PBU.Status value) {
		if (getAllRowsModels() == null)  return;
		
		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				// The lamp cell is redrawn along with the status, so whatever lamp value the PBU
				// holds after setStatus is shown in the same update.
				item.setStatus(value);
				updateCell(item, getTableModel().getColumnIndex("status"), item.getStatus());
				updateCell(item, getTableModel().getColumnIndex("lamp"), item.getLamp());
				break;
			}
		}
	}
	
	/**
	 * 设置IP信息
	 */
	public void updIpInfo(String pbu,String csIP,String localIp) {
		if (getAllRowsModels() == null)  return;
		
		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				item.setCsIP(csIP);
				item.setLocalIP(localIp);
				updateCell(item, getTableModel().getColumnIndex("csIP"), item.getCsIP());
				updateCell(item, getTableModel().getColumnIndex("localIP"), item.getLocalIP());
				break;
			}
		}
	}
	
	/**
	 * 设置流速权值
	 */
	public void updThrottle(String pbu,int value) {
		if (getAllRowsModels() == null)  return;
		
		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				item.setThrottle(value);
				updateCell(item, getTableModel().getColumnIndex("throttle"), item.getThrottle());
				break;
			}
		}
	}
	
	/**
	 * 设置速度
	 */
	public void updUnitSent(String pbu,int value) {

		// Has no null guard on the row list, unlike the other update methods; it redraws the speed
		// cell from the PBU's own unitSent value.
		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				updateCell(item, getTableModel().getColumnIndex("unitSent"), item.getUnitSent());
				break;
			}
		}
	}
	
	/**
	 * 准备前置监控信息
	 */
	public void prepareMonitor() {
		if (getAllRowsModels() == null)  return;
		// The rows are copied into a new list, so the event carries a list separate from the one
		// the table model returns.
		List<PBU> pbus = new ArrayList<PBU>();
		for (PBU pbu : getAllRowsModels()) {
			pbus.add(pbu);
		}
		// Fired with the PBU list as its payload and no name or text.
		Event event = new SimpleEvent(200000005,pbus,null,null);
    	ChainServiceImpl.getInstance().getChain().fireEvent(event);
	}

	/**
	 * 重置UI
	 */
	public void resetUI(String pbu) {
		if (getAllRowsModels() == null)  return;
		
		for (PBU item : getAllRowsModels()) {
			if (pbu.startsWith(item.getMemberId())) {
				// Counters, IP addresses, phase, throttle and speed are reset to 0 or an empty
				// string and their cells redrawn; status, lamp, work and the checked flag are left
				// as they are.
				item.setOrderCount(0);
				item.setConfirmCount(0);
				item.setTradeCount(0);
				item.setMaxRecNum(0);
				item.setLocalIP("");
				item.setCsIP("");
				item.setUnitSent(0);
				item.setPhase("");
				item.setThrottle(0);
				item.setUnitSent(0);
				
				updateCell(item, getTableModel().getColumnIndex("orderCount"), item.getOrderCount());
				updateCell(item, getTableModel().getColumnIndex("confirmCount"), item.getConfirmCount());
				updateCell(item, getTableModel().getColumnIndex("tradeCount"), item.getTradeCount());
				updateCell(item, getTableModel().getColumnIndex("maxRecNum"), item.getMaxRecNum());
				updateCell(item, getTableModel().getColumnIndex("csIP"), item.getCsIP());
				updateCell(item, getTableModel().getColumnIndex("localIP"), item.getLocalIP());
				updateCell(item, getTableModel().getColumnIndex("phase"), item.getPhase());
				updateCell(item, getTableModel().getColumnIndex("throttle"), item.getThrottle());
				updateCell(item, getTableModel().getColumnIndex("unitSent"), item.getUnitSent());
				break;
			}
		}
	}
	
	/**
	 * Returns the same Action instance used by the popup menu, so other components that use it
	 * share its handler and enabled state.
	 */
	public Action getConfigurationAction() {
		return this.configurationAction;
	}
}
