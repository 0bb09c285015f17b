package com.peltalor.api;

public interface BrokerInterventionHandler {
}
