/*
 * Names the two PDD environments as enum constants.
 */
package com.peltalor.util;

/**
 * The PDD environment whose subscriptions are checked before login: live or test.
 */
public enum PddEnvironment {
	LIVE, TEST
}
