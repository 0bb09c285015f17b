/*
 * Carries one public text field, the reason, set by its only constructor.
 */
package com.peltalor.tools.ws.webserver;

/**
 * The reply to a query that could not be carried out, with the reason.
 */
public class ErrorMessageReply extends XReply {

	public String errorMessage;

	public ErrorMessageReply(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
