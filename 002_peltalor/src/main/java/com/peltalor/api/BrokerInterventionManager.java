package com.peltalor.api;

public interface BrokerInterventionManager {
}
