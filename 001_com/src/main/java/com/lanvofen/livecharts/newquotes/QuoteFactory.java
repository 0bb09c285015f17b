/*
 * Contract for a source that supplies a quote table's pluggable parts: row data providers looked
 * up by string, renderers and an editor, the footer controller, context menus, fixed and named
 * field sets, and a key dispatcher. It also accepts Black-Scholes settings and a field set utility
 * through setters.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.common.SpanCellInfoProvider;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;

import java.awt.KeyEventDispatcher;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public interface QuoteFactory
{
    /**
     * Looks up the data provider for a row by its string key.
     */
    QuotesRowDataProvider getRowDataProvider(final String p0);
    
    TableCellRenderer getFieldRenderer(final ActiveField p0);
    
    /**
     * Lets the renderer vary per row provider as well as per field, unlike getFieldRenderer.
     */
    TableCellRenderer getCellRenderer(final QuotesRowDataProvider p0, final ActiveField p1);
    
    TableCellRenderer getDefaultRenderer();
    
    FooterController getFooterController();
    
    TableCellEditor getCellEditor();
    
    /**
     * Builds a context menu for the given table, field and row provider.
     */
    JPopupMenu getContextMenu(final QuoteTable p0, final ActiveField p1, final QuotesRowDataProvider p2, final int p3, final int p4);
    
    JPopupMenu getHeaderContextMenu(final QuoteTable p0, final int p1, final ActiveField p2);
    
    SpanCellInfoProvider getSpanCellInfoProvider(final QuoteTable p0);
    
    ActiveField[] getFixedFields();
    
    /**
     * Replaces the fields that getFixedFields returns.
     */
    void setFixedFields(final ActiveField[] p0);
    
    Collection getRowFields(final QuoteTable p0);
    
    FieldSet getDefaultFieldSet();
    
    FieldSet getSummaryFieldSet();
    
    Map getNamedFieldSets();
    
    Set getAllowedContextMenuPads();
    
    /**
     * Supplies a keyboard dispatcher bound to the given table.
     */
    KeyEventDispatcher getKeyEventDispatcher(final QuoteTable p0);
    
    void setBlackScholesSettings(final BlackScholesSettings p0);
    
    FieldSetUtil getFieldSetUtil();
    
    void setFieldSetUtil(final FieldSetUtil p0);
}
