/*
 * Stacks a container's children top to bottom at their preferred sizes, left-aligned inside the
 * insets and margins. It uses the stretchy and squishy marks kept by RowOrColumnLayout to widen or
 * lengthen chosen children.
 */
package com.jaltalio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public class ColumnLayout extends RowOrColumnLayout
{

    public ColumnLayout(int gap)
    {
        this(gap, gap);
    }

    public ColumnLayout(int gap, int margin)
    {
        super(gap, margin, margin, margin, margin);
    }

    protected Dimension computeSize(Container target, boolean usePrefSize)
    {
        Component components[] = target.getComponents();
        Insets insets = target.getInsets();
        int maxWidth = 0;
        int totalHeight = 0;
        for(int i = 0; i < components.length; i++)
        {
            Dimension size = usePrefSize ? components[i].getPreferredSize() : components[i].getMinimumSize();
            maxWidth = Math.max(maxWidth, size.width);
            totalHeight += size.height;
        }

        // The gap is counted once between each pair, and Math.max keeps an empty container from
        // subtracting one. For heights 20 and 30, gap 4, margin 20 and no insets, the height is
        // 20+20+4+30+20 = 94.
        return new Dimension(insets.left + leftMargin + maxWidth + rightMargin + insets.right, insets.top + topMargin + gap * Math.max(0, -1 + components.length) + totalHeight + bottomMargin + insets.bottom);
    }

    public void layoutContainer(Container target)
    {
        Component components[] = target.getComponents();
        Insets insets = target.getInsets();
        int y = insets.top + topMargin;
        for(int i = 0; i < components.length; i++)
        {
            Dimension preferredSize = components[i].getPreferredSize();
            if(squishyComponents.contains(components[i]))
                preferredSize.width = target.getSize().width - insets.left - leftMargin - rightMargin - insets.right;
            if(stretchyComponent == components[i])
                preferredSize.height += target.getSize().height - target.getPreferredSize().height;
            components[i].setBounds(insets.left + leftMargin, y, preferredSize.width, preferredSize.height);
            y += preferredSize.height + gap;
        }

    }
}
