package sse.ngts.common.plugin.view.ui.swing.dialog;

/**
 * 以JEzDialog显示的面板实现此接口。
 */
public interface JEzDialogInterface {
	/**
	 * 按钮被按下。
	 * 
	 * @param nResourceID 按钮编号：2确定 4保存 8取消 16关闭
	 * @return true关闭对话框
	 */
	boolean perform(int nResourceID);

	/**
	 * Shows this panel inside a dialog whose buttons call perform.
	 */
	void showAsDialog();
}
