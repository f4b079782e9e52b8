/*
 * Pairs an incoming request with a waiting response under a shared id and streams the request body
 * into that response. A caller first registers the response with writeToResponse, which also
 * creates a latch. A later readFromRequest stores the request and copies headers and body across.
 * The final cleanup removes all three entries and counts the latch down, releasing any thread
 * blocked in await.
 */
package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.security.util.Util;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StreamManager {
	public static final String RESPONSE_CONTENT_TYPE = "";
	public static final String RESPONSE_BUFFER_SIZE = "";
	public static final String RESPONSE_CHARACTER_ENCODING = "";
	/**
	 * The three maps share ids as keys and are concurrent because the two sides of a pair arrive
	 * on different threads.
	 */
	private Map<String, HttpServletRequest> requests = new ConcurrentHashMap<String, HttpServletRequest>();
	private Map<String, HttpServletResponse> responses = new ConcurrentHashMap<String, HttpServletResponse>();
	private Map<String, CountDownLatch> latches = new ConcurrentHashMap<String, CountDownLatch>();
	/**
	 * Decoded once at class load and used as header names, fallback values and message parts.
	 */
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] value = encoded[n].toCharArray();
			// each character is XORed with a repeating five-value key
			for (int i = 0; i < value.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 12;
					break;
				}
				value[i] = (char) (value[i] ^ key);
			}
			// Interning lets equal decoded strings share one instance.
			decoded[n] = new String(value).intern();
		}
		strings = decoded;
	}
	
	public boolean isStreamRequest(HttpServletRequest request) {
		return true; 
	}
	
	/**
	 * Returns the value of a parameter whose name is matched ignoring case.
	 */
	public String isStreamResponse(HttpServletRequest request) {
		return Util.getParamIgnoreCase(strings[9],request);
	}
		
	/**
	 * The request is stored before the check, so if no response exists it stays mapped until
	 * awaitIfMergeInProgress clears it.
	 */
	public void readFromRequest(String id,HttpServletRequest request) throws Exception {
		requests.put(id, request);
		if (!responses.containsKey(id)) {
			throw new Exception(strings[0] + id + strings[1]);
		}
		writeResponse(id);
	}
	
	public void writeToResponse(String id,HttpServletResponse response) {
		// The latch is stored before the response, so any thread that can see the response also
		// finds its latch.
		latches.put(id, new CountDownLatch(1));
		responses.put(id, response);
	}
	
	public void await(String id,long timeout,TimeUnit unit) throws InterruptedException {
		CountDownLatch latch = latches.get(id);
		// A missing latch means the pair was never registered or has already finished, so there is
		// nothing to wait for.
		if (latch == null) {
			return;
		}
		if (timeout <= 0) {
			latch.await();
		} else {
			// A timed wait that expires returns silently; the caller cannot tell a timeout from
			// completion.
			latch.await(timeout,unit);
		}
	}
	
	public boolean awaitIfMergeInProgress(String id,long timeout,TimeUnit unit) throws InterruptedException {
		if (requests.containsKey(id)) {
			if (responses.containsKey(id)) {
				await(id,timeout,unit); return true;
			}
		}
		// With either side missing, every entry for this id is dropped so stale halves do not
		// accumulate.
		requests.remove(id); responses.remove(id); latches.remove(id); return false;
	}
	
	private void writeResponse(String id) throws Exception {
		try {
			if (!requests.containsKey(id) || !responses.containsKey(id)) {
				return;
			}
			HttpServletRequest request = requests.get(id);
			HttpServletResponse response = responses.get(id);
			response.setHeader(strings[5],strings[3]);
			String contentType = request.getHeader(strings[6]);
			// Falls back to the request's own Content-Type when the header is absent.
			if (contentType == null) {
				contentType = request.getContentType();
			}
			response.setContentType(contentType);
			if (request.getHeader(strings[4]) != null) {
				// A non-numeric header throws NumberFormatException; the finally block still
				// cleans up.
				response.setBufferSize(Integer.parseInt(request.getHeader(strings[2])));
			}
			String characterEncoding = request.getHeader(strings[8]);
			if (characterEncoding == null) {
				characterEncoding = strings[7];
			}
			response.setCharacterEncoding(characterEncoding);
			StreamUtil.writeToStreamNoBuffer(request.getInputStream(),response.getOutputStream());
		} finally {
			// Cleanup runs even if copying fails, so a waiter is always released once both halves
			// were present.
			requests.remove(id); responses.remove(id); CountDownLatch latch = latches.remove(id); if (latch != null) latch.countDown();
		}
	}
}
