package com.peltalor.tools.ws.webserver;

/**
 * The reply to a query: a plain object of public fields.
 */
public class XReply {
}
