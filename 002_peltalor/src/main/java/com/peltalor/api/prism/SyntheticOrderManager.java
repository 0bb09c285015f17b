package com.peltalor.api.prism;

/**
 * The manager of the orders placed on synthetic (prism) strategies; their leg orders go through
 * the session's own order manager.
 */
public interface SyntheticOrderManager {
}
