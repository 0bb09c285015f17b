package com.peltalor.api;

/**
 * Facts about the logged-in session.
 */
public interface SessionInfo {
}
