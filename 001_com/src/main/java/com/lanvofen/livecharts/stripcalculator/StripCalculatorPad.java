/*
 * A pad that shows a strip calculator table and keeps its settings, model and view in step. The
 * table model owns the session data and reports its status to the pad, which then shows or hides a
 * message label and updates the title-bar status icon; a title-bar spinner drives the model's
 * stripe count. Popup toggles, the properties dialog and restored session properties all write
 * into one shared StripCalculatorProperties object, and applyProperties then pushes those values
 * into the table, viewport and label. getProperties and setProperties persist the same settings
 * under short keys. The symbol survives hibernation through hibernatedSymbol, which activate
 * applies when the model has none.
 */
package com.lanvofen.livecharts.stripcalculator;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import java.text.DecimalFormat;

/**
 * Strip calculator pad: for a futures root, the contracts in rows and the average price of strips
 * of 1..N consecutive contracts in the columns.
 */
public class StripCalculatorPad extends LCPad implements StatusListener, BorderPrintInfoProvider {

    /**
     * The same instance is passed to the model, the table and the properties dialog, so all three
     * work from one set of values. Changes reach the screen through applyProperties.
     */
    final StripCalculatorProperties properties = new StripCalculatorProperties();

    /**
     * The model and the table are package-visible, unlike the other components.
     */
    final StripCalculatorTableModel model;

    final StripCalculatorTable table;

    private final LCScrollPane scrollPane;

    /** Shown instead of the table while the contracts load or after an error. */
    private final LCLabel messageLabel = new LCLabel();

    private final SmallStatusPanel statusPanel = new SmallStatusPanel();

    private final LCSpinner stripeSpinner;

    /**
     * The symbol to apply on activation when the model has none. It is taken from the saved
     * properties in the constructor and replaced only through setHibernatedSymbol.
     */
    private String hibernatedSymbol;

    public StripCalculatorPad(LiveChartState state, LCSessionProperties props) {
        super(state, Messages2.getString("comp.stripcalc.title"), props);
        // The model is created first because the table and the status listener both need it. The
        // pad registers before setProperties can set a symbol, so status changes from that first
        // load reach updateStatus.
        model = new StripCalculatorTableModel(state.getSession(), properties);
        model.addStatusListener(this);
        table = new StripCalculatorTable(properties, model);
        scrollPane = new LCScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setVisible(false);

        // Range 0 to 24 in steps of 1, starting at the model's current count. Every value change,
        // including one made by setProperties, is passed on to model.setStripeCount.
        stripeSpinner = new LCSpinner(new SpinnerNumberModel(model.getStripeCount(), 0, 24, 1));
        stripeSpinner.setToolTipText(Messages2.getString("comp.stripcalc.stripcount"));
        stripeSpinner.addChangeListener(e -> model.setStripeCount(((Integer) stripeSpinner.getValue()).intValue()));

        // A release with the right button or the platform popup trigger opens a menu that is built
        // fresh each time, so its checkboxes show the current toggles. The same listener is added
        // to the table, the viewport and the message label, so the menu also opens over empty
        // space below the rows and while the message is shown.
        MouseAdapter popupListener = new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3)
                    createPopupMenu().show(e.getComponent(), e.getX(), e.getY());
            }
        };
        table.addMouseListener(popupListener);
        scrollPane.getViewport().addMouseListener(popupListener);
        messageLabel.addMouseListener(popupListener);

        titlebarPanel.add(statusPanel);
        titlebarPanel.add(stripeSpinner);

        // The message label sits above the scroll pane. updateStatus only changes the label's
        // visibility, and its revalidate gives the space back to the table when the label is
        // hidden.
        getRealPanel().setLayout(new BorderLayout());
        add(messageLabel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);

        // Read before setProperties, which skips setSymbol while the pad is hibernated; activate
        // later uses this value.
        hibernatedSymbol = props.getProperty("symbol");
        setProperties(props);
    }

    private LCPopupMenu createPopupMenu() {
        LCPopupMenu menu = new LCPopupMenu();
        menu.addActionCheckboxMenuItem(ActionInfo.STRIPCALC_FITWINDOW, properties.fitToWidth,
            createCommand(ActionInfo.STRIPCALC_FITWINDOW));
        menu.addActionCheckboxMenuItem(ActionInfo.STRIPCALC_STRIPNUMBER, properties.stripNumber,
            createCommand(ActionInfo.STRIPCALC_STRIPNUMBER));
        menu.addActionCheckboxMenuItem(ActionInfo.STRIPCALC_DRAWUNUSED, properties.drawUnused,
            createCommand(ActionInfo.STRIPCALC_DRAWUNUSED));
        menu.addActionCheckboxMenuItem(ActionInfo.STRIPCALC_DRAWINDICATOR, properties.drawIndicator,
            createCommand(ActionInfo.STRIPCALC_DRAWINDICATOR));
        menu.addSeparator();
        menu.addPrintMenu(this);
        menu.addDefaultsMenu(this);
        menu.addSeparator();
        menu.addDisplayPropsMenu(this);
        return menu;
    }

    /**
     * Each toggle flips one flag in the shared properties and then reapplies everything. Actions
     * not handled here go to LCPad.
     */
    public Command createCommand(ActionInfo action) {
        switch (action) {
            case STRIPCALC_FITWINDOW:
                return () -> { properties.fitToWidth = !properties.fitToWidth; applyProperties(); };
            case STRIPCALC_STRIPNUMBER:
                return () -> { properties.stripNumber = !properties.stripNumber; applyProperties(); };
            case STRIPCALC_DRAWUNUSED:
                return () -> { properties.drawUnused = !properties.drawUnused; applyProperties(); };
            case STRIPCALC_DRAWINDICATOR:
                return () -> { properties.drawIndicator = !properties.drawIndicator; applyProperties(); };
            default:
                return super.createCommand(action);
        }
    }

    /** Brings the table, the strip labels and the message up to date with the properties. */
    public void applyProperties() {
        // Strip labels are refreshed before the table layout is rebuilt. updateStatus runs after
        // the message font is set, so the label is measured with that font.
        model.refreshStripLabels();
        table.setShowHorizontalLines(properties.showHorizontalGrid);
        table.setShowVerticalLines(properties.showVerticalGrid);
        table.setGridColor(properties.gridColor);
        table.refreshLayout();
        scrollPane.getViewport().setBackground(properties.backgroundColor);
        messageLabel.setFont(properties.messageFont);
        updateStatus();
        table.repaint();
    }

    /** Status icon in the title, and the loading or error text while there is no table. */
    private void updateStatus() {
        // Statuses 1 and 2 show the message label, 2 in the error color and 1 in the plain message
        // color; any other status hides it. With no description the label text is empty.
        int status = model.getStatus();
        OpinionInfoListener description = model.getStatusDescription();
        statusPanel.setStatusWithListener(status, description);
        boolean message = status == 1 || status == 2;
        messageLabel.setVisible(message);
        if (message) {
            messageLabel.setText(description != null ? description.toString() : "");
            messageLabel.setForeground(status == 2 ? properties.messageErrorColor : properties.messageTextColor);
        }
        // Showing or hiding the label changes the layout, so the panel is revalidated as well as
        // repainted.
        revalidate();
        repaint();
    }

    /**
     * All three status callbacks rebuild the display from the model's current status, so their
     * arguments and call order make no difference.
     */
    public void onStatusSet(StatusSource source, int status) {
        updateStatus();
    }

    public void onStatusCleared(StatusSource source, int status) {
        updateStatus();
    }

    public void onStatusChanged(StatusSource source, int oldStatus, int newStatus) {
        updateStatus();
    }

    /**
     * A banned pad ignores new symbols. Otherwise both LCPad and the model receive the symbol, and
     * getSymbol reads it back from the model.
     */
    public void setSymbol(String symbol) {
        if (!isBanned()) {
            super.setSymbol(symbol);
            model.setSymbol(symbol);
        }
    }

    public String getSymbol() {
        return model.getSymbol();
    }

    public void setHibernatedSymbol(String symbol) {
        hibernatedSymbol = symbol;
    }

    public void hibernate() {
        super.hibernate();
        model.deactivate();
    }

    /**
     * If LCPad refuses to activate, the model stays inactive. After activation the hibernated
     * symbol is applied only when the model has none. It is not cleared afterwards, so a later
     * activation with an empty model applies it again.
     */
    public boolean activate() {
        if (!super.activate())
            return false;
        model.activate();
        if (CommonUtils.isEmpty(model.getSymbol()) && !CommonUtils.isEmpty(hibernatedSymbol))
            setSymbol(hibernatedSymbol);
        return true;
    }

    /**
     * Stops the model and detaches this pad from its status events before LCPad's own disposal.
     */
    public void dispose() {
        model.disconnect();
        model.removeStatusListener(this);
        super.dispose();
    }

    public boolean isLinkable() {
        return true;
    }

    public Image getImage() {
        return ResourceManager.stripCalculatorPadImage;
    }

    public void showProperties() {
        new StripCalculatorPropertiesDialog(this, properties).show(this);
    }

    public boolean isPrintable() {
        return true;
    }

    public void printPad() {
        printTable(table);
    }

    /**
     * The printed header shows the title and the symbol, or an empty value when no symbol is set.
     */
    public BorderPrintInfo getBorderPrintInfo() {
        BorderPrintInfo info = new BorderPrintInfo();
        info.setHeaderTitle(Messages2.getString("comp.stripcalc.title"));
        info.addKeyValues(new String[] {languageManager.getCommonText("sym")},
            new String[] {CommonUtils.stringOrDefault(getSymbol(), "")});
        return info;
    }

    /**
     * The keys here must match those read in setProperties. Transparency is stored as a whole
     * percentage: 0.75 becomes 75, which setProperties turns back into 0.75, while 0.333 comes
     * back as 0.33.
     */
    public LCSessionProperties getProperties() {
        LCSessionProperties p = super.getProperties();
        p.setProperty("symbol", getSymbol());
        p.setInt("stripes", model.getStripeCount());
        p.setFont("font", properties.font);
        p.setColor("bg", properties.backgroundColor);
        p.setColor("fg", properties.textColor);
        p.setColor("sbg", properties.selectionColor);
        p.setBoolean("ar", properties.alternateRows);
        p.setInt("as", properties.alternateStep);
        p.setColor("dbg", properties.dataCellBackground);
        p.setColor("dbg2", properties.dataCellBackground2);
        p.setColor("stbg", properties.stripCellBackground);
        p.setColor("stbg2", properties.stripCellBackground2);
        p.setColor("indc", properties.indicatorColor);
        p.setFont("mfont", properties.messageFont);
        p.setColor("mfg", properties.messageTextColor);
        p.setColor("merr", properties.messageErrorColor);
        p.setBoolean("gh", properties.showHorizontalGrid);
        p.setBoolean("gv", properties.showVerticalGrid);
        p.setColor("gc", properties.gridColor);
        // Highlight policies are written only when set. On restore, an absent key leaves the
        // current policy in place.
        if (properties.changeHighlight != null)
            p.setProperty("chhl", properties.changeHighlight.toKeyString());
        if (properties.lastHighlight != null)
            p.setProperty("lahl", properties.lastHighlight.toKeyString());
        p.setInt("transp", Math.round(properties.transparency * 100));
        p.setColor("zero", properties.zeroColor);
        p.setColor("up", properties.upColor);
        p.setColor("down", properties.downColor);
        p.setBoolean("fittw", properties.fitToWidth);
        p.setBoolean("unused", properties.drawUnused);
        p.setBoolean("ind", properties.drawIndicator);
        p.setBoolean("stripnum", properties.stripNumber);
        // Each column width is written followed by a comma: three columns of 80, 120 and 100 give
        // "80,120,100,".
        StringBuilder widths = new StringBuilder();
        TableColumnModel columns = table.getColumnModel();
        for (int i = 0; i < columns.getColumnCount(); i++)
            widths.append(columns.getColumn(i).getWidth()).append(',');
        p.setProperty("cwidths", widths.toString());
        return p;
    }

    /**
     * Every read falls back to the current value, so absent keys leave settings unchanged and a
     * partial property set can be laid over the current one.
     */
    public void setProperties(LCSessionProperties p) {
        super.setProperties(p);
        properties.font = p.getFont("font", properties.font);
        properties.backgroundColor = p.getColor("bg", properties.backgroundColor);
        properties.textColor = p.getColor("fg", properties.textColor);
        properties.selectionColor = p.getColor("sbg", properties.selectionColor);
        properties.alternateRows = p.getBoolean("ar", properties.alternateRows);
        properties.alternateStep = p.getInt("as", properties.alternateStep);
        properties.dataCellBackground = p.getColor("dbg", properties.dataCellBackground);
        properties.dataCellBackground2 = p.getColor("dbg2", properties.dataCellBackground2);
        properties.stripCellBackground = p.getColor("stbg", properties.stripCellBackground);
        properties.stripCellBackground2 = p.getColor("stbg2", properties.stripCellBackground2);
        properties.indicatorColor = p.getColor("indc", properties.indicatorColor);
        properties.messageFont = p.getFont("mfont", properties.messageFont);
        properties.messageTextColor = p.getColor("mfg", properties.messageTextColor);
        properties.messageErrorColor = p.getColor("merr", properties.messageErrorColor);
        properties.showHorizontalGrid = p.getBoolean("gh", properties.showHorizontalGrid);
        properties.showVerticalGrid = p.getBoolean("gv", properties.showVerticalGrid);
        properties.gridColor = p.getColor("gc", properties.gridColor);
        // A key that is present but empty clears the policy to null through parsePolicy.
        if (p.containsKey("chhl"))
            properties.changeHighlight = parsePolicy(p.getProperty("chhl"));
        if (p.containsKey("lahl"))
            properties.lastHighlight = parsePolicy(p.getProperty("lahl"));
        properties.transparency = p.getInt("transp", Math.round(properties.transparency * 100)) / 100f;
        properties.zeroColor = p.getColor("zero", properties.zeroColor);
        properties.upColor = p.getColor("up", properties.upColor);
        properties.downColor = p.getColor("down", properties.downColor);
        properties.fitToWidth = p.getBoolean("fittw", properties.fitToWidth);
        properties.drawUnused = p.getBoolean("unused", properties.drawUnused);
        properties.drawIndicator = p.getBoolean("ind", properties.drawIndicator);
        properties.stripNumber = p.getBoolean("stripnum", properties.stripNumber);
        // The spinner is set rather than the model, so its change listener updates the model and
        // the spinner display stays in step.
        if (p.containsKey("stripes"))
            stripeSpinner.setValue(Integer.valueOf(p.getInt("stripes", model.getStripeCount())));
        // While the pad is hibernated the symbol is not applied here. activate applies
        // hibernatedSymbol instead, and this method does not update that field.
        if (p.containsKey("symbol") && !isHibernated())
            setSymbol(p.getProperty("symbol"));
        // Saved widths are used only when their count equals the table's column count at this
        // point, after the stripe count above was applied; otherwise the current widths stay. A
        // part that is not a number becomes 100.
        if (p.containsKey("cwidths")) {
            String[] parts = CommonUtils.split(p.getProperty("cwidths"), ",");
            if (parts.length == table.getColumnCount()) {
                int[] widths = new int[parts.length];
                for (int i = 0; i < parts.length; i++)
                    widths[i] = CommonUtils.toInt(parts[i], 100);
                table.setColumnWidths(widths);
            }
        }
        // Runs last so the table, labels and status reflect every value read above.
        applyProperties();
    }

    /** "changed,affected" as written by FieldHighlightPolicy.toKeyString; empty means none. */
    private static FieldHighlightPolicy parsePolicy(String key) {
        // "chg,aff" gives changed "chg" and affected "aff"; "chg" alone leaves affected null.
        if (CommonUtils.isEmpty(key))
            return null;
        String[] parts = CommonUtils.split(key, ",");
        return new FieldHighlightPolicy(parts[0], parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null);
    }

    /**
     * Fixed-precision number formatting of a record field, shared with the applet's field formatter.
     */
    public static final class FixedFormatter {

        private FixedFormatter() {
        }

        /**
         * The field's value grouped by thousands with exactly digits decimals, e.g. 1234567 with 0
         * gives "1,234,567" and 12.5 with 2 gives "12.50". A missing, NaN, infinite or undefined
         * (Integer.MIN_VALUE) value gives "".
         */
        public static String formatFixed(ActiveRecord tuple, ActiveField field, int digits) {
            // Values that are missing or not numbers return early. The Integer.MIN_VALUE check
            // applies only to Integer values, so a Long or Double holding that number is still
            // formatted.
            Object value = tuple.readField(field);
            if (!(value instanceof Number))
                return "";
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d) || (value instanceof Integer && d == Integer.MIN_VALUE))
                return "";
            // The pattern grows by one zero per decimal: 3 digits give "#,##0.000", and zero or
            // negative digits give "#,##0" with no decimal point. DecimalFormat uses the default
            // locale's symbols, so separators can differ from the examples above, and it rounds
            // half-even to the pattern's decimals.
            StringBuilder pattern = new StringBuilder("#,##0");
            if (digits > 0) {
                pattern.append('.');
                for (int i = 0; i < digits; i++)
                    pattern.append('0');
            }
            return new DecimalFormat(pattern.toString()).format(d);
        }
    }
}
