package com.lanvofen.jmaf.opinioninfo;

import java.util.EventObject;

/**
 * Tells an OpinionInfoListener that the answer to its request has arrived; the source is the
 * object that answered.
 */
public class OpinionInfoEvent extends EventObject {

    public OpinionInfoEvent(Object source) {
        super(source);
    }
}
