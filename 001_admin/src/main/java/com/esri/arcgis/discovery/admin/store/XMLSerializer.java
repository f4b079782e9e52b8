/*
 * Converts a DOM element to a JSON object with toJSON, then parses that object's text with the
 * fromJSONString of Folder or Service, so both readers share one conversion. toJSON walks only
 * element children and recurses into any child that, as hasChildElements decides, has elements of
 * its own.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads folders and services from XML elements: each child element is one value, named as in the JSON form of the
 * folder or service; an element with child elements is an object.
 */
public class XMLSerializer {

	public static Folder xmlToFolder(Element element) {
		return Folder.fromJSONString(toJSON(element).toString());
	}

	public static Service xmlToService(Element element) {
		return Service.fromJSONString(toJSON(element).toString());
	}

	private static JSONObject toJSON(Element element) {
		JSONObject json = new JSONObject();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) node;
			if (hasChildElements(child)) {
				json.put(child.getTagName(), toJSON(child));
			} else {
				// Leaf values are always trimmed strings: <name> roads </name> gives "roads", and
				// <port>80</port> gives the string "80", not a number. Attributes, and text
				// standing beside child elements, are not read.
				json.put(child.getTagName(), child.getTextContent().trim());
			}
		}
		return json;
	}

	private static boolean hasChildElements(Element element) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}
