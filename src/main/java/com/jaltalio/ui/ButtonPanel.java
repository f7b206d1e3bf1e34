/*
 * Lays out its children in a single row through RowLayout, with gap and margin defaulting to zero.
 */
package com.jaltalio.ui;

import java.awt.Panel;

public class ButtonPanel extends Panel
{

    public ButtonPanel()
    {
        this(0);
    }

    public ButtonPanel(int gap)
    {
        this(gap, 0);
    }

    public ButtonPanel(int gap, int margin)
    {
        setLayout(new RowLayout(gap, margin));
    }
}
