/*
 * Shows the alerts panel in a resizable window with a row of buttons and allows only one window at
 * a time. showFrame builds a frame only when none is open and otherwise just refocuses it. Static
 * fields hold the open instance, the panel's saved settings and the window size across openings.
 * dispose clears the instance and stores the settings and size; getProperties reports them, and
 * setProperties can preload them before the next opening. Actions from outside come in through
 * createCommand, which handles printing itself and hands every other action to the panel.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.actions.StandaloneActionExecutor;
import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;

public class OrganizeAlertsFrame extends CommonFrame implements Auditable, StandaloneActionExecutor {
    /**
     * Starting window size, 750 by 400, used until setProperties or a dispose stores another.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(750, 400);

    /**
     * Shared by all openings; null until setProperties is called or a frame is disposed.
     */
    private static LCSessionProperties sessionProperties = null;
    private static Dimension dialogSize = DEFAULT_SIZE;
    private static OrganizeAlertsFrame openInstance = null;

    public static LCSessionProperties getProperties() {
        // Always returns a new object. It stays empty when nothing is stored; otherwise it copies
        // the stored entries and adds the current size under "dialogsize".
        final LCSessionProperties properties = new LCSessionProperties();

        if (sessionProperties != null){
            properties.addAll(sessionProperties);
            properties.setDimension("dialogsize", dialogSize);
        }

        return properties;
    }

    public static void setProperties(final LCSessionProperties properties) {
        // The object is kept as given. The size changes only when the key is present, with the
        // current size as fallback.
        sessionProperties = properties;

        if (properties.containsKey("dialogsize"))
            dialogSize = properties.getDimension("dialogsize", dialogSize);
    }

    static void showFrame(final Component parentComponent) {
        // A second call while the frame is open builds nothing and only refocuses the active
        // table.
        if(openInstance == null){
            openInstance = new OrganizeAlertsFrame();

            openInstance.addWindowListener(new WindowAdapter() {
                @Override
                public final void windowClosing(WindowEvent e) {
                    // Routes the window's close box through onCancel, so it saves state the same
                    // way the Close button does.
                    openInstance.onCancel();
                }
            });

            openInstance.openDialog(parentComponent);
        }

        openInstance.alertsPanel.focusActiveTable();
    }

    public static OrganizeAlertsFrame getOpenInstance() {
        return openInstance;
    }

    public static void closeFrame() {
        if (openInstance != null)
            openInstance.onCancel();
    }

    private AlertsPanel alertsPanel;

    /**
     * The constructor is private, so frames are created only through showFrame.
     */
    private OrganizeAlertsFrame() {
        setTitle(languageManager.getString("comp.alert.viewalerts"));
        setStateIconInfo(ResourceManager.alertsStateIcon);
        setIconImage(ResourceManager.alertsStateIcon.pickImage(Color.white));
        setResizable(true);

        // Ties the export button's enabled state to the active table's row count; for example, a
        // tab with 0 rows disables it.
        alertsPanel = new AlertsPanel() {
            @Override
            public final void onTabChanged() {
                super.onTabChanged();

                // export is only possible when the active table has rows
                final int activeTableRowCount = getRowCount();
                // The lookup is by name and returns null until addComponent registers "export"
                // later in this constructor, so an earlier tab change skips the update.
                final Component exportButton = OrganizeAlertsFrame.this.getComponent("export");

                if (exportButton != null)
                    exportButton.setEnabled(activeTableRowCount > 0);
            }
        };
        // Saved settings from an earlier opening are restored before the layout is built.
        if (sessionProperties != null)
            alertsPanel.setProperties(sessionProperties);

        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(alertsPanel, BorderLayout.CENTER);

        final JPanel buttonPanel = new LCPanel(new BorderLayout(0, 0));

        final JPanel leftButtonPanel = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 4));
        final JPanel rightButtonPanel = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));

        buttonPanel.add(leftButtonPanel, BorderLayout.WEST);
        buttonPanel.add(rightButtonPanel, BorderLayout.CENTER);

        // buttons on the left
        final FixedSizeButton addButton = new FixedSizeButton(languageManager.getButtonText("add"), 60, 20);
        addButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent peEvent) {
                alertsPanel.editSelectedAlert();
            }
        });

        final FixedSizeButton selectionButton = new FixedSizeButton(languageManager.getString("common.selection"), -1, 20, 60, 20);
        selectionButton.setShowDownArrow(true);
        selectionButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent peEvent) {
                final LCPopupMenu popupMenu = new LCPopupMenu();
                alertsPanel.addContextMenuItems(popupMenu, false);

                // The popup opens just below the button, at a y offset equal to the button's
                // height.
                popupMenu.show(selectionButton, 0, selectionButton.getHeight());
            }
        });

        // buttons on the right
        final FixedSizeButton exportButton = new FixedSizeButton(languageManager.getButtonText("csvexport"), -1, 20, 60, 20);
        exportButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent peEvent) {
                alertsPanel.removeSelectedAlert();
            }
        });

        final FixedSizeButton printButton = new FixedSizeButton(languageManager.getButtonText("print"), 60, 20);
        printButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ae) {
                alertsPanel.printActiveTable();
            }
        });

        final FixedSizeButton logButton = new FixedSizeButton(languageManager.getButtonText("log"), 60, 20);
        logButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ae) {
                AlertsPanel.onAction();
            }
        });

        final FixedSizeButton closeButton = new FixedSizeButton(languageManager.getButtonText("close"), 60, 20);
        closeButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent peEvents) {
                onCancel();
            }
        });

        leftButtonPanel.add(addButton);
        leftButtonPanel.add(selectionButton);

        rightButtonPanel.add(exportButton);
        rightButtonPanel.add(printButton);
        rightButtonPanel.add(logButton);
        rightButtonPanel.add(closeButton);

        // Only these two buttons are registered by name, and the export lookup in onTabChanged
        // depends on the "export" name.
        addComponent("add", addButton);
        addComponent("export", exportButton);

        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        alertsPanel.refreshAlerts();
        // pack sizes the frame from getPreferredSize, which returns the stored size rather than
        // the layout's own size.
        pack();
    }

    @Override
    public void dispose() {
        // openInstance is cleared first so a later showFrame builds a new frame. The panel
        // settings and current size are saved before the window is released.
        openInstance = null;
        sessionProperties = alertsPanel.getProperties();
        dialogSize = getSize();

        alertsPanel.loadAlerts();
        super.dispose();
    }

    @Override
    protected final void onCancel() {
        // Hides the frame, then disposes it, which runs the saving steps in dispose.
        setVisible(false);
        dispose();
    }

    @Override
    protected final void onConfirm() {
        // do nothing
    }

    public String getAuditableName() {
        return "alert";
    }

    /**
     * PAD_PRINT is matched by identity and prints the active table. Any other action is delegated
     * to the panel, which decides what command, if any, to return.
     */
    public final Command createCommand(final ActionInfo actionInfo) {
        if (actionInfo == ActionInfo.PAD_PRINT)
            return new Command() {
                public final void execute() {
                    alertsPanel.printActiveTable();
                }
            };
        else
            return alertsPanel.getActionCommand(actionInfo);
    }

    @Override
    public Dimension getPreferredSize() {
        // Returning the stored size makes a reopened frame come back at its last saved size.
        return dialogSize;
    }

    @Override
    public final void applyTheme() {
        super.applyTheme();
        // Alerts are refreshed after the theme is applied so the table is redrawn with it.
        alertsPanel.refreshAlerts();
    }
}
