/*
 * Adds one public text field, filter, to the inherited sessionId.
 */
package com.peltalor.tools.ws.services.metadata;

import com.peltalor.tools.ws.webserver.XQuery;

/**
 * Asks which fields one kind of data has: filter is "OrderData", "PositionData" or "PriceData".
 */
public class MetaDataQuery extends XQuery {

	public String filter;
}
