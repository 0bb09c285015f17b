package com.lanvofen.livecharts.newoptions;

/**
 * An interface for receiving option chain events.
 */
public interface OptionListener {

    /**
     * Receives a message.
     *
     * @param type int The message type.
     * @param msg  String The message.
     */
    void onMessage(int type, String msg);

    /**
     * Is called when an option filter has been changed.
     *
     * @param opf The option filter.
     */
    void onFilterChanged(OptionFilter opf);
}
