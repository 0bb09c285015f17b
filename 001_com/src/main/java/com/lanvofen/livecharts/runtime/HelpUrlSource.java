/*
 * Lets a component name the session property that holds its help page URL.
 */
package com.lanvofen.livecharts.runtime;

/**
 * A component with its own help page: the name of the session property holding the page's URL.
 */
public interface HelpUrlSource {

    String getHelpUrlPropertyName();
}
