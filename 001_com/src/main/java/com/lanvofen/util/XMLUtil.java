package com.lanvofen.util;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil
{
  /**
   * External general and parameter entities and external DTD loading are switched off, so parsing
   * never fetches outside content. setFeature throws ParserConfigurationException when the parser
   * lacks one of these features.
   */
  private static DocumentBuilder createDocumentBuilder( boolean namespaceAware )
    throws ParserConfigurationException		
  {
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    documentBuilderFactory.setNamespaceAware( namespaceAware );
    // do not resolve external entities or DTDs
    documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
    documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    documentBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
    return documentBuilderFactory.newDocumentBuilder();	
  }
	
  private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
  {
    return createDocumentBuilder( true );
  }

  public static Document createDocument( boolean namespaceAware ) throws ParserConfigurationException
  {
    DocumentBuilder documentBuilder = createDocumentBuilder( true );
    return documentBuilder.newDocument();
  }

  /**
   * The builder is always namespace-aware, whatever the argument.
   */
  public static Document parseDocument( String xmlString, boolean namespaceAware )
    throws IOException, ParserConfigurationException, SAXException
  {
    DocumentBuilder documentBuilder = createDocumentBuilder( true );
    return documentBuilder.parse( new InputSource( new StringReader( xmlString )));  
  }

  public static Document parseDocumentStream( InputStream istream, boolean namespaceAware )
    throws IOException, ParserConfigurationException, SAXException
  {
    DocumentBuilder documentBuilder = createDocumentBuilder( true );
    return documentBuilder.parse( istream );  
  }

  public static Document parseDocumentSource( InputSource source )
    throws IOException, ParserConfigurationException, SAXException
  {
    DocumentBuilder documentBuilder = createDocumentBuilder( true );
    return documentBuilder.parse( source );
  }

  /**
   * Serializes the root element with an XML declaration and two-space indent.
   */
  public static String documentToString( Document doc, boolean htmlMode )
    throws TransformerException
  {
    Element rootElement = doc.getDocumentElement();

    boolean omitDeclaration = false;
    boolean indent = true;

    DOMSource source = new DOMSource( rootElement );

    StringWriter writer = new StringWriter();

    StreamResult result = new StreamResult( writer );

    TransformerFactory transFac = TransformerFactory.newInstance();

    // "indent-number" is a factory attribute known to the JDK's built-in transformer; a factory
    // that does not recognise it throws IllegalArgumentException.
    transFac.setAttribute( "indent-number", 2 );

    Transformer transformer = transFac.newTransformer();
    transformer.setOutputProperty( OutputKeys.INDENT, indent ? "yes" : "no" );
    transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );

    transformer.transform( source, result );

    return writer.getBuffer().toString();
  }

  /**
   * Tests whether a given node in a document matches a 
   * specific namespace URI and local part of the name.
   * Returns true if it matches.
   * 
   * @param node DOM Node to be checked of being a specific
   *   named XML element.
   * @param namespaceURI Namespace to check for
   * @param name Local name of the element
   */
  public static boolean isElementNamed( Node node, String namespaceURI, String name )
  {
    // namespaceURI must not be null. A node without a namespace never matches, because
    // equals(null) is false.
    if( namespaceURI.equals( node.getNamespaceURI()) && name.equals( node.getLocalName()))
      return true;
    else
      return false;
  }

  
  /**
   * Finds descendant elements of a given element with the given tag name,
   * falling back to a lookup by local name in any namespace.
   * Returns a list of these element nodes.
   * 
   * @param parentElement Parent document node of nodes to be found.
   * @param nodeName Required name of the element
   */
  public static ElementList findElements( Element parentElement, String nodeName ) {
  	// Plain tag lookup compares the qualified name, so "price" misses "ns:price". The local-name
  	// lookup in any namespace catches those elements, but only when the first lookup finds none.
  	NodeList nodeList = parentElement.getElementsByTagName(nodeName);
  	if (nodeList.getLength() == 0) nodeList=parentElement.getElementsByTagNameNS("*", nodeName);
  	return new ElementList(nodeList);
  }

  /**
   * Gets the trimmed value of the first text node of the first element
   * with the given name below the parent element, or null if there is none.
   * 
   * @param parentElement Parent document element whose text value is desired.
   * @param nodeName Name of the element holding the text
   */
  public static String getElementText( Element parentElement, String nodeName )
  {
    String elementText = null;
    NodeList nodeList = parentElement.getElementsByTagName(nodeName);
    if (nodeList.getLength() == 0) nodeList=parentElement.getElementsByTagNameNS("*", nodeName);
    // Only the first match in document order counts, at any depth below the parent.
    Element childElement = nodeList.getLength() > 0 ? (Element)nodeList.item(0) : null;
    if (childElement != null) {
	    NodeList childNodes = childElement.getChildNodes();
	    for( int iNode = 0; iNode < childNodes.getLength(); iNode++ ) {
	      Node node = childNodes.item( iNode );
	      // Only the first child of type TEXT_NODE is read, so CDATA sections are skipped. An
	      // element with no text child gives null.
	      if( node.getNodeType() == Node.TEXT_NODE ) {
	        elementText = node.getNodeValue();
	        if( elementText != null )
	          elementText = elementText.trim();
	        break;
	      }
	    }
    }
    return elementText;
  }

  /**
   * Returns NaN when the element is missing or its text cannot be converted.
   */
  public static double getElementDouble(Element parentElement, String nodeName)  {
  	String xmlValue = getElementText(parentElement, nodeName);
  	double value = Double.NaN;
  	try {
  		value = CommonUtils.toDouble(xmlValue, Double.NaN);
  	}
  	catch (Exception e) {  		
  		value = Double.NaN;
  	}
  	return value;
  }
  
  /**
   * Returns null when the text is empty. Otherwise it returns what parseDateTime gives with a null
   * default.
   */
  public static DateTime getElementDate(Element parentElement, String nodeName, DateFormat df) {
  	String xmlValue = getElementText(parentElement, nodeName);
  	DateTime date = null;
  	if(!CommonUtils.isEmpty((Object) xmlValue)) {
  		date = CommonUtils.parseDateTime(xmlValue, df, null);
  	}
  	return date;
  }
  
  public static DateTime getAttributeDate(Element element, String attributeName, DateFormat df)
  {
    // DOM returns an empty string for an absent attribute, so this case also yields null.
    String value = element.getAttribute(attributeName);    
    DateTime date = null;
  	if(!CommonUtils.isEmpty((Object) value)) {
  		date = CommonUtils.parseDateTime(value, df, null);
  	}
  	return date;
  }

  static {
    Logger.getLogger(XMLUtil.class);
    DateFormat dateFormats[] = { new SimpleDateFormat("MM/dd/yy hh:mm:ss a"), new SimpleDateFormat("MM/dd/yy HH:mm:ss"), new SimpleDateFormat("MM/dd/yy hh:mm a"), new SimpleDateFormat("MM/dd/yy HH:mm"), new SimpleDateFormat("MM/dd/yy") };
    DateFormat timeFormats[] = { new SimpleDateFormat("hh:mm a") };
		new SimpleDateFormat("MM/dd/yy");
  }
}
