/*
 * Carries one public flag, false until it is set.
 */
package com.peltalor.tools.ws.services.orderamend;

import com.peltalor.tools.ws.webserver.XReply;

/**
 * Whether the amendment was sent.
 */
public class OrderAmendReply extends XReply {

	public boolean orderAmended;
}
