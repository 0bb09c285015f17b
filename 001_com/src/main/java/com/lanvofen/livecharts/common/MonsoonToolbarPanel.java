/*
 * Abstract contract for toolbar panels: subclasses refresh themselves, exchange state as
 * LCSessionProperties, track shown and modified state, and report whether they may close.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.utils.AnimatedComponent;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import javax.swing.JPanel;

public abstract class MonsoonToolbarPanel extends JPanel implements AnimatedComponent {
     /**
      * One instance shared by all subclasses for translated text.
      */
     protected static LanguageManager languageManager = LanguageManager.getInstance();

    public abstract void refresh();

    public abstract void setProperties(LCSessionProperties props);

    public abstract LCSessionProperties getProperties();

    public abstract boolean isShown();

    public abstract void setShown(boolean shown);

    public abstract boolean isModified();

    public abstract boolean canClose();

}
