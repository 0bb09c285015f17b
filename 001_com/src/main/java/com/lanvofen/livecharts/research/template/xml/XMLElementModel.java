/*
 * Wraps a DOM element so templates can read it. get resolves a key to an attribute, else to the
 * child elements with that tag name, wrapped in an XMLElementsArrayModel. The element itself reads
 * as its trimmed text. An instance without an element is empty, answers every key with null and
 * reads as an empty string, which is how an unloaded document appears.
 */
package com.lanvofen.livecharts.research.template.xml;

import com.lanvofen.logging.Logger;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateScalarModel;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One XML element as a template model. A key names an attribute first, then the child elements
 * with that tag name; the element itself renders as its text.
 */
public class XMLElementModel implements TemplateHashModel, TemplateScalarModel {
    private static final Logger logger = Logger.getLogger(XMLElementModel.class);

    /**
     * Null only when the no-argument constructor was used; every method checks for it.
     */
    protected Element element;
    /** When set, a key with neither attribute nor child element is logged. */
    protected boolean warnOnMissing = true;

    public XMLElementModel() {
    }

    public XMLElementModel(Element element) {
        this.element = element;
    }

    /**
     * Returns the attribute value as a scalar, else the child elements of that name as a list, else
     * null.
     */
    public TemplateModel get(String key) {
        if (element == null) {
            return null;
        }
        // An attribute wins over a child element of the same name: for <q
        // last="1"><last>2</last></q> the key last gives "1".
        if (element.hasAttribute(key)) {
            return new SimpleScalar(element.getAttribute(key));
        }
        List children = new ArrayList();
        // Only direct children are searched, and text, comment and other non-element nodes are
        // passed over.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && key.equals(((Element) n).getTagName())) {
                children.add(n);
            }
        }
        if (!children.isEmpty()) {
            return new XMLElementsArrayModel(children);
        }
        if (warnOnMissing) {
            logger.warn("No attribute or element '" + key + "' in <" + element.getTagName() + ">");
        }
        return null;
    }

    /**
     * The element's text content, trimmed.
     */
    public String getAsString() {
        // getTextContent joins the text of all descendants, so an element with child elements
        // reads as their combined text.
        return (element == null) ? "" : element.getTextContent().trim();
    }

    public boolean isEmpty() {
        return element == null;
    }
}
