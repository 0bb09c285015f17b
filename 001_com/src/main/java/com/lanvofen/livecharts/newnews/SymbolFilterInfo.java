/*
 * Filters news by symbols picked in a multi-select symbol chooser. Choosing a symbol, or binding a
 * model while the editor holds text, calls the inherited applyFilter. setupFilter turns the
 * chooser's comma-separated value into the model's symbol and story-count attributes. The last
 * symbol text is kept in the inherited symbols field, which is what sessions save and restore.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.ComboBoxEditor;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public final class SymbolFilterInfo extends NewsFilterInfo {

    private SymbolChooser symbolChooser;
    private JPanel symbolPanel;

    /**
     * Symbol selections re-apply the filter to the model given here, not to a model passed to
     * bindModel later.
     */
    protected SymbolFilterInfo(NewsTableModel model) {
        symbolChooser = new SymbolChooser() {
            @Override
            public final void onSymbolSelected(String symbol, boolean isSelected) {
                applyFilter(model);
            }
        };
        symbolChooser.setLookupMultiselect(true);

        symbolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        symbolPanel.setOpaque(false);
        symbolPanel.add(symbolChooser.createComponent(true));
    }

    @Override
    public final String getName() {
        return languageManager.getText("comp.news.syms");
    }

    @Override
    public final String getType() {
        return "SYMBOL";
    }

    @Override
    public final Component getComponent() {
        return symbolPanel;
    }

    /**
     * Selecting and focusing the editor text lets typing replace it. An empty editor leaves the
     * model untouched until a symbol is chosen.
     */
    @Override
    public final void bindModel(NewsTableModel model) {
        // filter can be applied immediately if the text is ok
        ComboBoxEditor editor = symbolChooser.getSymbolDropDown().getEditor();
        editor.selectAll();

        JTextComponent comp = (JTextComponent) editor.getEditorComponent();
        comp.requestFocus();

        if (!CommonUtils.isEmpty(comp.getText())) {
            applyFilter(model);
        }
    }

    /**
     * Ignores empty text and text equal to the stored value. Otherwise it updates the stored text
     * and the drop-down but does not apply the filter.
     */
    public final void setSymbols(String symbols) {
        if (!CommonUtils.isEmpty(symbols) && !CommonUtils.stringOrDefault(this.symbols, "").equals(symbols)) {
            this.symbols = symbols;
            symbolChooser.getSymbolDropDown().setSymbolText(symbols);
        }
    }

    /**
     * Stores the chooser's text and splits it on commas. The symbol attribute is set only when at
     * least one token results, but the story count is always set. For example, three tokens give
     * capNewsCount(3, 50).
     */
    @Override
    protected final void setupFilter(NewsTableModel model) {
        symbols = CommonUtils.stringOrDefault(symbolChooser.getCurrentValue(), "");
        String symArray[];

        if ((symArray = CommonUtils.tokenize(symbols, ",", true)).length > 0) {
            model.setFilterAttribute(StandardNewsAttributes.symbolAttribute, symArray);
        }
        model.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute, Long.valueOf(NewsTableModel.capNewsCount(symArray.length, 50L)));
    }

    @Override
    public final String[] getFilterKeys() {
        return new String[]{getName()};
    }

    @Override
    public final String[] getFilterValues() {
        // Reports the chooser's current text, which can differ from the stored symbols until the
        // filter is next applied.
        return new String[]{symbolChooser.getCurrentValue()};
    }

    @Override
    public final LCSessionProperties toSessionProperties() {
        LCSessionProperties sessionProperties = new LCSessionProperties();
        sessionProperties.setProperty("symbols", symbols);
        sessionProperties.setProperty("type", getType());
        return sessionProperties;
    }

    /**
     * Restores only when a symbols key is present, copying the value into the drop-down without
     * applying the filter.
     */
    @Override
    public final void loadSessionProperties(LCSessionProperties sessionProperties) {
        if (sessionProperties.containsKey("symbols")) {
            symbols = sessionProperties.getProperty("symbols", symbols);
            symbolChooser.getSymbolDropDown().setSymbolText(symbols);
        }
    }

    public final SymbolChooser getSymbolChooser() {
        return symbolChooser;
    }
}
