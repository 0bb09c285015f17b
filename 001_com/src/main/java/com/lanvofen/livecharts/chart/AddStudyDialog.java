/*
 * Non-modal dialog that lists the study factories of one chart panel and adds the chosen ones to
 * that panel. One shared instance exists at a time. getInstance builds it. Hiding it through
 * setVisible(false) detaches its chart-panel and pad listeners and drops the instance, so the next
 * getInstance builds a fresh one. setChartPanel fills the list, and it runs again when a pad gains
 * focus, when a selection pair changes, or when the bound pad closes. onConfirm is reached by a
 * left double-click or Enter in the list; it adds the selected studies and then hides the dialog.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.charts.Selectable;
import com.lanvofen.jmaf.charts.study.StudyFactory;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadListener;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.chart.morpheus.ChartPanelListener;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCList;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.LCListCellRenderer;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class AddStudyDialog extends CommonDialog implements LCPadListener, ChartPanelListener {
	/**
	 * The shared instance. It is null until getInstance runs, and null again after clearInstance.
	 */
	private static AddStudyDialog instance;
    public static AddStudyDialog getInstance() {
        if(instance == null) {
            instance = new AddStudyDialog();
        }
        return instance;
    }

    /**
     * Unregisters the instance from its chart panel and from the pad container before dropping it,
     * so the discarded dialog gets no further panel or pad events.
     */
    private static void clearInstance() {
        if(instance != null) {
            if(instance.chartPanel != null) {
                instance.chartPanel.removeChartPanelListener(instance);
            }
            LiveChartState.getInstance().getLcPadContainer().removePadListener(instance);
            instance = null;
        }
    }

    /**
     * With no instance this does nothing. A hidden instance is discarded rather than shown. A
     * visible one is hidden, and setVisible(false) discards it as well.
     */
    public static void toggleVisibility() {
        if(instance != null) {
            if(!instance.isVisible()) {
                clearInstance();
            }
            else {
                instance.setVisible(false);
            }
        }
    }

    /**
     * Panel whose studies are listed and which receives added studies. It becomes null when the
     * pad owning it closes.
     */
    private ChartPanel chartPanel;
    private LCList studyList;
    private LCScrollPane scrollPane;
    private JButton addButton;
    /**
     * Factories from getSelectedStudyFactories(true) for the bound panel. containsStudy matches
     * names against this array.
     */
    private StudyFactory[] studyFactories;
    /**
     * Read once per instance from the session key "addchartstudy.showall", defaulting to true.
     * When false, only factories accepted by containsStudy are listed.
     */
    private boolean showAll;

    private AddStudyDialog() {
        setTitle(Messages2.getString("comp.chart.addstudies"));
        setModal(false);
        JPanel contentPanel = new LCPanel(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(4, 4, 0, 4));
        setContentPane(contentPanel);

        studyList = new LCList();
        studyList.setCellRenderer(new StudyListCellRenderer());
        studyList.setDragEnabled(true);
        studyList.setTransferHandler(new StudyTransferHandler());
        studyList.addMouseListener(new MouseAdapter() {
            @Override
            public final void mousePressed(MouseEvent e) {
                // Checking the click count on press makes the second press of a left double-click
                // confirm the selection.
                if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    onConfirm();
                }
            }
        });
        studyList.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    onConfirm();
                }
            }
        });
        studyList.addListSelectionListener(new ListSelectionListener() {
            public final void valueChanged(ListSelectionEvent e) {
                updateAddButtonState();
            }
        });
        // A fixed preferred size of 320 by 450 makes pack() size the dialog independently of how
        // many studies are listed.
        scrollPane = new LCScrollPane(studyList) {
            @Override
            public final Dimension getPreferredSize() {
                return new Dimension(320, 450);
            }
        };
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        addButton = createOkButton();
        addButton.setText(Messages2.getString("common.add"));
        buttonPanel.add(addButton);
        buttonPanel.add(createCancelButton());

        // Only in debug mode, an extra button opens the formula output frame on the main frame.
        if(LCUtil.isDebugMode()) {
            FixedSizeButton b = new FixedSizeButton(Messages2.getString("comp.chart.formulaoutwin"), -1, 20, 60, 20);
            b.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    FormulaOutputFrame.showFor(GuiUtil.getMainFrame());
                }
            });
            buttonPanel.add(b);
        }
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        showAll = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties().getBoolean("addchartstudy.showall", true);
        
        // The list is still empty here, so the add button starts disabled until a row is selected.
        updateAddButtonState();
        // Registered so that pad focus and close events rebind the dialog. clearInstance removes
        // it again.
        LiveChartState.getInstance().getLcPadContainer().addPadListener(this);
        pack();
    }

    @Override
    protected final void onConfirm() {
        // Only selected factories whose name appears in studyFactories are added; the others are
        // skipped without notice. The dialog hides, and so discards the instance, only when at
        // least one row was selected.
        Object[] values = studyList.getSelectedValues();
        if(values != null && values.length > 0) {
            for(Object o : values) {
                if(o instanceof StudyFactoryWrapper) {
                    StudyFactory sf = ((StudyFactoryWrapper)o).factory;
                    if(containsStudy(sf)) {
                        chartPanel.addStudy(sf, null);
                    }
                }
            }
            setVisible(false);
        }
    }

    /**
     * Called from the selection listener. The button is enabled exactly when one or more rows are
     * selected.
     */
    void updateAddButtonState() {
        Object[] values = studyList.getSelectedValues();
        addButton.setEnabled(values != null && values.length > 0);
    }

    /**
     * The panel is bound first so the list is filled before the dialog is centred over the window
     * holding the panel and shown. Focus is then requested, and the dialog is made focusable first
     * if it is not.
     */
    public final void showForChartPanel(ChartPanel panel) {
        setChartPanel(panel);
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(panel.getRealPanel()));
        setVisible(true);
        if(!hasFocus()) {
            if(!isFocusable()) {
                setFocusable(true);
            }
            requestFocus();
        }
    }

    /**
     * Hiding always discards the shared instance before the window is hidden, so a hidden dialog
     * is never shown again.
     */
    @Override
    public final void setVisible(boolean b) {
        if(!b) {
            clearInstance();
        }
        super.setVisible(b);
    }

    /**
     * Case-insensitive name match against studyFactories; for example, "RSI" matches "rsi". It
     * relies on setChartPanel having run with a non-null panel.
     */
    boolean containsStudy(StudyFactory study) {
        for(StudyFactory sf : studyFactories) {
            if(study.getName().equalsIgnoreCase(sf.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The listener moves from the old panel to the new one only when they differ. The list is then
     * rebuilt from scratch. With a null panel the list stays empty and studyFactories keeps its
     * earlier value.
     */
    public final synchronized void setChartPanel(ChartPanel chartPanel) {
        if(this.chartPanel != null && this.chartPanel != chartPanel) {
            this.chartPanel.removeChartPanelListener(this);
        }
        this.chartPanel = chartPanel;
        if(chartPanel != null) {
            chartPanel.addChartPanelListener(this);
        }
        studyList.clearItems();
        if(this.chartPanel != null) {
            // studyFactories must be set before the loop because containsStudy reads it whenever
            // showAll is false.
            studyFactories = chartPanel.getSelectedStudyFactories(true);
            StudyFactory[] all = this.chartPanel.getAllStudyFactories();
            if(all != null) {
                for(StudyFactory sf : all) {
                    if(showAll) {
                        studyList.addItem(new StudyFactoryWrapper(sf));
                    }
                    else {
                        if(containsStudy(sf)) {
                            studyList.addItem(new StudyFactoryWrapper(sf));
                        }
                    }
                }
            }
            // Selecting the first row also enables the add button through the selection listener.
            studyList.setSelectedIndex(0);
        }
        // Every rebind, including to null, scrolls the list back to the top.
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
    }

    public final void onPairSelected(Selectable newSelection, Selectable oldSelection, ChartPanel chartPanel) {
        setChartPanel(chartPanel);
    }

    public final void notifyChanged() {
    }

    public final void onPadFocusGained(LCPad pad) {
        if(pad instanceof LCChartPad) {
            setChartPanel(((LCChartPad)pad).getChartPanel());
        }
    }

    public final void onNewPadAdded(LCPad pad) {
    }

    /**
     * The binding is dropped only when the closing pad is a chart pad that owns the currently
     * bound panel.
     */
    public final void onPadClose(LCPad pad, boolean tabClose) {
        if(chartPanel != null) {
            if(pad instanceof LCChartPad) {
                if(chartPanel == ((LCChartPad)pad).getChartPanel()) {
                    setChartPanel(null);
                }
            }
        }
    }

    public final void onPadFocusLost(LCPad pad) {
    }

    /**
     * List element for one factory. Its toString gives the factory description shown in the list,
     * or "" when the factory is null.
     */
    public final class StudyFactoryWrapper {
        StudyFactory factory;

        private StudyFactoryWrapper(StudyFactory factory) {
            this.factory = factory;
        }

        @Override
        public final String toString() {
            if(factory != null) {
                return factory.getDescription();
            }
            return "";
        }
    }

    /**
     * Factories rejected by containsStudy are drawn in the UI_ERROR_FG colour. This is applied
     * after the base renderer has set its normal colours, so it overrides them.
     */
    final class StudyListCellRenderer extends LCListCellRenderer {
        private AddStudyDialog dialog;

        private StudyListCellRenderer() {
            dialog = AddStudyDialog.this;
        }

        @Override
        public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if(value instanceof StudyFactoryWrapper) {
                StudyFactoryWrapper wrapper = (StudyFactoryWrapper)value;
                StudyFactory factory = wrapper.factory;
                AddStudyDialog dialog = this.dialog;

                if(!dialog.containsStudy(factory)) {
                    setForeground(LCProperties.getInstance().getColor("UI_ERROR_FG"));
                }
            }
            return c;
        }
    }

    /**
     * Drags export all selected factories together as one StudiesTransferable. Values that are not
     * wrappers are skipped, and an empty selection returns null.
     */
    final class StudyTransferHandler extends TransferHandler {
        private StudyTransferHandler() {
        }

        @Override
        protected final Transferable createTransferable(JComponent c) {
            if(c instanceof JList) {
                JList list = (JList)c;
                Object[] arr = list.getSelectedValues();
                if(arr != null && arr.length != 0) {
                    ArrayList<StudyFactory> lst = new ArrayList<StudyFactory>(arr.length);
                    for(Object o : arr) {
                        if(o instanceof StudyFactoryWrapper) {
                            lst.add(((StudyFactoryWrapper)o).factory);
                        }
                    }
                    return new StudiesTransferable(lst);
                }
            }
            return null;
        }

        @Override
        public final int getSourceActions(JComponent c) {
            return TransferHandler.COPY_OR_MOVE;
        }
    }
}
