/*
 * Lets a component supply its own help topic id.
 */
package com.peltalor.util.help;

/**
 * A component that names its own help topic.
 */
public interface HelpIdProvider {

	String getHelpId();
}
