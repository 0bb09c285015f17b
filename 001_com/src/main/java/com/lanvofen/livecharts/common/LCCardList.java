/*
 * Multi-page panel with a scrolling list of page titles on the west and a CardLayout area in the
 * center showing the selected page. addPage puts a CardPageInfo in the list and registers the page
 * under its name in the card layout. Because CardPageInfo.toString returns that name, a list
 * selection shows the matching card in valueChanged, which then passes the selected page id to
 * every registered listener. selectPage and its two aliases pick a page by id by moving the list
 * selection, which runs the same path.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCListCellRenderer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//
// Multi-page panel with a list for selecting the visible page.
//
public final class LCCardList
    extends LCPanel
    implements ListSelectionListener
{
    public LCList pageList;
    private JPanel cardPanel; // Panel containing currently active card.
    private CardLayout cardLayout; // Card layout.

    /**
     * Raw list whose entries valueChanged casts to LCCardListSelectionListener, so every entry
     * must be one.
     */
    public List listeners; // Listeners that should be notified of the selection.


    // \\// CONSTRUCTION //////////////////////////////////////////////////////

    public LCCardList()
    {
        this(200);
    }

    public LCCardList(int minHeight)
    {
        super(new BorderLayout());
        // The minimum height, 200 by default, also acts as a floor in getPreferredSize.
        setMinimumSize(new Dimension(0, minHeight));

        // Create CardLayout panel
        cardLayout = new CardLayout(0, 0);
        cardPanel = new LCPanel(cardLayout);
        cardPanel.setBorder(new SimpleLineBorder(LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR"), 5));

        // Create list for card selection.
        pageList = new LCList()
        {
            // Resize the component so the card list doesn't appear squashed.
            public Dimension getPreferredSize()
            {
                Dimension d = super.getPreferredSize();
                // Keeps the list at least 100 px wide even when titles are short.
                d.width = Math.max(d.width, 100);
                return d;
            }
        };

        // Add list to the scroll pane and the scroll pane to the panel.
        LCScrollPane scrollPane = new LCScrollPane(pageList);

        // Add some space between the list and the border.
        LCPanel panel = new LCPanel(new BorderLayout(0, 0));
        panel.setBorder(new EmptyBorder(4, 4, 4, 0));
        panel.add(scrollPane);

        // Add panels to this panel.
        add(panel, BorderLayout.WEST);
        add(cardPanel, BorderLayout.CENTER);

        // Set list rendered and add selection listener.
        pageList.setCellRenderer(new MyCellRenderer());
        pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pageList.addListSelectionListener(this);
        pageList.requestFocus();

        // Create listener list.
        listeners = new ArrayList();
    }

    // \\// PRIVATE INTERFACE ///////////////////////////////////////////////

    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        d.height = Math.max(d.height, getMinimumSize().height);

        return d;
    }

    // Called when page list selection changes.
    public void valueChanged(ListSelectionEvent event)
    {
        // Runs on every selection event; with no selection there is no card switch, but listeners
        // are still notified, with a null id.
        Object pageInfo = pageList.getSelectedValue();

        if (null != pageInfo) {
            cardLayout.show(cardPanel, pageInfo.toString());
        }

        Object id = getSelectedPageId();
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            LCCardListSelectionListener listener = (LCCardListSelectionListener) iterator.next();
             listener.notifySelected(id);
        }
    }

    // \\// PUBLIC INTERFACE //////////////////////////////////////////////////

    public void addPage(Object id, String name, Component page, boolean isVisible)
    {
        // The name is both the list text and the card key, so two pages with the same name share
        // one card key.
        CardPageInfo pageInfo = new CardPageInfo(id, name);
        pageList.addItem(pageInfo);

        // Add to card panel.
        LCPanel panel = new LCPanel(new BorderLayout());
        // Placing the page at NORTH keeps it at its preferred height at the top of the card
        // instead of stretching it to fill the card.
        panel.add(page, BorderLayout.NORTH);
        cardPanel.add(panel, name);

        // The first page added gets selected, which runs valueChanged and shows it; later pages
        // leave the selection alone.
        if (pageList.getSelectedValue() == null) {
            pageList.setSelectedIndex(0);
        }
    }

    public int getSelectedPageIndex()
    {
        return pageList.getSelectedIndex();
    }

    /**
     * Returns the id given to addPage for the selected entry, or null when nothing is selected.
     */
    public Object getSelectedPageId()
    {
        CardPageInfo pageInfo;
        Object selected = pageList.getSelectedValue();

        if (selected instanceof CardPageInfo) {
            pageInfo = (CardPageInfo) selected;
            return pageInfo.pageId;
        }

        return null;
    }

    /**
     * Same as selectPage; the String id is compared with equals, so it only finds pages added with
     * an equal String id.
     */
    public void selectCard(String id)
    {
        selectPage(id);
    }

    public void showCard(String id)
    {
        selectPage(id);
    }

    public void selectPage(Object id)
    {
        // Linear search through the list model that picks the first entry whose id equals the
        // given one; a null or unknown id leaves the selection unchanged.
        if (id != null) {
            int num = pageList.getModelSize();
            ListModel pages = pageList.getModel();

            for (int i = 0; i < num; i++) {
                Object next = pages.getElementAt(i);
                if (next instanceof CardPageInfo) {
                    CardPageInfo pageInfo = (CardPageInfo) next;
                    if (id.equals(pageInfo.pageId)) {
                        pageList.setSelectedIndex(i);
                        return;
                    }
                }
            }
        }
    }

    // \\// INNER CLASS ///////////////////////////////////////////////////////

    // Custom renderer that extends LCListCellRenderer.

    final class MyCellRenderer
        extends LCListCellRenderer
    {
        /**
         * Icon cached across cells and rebuilt only when the foreground colour differs from the
         * one it was drawn with.
         */
        private Icon icon = null;
        private Color lastColor = null;

        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean hasFocus)
        {
            Component c = super.getListCellRendererComponent(list,
                value, index, isSelected, hasFocus);

            String label = value.toString();
            // Two trailing spaces leave some room after the title.
            setText(label + "  ");

            Color newColor = getForeground();
            if (!newColor.equals(lastColor)) {
                // The icon is a 12 by 16 transparent image with a 2 by 2 dot at (7, 7) in the text
                // colour, a bullet that follows the selection colouring.
                BufferedImage image = new BufferedImage(12, 16, BufferedImage.TYPE_INT_ARGB);

                Graphics2D graphics = image.createGraphics();
                graphics.setColor(newColor);
                graphics.fillRect(7, 7, 2, 2);
                graphics.dispose();

                icon = new ImageIcon(image);
                lastColor = newColor;
            }

            setIcon(icon);
            return c;
        }
    }

    // \\// INNER CLASS ///////////////////////////////////////////////////////

    final class SimpleLineBorder
        extends LineBorder
    {
        public SimpleLineBorder(Color color, int thickness)
        {
            super(color, thickness);
        }

        /**
         * Paints a single 1 px line at the inner edge of the border area instead of filling the
         * full thickness. With thickness 5 the shift is 4, so the rectangle starts 4 px in and is
         * the width minus 9 wide, leaving the outer 4 px unpainted.
         */
        public void paintBorder(Component c, Graphics g, int x, int y,
            int width, int height)
        {
            Color oldColor = g.getColor();
            int shift;

            shift = thickness - 1;
            g.setColor(lineColor);

            if (!roundedCorners) {
                g.drawRect(x + shift, y + shift, width - shift - shift - 1,
                    height - shift - shift - 1);
            } else {
                // Rounded corners use the shift as the arc size.
                g.drawRoundRect(x + shift, y + shift,
                    width - shift - shift - 1, height - shift - shift - 1,
                    shift, shift);
            }

            g.setColor(oldColor);

        }
    }

    // \\// INNER CLASS ///////////////////////////////////////////////////////

    final class CardPageInfo
    {
        /**
         * Identifier returned by getSelectedPageId and matched by selectPage.
         */
        Object pageId; // Page ID.
        private String title; // Page title.

        private CardPageInfo(Object id, String title)
        {
            this.pageId = id;
            this.title = title;
        }

        /**
         * The title doubles as the list text and as the card key used in valueChanged.
         */
        public String toString()
        {
            return title;
        }
    }
}
