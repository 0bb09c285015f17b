/*
 * Registers on the report-request handler at construction and passes each request from a client
 * connection to the data loader, which sends the orders.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.stas.ReportDownloadRequest;
import com.peltalor.stas.StasClientConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;

/**
 * Answers a client's report request with the orders of the session, ended by
 * {@link com.peltalor.stas.StasOrdersComplete}.
 */
public class ReportHandler implements StasMessageListener<ReportDownloadRequest> {

    private SessionDataLoader dataLoader;

    ReportHandler(SessionDataLoader dataLoader) {
        this.dataLoader = dataLoader;
        ReportDownloadRequest.MESSAGE_HANDLER.addListener(this);
    }

    public void newObject(ReportDownloadRequest request, StasConnection c) {
        // Requests arriving on other connection types are ignored.
        if (c instanceof StasClientConnection) {
            dataLoader.sendOrders((StasClientConnection) c);
        }
    }
}
