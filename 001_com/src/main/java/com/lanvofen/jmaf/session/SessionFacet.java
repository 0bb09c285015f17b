/*
 * Capability attached to a session that can return its owning session.
 */
package com.lanvofen.jmaf.session;

public interface SessionFacet
{
    public Session getSession();
}
