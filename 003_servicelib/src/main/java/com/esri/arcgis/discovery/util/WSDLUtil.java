/*
 * Fills the catalog WSDL template with the caller's own endpoint: the template is parsed from the
 * schema folder, every address element that already has a location attribute gets the request URL
 * with its query removed, and the changed DOM is written back out as text.
 */
package com.esri.arcgis.discovery.util;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** WSDL documents made from the templates in the XML schema folder. */
public class WSDLUtil {
	public static final String CATALOG_WSDL = "catalog.wsdl";

	/**
	 * The catalog's WSDL: the template {@value #CATALOG_WSDL} of the schema folder (given with its trailing
	 * separator), with the location of every service address set to the request URL without its query.
	 */
	public static String getWSDLForServiceCatalog(String requestURL, String schemaDir) throws Exception {
		Document doc = XMLUtil.openXMLDocument(schemaDir + CATALOG_WSDL);
		String location = URLUtil.getUrlWithoutQueryParameters(requestURL);
		// "*" lists every element in document order, so addresses at any depth are reached.
		NodeList nodes = doc.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String name = e.getNodeName();
			// XMLUtil's builder is not namespace-aware, so names keep their prefix and
			// soap:address is matched by its ":address" suffix; an address without a location
			// attribute is left as it is.
			if ((name.equals("address") || name.endsWith(":address")) && e.hasAttribute("location")) {
				e.setAttribute("location", location);
			}
		}
		StringWriter out = new StringWriter();
		// A transformer made with no stylesheet copies the DOM unchanged into the writer.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
