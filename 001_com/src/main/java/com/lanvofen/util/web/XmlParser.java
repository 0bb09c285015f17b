/*
 * Turns the DOM document from XMLUtil.parseDocumentSource into an XmlNode tree by recursing from
 * the document element. Each element's attributes are copied, and child elements become child
 * nodes in document order. Text and CDATA pieces are appended to the node's text, and every other
 * node type, such as comments, is dropped.
 */
package com.lanvofen.util.web;

import com.lanvofen.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses an XML reply of the web server into a tree of XmlNode, rooted at the document element.
 */
public final class XmlParser
{
	private XmlParser()
	{
	}

	public static XmlNode parse(InputSource source) throws ParserConfigurationException, SAXException, IOException
	{
		return toNode(XMLUtil.parseDocumentSource(source).getDocumentElement());
	}

	private static XmlNode toNode(Element element)
	{
		XmlNode node = new XmlNode(nameOf(element));
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			// Attributes are stored in the order the NamedNodeMap lists them, which is the order
			// toString shows.
			node.setAttribute(nameOf(attribute), attribute.getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			switch (child.getNodeType())
			{
				case Node.ELEMENT_NODE:
					node.addElement(toNode((Element) child));
					break;
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					// Text split by child elements is joined, so <a>x<b/>y</a> gives a the text
					// "xy", which getText then trims.
					node.appendText(child.getNodeValue());
					break;
				default:
					break;
			}
		}
		return node;
	}

	/** The local name, so that a namespace prefix does not change how nodes are looked up. */
	private static String nameOf(Node node)
	{
		return (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
	}
}
