/*
 * An event that carries the id of the request it answers, with the reply as its source.
 */
package com.lanvofen.jmaf.opinioninfo;

import java.util.EventObject;

/**
 * Tells an OpinionInfoListener that the answer to its request has arrived; the source is the
 * object that answered (the reply bean) and the request id is the one the request call returned.
 */
public class OpinionInfoEvent extends EventObject {

    /**
     * Stays -1 when the one-argument constructor is used, so listeners cannot match such an event
     * to a request.
     */
    private int requestId = -1;

    public OpinionInfoEvent(Object source) {
        super(source);
    }

    public OpinionInfoEvent(Object source, int requestId) {
        super(source);
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }
}
