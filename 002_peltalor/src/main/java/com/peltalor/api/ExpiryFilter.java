/*
 * A predicate on ExpiryStatus that returns true for the statuses to keep.
 */
package com.peltalor.api;

/**
 * Chooses positions by the expiry status of their contract.
 */
public interface ExpiryFilter {

	boolean accept(ExpiryStatus status);
}
