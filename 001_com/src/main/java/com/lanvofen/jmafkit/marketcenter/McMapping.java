package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.mapping.MappingListener;
import com.lanvofen.jmaf.mapping.MappingProvider;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A class that supports Mapping functionality, registered as an event listener on the Market Center Session.
 */
public class McMapping extends CommunicationEventsAdapter implements MappingProvider {
    /**
     * Base for mapping providers that load tables from session file downloads. It registers itself
     * with the session for communication events.
     */
    private McSession session;
    private int mappingId;
    protected Map mappings = new HashMap();
    /**
     * Pending file request id mapped to the mapping id it will fill.
     */
    private Map pendingRequests = new Hashtable();
    private List listeners = new ArrayList();

    public McMapping(McSession session, int mappingId) {
        this.session = session;
        this.mappingId = mappingId;
        this.session.addCommunicationListener(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see MappingProvider#getMappingFor(int)
     */
    public Map getMappingFor(int id) {
        // Returns the cached table, or asks loadMapping; null while a table is still loading.
        HashMap result = (HashMap)mappings.get(id);
        if (result == null) {
            result = loadMapping(id);
        }

        return result;
    }

    protected HashMap loadMapping(int mappingId) {
        return null;
    }

    /**
     * Looks up the table for the given mappingId; falls back to converted if the table or raw
     * value is missing or has no entry.
     */
    public final Object convertValue(int mappingId, Object rawValue, Object converted) {
        Object result = converted; // assume the default value until a mapping is found...

        // Get the mapping to apply.
        Map translationTable = getMappingFor(mappingId);

        // No translation possible when mapping table hasn't loaded,
        // so the default value is returned.
        if ((translationTable != null) && (rawValue != null)) {

            Object translatedValue = translationTable.get(rawValue);
            if (translatedValue != null) {
                result = translatedValue;
            }
        }

        return result;
    }

    public final void addListener(MappingListener listener) {
        // The same listener is added only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(MappingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Always reports status 0.
     *
     * @see StatusSource#getStatus()
     */
    public int getStatus() {
        return 0;
    }

    /**
     * @see StatusSource#getStatusDescription()
     */
    public OpinionInfoListener getStatusDescription() {
        return null;
    }

    /**
     * @see StatusSource#addStatusListener(com.lanvofen.jmaf.StatusListener)
     */
    public void addStatusListener(StatusListener l) {
    }

    /**
     * @see StatusSource#removeStatusListener(com.lanvofen.jmaf.StatusListener)
     */
    public void removeStatusListener(StatusListener l) {
    }

    public void dispose() {
        session.removeCommunicationListener(this);
        listeners.clear();
        mappings.clear();
    }

    protected final void requestFile(int id, String fileName) {
        if (fileName != null) {
            // At most one outstanding request per mapping id.
            if (pendingRequests.containsValue(id)) {
                return;
            }

            int pendingRequestId = McSession.GetAndIncrementClientData();
            pendingRequests.put(pendingRequestId, id);
            session.requestFileData(pendingRequestId, fileName);
        }
    }

    @Override
    public void onFileDataReceived(int requestId, byte[] files) {
        // File responses for requests this provider did not make are ignored.
        if (!pendingRequests.containsKey(requestId)) {
            return;
        }

        // Get the mapping id related to this response.
        Integer lookupId = (Integer)pendingRequests.get(requestId);

        // Remove the key from the hash of expected responses.
        pendingRequests.remove(requestId);

        // Process data for the file.
        parseData(lookupId.intValue(), files);
    }

    protected void parseData(int mappingId, byte[] fileData) {
    }

    protected final void notifyMappingListeners(int mappingId) {
        // A failing listener is logged and the others are still notified.
        for (Iterator mappings = listeners.iterator(); mappings.hasNext();) {
            MappingListener l = (MappingListener)mappings.next();
            try {
                l.onMappingUpdated(mappingId);
            } catch (Exception e) {
                Debug.logUnwrapped(e);
            }
        }
    }

}
