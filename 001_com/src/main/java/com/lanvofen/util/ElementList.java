package com.lanvofen.util;

import java.util.AbstractList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Adapter for converting a NodeList into a List. Not thread safe. */
public final class ElementList extends AbstractList
{
	public ElementList (NodeList nodes)
	{
		this.nodes = nodes;
	}

	/**
	 * Casts each node to Element, so a non-element node throws ClassCastException.
	 */
	@Override
	public final Element get (int index)
	{
		return (Element) nodes.item (index);
	}

	@Override
	public final int size()
	{
		// Read live from the NodeList on each call.
		return nodes.getLength();
	}

	private NodeList nodes;
}
