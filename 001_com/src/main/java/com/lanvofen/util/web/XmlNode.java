/*
 * Holds one element as the parser fills it in through the package-private setters, then answers
 * path lookups one step at a time. get splits the path on dots and calls getStep on each node in
 * turn. A step that yields a String or a List ends the walk, because any further step needs an
 * XmlNode and returns null. Attributes keep their insertion order, which shows in toString.
 */
package com.lanvofen.util.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a parsed XML reply: its name, attributes, child elements and text. Values are read
 * by path: "id" is the attribute id or, without such an attribute, the list of child elements named
 * id; "name[0]" is the first child element named name; "_value" is the text; steps are joined by
 * dots, e.g. "name[0]._value".
 */
public class XmlNode
{
	private final String name;
	private final Map attributes = new LinkedHashMap();
	private final List elements = new ArrayList();
	private final StringBuilder text = new StringBuilder();

	XmlNode(String name)
	{
		this.name = name;
	}

	final void setAttribute(String attributeName, String value)
	{
		attributes.put(attributeName, value);
	}

	final void addElement(XmlNode child)
	{
		elements.add(child);
	}

	final void appendText(String s)
	{
		text.append(s);
	}

	public final String getName()
	{
		return name;
	}

	/** The attribute value, or null when the element has no such attribute. */
	public final String getAttribute(String attributeName)
	{
		return (String) attributes.get(attributeName);
	}

	/** The text directly inside the element, trimmed. */
	public final String getText()
	{
		return text.toString().trim();
	}

	/** All child elements in document order. */
	public final List getElementList()
	{
		// Returns the node's own list, so a caller's changes to it change this node.
		return elements;
	}

	/** The child elements with the given name in document order, or null when there is none. */
	public final List getChildren(String childName)
	{
		ArrayList children = new ArrayList();
		for (int i = 0; i < elements.size(); i++)
		{
			XmlNode child = (XmlNode) elements.get(i);
			if (child.name.equals(childName))
			{
				children.add(child);
			}
		}
		// A new list is built on every call; callers must check for null before iterating.
		return children.isEmpty() ? null : children;
	}

	/**
	 * The value at the path (see the class comment): a String for an attribute or "_value", an
	 * XmlNode for an indexed step, a List for a plain child name; null when a step finds nothing.
	 */
	public final Object get(String path)
	{
		Object current = this;
		// A path without dots is a single step. An empty path becomes one empty step, which
		// matches no attribute or child and gives null.
		String[] steps = path.split("\\.");
		for (int i = 0; i < steps.length; i++)
		{
			if (!(current instanceof XmlNode))
			{
				return null;
			}
			current = ((XmlNode) current).getStep(steps[i]);
		}
		return current;
	}

	/** The value at the path when it is text (an attribute or "_value"), else null. */
	public final String getString(String path)
	{
		Object value = get(path);
		return (value instanceof String) ? (String) value : null;
	}

	private Object getStep(String step)
	{
		if (step.equals("_value"))
		{
			return getText();
		}
		int bracket = step.indexOf('[');
		// bracket > 0 requires a name before the bracket, so "[0]" is looked up literally as an
		// attribute or child named "[0]".
		if (bracket > 0 && step.endsWith("]"))
		{
			List children = getChildren(step.substring(0, bracket));
			// A non-numeric index such as "name[x]" throws NumberFormatException out of get, and
			// an index out of range gives null. For example, "name[1]" with two name children
			// gives the second.
			int index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
			return (children != null && index >= 0 && index < children.size()) ? children.get(index) : null;
		}
		String attribute = getAttribute(step);
		// An attribute wins over children of the same name, so when attribute id is present, "id"
		// never returns the id children.
		return (attribute != null) ? attribute : getChildren(step);
	}

	@Override
	public String toString()
	{
		return "<" + name + " " + attributes + ">";
	}
}
