/*
 * Label whose foreground is set to the theme's TITLEBAR_COLOR in each of its six constructors,
 * after the matching LCLabel constructor has run. The colour is looked up once per label, at
 * construction.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;

import javax.swing.Icon;

public final class LCTitlebarLabel extends LCLabel {
    /**
     * The implicit LCLabel() call runs before the colour is set.
     */
    public LCTitlebarLabel() {
        setForeground(LCProperties.getInstance().getColor("TITLEBAR_COLOR"));
    }
    
    public LCTitlebarLabel(Icon image) {
        super(image);
        setForeground(LCProperties.getInstance().getColor("TITLEBAR_COLOR"));
    }
    
    public LCTitlebarLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
        setForeground(LCProperties.getInstance().getColor("TITLEBAR_COLOR"));
    }
    
    public LCTitlebarLabel(String text) {
        super(text);
        setForeground(LCProperties.getInstance().getColor("TITLEBAR_COLOR"));
    }
    
    public LCTitlebarLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        setForeground(LCProperties.getInstance().getColor("TITLEBAR_COLOR"));
    }
    
    public LCTitlebarLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        setForeground(LCProperties.getInstance().getColor("TITLEBAR_COLOR"));
    }
    
}
