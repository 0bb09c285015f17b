package com.peltalor.api.common;

/**
 * A price feed that tracks the connection state of its servers itself; the session hands it on
 * to whoever shows that state.
 */
public interface ConnectivityStatusMgr {
}
