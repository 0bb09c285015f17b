/*
 * Callbacks receiving the parsed legend keys and the category and map tree.
 */
package com.lanvofen.livecharts.jweather.provider;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public interface MapProviderListener
{
	    void onTreeReady(DefaultMutableTreeNode rootNode);

	    void onKeysReady(Map keys);
}
