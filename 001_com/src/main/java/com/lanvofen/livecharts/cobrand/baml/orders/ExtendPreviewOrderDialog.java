/*
 * Shows a dialog that previews an order and, on confirm, asks the order-status session to extend
 * it, then locks the buttons while the reply is pending. The constructor subscribes the dialog to
 * extend-order results and dispose unsubscribes it, so the listener lasts exactly as long as the
 * dialog. Everything else mirrors the cancel preview, with its own labels, help key and timeout
 * text.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.baml.orderstatus.BamlExtendOrderResult;
import com.lanvofen.jmaf.baml.research.BamlResearchReport;
import com.lanvofen.livecharts.runtime.HelpUrlSource;

import java.util.Map;

public final class ExtendPreviewOrderDialog extends PreviewOrderDialog implements HelpUrlSource {

    public ExtendPreviewOrderDialog(BamlResearchReport researchReport,
            OrdersProperties properties) {
        // The base constructor gets the title, report, properties and template key; the result
        // listener is registered only after it returns.
        super(OrderMessages.getString("comp.orders.detail.previewextend"), 
                researchReport, properties, "baml-extend_preview");
                
        // prep for a response

        orderStatusSession.addResultListener(this, BamlExtendOrderResult.class);

    }

    /** Sets up the labels and sizes of the dialog buttons. */
    @Override
    protected final void initOrderFields() {
        primaryButton.setText(OrderMessages.getString("comp.orders.extendorder"));
        primaryButton.setFixedSize(100,20);

        secondaryButton.setText(OrderMessages.getString("comp.orders.detail.extendback"));
        secondaryButton.setFixedSize(120,20);
    }

    /** Sends the extend request and locks the buttons until a reply arrives. */
    @Override
    protected final void onConfirm() {

        resetActivity();

        // The cast to Map selects the extendOrder overload that takes a Map, passing null for it.
        resultRequest = orderStatusSession.extendOrder(uniqueIndex, orderNumber, (Map) null);

        showMessage(OrderMessages.getString("comp.orders.detail.extendingorder"), true, false);

        applyTemplateProperties();

        primaryButton.setVisible(false);
        secondaryButton.setEnabled(false);
        secondaryButton.setText(OrderMessages.getString("common.close"));
        secondaryButton.setFixedSize(80,20);
        printButton.setEnabled(false);
    }

    @Override
    public final void dispose() {
        super.dispose();

        // This removal pairs with the registration in the constructor, so a disposed dialog stops
        // receiving extend results.
        orderStatusSession.removeResultListener(this, BamlExtendOrderResult.class);
    }

// HelpUrlSource ***************************************************************

    public final String getHelpUrlPropertyName() { return "help.bamlextendorder"; }

    @Override
    protected final String getTimeoutMessage() {
        return OrderMessages.format("comp.orders.detail.extendtimeout", new Object[] 
                {orderNumber});
    }

}
