/*
 * The three kinds of fill that a Fill reports through getFillType.
 */
package com.peltalor.api;

public enum FillType {
	NORMAL, EXTERNAL, RETAINED
}
