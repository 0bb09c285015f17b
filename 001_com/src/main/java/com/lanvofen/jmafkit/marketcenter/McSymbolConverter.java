/*
 * Merges symbol-conversion requests under a trimmed, upper-cased key, so callers asking for the
 * same symbol while a request is open share one server request. Every listener of that request
 * gets the single answer. convert records and sends the request, onConnected resends everything
 * still pending in insertion order, and onSymbolConverted removes the entry and hands out the
 * result. The pending map is guarded by this object's lock, but listeners are called outside it.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.symbolconverter.SymbolConvertListener;
import com.lanvofen.jmaf.symbolconverter.SymbolConverter;
import com.lanvofen.jmaf.util.IOHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Asks the server which of the given extensions turns a symbol into a known one.
 * <p>
 * Request, code 21: the symbol as IOHelpers.writeString, a u16 count, then each extension as
 * IOHelpers.writeString. Answer, code 21 (McSession.handleSymbolInfo): the symbol asked for and the
 * converted symbol, empty when no extension fits; the listener then gets the symbol unchanged.
 * Requests still unanswered are sent again after a reconnect.
 */
final class McSymbolConverter extends CommunicationEventsAdapter implements SymbolConverter {
    private final McSession session;
    /**
     * Keyed by symbol.trim().toUpperCase(Locale.US). LinkedHashMap keeps the order in which
     * requests were first made, which is also the order in which they are resent.
     */
    private final Map<String, Request> pending = new LinkedHashMap<String, Request>();

    private static final class Request {
        final String symbol;
        final String[] extensions;
        final List<SymbolConvertListener> listeners = new ArrayList<SymbolConvertListener>();

        Request(String symbol, String[] extensions) {
            this.symbol = symbol;
            this.extensions = extensions;
        }
    }

    McSymbolConverter(McSession session) {
        this.session = session;
        session.addCommunicationListener(this);
    }

    public synchronized void convert(String symbol, String[] extensions, SymbolConvertListener listener) {
        // Locale.US keeps case folding independent of the default locale, so "msft " and "MSFT"
        // share one entry.
        String key = symbol.trim().toUpperCase(Locale.US);
        Request request = pending.get(key);
        if (request == null) {
            // Only the first caller's spelling and extensions are kept; a later call for the same
            // symbol with other extensions just adds its listener.
            request = new Request(symbol.trim(), extensions);
            pending.put(key, request);
            // When not connected, the request waits in pending and goes out from onConnected.
            if (session.isConnected())
                send(request);
        }
        request.listeners.add(listener);
    }

    private void send(Request request) {
        session.sendPacket(buildRequest(request.symbol, request.extensions));
    }

    static byte[] buildRequest(String symbol, String[] extensions) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(21);
            IOHelpers.writeString(out, symbol);
            out.writeShort(extensions.length);
            for (String extension : extensions)
                IOHelpers.writeString(out, extension);
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void onConnected() {
        for (Iterator<Request> it = pending.values().iterator(); it.hasNext();)
            send(it.next());
    }

    @Override
    public void onSymbolConverted(String symbol, String convertedSymbol) {
        Request request;
        synchronized (this) {
            // The key is normalized the same way as in convert, so an answer with different case
            // or spacing still finds its request.
            request = pending.remove(symbol.trim().toUpperCase(Locale.US));
        }
        // An answer with no pending request, such as a second answer for the same symbol, is
        // ignored.
        if (request == null)
            return;
        String result = convertedSymbol == null || convertedSymbol.length() == 0 ? request.symbol : convertedSymbol;
        // Listeners run outside the lock, and the request is no longer in pending, so a listener
        // that calls convert again starts a new request instead of blocking.
        for (SymbolConvertListener listener : request.listeners)
            listener.convert(result);
    }
}
