/*
 * Shows a print settings dialog with a choice between printer-friendly and screen colors and a box
 * for showing the dialog before every print. The initial values are read from LCProperties, and
 * they are written back only when the user confirms. Subclasses add their own controls to
 * settingsPanel through initComponents. showAndGetResult skips the dialog entirely when the stored
 * show-before-print flag is off.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class BasePrintSettingsDialog extends CommonDialog {

    /**
     * Starts as CANCEL_OPTION, and only onConfirm changes it, to OK_OPTION.
     */
    private int result;
    private LCRadioButton printerColorsButton, screenColorsButton;
    private LCCheckBox showBeforePrintCheckBox;
    protected GridPanel settingsPanel;

    public BasePrintSettingsDialog(String title) {
        super(title);
        this.result = JOptionPane.CANCEL_OPTION;
        this.settingsPanel = new GridPanel();
        // Runs after settingsPanel exists but before the colors group is added. It runs during
        // this constructor, so a subclass override runs before that subclass's own field
        // initializers.
        initComponents();
        settingsPanel.addGroup("colors", DialogMessages.getString("common.colors"), 0, 1, 1, 1);
        LCProperties prop = LCProperties.getInstance();
        boolean printerFriendlyColors = prop.getBoolean("PRINT_FRIENDLY_COLORS");
        // The ButtonGroup makes the two radio buttons exclusive, and the stored flag selects
        // exactly one of them at the start.
        ButtonGroup grp = new ButtonGroup();
        printerColorsButton = new LCRadioButton(DialogMessages.getString("print.printercolors"), printerFriendlyColors);
        grp.add(printerColorsButton);
        screenColorsButton = new LCRadioButton(DialogMessages.getString("print.screencolors"), !printerFriendlyColors);
        grp.add(screenColorsButton);
        settingsPanel.addComponents("colors", new Component[]{printerColorsButton}, 0, 0, 1, 1, 0);
        settingsPanel.addComponents("colors", new Component[]{screenColorsButton}, 0, 1, 1, 1, 0);        
        Container pane = getContentPane();
        pane.setLayout(new BorderLayout());
        pane.add(settingsPanel, BorderLayout.NORTH);
        
        showBeforePrintCheckBox = new LCCheckBox(DialogMessages.getString("comp.prefs.showalwaysprintdialog"), prop.getBoolean("PRINT_SHOW_BEFORE_PRINT"));        
        // Added with no constraint, so BorderLayout places it in CENTER, between the settings at
        // NORTH and the buttons at SOUTH.
        pane.add(showBeforePrintCheckBox);
        
        JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonPanel.add(createOkButton());
        buttonPanel.add(createCancelButton());
        pane.add(buttonPanel, BorderLayout.SOUTH);
        // pack uses getPreferredSize, so the dialog opens at least 300 pixels wide.
        pack();
    }
    
    protected void initComponents() {
        
    }
    
    @Override
    public Dimension getPreferredSize() {
        // Only the width is clamped: a preferred size of 250x180 becomes 300x180, and 420x180 is
        // left as it is.
        Dimension dim = super.getPreferredSize();
        if(dim.width < 300) {
            dim.width = 300;
        }
        return dim;
    }

    @Override
    protected void onConfirm() {
        result = JOptionPane.OK_OPTION;
        LCProperties prop = LCProperties.getInstance();
        // Both flags are stored as the text "true" or "false", under the same keys the constructor
        // and showAndGetResult read.
        prop.setString("PRINT_FRIENDLY_COLORS", String.valueOf(isPrinterFriendlyColors()));
        prop.setString("PRINT_SHOW_BEFORE_PRINT", String.valueOf(showBeforePrintCheckBox.isSelected()));
        setVisible(false);
    }

    public final int showAndGetResult(Component parent) {
        LCProperties prop = LCProperties.getInstance();
        // When the flag is off, the dialog never appears, and the caller gets OK_OPTION with the
        // colors setting already stored.
        if(!prop.getBoolean("PRINT_SHOW_BEFORE_PRINT")) {
            return JOptionPane.OK_OPTION; // dialog disabled, proceed as if confirmed
        } else {
            // A null parent passes null as the centering target instead of looking up an ancestor.
            GuiUtil.centerComponentOn(this, (parent != null) ? GuiUtil.getTopLevelAncestor(parent) : null);
            setVisible(true);
            // Read as soon as setVisible returns, so it reflects whatever onConfirm set during the
            // showing.
            return result;
        }
    }
    
    public boolean isPrinterFriendlyColors() {
        return printerColorsButton.isSelected();
    }    
}
