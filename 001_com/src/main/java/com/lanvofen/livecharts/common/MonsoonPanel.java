/*
 * An abstract base for panels laid out as a BorderLayout with no gaps. Subclasses must read and
 * write their settings as session properties, refresh their controls, apply a new theme, and meet
 * the Disposable contract.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.util.Disposable;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public abstract class MonsoonPanel extends JPanel implements Disposable {
    protected static LanguageManager languageManager = LanguageManager.getInstance();

    public MonsoonPanel() {
        super();
        setLayout(new BorderLayout(0, 0));
    }

    public abstract LCSessionProperties getProperties();

    public abstract void setProperties(LCSessionProperties properties);

    public abstract void updateControls();

    public abstract void applyNewTheme();
}
