/*
 * Both views are Order objects, so each uses the ordinary order API.
 */
package com.peltalor.api;

/**
 * A view of a prism (synthetic spread) order: the order as a whole and its lead leg.
 */
public interface PrismView {

	Order getPrismView();

	Order getLeadView();
}
