/*
 * Places a container's children left to right at their preferred sizes, top-aligned inside the
 * insets and margins. It mirrors ColumnLayout along the other axis, using the same stretchy and
 * squishy marks.
 */
package com.jaltalio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public class RowLayout extends RowOrColumnLayout
{

    public RowLayout(int gap, int margin)
    {
        super(gap, margin, margin, margin, margin);
    }

    protected Dimension computeSize(Container target, boolean usePrefSize)
    {
        Component components[] = target.getComponents();
        Insets insets = target.getInsets();
        int maxHeight = 0;
        int totalWidth = 0;
        for(int i = 0; i < components.length; i++)
        {
            Dimension size = usePrefSize ? components[i].getPreferredSize() : components[i].getMinimumSize();
            maxHeight = Math.max(maxHeight, size.height);
            totalWidth += size.width;
        }

        // For widths 50 and 60, gap 10 and zero margins and insets, the width is 50+10+60 = 120,
        // and the height is the tallest child plus vertical margins and insets.
        return new Dimension(insets.left + leftMargin + gap * Math.max(0, -1 + components.length) + totalWidth + rightMargin + insets.right, insets.top + topMargin + maxHeight + bottomMargin + insets.bottom);
    }

    public void layoutContainer(Container target)
    {
        Component components[] = target.getComponents();
        Insets insets = target.getInsets();
        int x = insets.left + leftMargin;
        for(int i = 0; i < components.length; i++)
        {
            Dimension preferredSize = components[i].getPreferredSize();
            if(squishyComponents.contains(components[i]))
                preferredSize.height = target.getSize().height - insets.top - topMargin - bottomMargin - insets.bottom;
            if(stretchyComponent == components[i])
                preferredSize.width += target.getSize().width - target.getPreferredSize().width;
            components[i].setBounds(x, insets.top + topMargin, preferredSize.width, preferredSize.height);
            x += preferredSize.width + gap;
        }

    }
}
