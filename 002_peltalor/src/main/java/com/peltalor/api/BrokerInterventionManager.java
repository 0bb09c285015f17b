package com.peltalor.api;

/**
 * Keeps the orders placed under broker intervention.
 */
public interface BrokerInterventionManager {
}
