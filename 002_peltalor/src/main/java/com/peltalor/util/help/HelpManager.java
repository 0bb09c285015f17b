/*
 * Declares calls that tie components and buttons to help topic ids, each reporting whether help
 * could be attached.
 */
package com.peltalor.util.help;

import java.awt.Component;

import javax.swing.AbstractButton;

/**
 * Context help: components are registered with a help topic id, and F1 or a help button shows
 * that topic.
 */
public interface HelpManager {

	/**
	 * Makes the button show the help of the component it belongs to. Returns false when no help
	 * is available.
	 */
	boolean enableHelpOnButton(AbstractButton button, String helpId);

	/**
	 * Registers the topic for the component. Returns false when no help is available.
	 */
	boolean enableHelp(Component component, String helpId);

	/**
	 * Undoes enableHelp for the component.
	 */
	void disableHelp(Component component);
}
