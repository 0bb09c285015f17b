package com.lanvofen.livecharts.audit;

/**
 * Lets an object supply a name for use in auditing.
 */
public interface Auditable {

    /**
     * Returns an audit name
     *
     * @return The audit name
     */
    String getAuditableName();

}
