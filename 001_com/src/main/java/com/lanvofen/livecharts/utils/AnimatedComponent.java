/*
 * Height and visibility hooks that AnimationUtil needs to slide a component open or closed.
 */
package com.lanvofen.livecharts.utils;

import java.awt.Container;

public interface AnimatedComponent {
    Container getParent();
    void setHeight(int value);
    int getVisibleHeight();
    int getPreferredHeight();
    boolean isVisible();
    void setVisible(boolean value);
}
