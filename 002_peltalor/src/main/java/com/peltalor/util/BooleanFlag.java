/*
 * fromBoolean maps true to YES and false to NO; there is no third value.
 */
package com.peltalor.util;

/**
 * A yes/no flag as order messages carry it (for example the MiFID II commodity derivative and
 * ancillary trading indicators).
 */
public enum BooleanFlag {
	YES, NO;

	public static BooleanFlag fromBoolean(boolean value) {
		return value ? YES : NO;
	}
}
