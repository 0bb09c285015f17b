/*
 * Contract for something placed in a tab: a named holder of a Swing component that takes actions,
 * supplies a tab event listener, saves and restores state and can be disposed.
 */
package com.peltalor.generalgui.ui.tabbing;

import com.peltalor.util.StateStore;
import com.peltalor.util.Disposable;

import javax.swing.Action;
import javax.swing.JComponent;

public interface TabComponentHolder extends StateStore, Disposable
{
    public static final String COPYRIGHT = "Copyright (c) Acme Trading Software 2000-2005";

    void setName(String name);
    String getName();
    JComponent getComponent();
    void setActions(Action[] actions);
    TabbableComponent.TabEventListener getTabEventListener();
}
