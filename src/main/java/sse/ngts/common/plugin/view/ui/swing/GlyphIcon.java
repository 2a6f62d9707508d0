/*
 * Icon that draws a short text glyph in a colour, centered in a fixed 16x16 box.
 */
package sse.ngts.common.plugin.view.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * 16x16的字形图标，代替图片。
 */
class GlyphIcon implements Icon {
	private final String glyph;
	private final Color color;

	GlyphIcon(String glyph, Color color) {
		this.glyph = glyph;
		this.color = color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Draws on a copy so the hint, colour and font changes do not leak into the caller's
		// Graphics; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(color);
		// Multi-character glyphs use 9pt to fit in 16 pixels, single characters 13pt.
		g2.setFont(new Font("Dialog", Font.BOLD, glyph.length() > 1 ? 9 : 13));
		FontMetrics fm = g2.getFontMetrics();
		// Centers horizontally by the string width and puts the baseline where the
		// ascent-to-descent span is centered: with ascent 12 and descent 3 the baseline is y + (16
		// + 12 - 3)/2 = y + 12.
		g2.drawString(glyph, x + (getIconWidth() - fm.stringWidth(glyph)) / 2,
				y + (getIconHeight() + fm.getAscent() - fm.getDescent()) / 2);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return 16;
	}

	@Override
	public int getIconHeight() {
		return 16;
	}
}
