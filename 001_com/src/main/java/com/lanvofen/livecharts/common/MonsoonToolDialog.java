/*
 * Provides a single non-modal, resizable toolbox dialog with one button per available pad type or
 * pad group, laid out in rows that fit the dialog's width. getInstance builds the static button
 * list on first use or after reset and gives every button the largest preferred size. It derives a
 * three-column preferred size from that and only then creates the dialog. The dialog re-flows the
 * shared buttons on resize. When disposed it stores its size and clears the instance, so the next
 * getInstance builds a new dialog that reuses the static buttons. Opening a pad from any button
 * may dispose the dialog, depending on the closecustomizeboxonnewpad property.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.LCPadGroupInfo;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.dialogs.CommonToolboxDialog;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicPanelUI;

public final class MonsoonToolDialog extends CommonToolboxDialog {
    private LCPanel buttonPanel;
    private static MonsoonToolDialog instance = null;
    private int columns = 0;
    /**
     * Time in ms of the last setVisible request, shared across instances and updated whether or
     * not the request was applied.
     */
    private static long lastVisibleChange = -1;
    /**
     * Holds the initial size until getInstance computes one; dispose then overwrites it with the
     * dialog's last size, and the next instance is packed to that size.
     */
    private static Dimension preferredSize = new Dimension(420, 350);
    /**
     * A raw collection of MonsoonToolbarButton instances; the loops cast each element.
     */
    private static Collection buttons;
    private static Dimension buttonSize;

    public static MonsoonToolDialog getInstance(MonsoonApplet applet) {
        // The buttons are built only when the collection is null or empty, so a scan that finds no
        // usable pads is repeated on the next call.
        if (buttons == null || buttons.size() == 0) {
            final MonsoonApplet toolApplet = applet;
            buttons = new LinkedList();
            for (String padTitle : PadUtils.getAvailableToolbarTypes()) {
                // A title in angle brackets names a pad group: "<abc>" gives the group name "abc",
                // whose settings come from the session properties under the prefix
                // "padgroup.abc.".
                if (padTitle.startsWith("<") && padTitle.endsWith(">")) {
                    final String pgName = padTitle.substring(1, padTitle
                            .length() - 1);
                    LCSessionProperties propSession = toolApplet
                            .getDefaultSessionProperties();
                    LCSessionProperties propGroup = propSession
                            .getSubProperties("padgroup." + pgName + ".");
                    LCPadGroupInfo info = new LCPadGroupInfo(pgName, propGroup);
                    // Groups without pads, as well as unknown or deprecated pads, get no button.
                    if (info.getPads().length > 0) {
                        MonsoonNewPadGroupButton toolButton = new MonsoonNewPadGroupButton(
                                toolApplet, pgName, info, true) {
                            @Override
                            public final void onPadOpened() {
                                closeCustomizeBoxOnNewPad();
                            }
                        };
                        buttons.add(toolButton);
                    }
                } else {
                    LCPadInfo info = toolApplet.getPadInfo(padTitle);
                    if (info != null && !info.isDeprecated()) {
                        MonsoonNewPadButton toolButton = new MonsoonNewPadButton(
                                toolApplet, info, true) {
                            @Override
                            public final void onPadOpened() {
                                closeCustomizeBoxOnNewPad();
                            }
                        };
                        buttons.add(toolButton);
                    }
                }
            }

            // Every button gets the largest width and height found, so the rows line up as a grid.
            int maxW = 0;
            int maxH = 0;
            Iterator i = buttons.iterator();
            Dimension sz = null;
            while (i.hasNext()) {
                MonsoonToolbarButton b = (MonsoonToolbarButton) i.next();
                sz = b.getPreferredSize();
                if (sz.width > maxW)
                    maxW = sz.width;
                if (sz.height > maxH)
                    maxH = sz.height;
            }
            buttonSize = new Dimension(maxW, maxH);
            i = buttons.iterator();
            while (i.hasNext()) {
                MonsoonToolbarButton b = (MonsoonToolbarButton) i.next();
                b.setPreferredSize(buttonSize);
                b.setMinimumSize(buttonSize);
                b.setMaximumSize(buttonSize);
            }

            // The row count is the ceiling of the button count divided by 3. For example, 7
            // buttons of 100x30 give 3 rows and a preferred size of 320 by (30+4)*3+15 = 117.
            int numRow = buttons.size() / 3;
            if (buttons.size() > numRow * 3)
                numRow++;
            preferredSize = new Dimension(buttonSize.width * 3 + 20,
                    (buttonSize.height + 4) * numRow + 15);
        }

        // The dialog is created only after the buttons are built, so buttonSize is already set
        // when its resize handler runs.
        if (instance == null) {
            instance = new MonsoonToolDialog();
        }
        return instance;
    }

    public static void reset() {
        // Hides and disposes the dialog. The dialog, the size and the buttons are rebuilt on the
        // next getInstance.
        if (instance != null && instance.isVisible()) {
            instance.setVisible(false);
        }
        if (instance != null) {
            instance.dispose();
        }
        preferredSize = new Dimension(420, 350);
        buttons = null;
        buttonSize = null;
    }

    /**
     * Disposes rather than hides, so the instance is cleared and the current size is kept; the
     * property defaults to true.
     */
    public static void closeCustomizeBoxOnNewPad() {
        boolean flag = LiveChartState.getInstance().getLcPadContainer()
                .getInitialProperties().getBoolean("closecustomizeboxonnewpad",
                        true);
        if (flag && instance != null) {
            instance.dispose();
        }
    }

    private MonsoonToolDialog() {
        setModal(false);
        setAlwaysOnTop();
        setResizable(true);
        buttonPanel = new LCPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        buttonPanel.setOpaque(false);
        LCPanel mainPanel = new LCPanel(new BorderLayout(0, 0));
        mainPanel.setOpaque(false);
        mainPanel.add(buttonPanel, BorderLayout.WEST);

        LCPanel paddedPanel = new LCPanel(new BorderLayout(0, 0));
        // The custom update fills the panel with BUTTON_GRAD_2 before painting, which gives the
        // scrolled area that background.
        paddedPanel.setUI(new BasicPanelUI() {
            public void update(Graphics g, JComponent c) {
                g.setColor(LCProperties.getInstance().getColor("BUTTON_GRAD_2"));
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
                paint(g, c);
            }
        });
        paddedPanel.add(mainPanel, BorderLayout.NORTH);
        getContentPane().add(new LCScrollPane(paddedPanel), BorderLayout.CENTER);

        // Re-flow the buttons into rows whenever the number of fitting columns changes
        addComponentListener(new ComponentAdapter() {
            public final void componentResized(ComponentEvent e) {
                Dimension sz = MonsoonToolDialog.this.getSize();
                int cols = 0;
                // The column count is the number of full button widths that fit after a 20 px
                // margin, with a minimum of 1; a width of 340 with 100-wide buttons gives 3. A
                // zero button width leaves cols at 0, and then every button ends its row, one
                // button per row.
                if (buttonSize.width != 0)
                    cols = Math.max(1, (sz.width - 20) / buttonSize.width);
                // The rows are rebuilt only when the column count changes, so a resize that keeps
                // the same count leaves the layout untouched.
                if (MonsoonToolDialog.this.columns != cols) {
                    MonsoonToolDialog.this.columns = cols;
                    MonsoonToolDialog.this.buttonPanel.removeAll();
                    Iterator i = buttons.iterator();
                    int cnt = 0;

                    JPanel rowPanel = null;
                    while (i.hasNext()) {
                        MonsoonToolbarButton button = (MonsoonToolbarButton) i
                                .next();
                        // Each row is started only when a button needs it, so no empty row follows
                        // a full last row.
                        if (rowPanel == null) {
                            rowPanel = new JPanel(new FlowLayout(
                                    FlowLayout.LEFT, 2, 2));
                            rowPanel.setOpaque(false);
                            MonsoonToolDialog.this.buttonPanel.add(rowPanel);
                        }
                        rowPanel.add(button);
                        cnt++;
                        if (cnt >= cols) {
                            cnt = 0;
                            rowPanel = null;
                        }
                    }
                    // Glue at the end of the vertical box absorbs any extra height so that the
                    // rows stay packed at the top.
                    MonsoonToolDialog.this.buttonPanel.add(Box
                            .createVerticalGlue());
                }
            }
        });
        // pack sizes the dialog from the overridden getPreferredSize, which returns the static
        // preferredSize.
        pack();
    }

    @Override
    protected final void onConfirm() {
        // Confirming does the same as cancelling.
        onCancel();
    }

    public final Dimension getPreferredSize() {
        return preferredSize;
    }

    // Ignore show/hide toggles that arrive within 200 ms of the previous one
    public final void setVisible(boolean vis) {
        long time = System.currentTimeMillis();
        if (time - lastVisibleChange > 200)
            super.setVisible(vis);
        lastVisibleChange = time;
    }

    public final void dispose() {
        // The size is stored before disposal so that a later instance opens at this size.
        this.preferredSize = this.getSize();
        super.dispose();
        // Once cleared, getInstance builds a new dialog, and closeCustomizeBoxOnNewPad does
        // nothing until that happens.
        this.instance = null;
    }
}
