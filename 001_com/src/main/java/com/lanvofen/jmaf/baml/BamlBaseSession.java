package com.lanvofen.jmaf.baml;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Base interface for all BAML sessions.
 */
public interface BamlBaseSession extends SessionFacet {

    /**
     * Registers a listener for BAML opinions.
     *
     * @param listener - The listener to register.
     */
    public void addListener(OpinionInfoListener listener, Class contentType);


    /**
     * Removes a previously registered listener.
     *
     * @param listener - The listener to remove.
     */
    public void removeListener(OpinionInfoListener listener, Class contentType);

}
