/*
 * Three stages of expiry, listed from still valid to purged.
 */
package com.peltalor.api;

/**
 * Life cycle of a contract, order or fill with respect to its expiry.
 */
public enum ExpiryStatus {
	VALID, EXPIRED, PURGED
}
