/*
 * Single-method callback for work that a holder runs on demand.
 */
package com.lanvofen.util;

public interface Command
{
	public void execute();
}
