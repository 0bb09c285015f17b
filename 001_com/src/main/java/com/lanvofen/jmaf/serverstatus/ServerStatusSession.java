/*
 * Session facet that exposes server connection state and control. It offers a connectivity check,
 * registration of status listeners, server and local address details, login name, the connection
 * type with its parameters, and a reconnect request.
 */
package com.lanvofen.jmaf.serverstatus;

import com.lanvofen.jmaf.session.SessionFacet;

import java.util.Properties;
import java.util.Set;

public interface ServerStatusSession extends SessionFacet
{
    public boolean isConnected();

    public void addServerStatusListener(ServerStatusListener l);
    public void removeServerStatusListener(ServerStatusListener l);

    public String getServerAddress();
    public int getServerPort();

    public String getLoginName();

    public String getServerPortDescription();
    public String getLocalAddress();

    public int getConnectionType();

    public void setConnectionType(int type);

    public void setConnectionParameters(String parms);
    public void setAdditionalParameters(Properties p);

    public void reconnect();

    /**
     * The Set is raw, so this interface does not fix the type of its elements.
     */
    public Set getAvailableConnectionTypes();
}
