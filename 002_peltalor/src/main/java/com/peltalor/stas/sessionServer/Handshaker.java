/*
 * Replies to every handshake with a new handshake reply on the same connection; the constructor
 * registers the instance with the handshake message handler, so creating one is all that is needed
 * to start replying.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasHandshake;
import com.peltalor.stas.StasHandshakeReply;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasMessageListener;

public class Handshaker implements StasMessageListener {

    public Handshaker() {
        StasHandshake.MESSAGE_HANDLER.addListener(this);
    }

    public void onLogon(StasHandshake handshake, StasConnection c) {
        c.send(new StasHandshakeReply());
    }

    public void newObject(StasMessage object, StasConnection c) {
        onLogon((StasHandshake) object, c);
    }
}
