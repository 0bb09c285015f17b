/*
 * Provides the session's list of news services and a fixed set of story fields. On connect it
 * builds the services from the session's comma-separated "newswire" parameter when that parameter
 * yields any names; otherwise it sends a one-byte request, and onNewsServicesList stores the
 * server's reply. getValues returns the services only for the SERVICES attribute, and an empty
 * array before they arrive or for any other attribute. requestServices re-runs the connect logic
 * when the services are still missing on a connected session.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.news.NewsAttribute;
import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsServerInfo;
import com.lanvofen.jmaf.news.NewsServerInfoObserver;
import com.lanvofen.jmaf.news.NewsService;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.news.StandardNewsService;
import com.lanvofen.livecharts.newnews.NewsUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.PackagedException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.StringTokenizer;

public final class McNewsServerInfo extends CommunicationEventsAdapter implements NewsServerInfo {
    private McSession session;

    /**
     * addObserver adds an observer only once, checked with contains.
     */
    private FastVector observers = new FastVector();

    private NewsService [] services;

    /**
     * The same static array is returned by every getFields call.
     */
    private static final NewsField [] fields = new NewsField [] { StandardNewsFields.ID,
                                                                 StandardNewsFields.TIME,
                                                                 StandardNewsFields.SERVICE,
                                                                 StandardNewsFields.STATIONS,
                                                                 StandardNewsFields.HEADLINE };

    public McNewsServerInfo(McSession session) {
        this.session = session;
        this.session.addCommunicationListener(this);
    }

    public final NewsField [] getFields() {
        return fields;
    }

    public final NewsAttribute [] getAttributes() {
        return null;
    }

    public final Object [] getValues(NewsAttribute attribute) {
        Object [] result = null;

        if (attribute.equals(StandardNewsAttributes.SERVICES)) {
            // Only the services attribute is supported.
            result = services;
        }

        if (result != null) {
            return result;
        }

        return new Object [] { };
    }

    public final void addObserver(NewsServerInfoObserver observer) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(observer != null);
        }

        if (!observers.contains(observer)) {
            observers.addElement(observer);
        }
    }

    /**
     * Does nothing while disconnected, or once services are known from either source.
     */
    public final void requestServices() {
        if (services == null && session.isConnected()) {
            // Load the services through the connect processing.
            onConnected();

            if (Debug.assertsEnabled) {
                Debug.logInfo("Invoking onConnected for NewsServices instead of doRequestNewsServices().");
            }
        }
    }

    /**
     * Splits at the first colon into a name and a display name, and removes a trailing " (name)".
     * For example, "AB:Alpha Wire (AB)" gives "AB" and "Alpha Wire". Without a colon, both are the
     * whole string.
     */
    static NewsService createNewsService(String service) {
        String serviceName = service;
        String serviceDisplayName = service;

        if (Debug.assertsEnabled) {
            Debug.logInfo("createNewsService for " + service);
        }

        int lastIndex = service.indexOf(':');
        if (lastIndex >= 0) {
            serviceName = service.substring(0, lastIndex);
            serviceDisplayName = service.substring(lastIndex + 1);
            StringBuffer suffix = new StringBuffer();

            suffix.append(" (");
            suffix.append(serviceName);
            suffix.append(')');

            if (serviceDisplayName.endsWith(suffix.toString())) {
                serviceDisplayName = serviceDisplayName.substring(0, serviceDisplayName.length() - suffix.length());
            }
        }

        return new StandardNewsService(serviceName, serviceDisplayName, NewsUtils.buildCategoryModel(serviceName));
    }

    @Override
    public final void onConnected() {
        Debug.logInfo("onConnected() invoked in McNewsServerInfo");

        // The optional "newswire" parameter lists all services, separated by commas.
        String newswire = session.getAdditionalParam("newswire");

        if (newswire != null) {
            StringTokenizer tokens = new StringTokenizer(newswire, ",");

            int size = tokens.countTokens();

            if (Debug.assertsEnabled) {
                Debug.logInfo("In McNewsServerInfo.onConnected(), newswire has tokens of " + size);
            }

            // An empty parameter, or one with only commas, leaves services unset, so the request
            // to the server follows.
            if (size > 0) {
                services = new NewsService[size];

                for (int i = 0; tokens.hasMoreTokens(); ++i) {
                    services[i] = createNewsService(tokens.nextToken());
                }
            }
        }

        // Services kept from an earlier connect also skip the request, since the field is never
        // cleared.
        if (services == null) {
            Debug.logInfo("No newswire. Call doRequestNewsServices in McNewsServerInfo:onConnected(). Check response for mtc 63 from server for invalid format.");

            doRequestNewsServices();
        }
    }
    
    /**
     * The reply arrives later through onNewsServicesList.
     */
    private void doRequestNewsServices() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packet);

        try {
            out.writeByte(59);
            out.flush();
        } catch (Exception e) {
            throw new PackagedException(e);
        }

        byte [] clientData = packet.toByteArray();

        session.sendPacket(clientData);
    }
    
    @Override
    public final void onNewsServicesList(NewsService[] service) {
        this.services = service;

        for (int i = 0; i < observers.size(); ++i) {
            observers.elementAt(i);
        }
    }
}
