/*
 * Holds three public text fields, set by the constructor as given; MetaDataReply builds its field
 * lists from it.
 */
package com.peltalor.tools.ws.services.dataobjects;

/**
 * Describes one field of the data a client can ask for: its name, type and meaning.
 */
public class MetaData {

	public String name;
	public String type;
	public String description;

	public MetaData(String name, String type, String description) {
		this.name = name;
		this.type = type;
		this.description = description;
	}
}
