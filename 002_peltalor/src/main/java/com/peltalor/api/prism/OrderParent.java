/*
 * Implemented by the owner. BaseVirtualOrder reads the context once, in its constructor.
 */
package com.peltalor.api.prism;

/**
 * The owner of virtual orders: it gives them the context their legs are placed in.
 */
interface OrderParent {

	PrismContext getContext();
}
