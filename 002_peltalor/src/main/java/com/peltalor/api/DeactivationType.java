/*
 * Passed to OrderData.canDeactivate to name the kind of deactivation asked for.
 */
package com.peltalor.api;

/**
 * Where an order is made inactive: on this client only, or held by the host.
 */
public enum DeactivationType {
	LOCAL, REMOTE
}
