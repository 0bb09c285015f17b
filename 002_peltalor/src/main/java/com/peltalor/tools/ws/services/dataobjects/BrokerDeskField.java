/*
 * A plain holder of two public text fields, with no checks.
 */
package com.peltalor.tools.ws.services.dataobjects;

/**
 * One broker desk field of an order entered by a client: its name and value.
 */
public class BrokerDeskField {

	public String name;
	public String value;
}
