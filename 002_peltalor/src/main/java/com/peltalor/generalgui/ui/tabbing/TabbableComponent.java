/*
 * Marks components that are shown as tabs and defines the callbacks their holder makes when a tab
 * is selected or closed.
 */
package com.peltalor.generalgui.ui.tabbing;

/**
 * A component that can be shown as a tab; its holder tells it about the tab's events.
 */
public interface TabbableComponent {

	/**
	 * Hears when the tab is selected or closed.
	 */
	interface TabEventListener {

		void tabSelected(TabComponentHolder holder);

		void tabClosed(TabComponentHolder holder);
	}
}
