/*
 * Base for named Swing actions that can place themselves on a panel as a button. addTo builds the
 * button through the overridable createButton hook, then adds it with or without layout
 * constraints.
 */
package com.peltalor.swingext;

import java.awt.Container;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * An action with a name and an optional icon, which can put itself on a panel as a button.
 */
public abstract class BasicAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public BasicAction() {
		super();
	}

	public BasicAction(String name) {
		super(name);
	}

	public BasicAction(String name, Icon icon) {
		super(name, icon);
	}

	/**
	 * Creates a button for this action and adds it to the container.
	 */
	public AbstractButton addTo(Container comp) {
		return addTo(comp, null);
	}

	/**
	 * Creates a button for this action and adds it to the container with the given layout
	 * constraints (none when null).
	 */
	public AbstractButton addTo(Container comp, Object constraints) {
		// The button is built from this action, so its text, icon and enabled state follow the
		// action; subclasses override createButton to supply another button type.
		AbstractButton button = createButton();
		if (constraints == null)
			comp.add(button);
		else
			comp.add(button, constraints);
		return button;
	}

	protected AbstractButton createButton() {
		return new JButton(this);
	}
}
