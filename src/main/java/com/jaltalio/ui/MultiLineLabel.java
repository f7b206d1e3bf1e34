/*
 * Draws fixed text as separate lines on a canvas. It sizes itself from the current font, so
 * layouts give it room for every line plus padding on each side.
 */
package com.jaltalio.ui;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

public class MultiLineLabel extends Canvas {

	public MultiLineLabel(String text, int padding) {
		this.padding = padding;
		text = text.replace('\r', ' ');
		int lineStart = 0;
		// Carriage returns have become spaces, and each newline ends a line. "a\nb" gives two
		// lines, "a\n" gives "a" and an empty line, and an empty string gives one empty line.
		do {
			int newlinePos = text.indexOf('\n', lineStart);
			if (newlinePos == -1) {
				lines.addElement(text.substring(lineStart));
				break;
			}
			lines.addElement(text.substring(lineStart, newlinePos));
			lineStart = newlinePos + 1;
		} while (true);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getPreferredSize() {
		int width = 0;
		FontMetrics fontMetrics = getFontMetrics(getFont());
		for (int i = 0; i < lines.size(); i++)
			width = Math.max(width,
			             fontMetrics.stringWidth((String) lines.elementAt(i)));

		// Descent is added once so that the last line's descenders fit.
		int height = fontMetrics.getHeight() * lines.size() + fontMetrics.getDescent();
		return new Dimension(width + padding * 2, height + padding * 2);
	}

	public void paint(Graphics graphics) {
		int lineHeight = graphics.getFontMetrics().getHeight();
		int y = graphics.getFontMetrics().getAscent();
		for (int i = 0; i < lines.size(); i++) {
			graphics.drawString((String) lines.elementAt(i), padding, y + padding);
			y += lineHeight;
		}
	}

	private int padding;

	private Vector lines = new Vector();
}
