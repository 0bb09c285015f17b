/*
 * Tests XmlParser's XmlNode against path lookups: a repeated child name gives a List, a bare name
 * gives an attribute, and name[i]._value gives an element's trimmed text. A missing path or an
 * index past the end gives null, as does getString on a list.
 */
package com.lanvofen.util.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.xml.sax.InputSource;

/** Reading a web server reply by the paths the callers use. */
public class XmlParserTest
{
	private static XmlNode parse(String xml) throws Exception
	{
		return XmlParser.parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void pathsReadAttributesChildListsAndText() throws Exception
	{
		XmlNode root = parse("<datasets><dataset id=\"7\"><name> Top </name></dataset>"
			+ "<dataset id=\"8\"><name>Low</name></dataset><note/></datasets>");
		// The two dataset children come back as one List.
		Object datasets = root.get("dataset");
		assertTrue(datasets instanceof List);
		assertEquals(2, ((List) datasets).size());
		XmlNode second = (XmlNode) ((List) datasets).get(1);
		assertEquals("8", second.get("id"));
		assertEquals("Low", second.get("name[0]._value"));
		assertEquals("Top", root.get("dataset[0].name[0]._value"));
		// The element list counts all three children, including the empty note.
		assertEquals(3, root.getElementList().size());
		assertNull(root.get("dataset[2]"));
		assertNull(root.get("missing"));
		assertNull(root.getString("dataset"));
	}

	@Test
	public void errorRepliesGiveTheirMessage() throws Exception
	{
		XmlNode root = parse("<errors><error><![CDATA[no such list]]></error></errors>");
		assertEquals("errors", root.getName());
		// CDATA content reads as plain text.
		assertEquals("no such list", root.get("error[0]._value"));
	}
}
