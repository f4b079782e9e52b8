/* Stand-in for the native engine's XML stream: it only holds the text. */
package com.esri.arcgis.system;

public class XMLStream implements IXMLStream, IStream {
	private String text = "";

	public void loadFromString(String text) {
		this.text = text;
	}

	public String saveToString() {
		return text;
	}
}
