/*
 * Builds an undecorated about dialog that shows an HTML template with its placeholders filled in.
 * The template is read from the about URL, and each #…# marker is replaced in place with localized
 * labels, the Java runtime version and vendor, the logo, the disclaimer and build details. Any
 * failure while reading or filling it is logged, and the dialog is still built. A mouse click, a
 * key press or loss of focus in the editor pane hides the dialog. Activated links open in a
 * browser window through the pad container.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.jmaf.util.BuildInformation;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Shows the about window.
 */
public final class AboutWindow extends JDialog implements HyperlinkListener {
    private static LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * getPreferredSize returns this fixed size, so pack gives the dialog 500 by 350 pixels
     * whatever the content.
     */
    private static final Dimension preferredSize = new Dimension(500, 350);

    private JEditorPane editorPane;
    private String disclaimer;
    private String logoImage;

    public AboutWindow(final String logoImage, final String disclaimer) {
        this.logoImage = logoImage;
        this.disclaimer = disclaimer;

        // With no title bar or close button, the listeners below are the only way the user can
        // dismiss the dialog.
        setUndecorated(true);

        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setContentType("text/html");
        // The cast to HTMLDocument further down depends on this kit supplying the document.
        editorPane.setEditorKit(new HTMLEditorKit());
        editorPane.setBorder(new LineBorder(Color.black));
        editorPane.addHyperlinkListener(this);
        editorPane.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                setVisible(false);
            }
        });
        editorPane.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent e) {
                setVisible(false);
            }
        });
        // On any exception the pane keeps no text, but the dialog is still added and packed.
        try {
            final URL helpUrl = ResourceManager.getAboutUrl();
            // The content is held in a StringBuffer so that each replaceAllInPlace call can change
            // it without copying.
            final StringBuffer strContents = CommonUtils.readUrlContent(helpUrl);

            // label section
            CommonUtils.replaceAllInPlace(strContents, "#label.mq.version#", languageManager.getCommonText("about.version"));
            CommonUtils.replaceAllInPlace(strContents, "#label.mq.build#", languageManager.getCommonText("about.build"));
            CommonUtils.replaceAllInPlace(strContents, "#label.java.runtime#", languageManager.getCommonText("about.javaruntime"));
            CommonUtils.replaceAllInPlace(strContents, "#label.java.version#", languageManager.getCommonText("about.javaversion"));
            CommonUtils.replaceAllInPlace(strContents, "#label.java.vendor#", languageManager.getCommonText("about.javavendor"));
            CommonUtils.replaceAllInPlace(strContents, "#label.copyright#", languageManager.getCommonText("about.copyright"));

            // runtime section
            CommonUtils.replaceAllInPlace(strContents, "#java.version#", System.getProperty("java.version"));
            CommonUtils.replaceAllInPlace(strContents, "#java.vendor#", System.getProperty("java.vendor"));

            // logo & disclaimer sections
            CommonUtils.replaceAllInPlace(strContents, "#logoimg#", logoImage);
            CommonUtils.replaceAllInPlace(strContents, "#disclaimer#", disclaimer);

            // live charts version, build, and other information sections
            final BuildInformation bi = LiveChartState.getInstance().getLcPadContainer().getBuildInformation();
            CommonUtils.replaceAllInPlace(strContents, "#mq.version#", bi != null ? bi.getProductVersion() : "");
            CommonUtils.replaceAllInPlace(strContents, "#mq.buildnumber#", bi != null ? bi.getBuildNumber() : "");
            CommonUtils.replaceAllInPlace(strContents, "#mq.builddate#", bi != null ? bi.getBuildDate() : "");
            CommonUtils.replaceAllInPlace(strContents, "#copyright.value#", bi != null ? bi.getCopyrightInfo() : "");

            final HTMLDocument document = (HTMLDocument) editorPane.getDocument();
            // Set before setText so that relative references in the template, such as the logo
            // image, resolve against the template's own location.
            document.setBase(ResourceManager.getAboutUrl());
            editorPane.setText(strContents.toString());
        } catch (Exception e) {
            Debug.logUnwrapped(e);
        }
        contentPane.add(editorPane, BorderLayout.CENTER);

        // Clicking outside the dialog moves focus away and so closes it.
        editorPane.addFocusListener(new FocusAdapter() {
            @Override
            public final void focusLost(FocusEvent e) {
                setVisible(false);
            }
        });

        // Sizes the dialog from the fixed preferred size above.
        pack();
        requestFocus();
    }

    @Override
    public final Dimension getPreferredSize() {
        return preferredSize;
    }

    public final void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks are handled, so hovering over a link (the ENTERED and EXITED events) does
        // nothing.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // Passes the link's description, the href as written, so a relative link reaches the
            // browser unresolved.
            LiveChartState.getInstance().getLcPadContainer()
                    .openBrowserWindow(e.getDescription());
        }
    }

    @Override
    public final void setVisible(boolean b) {
        if (b) {
            // Centres the dialog on the main component before it appears, and only when it is
            // being shown.
            GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
        }
        super.setVisible(b);
        // Focus is requested later, after the dialog is displayed, so that the key and focus-lost
        // listeners on the pane take effect.
        if (b)
            GuiUtil.requestFocusLater(editorPane);
    }

}
