/*
 * Opening a session through this class first runs its static initializer, which registers the
 * strip calculator pad proxies into the registry from getProxyRegistry(). It then delegates to
 * SessionManager.openSession.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.stripcalculator.StripCalculatorPadProxies;

public final class JmafSessionManager extends SessionManager
{
    static
    {
        StripCalculatorPadProxies.setStandardProxiesIn(getProxyRegistry());
    }

    public static Session openSession(Class sessionClass, Object[] params)
    {
        return SessionManager.openSession(sessionClass, params);
    }


}
