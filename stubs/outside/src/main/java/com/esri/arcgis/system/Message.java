/*
 * Stand-in for the native engine's message: it holds a name, a namespace and named parameters.
 * Reading and writing the engine's XML and binary message forms needs the engine, which is not here.
 */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.util.ArrayList;
import java.util.List;

public class Message implements IMessage, IPersistStream {
	private String name;
	private String namespaceURI;
	private final Parameters parameters = new Parameters();

	/**
	 * This stub throws here, while the engine's Message fills its name, namespace and parameters
	 * from the XML in the stream.
	 */
	public void readXML(IStream stream) throws AutomationException {
		throw new AutomationException(0, "message codec needs the native engine");
	}

	public void writeXML(IStream stream) throws AutomationException {
		throw new AutomationException(0, "message codec needs the native engine");
	}

	public void load(IStream stream) throws AutomationException {
		throw new AutomationException(0, "message codec needs the native engine");
	}

	public void save(IStream stream, int clearDirty) throws AutomationException {
		throw new AutomationException(0, "message codec needs the native engine");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public void setNamespaceURI(String uri) {
		this.namespaceURI = uri;
	}

	public IXMLSerializeData getParameters() {
		return parameters;
	}

	private static class Parameters implements IXMLSerializeData {
		private final List<String> names = new ArrayList<String>();
		private final List<Object> values = new ArrayList<Object>();

		public void addBoolean(String name, boolean value) {
			addObject(name, value);
		}

		public void addString(String name, String value) {
			addObject(name, value);
		}

		public void addObject(String name, Object value) {
			names.add(name);
			values.add(value);
		}

		public int find(String name) {
			return names.indexOf(name);
		}

		public String getString(int index) {
			return (String) values.get(index);
		}
	}
}
