/*
 * Popup menu type that adds nothing to JPopupMenu except a serial version id.
 */
package sse.ngts.common.plugin.view.ui.swing.popupmenu;

import javax.swing.JPopupMenu;

/**
 * 弹出式菜单。
 */
public class JEzPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = -3585278496839180064L;
}
