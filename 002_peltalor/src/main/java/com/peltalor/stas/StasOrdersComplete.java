/*
 * Marker subclass with no fields of its own. It has its own handler and, through superclass
 * dispatch, also reaches listeners of ReportDownloadCompleteMessage.
 */
package com.peltalor.stas;

/**
 * The session hub's end of the orders it sends for a report request; clients see it as the
 * {@link ReportDownloadCompleteMessage} it is.
 */
public class StasOrdersComplete extends ReportDownloadCompleteMessage {

    public static final StasMessageHandler<StasOrdersComplete> MESSAGE_HANDLER = new StasMessageHandler<StasOrdersComplete>(StasOrdersComplete.class);
}
