/*
 * Builds typed envelopes through static factories that all go through build, which sets the type
 * and the payload. Every new message gets its own latch with a count of one and an active flag set
 * to true.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The envelope of every message between the app server and its actors. The caller keeps a reference to a request
 * message: an actor opens {@link #waitTimeoutLatch} when it picks the request up, and the caller clears
 * {@link #isMessageActive} when it stops waiting, so the message is never serialized.
 */
public class Message {

	public enum MessageType {
		SERVICE_REQUEST,
		SERVICE_SYNC_REQUEST,
		SERVICE_RESPONSE,
		MANAGEMENT_REQUEST,
		MANAGEMENT_RESPONSE,
		CATALOG_REQUEST,
		CATALOG_RESPONSE,
		EXCEPTION
	}

	public MessageType type;
	public Object messageData;
	/**
	 * A count of one means a single countDown by the handling actor releases the caller.
	 */
	public CountDownLatch waitTimeoutLatch = new CountDownLatch(1);
	public AtomicBoolean isMessageActive = new AtomicBoolean(true);

	/**
	 * The single place that sets type and payload. The latch and flag come from the field
	 * initializers, so each message, even a rebuilt one, gets fresh ones.
	 */
	private static Message build(MessageType type, Object messageData) {
		Message message = new Message();
		message.type = type;
		message.messageData = messageData;
		return message;
	}

	public static Message buildManagementRequest(String folderName, String serviceName, String serviceType,
			ManagementRequest.Resource resource, ManagementRequest.Event event) {
		return build(MessageType.MANAGEMENT_REQUEST, new ManagementRequest(folderName, serviceName, serviceType, resource, event));
	}

	public static Message buildManagementResponse(ManagementResponse.ResponseStatus status, Object response) {
		return build(MessageType.MANAGEMENT_RESPONSE, new ManagementResponse(status, response));
	}

	/**
	 * The type is a parameter so that one payload class serves both SERVICE_REQUEST and
	 * SERVICE_SYNC_REQUEST; responses work the same way.
	 */
	public static Message buildServiceRequest(String fqsn, Request request, MessageType type) {
		return build(type, new ServiceRequest(fqsn, request));
	}

	public static Message buildServiceResponse(Response response, MessageType type) {
		return build(type, new ServiceResponse(response));
	}

	public static Message buildExceptionMessage(Exception e) {
		// The exception itself becomes the payload.
		return build(MessageType.EXCEPTION, e);
	}
}
