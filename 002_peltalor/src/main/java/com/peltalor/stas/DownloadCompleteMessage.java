/*
 * Carries no data: its arrival alone is the signal, routed through MESSAGE_HANDLER to its
 * receivers.
 */
package com.peltalor.stas;

/**
 * Ends the download of reference data and orders that follows a login.
 */
public class DownloadCompleteMessage extends StasMessage {

    public static final StasMessageHandler<DownloadCompleteMessage> MESSAGE_HANDLER = new StasMessageHandler<DownloadCompleteMessage>(DownloadCompleteMessage.class);
}
