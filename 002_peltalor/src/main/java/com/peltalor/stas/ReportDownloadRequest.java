/*
 * Message with no fields that asks for the report download. Its static MESSAGE_HANDLER dispatches
 * it.
 */
package com.peltalor.stas;

/**
 * A client asks for the order reports of the day.
 */
public class ReportDownloadRequest extends StasMessage {

    public static final StasMessageHandler<ReportDownloadRequest> MESSAGE_HANDLER = new StasMessageHandler<ReportDownloadRequest>(ReportDownloadRequest.class);
}
