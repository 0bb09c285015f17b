/*
 * Base of all queries; each subclass adds its own public fields.
 */
package com.peltalor.tools.ws.webserver;

/**
 * A query of a web-service client. Queries are plain objects of public text fields; sessionId
 * names the client's session (see ClientRegistry).
 */
public class XQuery {

	public String sessionId;
}
