/*
 * Carries one public flag, false until it is set.
 */
package com.peltalor.tools.ws.services.ordercancel;

import com.peltalor.tools.ws.webserver.XReply;

/**
 * Whether the cancel was sent.
 */
public class OrderCancelReply extends XReply {

	public boolean orderCancelled;
}
