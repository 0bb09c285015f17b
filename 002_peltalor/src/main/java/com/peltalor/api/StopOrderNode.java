/*
 * Order node with a single flag telling whether it carries a stop.
 */
package com.peltalor.api;

/**
 * An order node that may carry a stop.
 */
public interface StopOrderNode extends OrderNode {

	boolean hasStop();
}
