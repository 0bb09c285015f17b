/*
 * Builds a panel that shows a TemplateViewerPane inside a scroll pane and offers a right-click
 * menu for PDF export, plus source-viewing items in debug mode. Both constructors end in onAction.
 * It lays out the panel, gets the viewer pane through the createViewerPane hook and attaches one
 * shared mouse listener to the panel and the pane. Each popup trigger builds a fresh menu from
 * createPopupMenu, and every item in it calls back into the viewer pane.
 */
package com.lanvofen.livecharts.template;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;

/** Panel for displaying a template and PDF conversion */
public class TemplatePanel extends LCPanel {

    protected static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Set by createViewerPane during construction; getTemplateViewerPane and every menu action
     * rely on it being non-null afterwards.
     */
    protected TemplateViewerPane viewerPane;

    private LCScrollPane scrollPane;

    /**
     * Constructor
     */
    public TemplatePanel(LCPad lcPad) {
        initWithPad(lcPad);
    }


    public TemplatePanel() {
        onAction();
    }

    /**
     * Overridable step run by the pad constructor; an override that does not end by calling
     * onAction leaves the panel with no layout and a null viewer pane.
     */
    protected void initWithPad(LCPad lcPad)
    {
        onAction();
    }


    protected final void onAction()
    {
        setLayout(new BorderLayout());

        // Runs before the scroll pane is built because the scroll pane wraps viewerPane; since it
        // is reached from a constructor, a subclass override runs before that subclass's own field
        // initializers.
        createViewerPane();

        scrollPane = new LCScrollPane(viewerPane);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        add(scrollPane, BorderLayout.CENTER);

        viewerPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The pane keeps this scroll pane so it can restore the viewport position after a property
        // link re-renders the page.
        viewerPane.setScroller(scrollPane);

        // Add popup menu to viewer pane and panel
        MouseAdapter l;

        // The same listener instance is added to both the panel and the viewer pane, so the popup
        // opens wherever the click lands.
        this.addMouseListener(l = new MouseAdapter()
        {
            private void handlePopupEvent(MouseEvent e)
            {
                // Checked on both click and release so the menu opens on whichever event the
                // helper treats as the popup trigger; an override returning null shows nothing.
                if (GuiUtil.isPopupTrigger(e)) {
                    JPopupMenu popupMenu = createPopupMenu();
                    if (popupMenu != null) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }

            public final void mouseClicked(MouseEvent e) {
                handlePopupEvent(e);
            }

            public final void mouseReleased(MouseEvent e) {
                handlePopupEvent(e);
            }
        });

        viewerPane.addMouseListener(l);
    }


    protected void createViewerPane() {
        viewerPane = new TemplateViewerPane();
    }


    public TemplateViewerPane getTemplateViewerPane() {
        return viewerPane;
    }


    /**
     * Builds a new menu for each trigger; the three PDF items differ only in the exportPdf flags:
     * open a temporary file when done, prompt for a save location, or mail a temporary file.
     */
    protected JPopupMenu createPopupMenu() {

        LCPopupMenu popup = new LCPopupMenu();

        popup.addMenuItem(languageManager.getCommonText("pdf"), null, -1, new Command() {
            public final void execute()
            {
                viewerPane.exportPdf(false, true, false);
            }
        }
        );

        popup.addMenuItem(languageManager.getCommonText("pdfdl"), null, -1, new Command() {
            public final void execute()
            {
                viewerPane.exportPdf(true, false, false);
            }
        }
        );

        popup.addMenuItem(languageManager.getCommonText("pdfmail"), null, -1, new Command() {
            public final void execute()
            {
                viewerPane.exportPdf(false, false, true);
            }
        }
        );

        // The source and browser items are added only in debug mode, after a separator.
        if (LCUtil.isDebugMode()) {
            popup.addSeparator();

            popup.addMenuItem("View Source", null, -1, new Command() {
                public final void execute()
                {
                    viewerPane.viewSource();
                }
            }
            );

            popup.addMenuItem("View Adjusted Source", null, -1, new Command() {
                public final void execute()
                {
                    viewerPane.viewRenderedSource();
                }
            }
            );

            popup.addMenuItem("Open In Browser", null, -1, new Command() {
                public final void execute()
                {
                    viewerPane.openInBrowser();
                }
            }
            );
        }

        return popup;
    }
}
