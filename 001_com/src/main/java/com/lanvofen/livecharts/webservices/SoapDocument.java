/*
 * Wraps a DOM document holding a SOAP envelope, either built empty with an optional Header and a
 * Body or parsed from a Document, string or stream and then checked. Parsing records the envelope,
 * header, body and the single element in the body. setInnerElement replaces that element, and
 * isFault tests whether it is a SOAP Fault. WebServices serializes requests through toString and
 * wraps each response in this class.
 */
package com.lanvofen.livecharts.webservices;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SoapDocument {
    private static final Logger logger = Logger.getLogger(SoapDocument.class);

    private Document document;

    private Element envelope;
    private Element header;
    private Element body;
    /**
     * The only element child of the body, or null when the body has none; the parsing constructor
     * and setInnerElement keep this in step with the DOM.
     */
    private Element innerElement;


    public SoapDocument() throws ParserConfigurationException {
        this(false);
    }

    public SoapDocument(boolean withHeader) throws ParserConfigurationException {
        this.document = XMLUtil.createDocument(true);
        envelope = document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:Envelope");
        document.appendChild(envelope);

        if (withHeader) {
            header = document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:Header");
            envelope.appendChild(header);
        }

        body = document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:Body");
        envelope.appendChild(body);
    }

    public SoapDocument(Document document) throws SoapException {
        this.document = document;
        envelope = document.getDocumentElement();

        // The root must be Envelope in the SOAP envelope namespace; otherwise the exception
        // carries the serialized document as its response text.
        if (!XMLUtil.isElementNamed(envelope, "http://schemas.xmlsoap.org/soap/envelope/", "Envelope"))
            throw new SoapException("Invalid soap document!", document);

        NodeList children = envelope.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node node;

            // Only element children in the envelope namespace count; if several are named Header
            // or Body, the last of each is kept, and other elements are ignored.
            if ((node = children.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                if ("http://schemas.xmlsoap.org/soap/envelope/".equals(node.getNamespaceURI())) {
                    if ("Header".equals(node.getLocalName()))
                        header = (Element) node;
                    if ("Body".equals(node.getLocalName()))
                        body = (Element) node;
                }
            }
        }

        // A missing Header is allowed and leaves getHeader returning null, but a missing Body is
        // rejected.
        if (body == null)
            throw new SoapException("Invalid soap document!", document);

        children = body.getChildNodes();

        // the body must hold at most one element
        for (int i = 0; i < children.getLength(); i++) {
            Node node;

            if ((node = children.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                // Text and comment nodes around the element are skipped; only a second element
                // child triggers the exception.
                if (innerElement != null)
                    throw new SoapException("Invalid soap document!", document);

                innerElement = (Element) node;
            }
        }
    }

    public SoapDocument(String soapDocument) throws SoapException, IOException,
            ParserConfigurationException, SAXException {
        this(XMLUtil.parseDocument(soapDocument, true));
    }

    public SoapDocument(InputStream soapDocument) throws SoapException, IOException,
            ParserConfigurationException, SAXException {
        this(XMLUtil.parseDocumentStream(soapDocument, true));
    }

    @Override
    public final String toString() {
        try {
            return XMLUtil.documentToString(document, true);
        } catch (Exception e) {
            logger.error("", e);
            // Serialization errors are logged and turned into a null result, so printing this
            // object never throws.
            return null;
        }
    }

    public void setInnerElement(Element element) {
        // An element from another document must be deep-copied into this one before it can be
        // appended; the copy, not the argument, becomes the inner element.
        if (element.getOwnerDocument() != document) {
            element = (Element) document.importNode(element, true);
        }

        // The previous inner element is removed so the body keeps a single element child.
        if (innerElement != null)
            body.removeChild(innerElement);

        body.appendChild(element);

        innerElement = element;
    }

    public void setInnerXML(String xml) throws IOException, ParserConfigurationException, SAXException {
        // Parses the text as a standalone document and installs its root element, which
        // setInnerElement then imports into this document.
        setInnerElement(XMLUtil.parseDocument(xml, true).getDocumentElement());
    }

    public Element getInnerElement() {
        return innerElement;
    }

    public Document getDomDocument() {
        return document;
    }

    public Element getHeader() {
        return header;
    }

    public Element getEnvelope() {
        return envelope;
    }

    public boolean isFault() {
        // False both when the body is empty and when its element is not Fault in the envelope
        // namespace.
        if (innerElement != null &&
                XMLUtil.isElementNamed(innerElement, "http://schemas.xmlsoap.org/soap/envelope/", "Fault"))
            return true;
        else
            return false;
    }
}
