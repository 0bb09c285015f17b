/*
 * Modal dialog that lists the saved chart views held by the ChartViews singleton and lets the user
 * apply one to the chart panel, rename, delete or reorder them. The Swing list holds the same View
 * objects as ChartViews, in the same order. Delete and move change both lists in one step so that
 * an index in one still matches the other. The view matching the session properties at
 * construction, and afterwards the one last applied, is drawn in an emphasis color. Every
 * selection change recomputes which buttons are enabled.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.charts.ChartViews;
import com.lanvofen.jmaf.charts.ChartViews.View;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCList;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.InputDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCListCellRenderer;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ChartViewsDialog extends CommonDialog {

    /**
     * Filled once from ChartViews.getViews(), and its order must mirror that list because
     * moveSelected uses one index for both.
     */
    LCList viewList;
    private LCScrollPane scrollPane;
    LCCheckBox applyColorsBox;

    private JButton applyButton;
    private JButton renameButton;
    private JButton deleteButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    ChartPanel chartPanel;
    /**
     * Compared by reference in the renderer, so only the exact View object is highlighted, not an
     * equal copy.
     */
    ChartViews.View currentView;

    public ChartViewsDialog(ChartPanel chartPanel, LCSessionProperties props) {
        this.chartPanel = chartPanel;

        setTitle(languageManager.getString("comp.chart.views.title"));
        setModal(true);
        setResizable(true);
        JPanel mainPanel = new LCPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(4, 4, 0, 4));
        setContentPane(mainPanel);

        viewList = new LCList();
        viewList.setShowHorizontalLines(true);
        viewList.setDragEnabled(true);

        viewList.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A left-button double-click runs onConfirm, the same path as pressing Enter in
                // the list.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    onConfirm();
                }
            }
        });

        viewList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if (keyCode == KeyEvent.VK_ENTER) {
                    onConfirm();
                } else if (keyCode == KeyEvent.VK_ESCAPE) {
                    // Pairs with interceptEscape, which returns false while the list has focus and
                    // a selection.
                    viewList.clearSelection();
                } else if (keyCode == KeyEvent.VK_DELETE) {
                    deleteSelected();
                }
            }
        });

        viewList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateButtonStates();
            }
        });

        viewList.setCellRenderer(new LCListCellRenderer() {

            // The renderer is reused for every cell, so these fields describe the cell configured
            // last; paintComponent and getPreferredSize read them after
            // getListCellRendererComponent has set them.
            private Color cellColor;
            private View cellView;
            {
                setVerticalAlignment(JLabel.TOP);
            }
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setIcon(null);

                // Captured before the emphasis override, so the description color is derived from
                // the normal or selection foreground rather than the emphasis color.
                cellColor = getForeground();

                if (value instanceof View) {
                    cellView = (View) value;
                    // Selected rows keep the selection foreground, so the emphasis color only
                    // marks the current view when it is not selected.
                    if(cellView == currentView && !isSelected) {
                        setForeground(LCProperties.getInstance().getColor("UI_EMPH_FG"));
                    }
                    String viewName = cellView.getName();
                    // A null description becomes an empty string before it is passed to the
                    // tooltip format.
                    String desc = CommonUtils.stringOrDefault(cellView.getDecription(), "");
                    String tt = languageManager.format("comp.chart.views.tt", new Object[]{viewName, desc});
                    setToolTipText(tt);
                }
                return comp;
            }

            protected void paintComponent(Graphics g) {

                super.paintComponent(g);

                if(cellView == null){
                    return;
                }

                String desc = cellView.getDecription();
                if(CommonUtils.isEmpty(desc)) {
                    return;
                }

                Color baseColor;
                boolean dark;

                // A dark foreground is brightened by 120 and a light one darkened by 80, giving a
                // muted description color. If that lands within 50 of the background according to
                // isCloseTo, it is pushed 30 further in the opposite direction.
                if(dark = GuiUtil.isDarkColor(baseColor = cellColor)) {
                    baseColor = GuiUtil.brighten(baseColor, 120);
                } else {
                    baseColor = GuiUtil.darken(baseColor, 80);
                }

                if(GuiUtil.isCloseTo(getBackground(), baseColor, 50)) {
                    baseColor = dark ? GuiUtil.darken(baseColor, 30) : GuiUtil.brighten(baseColor, 30);
                }

                g.setColor(baseColor);

                // The super call returns the single-line size, because this class's
                // getPreferredSize doubles only its own result, so the top row holds the name.
                Dimension size = super.getPreferredSize();

                // The description is drawn on a second line below the name, in a smaller font.
                int x = 2;
                // Centres the baseline in the second row. Example: height 16, max ascent 12, max
                // descent 3 gives 16 + (16 + 12 - 3) / 2 = 16 + 12 = 28 with integer division.
                int y = size.height + (size.height + g.getFontMetrics().getMaxAscent() - g.getFontMetrics().getMaxDescent()) / 2;

                Font font = g.getFont();
                // The description is drawn two points smaller, and the original font is put back
                // afterwards so later painting with this Graphics is unaffected.
                g.setFont(font.deriveFont((float)(font.getSize() - 2)));

                g.drawString(desc, x, y);

                g.setFont(font);
            }

            // Every View row is twice the single-line height, even when it has no description. The
            // width grows to fit the description measured in the full-size font, which is wider
            // than the smaller font used to draw it.
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                if(cellView != null) {
                    int width = size.width;
                    int height = size.height * 2;

                    String desc;
                    if(!CommonUtils.isEmpty(desc = cellView.getDecription())) {
                        FontMetrics fontMetrics = getFontMetrics(getFont());
                        int descWidth = fontMetrics.stringWidth(desc);
                        width = Math.max(width, descWidth);
                    }
                    return new Dimension(width , height);
                }
                return size;
            }
        });

        viewList.addItems(ChartViews.getInstance().getViews());

        scrollPane = new LCScrollPane(viewList);
        scrollPane.setMinimumSize(new Dimension(100, 50));
        scrollPane.setPreferredSize(new Dimension(320, 250));

        // Each toggle writes straight to ChartViews, independent of Apply or Close.
        applyColorsBox = new LCCheckBox(languageManager.getString("comp.chart.views.applycolors"), ChartViews.getInstance().isApplyWithColors());
        applyColorsBox.setOpaque(false);
        applyColorsBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                ChartViews.getInstance().setApplyWithColors(applyColorsBox.isSelected());
            }
        });

        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(scrollPane, BorderLayout.CENTER);
        listPanel.setOpaque(false);
        listPanel.add(applyColorsBox, BorderLayout.SOUTH);

        mainPanel.add(listPanel, BorderLayout.CENTER);

        applyButton = createOkButton();
        applyButton.setText(languageManager.getLabel("apply"));
        applyButton.setToolTipText(languageManager.getString("comp.chart.views.apply.tt"));
        JButton closeButton = createCancelButton();
        closeButton.setText(languageManager.getLabel("close"));

        renameButton = new FixedSizeButton(languageManager.getLabel("rename"), 60, 20);
        renameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final ChartViews.View view = (ChartViews.View) viewList.getSelectedValue();
                if(view == null) {
                    return;
                }
                // The rename itself happens inside validate, so a name is stored as soon as it
                // passes the checks.
                InputDialog renameDialog = new InputDialog(languageManager.getString("comp.chart.views.rename"), languageManager.getString("comp.chart.views.name"), view.getName(), 20) {
                    @Override
                    protected boolean validate(String name) {
                        // An empty name is rejected and the dialog stays open.
                        if (CommonUtils.isEmpty(name)) {
                            showError(languageManager.getString("comp.chart.views.invname"));
                            return false;
                        }

                        ChartViews.View foundView = ChartViews.getInstance().getViewByName(name);
                        // A name already held by a different view is rejected. Entering the view's
                        // own name finds the view itself, so it passes without any change.
                        if(foundView != view && foundView != null) {
                            showError(languageManager.format("comp.chart.views.exists", new Object[]{name}));
                            return false;
                        }
                        if(foundView == null) {
                            view.setName(name);
                            // A repaint is enough because the list holds the same View object and
                            // the renderer reads its name on each paint.
                            viewList.repaint();
                        }
                        return true;
                    }
                };
                renameDialog.openDialog(ChartViewsDialog.this);
            }
        });
        renameButton.setToolTipText(languageManager.getString("comp.chart.views.rename.tt"));

        deleteButton = new FixedSizeButton(languageManager.getLabel("delete"), 60, 20);
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteSelected();
            }
        });
        deleteButton.setToolTipText(languageManager.getString("comp.chart.views.delete.tt"));

        moveUpButton = new FixedSizeButton(languageManager.getLabel("moveup"), 60, 20);
        moveUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelected(-1);
            }
        });
        moveUpButton.setToolTipText(languageManager.getString("comp.chart.views.moveup.tt"));

        moveDownButton = new FixedSizeButton(languageManager.getLabel("movedown"), 60, 20);
        moveDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelected(1);
            }
        });
        moveDownButton.setToolTipText(languageManager.getString("comp.chart.views.movedown.tt"));


        JPanel topButtonPanel = new LCPanel();
        topButtonPanel.setLayout(new BoxLayout(topButtonPanel, BoxLayout.Y_AXIS));

        topButtonPanel.add(moveUpButton);

        topButtonPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        topButtonPanel.add(moveDownButton);

        topButtonPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        topButtonPanel.add(renameButton);

        topButtonPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        topButtonPanel.add(deleteButton);

        topButtonPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        topButtonPanel.add(Box.createVerticalGlue());

        JPanel bottomButtonPanel = new LCPanel();
        bottomButtonPanel.setLayout(new BoxLayout(bottomButtonPanel, BoxLayout.Y_AXIS));

        bottomButtonPanel.add(Box.createVerticalGlue());

        bottomButtonPanel.add(applyButton);

        bottomButtonPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        bottomButtonPanel.add(closeButton);

        bottomButtonPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        JPanel buttonPanel = new LCPanel(new BorderLayout(0, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        buttonPanel.add(topButtonPanel, BorderLayout.NORTH);
        buttonPanel.add(bottomButtonPanel, BorderLayout.SOUTH);

        mainPanel.add(buttonPanel, BorderLayout.EAST);

        // Resolved before updateButtonStates and pack, so the first paint already highlights the
        // matching view.
        currentView = ChartViews.getInstance().findView(props);

        // Nothing is selected yet, so this disables every button built in this constructor except
        // Close.
        updateButtonStates();
        pack();
    }

    @Override
    protected void onConfirm() {
        // Exactly one selected view is required, and a multi-selection does nothing. This override
        // does not call super.
        Object[] views = viewList.getSelectedValues();
        if(views == null || views.length != 1) {
            return;
        }

        View selectedView = (View) views[0];
        if(selectedView == null) {
            return;
        }

        // The chart takes the view's stored properties. The view then becomes current, and the
        // repaint moves the highlight to it.
        chartPanel.restoreCurrentView(selectedView.getProperties());
        currentView = selectedView;

        viewList.repaint();
    }

    /**
     * Apply and Rename need exactly one selected row, and Delete needs at least one. Move Up needs
     * index > 0 and Move Down needs index < size - 1, so with 3 views and index 2 selected, Move
     * Down is disabled.
     */
    void updateButtonStates() {
        Object[] selectedViews = viewList.getSelectedValues();
        boolean hasSelectedOne = selectedViews != null && selectedViews.length == 1;
        boolean hasSelection =  selectedViews != null && selectedViews.length > 0;
        applyButton.setEnabled(hasSelectedOne);
        renameButton.setEnabled(hasSelectedOne);
        deleteButton.setEnabled(hasSelection);
        moveUpButton.setEnabled(hasSelectedOne && viewList.getSelectedIndex() > 0);
        moveDownButton.setEnabled(hasSelectedOne && viewList.getSelectedIndex() < viewList.getModelSize() - 1);
    }

    @Override
    public boolean interceptEscape() {
        // While the list has focus and something is selected, this returns false; in that state
        // the list's own Escape handler clears the selection.
        if(viewList.hasFocus() && viewList.getSelectedValues().length > 0) {
            return false;
        }
        return true;
    }

    private void deleteSelected() {
        Object[] selectedViews = viewList.getSelectedValues();
        if(selectedViews == null || selectedViews.length <= 0) {
            return;
        }

        String messageKey;
        if(selectedViews.length == 1) {
            // A single view is named in the confirmation text, and several views get a generic
            // message. The value is the message text, not a key.
            messageKey = languageManager.formatSingle("comp.chart.views.deleteone", selectedViews[0]);
        } else {
            messageKey = languageManager.getString("comp.chart.views.delete");
        }
        int selection = GuiUtil.showQuestionDialog(this, messageKey, false, ResourceManager.warningStateIcon.getIcon());
        // Only Yes deletes. Each view is removed from ChartViews and from the list together,
        // so the two orders stay aligned.
        if(selection == JOptionPane.YES_OPTION) {
            for(Object view:selectedViews) {
                ChartViews.getInstance().removeView((View) view);
                viewList.removeItem(view);
            }
        }
    }

    /**
     * direction is -1 for up and +1 for down. A move past either end returns without changes; for
     * example, index 0 moved up gives -1.
     */
    private void moveSelected(int direction) {
        int index = viewList.getSelectedIndex();
        int insertIndex = index + direction;
        if(insertIndex < 0 || insertIndex >= viewList.getModelSize()) {
            return;
        }

        // The list returned by getViews is reordered in place. For index 1 moved down, the view is
        // removed at 1 and inserted at 2.
        List views = ChartViews.getInstance().getViews();
        Object removed = views.remove(index);
        views.add(insertIndex, removed);

        // The same remove-and-insert is repeated on the list model, so both orders stay aligned.
        Object view = viewList.getObjectAt(index);
        viewList.removeItemAt(index);
        viewList.insertItemAt(view,  insertIndex);
        // Selecting the new index fires the selection listener, which re-evaluates the move
        // buttons for the new position; the scroll keeps the moved row in view.
        viewList.setSelectedIndex(insertIndex);
        viewList.ensureIndexIsVisible(viewList.getSelectedIndex());
    }
}
