/*
 * Passed to legs and virtual orders so that each can reach the parent order they share.
 */
package com.peltalor.api.prism;

import com.peltalor.api.Order;

/**
 * What the orders placed for a prism share: the order they are parts of.
 */
interface PrismContext {

	Order getParentOrder();
}
