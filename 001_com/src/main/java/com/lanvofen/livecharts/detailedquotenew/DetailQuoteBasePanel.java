/*
 * Base for the detailed-quote panels: each panel subscribes to its model's quote and record events
 * when built, stays subscribed until detach, acts as a drag source and paints its background
 * before subclasses draw on top. Record changes are checked against the subclass's relevant fields
 * before onRelevantChange runs, while any data change simply repaints.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public abstract class DetailQuoteBasePanel extends JPanel implements ActiveRecordListener,
        DetailedQuoteModel.DetailedQuoteModelListener, PrinterFriendlyComponent, DndComponent {

    protected DetailedQuoteModel model;
    protected DetailedQuoteProperties properties;
    private boolean printerFriendly;

    /**
     * Shared by every panel instance for its localized labels.
     */
    protected static LanguageManager languageManager = LanguageManager.getInstance();

    public DetailQuoteBasePanel(DetailedQuoteModel model, DetailedQuoteProperties properties) {
        // No layout manager, so children are positioned by absolute bounds.
        super(null);
        this.setBorder(BorderFactory.createEmptyBorder());
        this.setOpaque(false);
        this.properties = properties;
        this.model = model;
        // From here on the model keeps notifying this panel until detach removes both listeners.
        this.model.addDetailedQuoteModelListener(this);
        this.model.addRecordListener(this);
        registerDndSource();
    }

    /**
     * Drags that start on this panel go to the shared SymbolDndListener as copy or move.
     */
    protected void registerDndSource() {
        DragSource source = DragSource.getDefaultDragSource();
        source.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE,
                SymbolDndListener.getInstance());
    }

    /**
     * Must be called when the panel is thrown away so the model stops sending it events; overrides
     * call this first.
     */
    protected void detach() {
        model.removeDetailedQuoteModelListener(this);
        model.removeRecordListener(this);
    }

    protected void saveProperties(LCSessionProperties properties) {

    }

    protected void setProperties(LCSessionProperties properties) {

    }

    @Override
    protected void paintComponent(Graphics g) {
        paintContent(g, getWidth(), getHeight(), false);
    }

    @Override
    protected void printComponent(Graphics g) {
        paintContent(g, getWidth(), getHeight(), true);
    }

    /**
     * Printer-friendly printing fills with white instead of the configured background; subclasses
     * call this first and draw over it.
     */
    protected void paintContent(Graphics g, int width, int height, boolean isPrinter) {
        g.setColor(isPrinter && isPrinterFriendly() ? PrintUtils.white : properties.background);
        g.fillRect(0, 0, width, height);
    }

    @Override
    public JToolTip createToolTip() {
        return new LCToolTip();
    }

    protected abstract ActiveField[] getRelevantFields();

    protected abstract void onRelevantChange();

    public void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }

    public boolean isPrinterFriendly() {
        return printerFriendly;
    }

    /**
     * A null record always triggers onRelevantChange. With a record, a null or empty field list,
     * or one sharing no field with getRelevantFields, is ignored; for example an update of last
     * alone reaches a panel whose list contains last.
     */
    public final void onFieldsChanged(ActiveRecord record, ActiveField[] fields) {
        if (record != null) {
            boolean relevantFields = false;
            if (fields != null && fields.length > 0) {
                ActiveField[] mainFields = getRelevantFields();
                for (int i = 0; i < fields.length; i++) {
                    if (ArrayUtil.indexOfIdentical(mainFields, fields[i]) != -1) {
                        relevantFields = true;
                        break;
                    }
                }
            }
            if (!relevantFields) {
                return;
            }
        }

        onRelevantChange();
    }

    public final void onDataChanged() {
        repaint();
    }

    public void setInstrumentId(int id) {
        // subclasses can override
    }

    public Object getTransferableAt(Point point) {
        // subclasses can override
        return null;
    }

    /**
     * Maps the letters F, X, H and R, in either case, to localized text; any other code, or null,
     * gives null.
     */
    protected static String getStatusFlagText(String status) {
        if ("F".equalsIgnoreCase(status)) {
            return languageManager.getText("comp.statflgs.f");
        } else if ("X".equalsIgnoreCase(status)) {
            return languageManager.getText("comp.statflgs.x");
        } else if ("H".equalsIgnoreCase(status)) {
            return languageManager.getText("comp.statflgs.ca.h");
        } else if ("R".equalsIgnoreCase(status)) {
            return languageManager.getText("comp.statflgs.ca.r");
        }
        return null;
    }
}
