/*
 * Shows a dialog that previews an order and, once the user confirms, sends a cancel request
 * through the inherited order-status session. After sending, it puts the buttons into a waiting
 * state. It reuses the base preview dialog's order number, product type and session, and supplies
 * only its own button labels, timeout text and help key, plus a timer rule for mutual funds.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.research.BamlResearchReport;
import com.lanvofen.livecharts.runtime.HelpUrlSource;

public final class CancelPreviewOrderDialog extends PreviewOrderDialog implements HelpUrlSource {

    public CancelPreviewOrderDialog(BamlResearchReport researchReport,
            OrdersProperties properties) {
        super(OrderMessages.getString("comp.orders.detail.previewcancel"), 
                researchReport, properties, "baml-cancel_preview");

    }

    /** Sets up the labels and sizes of the dialog buttons. */
    @Override
    protected final void initOrderFields() {
        primaryButton.setText(OrderMessages.getString("comp.orders.cancelorder"));
        primaryButton.setFixedSize(100,20);

        secondaryButton.setText(OrderMessages.getString("comp.orders.detail.cancelback"));
        secondaryButton.setFixedSize(120,20);
    }

    /** Override because we don't care about time out if its a 'mutual fund' type. */
    @Override
    protected final void startTimer() {
        // Mutual fund orders never start the reply timer, so they never reach the timeout message;
        // every other product type uses the base timer.
        if (productType != BamlProductType.MUTUAL_FUND) super.startTimer();
    }

    /** Sends the cancel request and locks the buttons until a reply arrives. */
    @Override
    protected final void onConfirm() {

        resetActivity();

        resultRequest = orderStatusSession.cancelOrder(uniqueIndex, orderNumber, productType);

        showMessage(OrderMessages.getString("comp.orders.detail.cancelingorder"), true, false);

        applyTemplateProperties();

        // Hiding the confirm button and disabling close and print leave no way to send a second
        // cancel while the first is pending.
        primaryButton.setVisible(false);
        secondaryButton.setEnabled(false);
        secondaryButton.setText(OrderMessages.getCommonString("close"));
        secondaryButton.setFixedSize(80,20);
        printButton.setEnabled(false);
    }

// HelpUrlSource ***************************************************************

    public final String getHelpUrlPropertyName() { return "help.bamlcancelorder"; }

    @Override
    protected final String getTimeoutMessage() {
        // The order number fills the message's single format argument.
        return OrderMessages.format("comp.orders.detail.canceltimeout", new Object[] 
                {orderNumber});
    }

}
