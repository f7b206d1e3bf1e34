/*
 * A panel that draws a run of items from an ItemSpace, one per row, and tracks a highlighted
 * selection among them. Two Cu cursors live as long as the table: cursor is the item on the top
 * row and selection the highlighted one, and each walk through the space starts from a copy of one
 * of them. The editor changes the selection through selectItem or scrollBy, both of which call
 * keepSelectionVisible to move cursor when the selection nears an edge. Mouse clicks go through
 * selectRowAt and are reported to item listeners. Painting is double-buffered into an image sized
 * to the panel.
 */
package com.dorsavo.itemeditor;

import com.dorsavo.Cu;
import com.dorsavo.CursorDataTypeException;
import com.dorsavo.FormattedItemFormatter;
import com.dorsavo.ItemSpace;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;

class ItemTable extends Panel implements ItemSelectable {
    public static boolean verbose = false;

    ItemSpace itemSpace;
    /**
     * Top-row position; paintRows, rowOfSelection and selectRowAt step from copies, and only
     * keepSelectionVisible and setItemCursor move it.
     */
    Cu cursor;
    /**
     * Highlighted item, owned here; getSelection and getSelectedObjects hand out copies that
     * callers must dispose.
     */
    Cu selection;
    /**
     * Back buffer, recreated in paint whenever the panel size changes and dropped after an
     * out-of-memory error.
     */
    Image offscreenImage;
    Font font;
    FontMetrics fontMetrics;
    /**
     * Row pitch in pixels from the fixed monospaced font, used by visibleRowCount, paintRows and
     * selectRowAt.
     */
    int lineHeight;
    int ascent;
    int scrollX;
    boolean hexMode;
    /**
     * Raw Vector of listeners, so each entry is cast back to ItemListener when events are fired.
     */
    Vector itemListeners = new Vector();
	/**
	 * Passed to the previous, next and move calls in scrollBy, keepSelectionVisible, paintRows and
	 * selectRowAt, and to the selectItem guard; only setItemCursor changes it from 0.
	 */
	int prefixLength = 0;

    /**
     * Both cursors are allocated once here and reused; font metrics are read once, so row height
     * does not follow later font changes.
     */
    ItemTable() {
        super();
        cursor = Cu.alloc();
        selection = Cu.alloc();
        font = new Font("Monospaced", Font.PLAIN, 12);
        fontMetrics = getFontMetrics(font);
        lineHeight = fontMetrics.getHeight();
        ascent = fontMetrics.getAscent();
        setBackground(SystemColor.window);

        addMouseListener(new MouseAdapter() {
                            public void mouseClicked(MouseEvent ev) {
                                selectRowAt(ev);
                            }
                        });

        repaint();
    }

    void setItemSpace(ItemSpace is) {
        itemSpace = is;
        repaint();
    }

    /**
     * Copies cu into the selection and scrolls it into view, unless compareForPrefixLength against
     * the current selection is below prefixLength, in which case the call is ignored. The caller
     * keeps cu. No item event is fired, so text-driven selection does not loop back into the
     * editor.
     */
    void selectItem(Cu cu) {
		if (cu.compareForPrefixLength(selection)
                                                            < prefixLength)
			return;

		selection.copyFrom(cu);
        keepSelectionVisible();
    }

    /**
     * Returns a fresh copy; the caller must dispose it, as the editor does with try-with-resources
     * or Cu.dispose.
     */
    Cu getSelection() {
        return Cu.alloc(selection);
    }

    void setHexMode(boolean hexMode) {
        this.hexMode = hexMode;
        repaint();
    }

    void setScrollX(int scrollX) {
        this.scrollX = scrollX;
        repaint();
    }

    /**
     * Steps selection one item at a time, as many times as the size of incr, backwards when incr
     * is negative; for example -28 makes 28 previous calls. An I/O error stops the stepping where
     * it is, and the view is still adjusted.
     */
    void scrollBy(int incr) {
        boolean neg = (incr < 0);
        if (neg) incr = -incr;
        try {
            for (int i = 0; i < incr; i++) {
                if (neg)
                    itemSpace.previous(selection, prefixLength);
                else
                    itemSpace.next(selection, prefixLength);
            }
        }
        catch (IOException e) {
            // ignore
        }
        keepSelectionVisible();
    }

	/**
	 * Re-anchors cursor when the selection's row is below 4 or above vc - 4: near the top cursor
	 * is set four items above the selection, near the bottom vc - 4 items above it. For example,
	 * with vc = 30 and the selection at row 27, cursor moves 26 items up, so the selection lands
	 * on row 26. MIN_VALUE from rowOfSelection takes the first branch and MAX_VALUE the second.
	 */
	private void keepSelectionVisible() {
        try {
            int vc = visibleRowCount();
            int topRowNum = rowOfSelection();
            if (topRowNum < 4) {
                cursor.copyFrom(selection);
                for (int i = 0; i < 4; i++) {
                    if (!itemSpace.previous(cursor, prefixLength))
                        break;
                }
            }
            else if (topRowNum > vc - 4) {
                cursor.copyFrom(selection);
                for (int i = 0; i < vc - 4; i++) {
                    if (!itemSpace.previous(cursor, prefixLength))
                        break;
                }
            }
        }
        catch (Exception e) {
            // ignore
        }
        repaint();
    }

    /**
     * Counts rows from cursor to the selection by stepping next with prefix length 0, at most the
     * visible count. For example, with the selection two items below cursor, rows 0 and 1 compare
     * below it and row 2 returns 2. Gives MIN_VALUE when the selection sorts before cursor or no
     * open space exists, MAX_VALUE when it lies past the visible rows, and the current row if the
     * space ends first.
     */
    int rowOfSelection() throws IOException {
        if (selection.compare(cursor) < 0)
            return Integer.MIN_VALUE;
        if (itemSpace == null || itemSpace.isClosed())
            return Integer.MIN_VALUE;
        Cu cu = Cu.alloc(cursor);
        try {
            int vc = visibleRowCount();

            for (int i = 0; i < vc; i++) {
                if (cu.compare(selection) >= 0)
                    return i;
                if (!itemSpace.next(cu, 0))
                    return i;
            }
            return Integer.MAX_VALUE;
        }
        finally {
            cu.dispose();
        }
    }

    /**
     * Counts whole rows only; a partial bottom row is not counted, and a panel shorter than one
     * line gives 0.
     */
    int visibleRowCount() {
        return getSize().height / lineHeight;
    }

    /**
     * Overridden to skip the default background clear before paint, since paint fills the clip
     * itself; this avoids flicker.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        // draw into an offscreen image first, then copy it to the screen
        int scw = getSize().width;
        int sch = getSize().height;
        if (offscreenImage == null
            || offscreenImage.getWidth(null) != scw
            || offscreenImage.getHeight(null) != sch)
            offscreenImage = createImage(scw, sch);

        Graphics buffer = null;
        try {
            buffer = offscreenImage.getGraphics();

            // Only the damaged clip is cleared in the buffer, while the whole image is copied, and
            // g's own clip limits what reaches the screen.
            Rectangle clip = g.getClipBounds();
            buffer.setClip(clip.x, clip.y, clip.width, clip.height);

            buffer.setColor(getBackground());
            buffer.fillRect(clip.x, clip.y, clip.width, clip.height);
            buffer.setColor(getForeground());

            paintRows(buffer);

            if (buffer == g)
                debugLog("bufs equal!");

            g.drawImage(offscreenImage, 0, 0, null);
        }
        catch (OutOfMemoryError oom) {
            debugLog("Table.paint: outOfMem: "
                                 + "totalMem =" + Runtime.getRuntime()
                                                         .totalMemory() + " "
                                 + "freeMem ="  + Runtime.getRuntime()
                                                         .freeMemory());
            offscreenImage = null;
            buffer = null;
            paintRows(g);
            return;
        }
        finally {
            if (buffer != null)
                buffer.dispose();
        }
    }

    /**
     * Draws one row per lineHeight inside a 2-pixel inset, starting from a copy of cursor; the
     * first move may stay on cursor itself, and -1 marks the end. A black bar is drawn once, above
     * the first row that sorts after the selection or lies past the end.
     */
    private void paintRows(Graphics g) {
        super.paint(g);

        Rectangle clip = g.getClipBounds();

        g.setFont(font);
        // The 4-pixel reductions with translate(2, 2) leave a 2-pixel border; selectRowAt removes
        // the same 2 pixels from click positions.
        int height = getSize().height - 4;
        int width = getSize().width - 4;
        g.translate(2, 2);
        g.setClip(0, 0, width, height);
        g.setColor(SystemColor.window);
        g.fillRect(0, 0, width, height);
        Cu drawCursor = Cu.alloc(cursor);

        try {
            boolean separatorDrawn = false;
            boolean pastEnd = false;
            boolean first = true;

            // For example, a 404-pixel panel leaves height 400, and with a 16-pixel line the rows
            // sit at y = 1, 17, up to 385, 25 rows in all; each baseline is y + ascent.
            for (int y = 1; y < height; y += lineHeight) {
                String s = "";
                // The cursor steps for every row, even one outside the clip, so rows below a small
                // clip keep their positions.
                try {
                    if (itemSpace == null
                                    || itemSpace.move(drawCursor, prefixLength,
                                        first, true, false)
                                                            == -1)
                        pastEnd = true;
                    else {
                        first = false;

                        if (hexMode)
                            s = drawCursor.toStringWithHex();
                        else {
                            try {
                                s = FormattedItemFormatter.formatItemWithTokens(drawCursor);
                            } catch (StackOverflowError e) {
                            	e.printStackTrace();
                            }
                        }
                    }
                }
                catch(CursorDataTypeException e) {
                    s = "CursorDataTypeException: " + drawCursor.toString();
                }
                catch (IOException ioe) {
                    // An unreadable row is drawn as a single dot instead of stopping the paint.
                    s = ".";
                }

                if (y + lineHeight >= clip.y
                                    && y <= clip.y + clip.height) {
                    int cmp = drawCursor.compare(selection);
                    if (cmp > 0 || pastEnd) {
                        if (!separatorDrawn) {
                            separatorDrawn = true;
                            g.setColor(Color.black);
                            g.fillRect(0, y, width, 2);
                        }
                        g.setColor(SystemColor.windowText);
                    }
                    else if (cmp == 0) {
                        g.setColor(SystemColor.textHighlight);
                        g.fillRect(0, y, width, lineHeight);
                        g.setColor(SystemColor.textHighlightText);
                    }
                    else {
                        g.setColor(SystemColor.windowText);
                    }

                    String shown;
                    // A scrollX at or past the string's end shows nothing instead of throwing from
                    // substring.
                    if (scrollX >= s.length())
                        shown = "";
                    else
                        shown = s.substring(scrollX);
				if (scrollX > 0) {
					String dotted = "..." + s;
				}

                    g.drawString(shown, 4, y + ascent);
                }
            }
        }
        finally {
            Cu.dispose(drawCursor);
        }
    }

    /**
     * Selects the item under a click and then notifies listeners. If the space ends first, the
     * last position reached is selected; if a step throws an I/O error, the selection is left as
     * it was, but listeners are still notified.
     */
    private void selectRowAt(MouseEvent ev) {
        int y = ev.getY();
        // Click row, with the 2-pixel inset removed. For example, y = 50 with a 16-pixel line
        // height gives row 3. As in paintRows, the first step may stay on cursor itself and each
        // later step is a next, row+1 steps in all.
        int row = (y - 2) / lineHeight;
        Cu cu = Cu.alloc(cursor);
        try {
            for (int i = 0; i < row + 1; i++) {
                if (itemSpace == null || itemSpace.move(cu, prefixLength, i == 0, true, false) == -1)
                    break;
            }
            selection.copyFrom(cu);
            repaint();
        }
        catch (IOException e) {
        }
        finally {
            Cu.dispose(cu);
        }
        fireItemStateChanged();
    }

    /**
     * Sends each listener a SELECTED event with no item; listeners read the new selection back
     * through getSelection.
     */
    private void fireItemStateChanged() {
        for (int i = 0; i < itemListeners.size(); i++)
            ((ItemListener) itemListeners.elementAt(i))
                      .itemStateChanged(new ItemEvent(this,
                                                      ItemEvent.ITEM_FIRST,
                                                      null,
                                                      ItemEvent.SELECTED));
    }

    public void addItemListener(ItemListener l) {
        itemListeners.addElement(l);
    }

    public void removeItemListener(ItemListener l) {
        itemListeners.removeElement(l);
    }

    /**
     * Returns a single fresh copy of the selection, which the caller must dispose.
     */
    public Object[] getSelectedObjects() {
        return new Cu[] {Cu.alloc(selection)};
    }

	/**
	 * Makes cu both the top row and the selection and takes its length as the new prefixLength;
	 * cursor and selection are then equal, so no visibility step is needed. No listener event is
	 * fired, and the caller keeps cu.
	 */
	void setItemCursor(Cu cu) {
		this.prefixLength = cu.length();
		cursor.copyFrom(cu);
		selection.copyFrom(cu);
        repaint();
	}

	int getPrefixLength() {
		return prefixLength;
	}

    /**
     * Prints to standard output; used only for paint diagnostics.
     */
    private static void debugLog(Object s) {
        System.out.println(s);
    }
}
