package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NamesAndXmlTest {
	@Test
	public void serviceNamesLeaveOutTheRootFolder() {
		assertEquals("maps/roads.MapServer", ServiceNameBuilder.buildFQServiceName("maps", "roads", "MapServer"));
		assertEquals("roads.MapServer", ServiceNameBuilder.buildFQServiceName("/", "roads", "MapServer"));
		assertEquals("roads.MapServer", ServiceNameBuilder.buildFQServiceName("", "roads", "MapServer"));
		assertEquals("roads", ServiceNameBuilder.buildClassicFQServiceName(null, "roads", null));
		assertEquals("maps/roads.GPServer", ServiceNameBuilder.buildClassicFQServiceName("maps", "roads", "GPServer"));
		assertEquals("maps/roads/GPServer", ServiceNameBuilder.getServiceLookupName("maps", "roads", "GPServer"));
	}

	private static final String CONFIG = "<Service><Props><A> 1 </A><B>two</B></Props>"
			+ "<Exts><Extension><Name>x</Name><Enabled>true</Enabled></Extension>"
			+ "<Extension><Name>y</Name><Enabled>false</Enabled></Extension></Exts></Service>";

	@Test
	public void queriesBuiltByTheBuilderRunOnAParsedDocument() throws Exception {
		Document doc = XMLUtil.openXMLDocument(StreamUtil.convertToStream(CONFIG));
		XPathQueryBuilder q = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT);
		q.addElement("Service");
		q.addElement("Props");
		Object props = XMLUtil.runXPathQuery(q.toXPath(), doc, XPathConstants.NODE);
		Map<String, String> map = XMLUtil.extractProperties((NodeList) props);
		assertEquals("{A=1, B=two}", map.toString());

		q = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
		q.addElement("Extension");
		q.openFilter();
		q.addFilter("Enabled", "=", "true");
		q.closeFilter();
		assertEquals("//Extension[Enabled='true']", q.toXPath());
		NodeList exts = (NodeList) XMLUtil.runXPathQuery(q.toXPath(), doc, XPathConstants.NODESET);
		assertEquals(1, exts.getLength());
		Node ext = exts.item(0);
		assertEquals("x", XMLUtil.getTextContentOfChildElement(ext, "Name", false));
		assertNull(XMLUtil.getTextContentOfChildElement(ext, "Capabilities", true));
		try {
			XMLUtil.getTextContentOfChildElement(ext, "Capabilities", false);
			fail("a required child is missing");
		} catch (Exception expected) {
		}
	}

	@Test
	public void documentsBuiltWithChildElementsReadBack() {
		try {
			Document doc = XMLUtil.createNewXMLDocument("Items");
			Element item = XMLUtil.createChildElement(doc.getDocumentElement(), "Item", null);
			XMLUtil.createChildElement(item, "Path", "/a");
			XMLUtil.createChildElement(doc.getDocumentElement(), "Other", "z");
			assertEquals(1, XMLUtil.getChildElements(doc.getDocumentElement(), "Item").size());
			assertEquals("/a", XMLUtil.extractProperties(item.getChildNodes()).get("Path"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void argsAndCauseChains() {
		try {
			Args.checkForNull("name", null);
			fail("null value passed");
		} catch (IllegalArgumentException expected) {
		}
		Args.checkForNull(new Object[] { "a", 1 });
		Exception e = new RuntimeException("outer", new IllegalStateException("connection reset by peer", new IOException()));
		assertTrue(ExceptionUtil.contains(e, IOException.class));
		assertTrue(ExceptionUtil.containsMessage(e, "reset"));
		assertTrue(!ExceptionUtil.contains(e, java.rmi.RemoteException.class));
		assertEquals("[a, b, c]", StringUtil.tokenize("a, b;c", ", ;").toString());
	}
}
