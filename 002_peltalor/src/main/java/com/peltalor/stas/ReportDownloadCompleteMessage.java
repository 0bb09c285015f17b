/*
 * Message with no fields that marks the end of a report download. Its static MESSAGE_HANDLER
 * dispatches it to listeners.
 */
package com.peltalor.stas;

/**
 * Ends the download of order reports.
 */
public class ReportDownloadCompleteMessage extends StasMessage {

    public static final StasMessageHandler<ReportDownloadCompleteMessage> MESSAGE_HANDLER = new StasMessageHandler<ReportDownloadCompleteMessage>(ReportDownloadCompleteMessage.class);
}
