/*
 * Type code 9. It declares no fields of its own, so its body holds only what it inherits from
 * DownloadCompleteMessage.
 */
package com.peltalor.stas;

/**
 * The session hub's end of the initial data it sends after a login; clients see it as the
 * {@link DownloadCompleteMessage} it is.
 */
public class StasInitialDataComplete extends DownloadCompleteMessage {

    public static final StasMessageHandler<StasInitialDataComplete> MESSAGE_HANDLER = new StasMessageHandler<StasInitialDataComplete>(StasInitialDataComplete.class);
}
