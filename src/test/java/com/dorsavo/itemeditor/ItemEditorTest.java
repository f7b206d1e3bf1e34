/*
 * Opens two item editor windows on no item space and checks that creating the second leaves the
 * first with its three menus, while the second's exit item has the second window as its only
 * action listener.
 */
package com.dorsavo.itemeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import com.dorsavo.ItemSpace;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;

import org.junit.Test;

public class ItemEditorTest {

    /** Needs a display (xvfb-run -a). A second window leaves the first its menus and its clicks. */
    @Test
    public void secondWindowKeepsToItsOwnMenus() {
        // Skips rather than fails where no display exists, since constructing a window needs one.
        assumeFalse(GraphicsEnvironment.isHeadless());
        ItemEditor first = new ItemEditor((ItemSpace) null);
        ItemEditor second = new ItemEditor((ItemSpace) null);
        try {
            assertEquals(3, first.getMenuBar().getMenuCount());
            assertArrayEquals(new ActionListener[] {second}, second.exitItem.getActionListeners());
        } finally {
            // Disposed in finally, so a failed assertion still releases both windows.
            first.dispose();
            second.dispose();
        }
    }
}
