/*
 * Wraps JAXP for the rest of the package: documents are parsed from a file path or stream or
 * created with a single root element, queried with XPath, and read or built one child element at a
 * time. Every method makes its own builder or XPath object, so nothing is shared between calls and
 * the class holds no state. Lookups by tag name compare the full node name, prefix included.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {
	/**
	 * A fresh factory per call has default settings, which are not namespace-aware; node names
	 * therefore come back with their prefix, e.g. "soap:address".
	 */
	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document openXMLDocument(String path) throws Exception {
		return newBuilder().parse(new File(path));
	}

	public static Document openXMLDocument(InputStream in) throws Exception {
		return newBuilder().parse(in);
	}

	public static Document createNewXMLDocument(String rootName) throws ParserConfigurationException {
		Document doc = newBuilder().newDocument();
		doc.appendChild(doc.createElement(rootName));
		return doc;
	}

	/** Runs the XPath on the node; the return type is one of the XPathConstants. */
	public static Object runXPathQuery(String xpath, Node context, QName returnType) throws XPathExpressionException {
		// The caller casts the result to the type returnType names, e.g. NodeList for
		// XPathConstants.NODESET.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, context, returnType);
	}

	/** The element nodes of the list as name to trimmed text. */
	public static Map<String, String> extractProperties(NodeList nodes) {
		// Order follows the list; when two elements share a name the later text replaces the
		// earlier, e.g. <A>1</A><A>2</A> gives A=2.
		Map<String, String> props = new LinkedHashMap<String, String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// getTextContent joins the text of all descendants, so an element with children
				// yields their texts run together.
				props.put(node.getNodeName(), node.getTextContent().trim());
			}
		}
		return props;
	}

	/** The direct child elements with the tag name. */
	public static List<Element> getChildElements(Element parent, String tagName) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only direct children are examined, not deeper descendants.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * The trimmed text of the first child element with the tag name. When there is none, an optional child gives null
	 * and a required one an exception.
	 */
	public static String getTextContentOfChildElement(Node parent, String tagName, boolean optional) throws Exception {
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) {
				// Later elements with the same name are ignored.
				return node.getTextContent().trim();
			}
		}
		if (optional) {
			return null;
		}
		throw new Exception("missing element " + tagName + " in " + parent.getNodeName());
	}

	/** Appends a new child element, with the text when it is not null. */
	public static Element createChildElement(Element parent, String tagName, String text) {
		// The child is made by the parent's own document, which appendChild requires.
		Element child = parent.getOwnerDocument().createElement(tagName);
		if (text != null) {
			child.setTextContent(text);
		}
		parent.appendChild(child);
		return child;
	}
}
