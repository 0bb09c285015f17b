/*
 * Callback with four notifications: protections paired with their order or position, and plain
 * changes.
 */
package com.peltalor.api;

/**
 * Told when orders or positions get protected (by stops and targets) or change.
 */
public interface ProtectionListener {

	void orderProtected(Order parent, Order protection);

	void orderChanged(Order order);

	void positionProtected(Position position, Order protection);

	void positionChanged(Position position);
}
