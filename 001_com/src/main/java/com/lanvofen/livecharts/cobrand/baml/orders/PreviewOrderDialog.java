/*
 * Shows a preview of one existing order, rendered from an HTML template, and lets a subclass act
 * on it once the order's details arrive. The constructor turns the report into the template
 * variables in templateProperties, registers for order-detail replies, starts a once-a-second
 * timer and requests the details. A successful reply enables the OK and Print buttons and starts
 * an idle clock. When the clock runs out, a countdown dialog either reloads the details or hides
 * the preview. Every change to templateProperties, including those made by showMessage, shows only
 * after applyTemplateProperties pushes the map to the viewer.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderDetailsData;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatus;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusSession;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusView;
import com.lanvofen.jmaf.baml.research.BamlResearchReport;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeOrderType;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.BasePrintSettingsDialog;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.TimeCountdownDialog;
import com.lanvofen.livecharts.html.AdditionalCssProvider;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.template.TemplateViewerPane;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.html.StyleSheet;

/**
 * Subclasses must supply getTimeoutMessage, and may override initOrderFields, startTimer and
 * isOperationSuccess.
 */
public abstract class PreviewOrderDialog extends CommonDialog implements OpinionInfoListener, AdditionalCssProvider, SynchronizedTimerListener {
    protected TemplateViewerPane templateViewer;
    /**
     * Raw map from template variable names to values. Flags are stored as the strings "true" or
     * "false", except isExchangeAction and isMultiLegOptionsOrder, which are Booleans.
     */
    private Map templateProperties;
    protected FixedSizeButton primaryButton;
    protected FixedSizeButton secondaryButton;
    protected FixedSizeButton printButton;
    private BamlResearchReport report;
    private BamlOrderStatus orderStatus;
    protected String orderNumber;
    /**
     * Stays null until the constructor looks up the session facet, so dispose relies on
     * construction having finished.
     */
    protected BamlOrderStatusSession orderStatusSession = null;
    protected int uniqueIndex = 0;
    protected BamlProductType productType;
    private boolean optionFlag = false;
    /**
     * Replaced in the constructor by the baml.orderpreview.timeout property, read in milliseconds.
     */
    private long timeoutMillis = 5 * 60 * 1000L;//5 minutes
    /**
     * With the default timeout, the countdown opens after 300000 - 15000 = 285000 ms of idle time,
     * which is 4 min 45 s.
     */
    long countdownMillis = 15 * 1000;// 15 sec
    /**
     * -1 means the idle clock is stopped. Otherwise it holds the wall-clock time when the order
     * details last arrived.
     */
    private long lastActivityMillis = -1;
    /**
     * Id of the outstanding details request, or -1 when no details request is out.
     */
    private int detailsRequest = -1;
    /**
     * The id of the cancel or extend request a subclass sent on confirm, -1 while none is out.
     */
    protected int resultRequest = -1;

    public PreviewOrderDialog(final String title, final BamlResearchReport report, OrdersProperties uiProperties, String template) {
        super(title);
        setLayout(new BorderLayout());
        timeoutMillis = LiveChartState.getInstance().getLcPadContainer().getInitialProperties().getLong("baml.orderpreview.timeout", 300000L);

        templateViewer = new TemplateViewerPane();
        templateViewer.setBackground(uiProperties.background);
        templateViewer.setFont(uiProperties.font);
        templateViewer.setForeground(uiProperties.foreground);
        templateViewer.setSelectCopyEnabled(true);
        templateViewer.setTemplate(template, null, null);
        // This dialog's addCss supplies the extra .underlined rule to the viewer.
        templateViewer.setAdditionalCssProvider(this);
        templateViewer.enableUpdates();
        secondaryButton = (FixedSizeButton) createCancelButton();
        primaryButton = (FixedSizeButton) createOkButton();
        // OK and Print stay disabled until a successful details reply arrives in
        // opinionInfoReceived.
        primaryButton.setEnabled(false);
        printButton = new FixedSizeButton(languageManager.getString("common.print"), 60, 20);
        printButton.setEnabled(false);
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                printPreview();
            }
        });

        JPanel buttonsPanel = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));
        buttonsPanel.add(secondaryButton);
        buttonsPanel.add(primaryButton);
        JPanel printPanel = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));
        printPanel.add(printButton);
        JPanel southPanel = new LCPanel(new BorderLayout());
        southPanel.add(buttonsPanel, BorderLayout.EAST);
        southPanel.add(printPanel, BorderLayout.WEST);
        add(new LCScrollPane(templateViewer), BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);
        setSize(400, 340);
        this.report = report;
        // The report and its order status must be non-null, or the next line throws a
        // NullPointerException.
        this.orderStatus = report.getOrderStatus();
        this.orderNumber = orderStatus.getOrderExecutionNumber();
        this.uniqueIndex = orderStatus.getUniqueIndex();
        this.productType = report.getProductType();
        // A report without a product type falls back to ALL for the details request.
        if (productType == null) {
            productType = BamlProductType.ALL;
        }
        // This hook runs after the order fields are set but before templateProperties is created,
        // so an override must not call showMessage.
        initOrderFields();

        this.templateProperties = new HashMap();
        BamlTradeOrderType orderType = report.getOrderType();
        String account = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.ACCOUNT);
        String accountName = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.ACCOUNT_NAME);
        // The account name is appended in parentheses only when it is non-empty. For example,
        // account "AB12" with name "Trust" becomes "AB12 (Trust)".
        if (!CommonUtils.isEmpty(accountName)) {
            account += " (" + accountName + ")";
        }
        templateProperties.put("account", account);
        templateProperties.put("orderNumber", orderNumber);
        if (!orderStatus.isMultiLegOptionsOrder()) {
            templateProperties.put("action", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.ACTION));
            // For an exchange, the report's symbol becomes the sell symbol, and the buy symbol and
            // amount fields are set to empty strings for the template to fill blank.
            if (orderStatus.isExchangeAction()) {
                templateProperties.put("isExchangeAction", true);
                templateProperties.put("sellSymbol", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.SYMBOL));
                templateProperties.put("buySymbol", "");
                templateProperties.put("divReinvestment", "");
                templateProperties.put("estOrderAmmount", "");
                templateProperties.put("transactionFee", "");
                templateProperties.put("estimateTotal", "");
            } else {
                templateProperties.put("symbol", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.SYMBOL));
            }
        } else {
            // A multi-leg order gets exactly two legs. They are read straight from the order
            // status fields and named from "comp.orders.leg" with the numbers 1 and 2.
            templateProperties.put("isMultiLegOptionsOrder", true);
            templateProperties.put("underLyingSymbol", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.SYMBOL));
            List legsList = new ArrayList();
            Map leg1 = new HashMap();
            leg1.put("name", languageManager.format("comp.orders.leg", 1));
            leg1.put("action", BamlStandardActiveFieldFormater.formatField(orderStatus.getAction(), BamlStandardActiveFields.ACTION));
            leg1.put("symbol", BamlStandardActiveFieldFormater.formatField(orderStatus.getSecuritySymbol(), BamlStandardActiveFields.SYMBOL));
            legsList.add(leg1);
            Map leg2 = new HashMap();
            leg2.put("name", languageManager.format("comp.orders.leg", 2));
            leg2.put("action", BamlStandardActiveFieldFormater.formatField(orderStatus.getAction2(), BamlStandardActiveFields.ACTION));
            leg2.put("symbol", BamlStandardActiveFieldFormater.formatField(orderStatus.getSecuritySymbol2(), BamlStandardActiveFields.SYMBOL));
            legsList.add(leg2);
            templateProperties.put("legs", legsList);
        }
        templateProperties.put("quantity", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.QUANTITY));
        templateProperties.put("remainingQuantity", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.REMAINING_QUANTITY));
        templateProperties.put("filledQuantity", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.FILLED_QUANTITY));
        // The typed order type from the report is preferred. When it is null, the raw formatted
        // ORDER_TYPE field is shown instead.
        templateProperties.put("orderType", orderType != null ? orderType.toString() : BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.ORDER_TYPE));
        String duration = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.DURATION);
        // Only "GTC", in any letter case, is replaced by localized text. Every other duration is
        // shown as formatted.
        templateProperties.put("duration", "GTC".equalsIgnoreCase(duration) ? languageManager.getString("ordersfilter.duration.gtc") : duration);

        // Price rows follow the order type: limit shows the limit price, stop shows the stop
        // price, and stopLimit shows both. Credit and debit show a single price taken from
        // LIMIT_PRICE. Any other type shows no price row.
        if (orderType == BamlTradeOrderType.limit) {
            templateProperties.put("limitPriceVisible", "true");
            templateProperties.put("limitPriceValue", BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.LIMIT_PRICE));
        } else if (orderType == BamlTradeOrderType.stop) {
            templateProperties.put("stopPriceVisible", "true");
            templateProperties.put("stopPriceValue", BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.STOP_PRICE));
        } else if (orderType == BamlTradeOrderType.stopLimit) {
            templateProperties.put("limitPriceVisible", "true");
            templateProperties.put("limitPriceValue", BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.LIMIT_PRICE));
            templateProperties.put("stopPriceVisible", "true");
            templateProperties.put("stopPriceValue", BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.STOP_PRICE));
        } else if (orderType == BamlTradeOrderType.credit) {
            templateProperties.put("priceVisible", "true");
            templateProperties.put("priceValue", BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.LIMIT_PRICE));
        } else if (orderType == BamlTradeOrderType.debit) {
            templateProperties.put("priceVisible", "true");
            templateProperties.put("priceValue", BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.LIMIT_PRICE));
        }

        if (productType == BamlProductType.MUTUAL_FUND) {
            templateProperties.put("showOrderNumber", "false");
            templateProperties.put("productType", "mutualFund");
            // String concatenation stores the boolean as "true" or "false".
            templateProperties.put("dolarQuantity", report.isQuantityWithDollarSign() + "");
        } else {
            templateProperties.put("showOrderNumber", "true");
        }

        orderStatusSession = (BamlOrderStatusSession) LiveChartState.getInstance().getSession().getFacet(BamlOrderStatusSession.class);
        // The listener is registered before loadOrderDetails sends the request, so its reply
        // cannot arrive before this dialog is listening.
        orderStatusSession.addListener(this, BamlOrderDetailsData.class);
        // Ticks come every 1000 ms but do nothing until lastActivityMillis is set.
        startTimer();
        loadOrderDetails();
    }

    protected void initOrderFields() {
    }

    protected void startTimer() {
        SynchronizedTimer.DEFAULT.addListener(this, 1000L);
    }

    protected final void loadOrderDetails() {
        // The loading message is pushed before the request is sent, so the user sees it while
        // waiting. This method runs from the constructor and again after the user answers the
        // countdown to stay.
        showMessage(languageManager.getString("comp.orders.detail.loadingdetails"), true, false);
        applyTemplateProperties();
        detailsRequest = orderStatusSession.requestOrderStatusesByView(orderNumber, productType, optionFlag, BamlOrderStatusView.ORDER_DETAIL, uniqueIndex, true);
    }

    /**
     * The order details answering loadOrderDetails let the user confirm (the idle timeout starts);
     * the answer to the confirmed cancel or extend is shown and enables Close again.
     */
    public void opinionInfoReceived(OpinionInfoEvent event) {
        // Assumes every event delivered here carries a BamlSoapResponseBean as its source.
        BamlSoapResponseBean reply = (BamlSoapResponseBean) event.getSource();
        // Only replies whose id matches a pending request are handled. Others are ignored.
        if (event.getRequestId() == detailsRequest) {
            // Clearing the id makes a repeated reply with the same id fall through, so it is
            // ignored.
            detailsRequest = -1;
            if (reply.isErrorResponse()) {
                // On error, the buttons stay disabled and the idle clock is not started.
                showMessage(reply.getErrorMessage(), false, true);
            } else {
                // Removing the message key makes the template show the details with no message.
                templateProperties.remove("message");
                primaryButton.setEnabled(true);
                printButton.setEnabled(true);
                lastActivityMillis = System.currentTimeMillis();
            }
            applyTemplateProperties();
        } else if (event.getRequestId() == resultRequest) {
            resultRequest = -1;
            showMessage(reply.isErrorResponse() ? reply.getErrorMessage() : languageManager.getCommonText("done"), false, reply.isErrorResponse());
            // Close and Print become usable again after the result, but OK stays disabled.
            secondaryButton.setEnabled(true);
            printButton.setEnabled(true);
            applyTemplateProperties();
        }
    }

    @Override
    public void pack() {
        // Widens the dialog so the title fits: the title's width in TITLEBAR_FONT plus 100 px. For
        // example, a 250 px title needs 350 px, so a 300 px preferred width is raised to 350 and
        // packed again, while a 400 px width is left alone.
        super.pack();
        String title = getTitle();
        if (!CommonUtils.isEmpty(title)) {
            Dimension size = getPreferredSize();
            int width = GuiUtil.getStringWidth(LCProperties.getInstance().getFont("TITLEBAR_FONT"), title) + 100;
            if (width > size.width) {
                size.width = width;
                setPreferredSize(size);
                super.pack();
            }
        }
    }

    @Override
    public void dispose() {
        // Unregistering from the session and the timer stops replies and ticks from reaching a
        // disposed dialog.
        templateViewer.releaseProvider();
        super.dispose();
        orderStatusSession.removeListener(this, BamlOrderDetailsData.class);
        SynchronizedTimer.DEFAULT.removeListener(this);
    }

    protected final void applyTemplateProperties() {
        templateViewer.setProperties(templateProperties);
        // Runs later on the event thread so the viewer has laid out the new content. The dialog
        // only grows, never shrinks. For example, a 300 px viewer in a 340 px dialog gives 340 <
        // 350, so the height becomes 360.
        SwingUtilities.invokeLater
                (new Runnable() {//update size if template viewer requires more height
                    public void run() {
                        if (getHeight() < (templateViewer.getHeight() + 50)) {
                            setSize(getWidth(), templateViewer.getHeight() + 60);
                        }
                    }
                }
        );
    }

    /**
     * Only writes the map; the caller must call applyTemplateProperties for the message to show.
     */
    protected final void showMessage(String message, boolean loading, boolean error) {
        templateProperties.put("message", message);
        templateProperties.put("loading", loading + "");
        templateProperties.put("error", error + "");
    }

    /**
     * Always false here; subclasses can override it to report their result.
     */
    public boolean isOperationSuccess() {
        return false;
    }

    /**
     * Stops the idle clock so no timeout countdown appears until details arrive again.
     */
    protected final void resetActivity() {
        lastActivityMillis = -1;
    }

    public void onTimerTick() {
        // Fires once the idle time reaches the timeout minus the countdown length, leaving the
        // countdown dialog time to run before the full timeout.
        if (lastActivityMillis > 0 && System.currentTimeMillis() - lastActivityMillis >= timeoutMillis - countdownMillis) {
            // Cleared before the countdown dialog is posted, so later ticks don't open a second
            // one.
            lastActivityMillis = -1;
            // The dialogs are built on the Swing event thread rather than the timer's thread.
            SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            String title = getTitle();
                            TimeCountdownDialog dialog = new TimeCountdownDialog(title, "comp.orders.detail.previewtimeout", countdownMillis,
                                    languageManager.getString("comp.orders.detail.donotclose"), null
                            );
                            // If the user chooses to stay, the details are reloaded and the idle
                            // clock restarts only when they arrive. Otherwise the subclass's
                            // timeout message is shown and the preview is hidden, not disposed.
                            if (dialog.showRelativeTo(PreviewOrderDialog.this)) {
                                loadOrderDetails();
                            } else {
                                GuiUtil.showInfoDialog(GuiUtil.getVisibleAncestorWindow(PreviewOrderDialog.this), getTimeoutMessage());
                                setVisible(false);
                            }
                        }
                    }
            );
        }

    }

    /**
     * Text shown to the user after the preview has timed out and is being hidden.
     */
    protected abstract String getTimeoutMessage();

    /**
     * Updates style sheet with additional css
     *
     * @param styleSheet additional css properties are added to this style sheet
     */
    public final void addCss(StyleSheet styleSheet) {
        // Gives elements with class "underlined" a tiny bottom margin.
        styleSheet.addRule(".underlined {" +
                "margin: 0px 0px 0.1px 0px;" +
                "}");
    }

    void printPreview() {
        BasePrintSettingsDialog dialog;
        // The dialog title names what is printed in the settings prompt and is also the label
        // printed with the preview.
        String tableDescription = getTitle();
        dialog = new BasePrintSettingsDialog(languageManager.format("print.printwhat", new Object[]{tableDescription}));
        // OK_OPTION means the print settings were confirmed.
        if (dialog.showAndGetResult(this) == JOptionPane.OK_OPTION) {
            templateViewer.printWithLabel(dialog.isPrinterFriendlyColors(), tableDescription);
        }
    }

}
