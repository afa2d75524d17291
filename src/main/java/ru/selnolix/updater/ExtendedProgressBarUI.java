/*
 * Paints a determinate progress bar as two flat rectangles: the whole bar in a fixed track colour,
 * then the filled part in the bar's foreground colour.
 */
package ru.selnolix.updater;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class ExtendedProgressBarUI extends BasicProgressBarUI {

	private final Color trackColor;

	public ExtendedProgressBarUI(Color trackColor) {
		this.trackColor = trackColor;
	}

	@Override
	protected void paintDeterminate(Graphics g, JComponent c) {
		Insets b = progressBar.getInsets();
		int width = progressBar.getWidth() - b.left - b.right;
		int height = progressBar.getHeight() - b.top - b.bottom;

		// The track covers the full component including its insets, while the fill starts inside
		// them. For a 380-pixel bar with zero insets at value 1 of maximum 2, getAmountFull gives
		// 190, so pixels 0 to 189 take the foreground colour.
		g.setColor(trackColor);
		g.fillRect(0, 0, progressBar.getWidth(), progressBar.getHeight());
		g.setColor(progressBar.getForeground());
		g.fillRect(b.left, b.top, getAmountFull(b, width, height), height);
	}
}
