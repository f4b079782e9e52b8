/* Stand-in for the native engine's message interface (the engine is not here). */
package com.esri.arcgis.system;

import java.io.IOException;

public interface IMessage {
	void readXML(IStream stream) throws IOException;

	void writeXML(IStream stream) throws IOException;

	String getName() throws IOException;

	void setName(String name) throws IOException;

	String getNamespaceURI() throws IOException;

	void setNamespaceURI(String uri) throws IOException;

	IXMLSerializeData getParameters() throws IOException;
}
