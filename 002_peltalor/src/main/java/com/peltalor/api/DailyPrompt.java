/*
 * A prompt-date tradable that exposes its date code.
 */
package com.peltalor.api;

/**
 * A daily prompt date of a commodity traded by prompt (e.g. metals).
 */
public interface DailyPrompt extends Tradable {

	String getDateCode();
}
