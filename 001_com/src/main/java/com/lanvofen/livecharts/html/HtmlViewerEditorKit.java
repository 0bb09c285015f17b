/*
 * An HTMLEditorKit whose only view factory is an ExtendedHTMLFactory it creates. The theme,
 * background colour and synchronous-loading settings are forwarded to that factory. Each
 * getViewFactory call returns the same instance, so the setters act on the object that creates the
 * views.
 */
package com.lanvofen.livecharts.html;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

public final class HtmlViewerEditorKit extends HTMLEditorKit {
    
    private ExtendedHTMLFactory viewFactory;
    
    // ----------------------------------------------------------------- Constructor

    public HtmlViewerEditorKit(boolean loadSynchronously) {
        // Starts without a theme.
        this(loadSynchronously, null);
    }

    public HtmlViewerEditorKit(boolean loadSynchronously, String theme) {
        viewFactory = new ExtendedHTMLFactory(loadSynchronously, theme);
    }

    // -------------------------------------------------------------- HTMLEditorKit

    public final ViewFactory getViewFactory() {
        return viewFactory;
    }

    // --------------------------------------------------------------------- Public

    public final void setTheme(String theme) {
        viewFactory.setTheme(theme);
    }

    public final void setLoadSynchronously(boolean loadSynchronously) {
        viewFactory.setLoadSynchronously(loadSynchronously);
    }

    public final void setBgColor(String bgColor) {
        viewFactory.setBgColor(bgColor);
    }
}
