/*
 * Shows one detached workspace in its own frame, sized like the applet when the pad container is a
 * MonsoonApplet and 800x600 otherwise. The constructor puts a workspace drop-down and an attach
 * button into the title pane, and keeps the maximized bounds inside the screen insets. Picking
 * another workspace asks the manager to detach it into this frame. The attach button and any hide
 * of the frame both hand hostedWorkspace back to the manager as attached. This class only reads
 * and clears hostedWorkspace; it never assigns it a non-null value.
 */
package com.lanvofen.livecharts;

import com.lanvofen.livecharts.applets.HighlightGlassPane;
import com.lanvofen.livecharts.applets.HighlightableWindow;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.EmptyBorder;

public class ExternalWorkspaceWindow extends CommonFrame
        implements HighlightableWindow {

    /**
     * Shared by the drop-down, the attach button and setVisible; null means a hide has nothing to
     * hand back.
     */
    LCWorkspace hostedWorkspace = null;
    LCWorkspaceManager workspaceManager = null;
    /**
     * Only created when rootPaneUI is non-null.
     */
    LCDropDownButton workspaceSelector;

    public ExternalWorkspaceWindow(final LCWorkspaceManager manager, final LCWorkspace workspace) {
        rootPaneUI.setShowTitle(false);
        setGlassPane(new HighlightGlassPane());
        setStateIconInfo(ResourceManager.pageStateIcon);
        setIconImage(ResourceManager.pageStateIcon.pickImage(Color.white));

        workspaceManager = manager;

        JComponent contentPane = (JComponent) getContentPane();
        contentPane.setBorder(new EmptyBorder(2, 2, 2, 2));

        Dimension dim = new Dimension(800, 600);
        final LCPadContainer container = LiveChartState.getInstance().getLcPadContainer();
        if (container instanceof MonsoonApplet) {
            final MonsoonApplet applet = (MonsoonApplet) container;
            dim = applet.getSize();
        }
        setSize(dim);

        if (rootPaneUI != null) {
            JComponent titlePane = rootPaneUI.getTitlePane();
            workspaceSelector = new LCDropDownButton() {

                @Override
                public final Collection getAvailableValues() {
                    final List list = new ArrayList();
                    final List<LCWorkspace> wrkspcs = manager.getWorkspaces();
                    for (final LCWorkspace wrkspc : wrkspcs) {
                        if (wrkspc != hostedWorkspace && wrkspc.isDetached()) {
                            continue;
                        } else {
                            list.add(wrkspc);
                        }
                    }

                    return list;
                }

                @Override
                public final void onValueSelected(final Object val) {
                    final LCWorkspace wrkspc = (LCWorkspace) val;
                    if (wrkspc != hostedWorkspace) {
                        manager.detachWorkspace(wrkspc, ExternalWorkspaceWindow.this);
                    }
                }
            };

            workspaceSelector.setValue(workspace, false);
            LCPanel pnl = new LCPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            pnl.setOpaque(false);
            pnl.add(workspaceSelector);
            SmallButton btn = new SmallButton("", ResourceManager.attachStateIcon);
            btn.setToolTipText(this.languageManager.getString("comp.wrkspman.attachtomain"));
            btn.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reads hostedWorkspace when clicked, not at construction, so it attaches
                    // whichever workspace is hosted at that moment.
                    manager.setWorkspaceAttached(ExternalWorkspaceWindow.this.hostedWorkspace, true);
                }
            });

            pnl.add(btn);
            // Explicit bounds of 200 by 20 pixels at (20, 3) inside the title pane.
            pnl.setBounds(20, 3, 200, 20);
            titlePane.add(pnl);
        }
        // keep the maximized window clear of the screen insets (taskbars etc.)
        GraphicsConfiguration config = getGraphicsConfiguration();
        Insets screenInsets = getToolkit().getScreenInsets(config);
        Rectangle screenBounds = config.getBounds();
        // Width and height subtract both opposite insets. For example, a 1920x1080 screen with a
        // 40-pixel bottom inset gives maximized bounds of (0, 0, 1920, 1040).
        setMaximizedBounds(new Rectangle(screenInsets.left, screenInsets.top,
                screenBounds.width - screenInsets.right - screenInsets.left,
                screenBounds.height - screenInsets.bottom - screenInsets.top));
    }

    /**
     * Shortens the current selector text to 100 pixels with an ellipsis, using the selector's own
     * graphics and font. Swing's getGraphics returns null until the button is displayable, so call
     * this only after the frame is shown.
     */
    public final void refreshSelectorText() {
        workspaceSelector.setText(GuiUtil.truncateTextWithEllipsis(
                workspaceSelector.getGraphics(),
                workspaceSelector.getText(),
                workspaceSelector.getFont(),
                100,
                0));
    }

    /**
     * Left empty because this frame has no confirm or cancel action of its own.
     */
    @Override
    protected final void onConfirm() {
    }

    @Override
    protected final void onCancel() {
    }

    /**
     * Calls super.setVisible so the overridden setVisible is bypassed and does not reattach the
     * hosted workspace, then releases the frame's resources.
     */
    public final void closeWindow() {
        super.setVisible(false);
        dispose();
    }

    @Override
    public void setVisible(final boolean b) {
        super.setVisible(b);
        // Any hide, such as closing the frame, returns the hosted workspace to the manager. The
        // field is nulled before the manager call, so a repeated or re-entrant hide attaches it
        // only once.
        if (!b && hostedWorkspace != null) {
            final LCWorkspace attachedWrkspc = hostedWorkspace;
            hostedWorkspace = null;
            workspaceManager.setWorkspaceAttached(attachedWrkspc, true);
        }
    }

    public HighlightGlassPane getHighlightGlassPane() {
        // Null when the glass pane has been replaced by a component that is not a
        // HighlightGlassPane.
        final Component gltPane = getGlassPane();
        if (gltPane instanceof HighlightGlassPane) {
            return (HighlightGlassPane) gltPane;
        } else {
            return null;
        }
    }

    public boolean isMaximized() {
        final int state = getExtendedState();
        // True if any maximize bit is set, so horizontal-only or vertical-only maximization also
        // counts as maximized.
        if ((state & JFrame.MAXIMIZED_BOTH) != 0
                || (state & JFrame.MAXIMIZED_HORIZ) != 0
                || (state & JFrame.MAXIMIZED_VERT) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
