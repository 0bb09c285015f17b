/*
 * Turns BAML reply XML into Java beans and BAML operation errors into HTML text. readBeans picks
 * the parent's direct children of one name and builds a bean for each. readBean then maps each
 * leaf element of a child to a setter and converts its text with toValue. Reflection and
 * conversion failures are logged, and the affected value or bean is skipped, so callers get
 * partial results instead of exceptions.
 */
package com.lanvofen.jmafkit.baml.util;

import com.lanvofen.jmaf.baml.BamlErrorInfo;
import com.lanvofen.jmaf.baml.BamlOperationStatus;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BamlBeanUtils {
	
	private static final Logger logger = Logger.getLogger(BamlBeanUtils.class);

	/**
	 * Returns null when the status has no errors (a null or empty list). Otherwise it returns one
	 * HTML fragment with each error's toString in bold, followed by its exception info in a pre
	 * block when present.
	 */
	public static String formatErrors(BamlOperationStatus status) {
		if (status.getErrors() != null && status.getErrors().size() > 0) {
			List<BamlErrorInfo> errors = status.getErrors();
			StringBuilder errorText = new StringBuilder();
			for (BamlErrorInfo error : errors) {
				// The separator goes before every error except the first, so two errors yield
				// ...</b><br><br><b>....
				if (errorText.length() != 0) {
					errorText.append("<br>");
				}
				errorText.append("<b>").append(error).append("</b><br>");
				
				if (error.getExceptionInfo() != null) {
					errorText.append("<pre>")
						.append(error.getExceptionInfo())
						.append("</pre><br>");
				}
			}
			return errorText.toString();	
		}
		else {
			return null;
		}
	}

	/**
	 * Fills a reply bean from an element of a BAML reply: each child element without element
	 * children, e.g. &lt;quantity&gt;100&lt;/quantity&gt;, is passed to the bean's setter of that name
	 * (setQuantity). Numbers, flags, enum constant names and dates (yyyy-MM-dd or
	 * yyyy-MM-dd HH:mm:ss, BAML wall-clock time) are converted to the setter's type; unknown names
	 * are skipped.
	 */
	public static Object readBean(Element element, Object bean) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text nodes, comments and elements that have element children are skipped, so nested
			// structures never reach a setter.
			if (node.getNodeType() != Node.ELEMENT_NODE || hasChildElements(node)) {
				continue;
			}
			String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
			// Only the first letter is capitalized: quantity becomes setQuantity.
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			String text = node.getTextContent().trim();
			for (Method method : bean.getClass().getMethods()) {
				if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
					try {
						method.invoke(bean, new Object[] {toValue(text, method.getParameterTypes()[0])});
					} catch (Exception e) {
						logger.warn("Cannot set " + name + "=" + text, e);
					}
					// Stops at the first public one-argument method with the setter name, even if
					// invoking it failed, so overloads are never tried.
					break;
				}
			}
		}
		return bean;
	}

	/**
	 * Reads every child element of the parent with the given name into a new bean of the class.
	 */
	public static List readBeans(Element parent, String name, Class beanClass) {
		List beans = new ArrayList();
		for (Element child : childElements(parent, name)) {
			try {
				// The bean class needs a public no-argument constructor. A child whose bean cannot
				// be created is logged and left out of the list.
				beans.add(readBean(child, beanClass.newInstance()));
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		return beans;
	}

	public static List<Element> childElements(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& name.equals(node.getLocalName() != null ? node.getLocalName() : node.getNodeName())) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static boolean hasChildElements(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	private static Object toValue(String text, Class type) {
		if (type == String.class) {
			return text;
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(CommonUtils.toDouble(text, Double.NaN));
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == DateTime.class) {
			// Text longer than 10 characters, such as the 19-character yyyy-MM-dd HH:mm:ss form,
			// uses the timed pattern; anything shorter uses the date-only one.
			return CommonUtils.parseDateTime(text, new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd"), null);
		} else if (type.isEnum()) {
			return Enum.valueOf(type, text);
		}
		// Reached for any parameter type not listed above; readBean logs this and leaves the
		// property unset.
		throw new IllegalArgumentException("Unsupported type " + type.getName());
	}
}
