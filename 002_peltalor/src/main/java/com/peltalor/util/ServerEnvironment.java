/*
 * Names the two price server sets as enum constants.
 */
package com.peltalor.util;

/**
 * The price servers a feed connects to: the live ones or the test ones.
 */
public enum ServerEnvironment {
	LIVE, TEST
}
