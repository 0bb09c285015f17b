/*
 * A futures tradable that exposes its date code.
 */
package com.peltalor.api;

public interface Future extends Tradable {

	String getDateCode();
}
