/*
 * RGB filter that keeps pixels whose colour equals the given colour, whatever their alpha, gives
 * them the fixed alpha, and makes every other pixel fully transparent; e.g. with alpha 128 and
 * black, a black pixel becomes 0x80000000.
 */
package sse.ngts.common.plugin.view.util;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * 把指定颜色的像素变为给定透明度，其余像素全透明，用于生成水印图片。
 */
public class EzRGBImageFilter extends RGBImageFilter {
	private final int alpha;
	private final int rgb;

	/**
	 * @param alpha 保留像素的透明度 0-255
	 * @param color 保留的颜色
	 */
	public EzRGBImageFilter(int alpha, Color color) {
		this.alpha = alpha;
		this.rgb = color.getRGB() & 0xffffff;
		// The result depends only on the colour, not on x or y, so indexed images may be filtered
		// through their palette.
		canFilterIndexColorModel = true;
	}

	@Override
	public int filterRGB(int x, int y, int argb) {
		if ((argb & 0xffffff) == rgb) {
			return (alpha << 24) | rgb;
		}
		return 0;
	}
}
