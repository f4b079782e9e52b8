/*
 * Unchecked failure type for plug-ins and observers; it wraps a cause, with or without a message.
 */
package com.esri.arcgis.discovery.nodeagent;

/**
 * Failure of a node-agent plug-in or observer. Unchecked: the plug-ins throw it from
 * methods that declare no checked exceptions.
 */
public class NodeAgentException extends RuntimeException {

	/**
	 * Fixed version id for the serialized form, which Throwable's Serializable requires.
	 */
	private static final long serialVersionUID = 1L;

	public NodeAgentException(Throwable cause) {
		super(cause);
	}

	public NodeAgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
