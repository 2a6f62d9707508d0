/*
 * Builds a toolbar with three text-less buttons and places it on the panel's west edge. Two
 * buttons take batch login and logout actions from the parent's menu manager, and the third takes
 * the configuration action of the parent's PBU table panel. The constructor only stores the
 * parent, so init must be called afterwards, once the parent can supply those actions.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.BorderLayout;

import javax.swing.JToolBar;

import sse.ngts.common.plugin.view.ui.swing.button.JEzToolBarButton;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;

public class ToolBarPanel extends JEzPanel {
	
	private static final long serialVersionUID = -9184718804782090795L;
	
	private MainPanel parent;
	// 工具栏组件控件
	private JToolBar toolbar;
	
	public ToolBarPanel(MainPanel parent) {
		this.parent = parent;
	}
	
	/**
	 * Calls into the parent's getMenuManager and getPbuTablePanel, so those must already return
	 * usable objects when init runs.
	 */
	public void init() {
        this.toolbar = new JToolBar();

        JEzToolBarButton batchLogin = new JEzToolBarButton(this.parent.getMenuManager().getBatchLoginAction());
        // The text set from the action is cleared, so the button shows only the action's icon, and
        // the tooltip carries the description.
        batchLogin.setText("");
        batchLogin.setToolTipText("对选中的PBU进行批量启动");
        
        JEzToolBarButton batchLogout = new JEzToolBarButton(this.parent.getMenuManager().getBatchLogoutAction());
        batchLogout.setText("");
        batchLogout.setToolTipText("对选中的PBU进行批量退出");

        JEzToolBarButton configuration = new JEzToolBarButton(this.parent.getPbuTablePanel().getConfigurationAction());
        configuration.setText("");
        configuration.setToolTipText("配置");
        
        this.toolbar.add(batchLogin);
        this.toolbar.add(batchLogout);
        // The separator sits between the two batch buttons and the configuration button.
        this.toolbar.addSeparator();
        this.toolbar.add(configuration);
        
        //布局
        this.setLayout(new BorderLayout());
        this.add(this.toolbar, BorderLayout.WEST);
    }
}
