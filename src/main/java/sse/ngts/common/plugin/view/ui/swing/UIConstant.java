/*
 * Defines shared button icons as GlyphIcon instances, each made from a short string and a colour,
 * so no image files are needed. Interface fields are implicitly public static final, so each icon
 * is created once when the interface is initialised and is shared by every component that uses it.
 */
package sse.ngts.common.plugin.view.ui.swing;

import java.awt.Color;

import javax.swing.Icon;

/**
 * 界面常量：按钮图标（简单的字形图标，无需图片文件）。
 */
public interface UIConstant {
	Icon ICON_BUTTON_RUN = new GlyphIcon(">", new Color(0, 128, 0));
	Icon ICON_BUTTON_RUN_ALL = new GlyphIcon(">>", new Color(0, 128, 0));
	Icon ICON_BUTTON_STOP = new GlyphIcon("[]", new Color(192, 0, 0));
	Icon ICON_BUTTON_PASSWORD = new GlyphIcon("*", new Color(128, 96, 0));
	Icon ICON_BUTTON_CONFIGURATION = new GlyphIcon("C", new Color(0, 64, 160));
	Icon ICON_BUTTON_USER_CONFIG = new GlyphIcon("U", new Color(0, 64, 160));
	Icon ICON_BUTTON_TOOL_CLEAR = new GlyphIcon("X", new Color(160, 0, 0));
	Icon ICON_BUTTON_TOOL_INSERT = new GlyphIcon("I", new Color(0, 96, 96));
	Icon ICON_BUTTON_ADD = new GlyphIcon("+", new Color(0, 128, 0));
	Icon ICON_BUTTON_DELETE = new GlyphIcon("-", new Color(192, 0, 0));
}
