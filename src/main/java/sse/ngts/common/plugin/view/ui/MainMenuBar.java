/*
 * Builds the main window's menu bar from a system menu and a view menu. Menus added later are
 * placed ahead of the view menu.
 */
package sse.ngts.common.plugin.view.ui;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * 主窗口菜单条：系统菜单、用户定义的菜单、视图菜单。
 */
public class MainMenuBar extends JMenuBar {
	private static final long serialVersionUID = -1956393003829436046L;

	private final JMenu systemMenu = new JMenu("系统(S)");
	private final JMenu viewMenu = new JMenu("视图(V)");

	public MainMenuBar() {
		systemMenu.setMnemonic('S');
		viewMenu.setMnemonic('V');
		add(systemMenu);
		add(viewMenu);
	}

	public JMenu getSystemMenu() {
		return systemMenu;
	}

	public JMenu getViewMenu() {
		return viewMenu;
	}

	/** 加入用户定义的菜单 */
	public void addUserDefinedMenu(JMenu menu) {
		// Inserting at the view menu's current index pushes it one place right, so it stays last.
		// revalidate lays the bar out again after the change.
		add(menu, getComponentIndex(viewMenu));
		revalidate();
	}
}
