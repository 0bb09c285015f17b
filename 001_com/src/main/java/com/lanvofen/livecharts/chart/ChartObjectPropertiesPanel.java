/*
 * Serves as an abstract base for chart-object property editors laid out on a GridPanel. Subclasses
 * fill in hooks: onAction and validateInput check input, and getPropertiesFromInput and
 * setPropertiesToInput convert between widgets and a property string. getProperties and
 * setProperties wrap those hooks with error reporting and skip empty input.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class ChartObjectPropertiesPanel extends GridPanel implements PropertyEditor {
    protected final static LanguageManager languageManager = LanguageManager.getInstance();

    private GridBagConstraints gridConstraints;

    public ChartObjectPropertiesPanel() {
        super(2);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // The inner padding of 4 pixels applies to the cells that GridPanel lays out.
        getInnerConstants().ipadx = 4;
        getInnerConstants().ipady = 4;
    }

    protected final JPanel createPanel(String title, int row, int column, int rowSpan, int columnSpan) {
        final JPanel panel = addTitledPanel(title, null, 0, 0, 1, 1);
        panel.setBorder(BorderFactory.createEmptyBorder());
        return panel;
    }

    @Override
    public final JPanel addGrid(String title, Object[][] items, int row, int column,
                          int rowSpan, int columnSpan, int horAlign) {

        // The constraints are created once on first use and shared by every grid: no extra weight,
        // anchored top-left, no fill, and 2-pixel insets.
        if (gridConstraints == null) {
            gridConstraints = new GridBagConstraints();
            gridConstraints.weightx = 0;
            gridConstraints.weighty = 0;
            gridConstraints.insets = new Insets(2, 2, 2, 2);
            gridConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridConstraints.fill = GridBagConstraints.NONE;
        }

        return buildGrid(title, items, 0, 0, 1, 1, 0, gridConstraints);
    }

    /**
     * Input is valid only when both hooks return null, and the default hooks make every panel
     * valid.
     */
    public boolean isInputValid() {
        return validateInput() == null && onAction() == null;
    }

    public InvalideInputDetails validateInput() {
        return null;
    }

    public void dispose() {
    }

    public boolean canClose() {
        return true;
    }

    protected InvalideInputDetails onAction() {
        return null;
    }

    /**
     * On invalid input the message is shown and null is returned. Focus is requested later through
     * invokeLater, falling back to requestFocus when requestFocusInWindow returns false.
     */
    public String getProperties() {
        final InvalideInputDetails invalid = onAction();
        if (invalid != null) {
            GuiUtil.showErrorDialog(this, invalid.message);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (!invalid.component.requestFocusInWindow()) {
                        invalid.component.requestFocus();
                    }
                }
            });
            return null;
        }

        return getPropertiesFromInput();
    }

    protected String getPropertiesFromInput() {
        return null;
    }

    public void setProperties(String properties) {
        // A null or empty string is ignored, so the widgets keep their current values.
        if (CommonUtils.isEmpty((Object) properties)) return;
        setPropertiesToInput(properties);
    }

    protected void setPropertiesToInput(String properties) {
    }

    /**
     * Pairs an error message with the component that should receive focus when getProperties
     * reports it.
     */
    public final class InvalideInputDetails {
        public String message;
        public Component component;
        public InvalideInputDetails(String message, Component component) {
            this.message = message;
            this.component = component;
        }
    }
}
