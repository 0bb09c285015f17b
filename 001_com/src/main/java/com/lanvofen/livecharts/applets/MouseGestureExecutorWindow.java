package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.actions.MouseGesture;

import java.awt.Component;

/**
 * Interface implemented by windows that execute mouse gesture actions for specific windows (dialogs).
 */
public interface MouseGestureExecutorWindow extends HighlightableWindow {

    /**
     * Execute action represented by specified mouse gesture for specified (dashboard) top level component.
     *
     * @param topLevelComponent (dashboard) top level component
     * @param mouseGesture <CODE>MouseGesture</CODE> to execute
     */
    void doActionForMouseGesture(Component topLevelComponent, MouseGesture mouseGesture);

}
