package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.livecharts.common.DialogTableCellRenderer;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Greys out cells that cannot be acted on. All cells are greyed while disabled. Otherwise the
 * first rate column is greyed while overriding, and the user's column while not.
 */
final class InterestRatesTable$InterestRatesCellRenderer extends DialogTableCellRenderer {
    private InterestRatesTable ratesTable;

    InterestRatesTable$InterestRatesCellRenderer(InterestRatesTable ratesTable) {
        this.ratesTable = ratesTable;
    }

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int col) {
        super.getTableCellRendererComponent(table, value, selected, focused, row, col);

        LCProperties props   = LCProperties.getInstance();
        boolean      overridden;
        
        if (!this.ratesTable.enabled || ((overridden = (this.ratesTable.overrideDefaults && col == this.ratesTable.firstValueColumn)) || (!overridden && !this.ratesTable.overrideDefaults && col == this.ratesTable.editableColumn))) {
            setForeground(props.getColor("UI_DIS_FG"));
        } else {
            setForeground(props.getColor("UI_FG"));
        }
        // Row selection is off, so the focused cell gets a blend of its background and the
        // selection colour.
        if (focused) {
            setBackground(GuiUtil.blendColors(getBackground(), props.getColor("UI_SELECT_BG")));
        }
        // Currency text is left-aligned and rates right-aligned.
        setHorizontalAlignment(col < this.ratesTable.firstValueColumn ? JLabel.LEFT : JLabel.RIGHT);
        return this;
    }
}
