/*
 * Customises the quote table for the hot list pad. It fixes the symbol and hot list value columns
 * and draws the value column with a renderer built on the pad's settings. Headers are drawn either
 * as two lines fitted to the column width or as the complex header. Both context menus are rebuilt
 * with the pad's entries. Every menu and renderer is created on each call and reads the pad's
 * state at that moment (mode, dynamic flag, active hot list and download status), so nothing is
 * cached here apart from the pad reference.
 */
package com.lanvofen.livecharts.hotlists;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.hotlists.data.HotList;
import com.lanvofen.livecharts.hotlists.data.HotListData;
import com.lanvofen.livecharts.newquotes.DefaultQuoteFactory;
import com.lanvofen.livecharts.newquotes.HotlistValueCellRenderer;
import com.lanvofen.livecharts.newquotes.QuoteTable;
import com.lanvofen.livecharts.newquotes.QuoteTableModel;
import com.lanvofen.livecharts.newquotes.QuoteTableProperties;
import com.lanvofen.livecharts.newquotes.QuoteUtils;
import com.lanvofen.livecharts.newquotes.QuotesRowDataProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.fieldset.FieldSetConstants;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Quote factory for the hotlist table. symbol and hotlistValue are fixed columns, field sets come
 * from the HOTLIST field set util, and both context menus gain hotlist entries.
 */
final class HotlistQuoteFactory
        extends DefaultQuoteFactory {
    /**
     * Used to read the pad's settings, table, tree button and flags each time a renderer or menu
     * is built.
     */
    final HotlistPad hotlistPad;

    HotlistQuoteFactory(HotlistPad pad) {
        this.hotlistPad = pad;
        // These two columns are always present whatever field set is chosen; hotlistValue is
        // filled by HotlistPad.refreshView.
        this.setFixedFields(new ActiveField[]{StandardActiveFields.symbol, StandardActiveFields.hotlistValue});
        // Field sets, both predefined and user-defined, come from the HOTLIST util, which the
        // pad's picker button lists.
        this.setFieldSetUtil(FieldSetManager.getFieldSetUtil(FieldSetConstants.HOTLIST));
    }


    /**
     * hotlistValue cells get a new renderer built from the pad settings on each call. Other fields
     * use the inherited renderer.
     */
    @Override
    public TableCellRenderer getCellRenderer(QuotesRowDataProvider rdp, ActiveField field) {
        if (field == StandardActiveFields.hotlistValue) {
            // The renderer gets the pad's HotlistProperties object itself, the one whose maxValue
            // refreshView updates.
            return new HotlistValueCellRenderer(this.hotlistPad.settings);
        }
        return super.getCellRenderer(rdp, field);
    }


    /**
     * When decimalPlaces is 3 the header is built from header lines 1 and 2 of the model.
     * Otherwise the complex column header is used.
     */
    @Override
    public TableCellRenderer getDefaultRenderer() {
        return new TableHeaderRenderer(){

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int headerRow, int headerColumn) {
                String text;
                // The cast means this renderer may only be installed on a QuoteTable.
                QuoteTable qtab = (QuoteTable) table;
                final QuoteTableProperties props = qtab.getQuoteTableProperties();
                QuoteTableModel model = qtab.getQuotesModel();
                // True for every column whose index is a multiple of getQuoteColumnCount. With 4
                // quote columns, that is columns 0, 4 and 8, so each repeated group has a first
                // column.
                boolean isFirstColumn = headerColumn % model.getQuoteColumnCount() == 0;
                if (props.decimalPlaces == 3) {
                    text = model.getHeaderText(headerColumn, 1);
                    // The width is measured with the plain font from the table properties, not the
                    // font the header is drawn in.
                    FontMetrics m = table.getFontMetrics(props.plainFont);
                    int width = m.stringWidth(text.toString());
                    // Four pixels of padding. In summary mode the first column also reserves
                    // maxFlashCount pixels. For example, text 50 px wide with maxFlashCount 6 is
                    // compared as 60 against the column width.
                    width += 4;
                    if (isFirstColumn && qtab.isSummaryMode() && props.maxFlashCount > 0) {
                        width += props.maxFlashCount;
                    }
                    // fall back to the second header line when the first one does not fit
                    if (width > qtab.getColumnModel().getColumn(headerColumn).getWidth()) {
                        text = model.getHeaderText(headerColumn, 2);
                    }
                    if (!CommonUtils.isEmpty((Object) text)) {
                        text = text.toString() + "\n" + model.getHeaderText(headerColumn, 1);
                    }
                } else {
                    text = model.getComplexColumnHeader(headerColumn);
                }
                // The superclass sets the text and default look; the alignment and border below
                // then override it for this call.
                super.getTableCellRendererComponent(table, text, isSelected, hasFocus, headerRow, headerColumn);
                ActiveField field = model.getActiveField(headerColumn);
                // Bold headers are centred (0 is SwingConstants.CENTER). Otherwise the alignment
                // follows the field.
                this.setHorizontalAlignment(props.boldHeader ? 0 : QuoteUtils.getFieldAlignment(field));
                // The anonymous Border reads the colour and the line flags through this reference
                // when it paints, so it uses the values current at paint time.
                final var renderer = this;
                if (isFirstColumn && qtab.isSummaryMode() && props.maxFlashCount > 0) {
                    // The summary-mode border leaves maxFlashCount + 2 pixels on the left and
                    // draws a divider at x = maxFlashCount - 1. For example, 6 gives an inset of 8
                    // and a line at x 5. The right edge is always drawn; the top and bottom lines
                    // follow the renderer's flags.
                    this.setBorder(new Border(){

                        public Insets getBorderInsets(Component c) {
                            // The left inset leaves room for the flash area plus two pixels; the
                            // top, bottom and right insets are fixed.
                            return new Insets(1, Math.max(props.maxFlashCount, 0) + 2, 1, 2);
                        }


                        public boolean isBorderOpaque() {
                            // Not opaque, so the area under the insets is left to the renderer's
                            // own background.
                            return false;
                        }


                        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
                            g.setColor(renderer.getBorderColor());
                            if (renderer.drawTopLine) {
                                g.drawLine(0, 0, w - 1, 0);
                            }
                            g.drawLine(w - 1, 0, w - 1, h - 1);
                            if (renderer.drawBottomLine) {
                                g.drawLine(0, h - 1, w - 1, h - 1);
                            }
                            g.drawLine(props.maxFlashCount - 1, 0, props.maxFlashCount - 1, h - 1);
                        }

                    });
                } else {
                    // The border is set on every call, so other columns must be reset here.
                    // Otherwise this renderer would keep the border from the previous column.
                    this.setBorder(this.getDefaultBorder());
                }
                return this;
            }

        };
    }


    /**
     * Extends a menu built by the superclass with pad, mode, dynamic, refresh, hotlist, print and
     * defaults entries. The menu must already hold at least one component, since its last one is
     * read at index count - 1.
     */
    private void addHotlistMenuItems(final LCPopupMenu popup) {
        // the last item is taken out and appended again after the hotlist items
        Component m = popup.getComponent(popup.getComponentCount() - 1);
        // The removed item is kept in m and appended back as the last entry at the end.
        popup.remove(m);
        // The pad's own refresh entry comes first, followed by the mode radio pair.
        this.hotlistPad.addPadMenuItems(popup);
        popup.addSeparator();
        // Exactly one of the two radio items is selected, taken from the table's summary mode when
        // the menu is built.
        popup.addActionRadioMenuItem(ActionInfo.HOTLIST_MODE_QUOTE, !this.hotlistPad.quoteTable.isSummaryMode(), this.hotlistPad.getModeCommand(ActionInfo.HOTLIST_MODE_QUOTE));
        popup.addActionRadioMenuItem(ActionInfo.HOTLIST_MODE_SUMMERY, this.hotlistPad.quoteTable.isSummaryMode(), this.hotlistPad.getModeCommand(ActionInfo.HOTLIST_MODE_SUMMERY));
        popup.addSeparator();
        // The checkbox shows the dynamic flag as it was when the menu was built, and the command
        // toggles it.
        popup.addCheckboxMenuItem(HotlistPad.messages.getCommonString("dynamic"), null, -1, this.hotlistPad.dynamicView, new Command(){

            public final void execute() {
                HotlistQuoteFactory.this.hotlistPad.setDynamicView(!HotlistQuoteFactory.this.hotlistPad.dynamicView);
            }

        });
        // The manual refresh item is offered only while the dynamic view is off.
        if (!this.hotlistPad.dynamicView) {
            popup.addMenuItem(HotlistPad.messages.getString("comp.hotlist.refresh"), null, -1, new Command(){

                public final void execute() {
                    HotlistQuoteFactory.this.hotlistPad.refreshHotlist();
                }

            });
        }
        popup.addSeparator();
        // The submenu is registered under the key "hotlists" and titled with the pad's title text.
        JMenu submenu = popup.addSubmenu("hotlists", HotlistPad.messages.getString("comp.hotlist.title"), (Icon) null);
        // Read once, so the whole submenu reflects a single download status.
        int downloadStatus = HotlistPad.hotListData.getDownloadStatus();
        final HotList activeHotList = this.hotlistPad.getActiveHotList();
        // While download status is 0 or 1, the submenu holds only a disabled "downloading" entry.
        // Any other status lists every dataset and its hotlists.
        if (downloadStatus == 0 || downloadStatus == 1) {
            JMenuItem mi = popup.createMenuItem(HotlistPad.messages.getCommonString("downloading"), null, -1, null);
            mi.setEnabled(false);
            submenu.add(mi);
        } else {
            JMenu ds;
            // This is the root the pad built in notifyLoaded, so findNode returns nodes from the
            // tree the button actually shows.
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.hotlistPad.hotlistTree.getTree().getModel().getRoot();
            String selectedDS = null;
            // The dataset checkmark follows the active hotlist's dataset. When no hotlist is
            // active, it follows the dataset selected in the tree.
            if (activeHotList != null) {
                selectedDS = activeHotList.getDatasetId();
            } else {
                Object v = this.hotlistPad.hotlistTree.getValue();
                if (v instanceof HotListData.DataSet) {
                    selectedDS = ((HotListData.DataSet) v).getId();
                }
            }
            for (Iterator itr = HotlistPad.hotListData.getDataSets().iterator(); itr.hasNext();) {
                HotListData.DataSet ds2 = (HotListData.DataSet) itr.next();
                // Only the data set whose id equals selectedDS gets the check icon; every other
                // data set has no icon.
                ds = LCPopupMenu.createInnerMenu(ds2.getName(), selectedDS != null && selectedDS.equals(ds2.getId()) ? ResourceManager.menuCheckboxIcon : null);
                for (Object item : ds2.getHotlists()) {
                    HotList list = (HotList) item;
                    // Each item captures its own tree node, and choosing it sets that node active
                    // in the tree. The radio mark is on the item equal to the active hotlist.
                    final DefaultMutableTreeNode node = HotlistPad.hotListData.findNode(root, ds2.getId(), list.getId());
                    Command cmd = new Command(){

                        public final void execute() {
                            HotlistQuoteFactory.this.hotlistPad.hotlistTree.setActiveTreeNode(node);
                        }

                    };
                    // At most one item carries the radio mark, and none when no hot list is
                    // active.
                    ds.add(popup.createRadioMenuItem(list.getName(), null, -1, activeHotList != null && activeHotList.equals(list), cmd));
                }
                submenu.add(ds);
            }
        }
        popup.addSeparator();
        // Print and defaults entries act on the whole pad rather than only on the table.
        popup.addPrintMenu(this.hotlistPad);
        popup.addDefaultsMenu(this.hotlistPad);
        popup.addSeparator();
        popup.add(m);
    }


    /**
     * Both menus are cast to LCPopupMenu, so the superclass must return that type.
     */
    @Override
    public final JPopupMenu getHeaderContextMenu(QuoteTable qtable, int modelCol, ActiveField field) {
        LCPopupMenu popup = (LCPopupMenu) super.getHeaderContextMenu(qtable, modelCol, field);
        // The hot list entries are added to a fresh menu each time, so they always reflect the
        // pad's current state.
        this.addHotlistMenuItems(popup);
        return popup;
    }


    /**
     * The row context menu gets the same hot list entries as the header menu, whatever row or
     * column was clicked.
     */
    @Override
    public final JPopupMenu getContextMenu(QuoteTable qtab, ActiveField selectedField, QuotesRowDataProvider rdp, int modelRow, int modelCol) {
        LCPopupMenu popup = (LCPopupMenu) super.getContextMenu(qtab, selectedField, rdp, modelRow, modelCol);
        this.addHotlistMenuItems(popup);
        return popup;
    }

}
