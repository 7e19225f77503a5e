/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: a small working
 * replacement holding only what the game calls. fillPolygon fills the polygon in an ARGB colour,
 * alpha included, one scan line at a time through MIDP's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/**
	 * Fills the polygon whose corners are (xs[xOff+i], ys[yOff+i]) for i below n, even-odd rule,
	 * with the colour argb blended by its alpha byte.
	 */
	public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb)
	{
		if (n < 3)
			return;
		int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++)
		{
			top = Math.min(top, ys[yOff + i]);
			bottom = Math.max(bottom, ys[yOff + i]);
		}
		int[] cross = new int[n];
		for (int y = top; y < bottom; y++)
		{
			int count = 0;
			// the centre of the pixel row is crossed by each edge that spans it
			int cy2 = 2 * y + 1;
			for (int i = 0, j = n - 1; i < n; j = i++)
			{
				int x1 = xs[xOff + j], y1 = ys[yOff + j], x2 = xs[xOff + i], y2 = ys[yOff + i];
				if ((2 * y1 <= cy2) != (2 * y2 <= cy2))
					cross[count++] = x1 + (cy2 - 2 * y1) * (x2 - x1) / (2 * (y2 - y1));
			}
			java.util.Arrays.sort(cross, 0, count);
			for (int k = 0; k + 1 < count; k += 2)
			{
				int w = cross[k + 1] - cross[k];
				if (w <= 0)
					continue;
				int[] row = new int[w];
				java.util.Arrays.fill(row, argb);
				g.drawRGB(row, 0, w, cross[k], y, w, 1, true);
			}
		}
	}
}
