/*
 * Holds what row and column layouts share: a gap, four margins, at most one stretchy component and
 * a list of squishy ones. The marks are filled from the string constraint given when a child is
 * added. Preferred and minimum sizes both go to the subclass's computeSize, differing only in
 * whether children report preferred or minimum sizes.
 */
package com.jaltalio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.Vector;

public abstract class RowOrColumnLayout
    implements LayoutManager {

	public RowOrColumnLayout(int gap, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		squishyComponents = new Vector(10);
		this.gap = gap;
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		this.rightMargin = rightMargin;
		this.bottomMargin = bottomMargin;
	}

	public void addLayoutComponent(String position, Component component) {
		// A null or empty name adds no mark. "Stretchy" replaces any earlier stretchy child, and
		// unknown names are only printed to standard output.
		if (position == null || position.equals(""))
			return;
		if (position.equals("Stretchy"))
			stretchyComponent = component;
		else if (position.equals("Squishy"))
			squishyComponents.addElement(component);
		else if (position.equals("StretchyAndSquishy") || position.equals("SquishyAndStretchy")) {
			stretchyComponent = component;
			squishyComponents.addElement(component);
		} else {
			log("RowOrColumnLayout: bad position: '" + position + "'");
		}
	}

	public void removeLayoutComponent(Component component) {
		if (stretchyComponent == component)
			stretchyComponent = null;
		// removeElement drops one occurrence, so a child marked squishy twice stays squishy once.
		squishyComponents.removeElement(component);
	}

	public Dimension preferredLayoutSize(Container target) {
		return computeSize(target, true);
	}

	public Dimension minimumLayoutSize(Container target) {
		return computeSize(target, false);
	}

	protected abstract Dimension computeSize(Container container, boolean
	                                         flag);

	private static final void log(Object object) {
		System.out.println(object);
	}

	int gap;
	int leftMargin;
	int topMargin;
	int rightMargin;
	int bottomMargin;
	Component stretchyComponent;
	Vector squishyComponents;
}
