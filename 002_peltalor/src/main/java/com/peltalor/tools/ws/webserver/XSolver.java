/*
 * Each subclass pairs one query class with the reply classes it may return, and execute may throw
 * any exception.
 */
package com.peltalor.tools.ws.webserver;

/**
 * Carries out one kind of query and makes its reply. A solver names the query class it handles
 * and the reply classes it may return.
 */
public abstract class XSolver {

	public abstract XReply execute(XQuery query) throws Exception;

	public abstract Class getHandledQueryClass();

	public abstract Class[] getHandledReplyClasses();
}
