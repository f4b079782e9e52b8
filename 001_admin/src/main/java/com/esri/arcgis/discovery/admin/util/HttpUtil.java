/*
 * Sends HTTP requests to admin endpoints through Apache HttpClient and turns the replies into JSON
 * objects, buffered byte streams or download records. Each request method builds a fresh client
 * with getNewHttpClient, adds basic credentials when both username and password are given, sets a
 * timeout parameter and default headers valued AdminTokenUtil.ADMIN_REFERER, executes, and shuts
 * the client's connection manager down in finally, so no client or connection outlives a call.
 * IOExceptions are rethrown with a message built by handleConnectionIOException or, for the JSON
 * GET, from the host alone. Parameter names, header names, charset names and URL fragments all
 * come from lookupStrings, which the static initializer fills once when the class loads.
 * assertResponseSuccess checks parsed replies for error markers, and the URL helpers rewrite admin
 * URLs by plain string replacement.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {
	
	/**
	 * Five seconds in milliseconds (5 * 1000 = 5000). Every request method passes it as an Integer
	 * under a parameter name taken from the string table.
	 */
	public static final int CONNECTION_TIMEOUT = 5 * 1000;
	
	/**
	 * Result of getDownloadFileResponseFromURL. That method sets fileLength, filename, instream
	 * and data from one byte array, so a caller can read the stream or use the array and get the
	 * same bytes either way.
	 */
	public static class DownloadFileResponse {
		/**
		 * Byte count of the downloaded body, taken from the array length after the whole body has
		 * been read.
		 */
		int fileLength;
		String filename;
		InputStream instream;
		byte[] data;
		public byte[] getData() {
			return data;
		}
		public void setData(byte[] data) {
			this.data = data;
		}
		public DownloadFileResponse() {}
		/**
		 * This form leaves data null. getDownloadFileResponseFromURL uses the no-argument
		 * constructor with setters instead, so all four fields get set there.
		 */
		public DownloadFileResponse(int fileLength, String filename, InputStream instream) {
			super();
			this.fileLength = fileLength;
			this.filename = filename;
			this.instream = instream;
		}
		public int getFileLength() {
			return fileLength;
		}
		public void setFileLength(int fileLength) {
			this.fileLength = fileLength;
		}
		public String getFilename() {
			return filename;
		}
		public void setFilename(String filename) {
			this.filename = filename;
		}
		public InputStream getInstream() {
			return instream;
		}
		public void setInstream(InputStream instream) {
			this.instream = instream;
		}
	}
	
	/**
	 * Sends a multipart POST. Each filesToPost entry becomes a file part named by its key and read
	 * from the path in its value, and each props entry becomes a text part. The reply body is
	 * parsed into a JSONObject.
	 */
	public static JSONObject postFilesToURL(String url, Map<String,String> filesToPost, Map<String,String> props, String username, String password) throws Exception {
		DefaultHttpClient client = null;
		try {
			// A null props map is replaced with a new one so the default entry can be added. A map
			// passed in by the caller is changed in place and still holds that entry after the
			// call.
			if (props == null) props = new HashMap<String, String>();
			// The default entry goes in only when the key is absent, so a value the caller put
			// under the same key is kept and sent.
			if (!props.containsKey("")) props.put("", lookupStrings[62]);
			// Created inside the try, so a MalformedURLException from parsing the URL, which is an
			// IOException, is rewrapped by the catch below like any connection failure.
			client = getNewHttpClient(url);
			// If credentials were passed in, set them
			if (username != null && password != null) {
				// AuthScope.ANY offers these credentials to any host, port and realm that
				// challenges this client. If either username or password is null, no credentials
				// are set at all.
				client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}
			HttpPost post = new HttpPost(url);
			post.getParams().setParameter(lookupStrings[61], new Integer(CONNECTION_TIMEOUT));
			MultipartEntity entity = new MultipartEntity();
			if (filesToPost != null) {
				Set<String> keys = filesToPost.keySet();
				for (String key : keys) {
					String valueToPost = filesToPost.get(key);
					entity.addPart(key, new FileBody(new File(valueToPost)));
				}
			}
			// props can't be null here because it was replaced above, so this check always passes.
			if (props != null) {
				Set<String> keys = props.keySet();
				for (String key : keys) {
					String valueToPost = props.get(key);
					entity.addPart(key, new StringBody(valueToPost));
				}
			}
			// HttpPost supports only one entity, so the file parts and text parts all have to be
			// in this single multipart entity.
			post.setEntity(entity);
			post.setHeader(lookupStrings[60], AdminTokenUtil.ADMIN_REFERER);
			post.setHeader(lookupStrings[63], AdminTokenUtil.ADMIN_REFERER);
			BasicResponseHandler handler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string for status codes below 300 and
			// throws HttpResponseException, an IOException, for 300 and above. That lands in the
			// catch below and is rewrapped.
			String response = client.execute(post, handler);
			if (response == null) throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
			return new JSONObject(response);
		} catch (IOException e) {
			throw handleConnectionIOException(url, e);
		} finally {
			// The client was built for this one call, so its connection manager is shut down
			// whether the call returned or threw. Without this, every call would leave its
			// connections open.
			if (client != null) client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Works like postFilesToURL, but the binary parts come from caller-supplied InputStreams. When
	 * additionalHeaders is non-null, it replaces the two default headers entirely.
	 */
	public static JSONObject postInputStreamToURL(String url, Map<String,InputStream> inStreamToPost, Map<String,String> props, Map<String, String> additionalHeaders, String username, String password) throws Exception {
		DefaultHttpClient client = null;
		try {
			if (props == null) props = new HashMap<String, String>();
			// Same in-place default as in postFilesToURL: it is added only when the key is
			// missing, and the caller's map keeps it afterwards.
			if (!props.containsKey("")) props.put("", lookupStrings[51]);
			client = getNewHttpClient(url);
			// If credentials were passed in, set them
			if (username != null && password != null) {
				client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}
			HttpPost post = new HttpPost(url);
			post.getParams().setParameter(lookupStrings[52], new Integer(CONNECTION_TIMEOUT));
			MultipartEntity entity = new MultipartEntity();
			if (inStreamToPost != null) {
				Set<String> keys = inStreamToPost.keySet();
				for (String key : keys) {
					InputStream valueToPost = inStreamToPost.get(key);
					// The key is used both as the part name and as the filename reported for the
					// stream body.
					InputStreamBody body = new InputStreamBody(valueToPost, key);
					entity.addPart(key, body);
				}
			}
			if (props != null) {
				Set<String> keys = props.keySet();
				for (String key : keys) {
					String valueToPost = props.get(key);
					entity.addPart(key, new StringBody(valueToPost));
				}
			}
			// Name/value pairs built from the properties; they are not sent with the request
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			if (props != null) {
				Set<String> keys = props.keySet();
				for (String key : keys) {
					NameValuePair pair = new BasicNameValuePair(key, props.get(key));
					nameValuePairs.add(pair);
				}
			}
			post.setEntity(entity);
			// Unlike postToURL, supplying any header map here turns both defaults off, even when
			// the map is empty. For example, an empty map sends neither default header.
			if (additionalHeaders== null) {
				post.setHeader(lookupStrings[53], AdminTokenUtil.ADMIN_REFERER);
				post.setHeader(lookupStrings[50], AdminTokenUtil.ADMIN_REFERER);
			} else {
				Set<String> headerKeys = additionalHeaders.keySet();
				for (String key : headerKeys) {
					post.setHeader(key, additionalHeaders.get(key));
				}
			}
			// Response handling matches postFilesToURL: a status of 300 or above throws inside
			// execute, and the IOException becomes a rewrapped message.
			String response = client.execute(post, new BasicResponseHandler());
			if (response == null) throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
			return new JSONObject(response);
		} catch (IOException e) {
			throw handleConnectionIOException(url, e);
		} finally {
			if (client != null) client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Passes null headers, so the two default headers are set.
	 */
	public static JSONObject postInputStreamToURL(String url, Map<String,InputStream> inStreamToPost, Map<String,String> props, String username, String password) throws Exception {
		return postInputStreamToURL(url, inStreamToPost, props, null, username, password);
	}
	
	/**
	 * Sends props as a URL-encoded form through postToURL with credentials. It first adds the
	 * default entry and, for an asynchronous job, the job id.
	 */
	public static JSONObject postPropsToURL(String url, Map<String,String> props, String username, String password) throws Exception {
		if (props == null) props = new HashMap<String, String>();
		if (!props.containsKey("")) props.put("", lookupStrings[59]);
		// The job id is put unconditionally, so it overwrites any caller value under that key. The
		// default entry above, by contrast, never overwrites.
		if (AsyncJobsManager.isJobAsync()) {
			props.put(lookupStrings[58], AsyncJobsManager.getAsyncJobId());
		}
		// Pair order follows the map's iteration order. For a HashMap, including the one created
		// above, that order is not fixed.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (props != null) {
			Set<String> keys = props.keySet();
			for (String key : keys) {
				NameValuePair pair = new BasicNameValuePair(key, props.get(key));
				nameValuePairs.add(pair);
			}
		}
		return postToURL(url, nameValuePairs, null, username, password);
	}
	
	/**
	 * Each value in a key's list becomes its own pair under that key, so a key with ["a","b"] is
	 * sent twice. A null list is skipped and an empty list adds nothing.
	 */
	public static JSONObject postMultValPropsToURL(String url, Map<String, List<String>> multValProps, String username, String password) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (multValProps != null) {
			Set<String> keys = multValProps.keySet();
			for (String key : keys) {
				List<String> values = multValProps.get(key);
				if (values != null) {
					for (String currentVal : values) {
						NameValuePair pair = new BasicNameValuePair(key, currentVal);
						nameValuePairs.add(pair);
					}
				}
			}
		}
		// This pair is always appended last, with no check for an existing key. If the caller's
		// map has the same key, both pairs are sent.
		NameValuePair pair = new BasicNameValuePair("", lookupStrings[35]);
		nameValuePairs.add(pair);
		return postToURL(url, nameValuePairs, null, username, password);
	}
	
	/**
	 * The common URL-encoded form POST used by both postPropsToURL overloads and by
	 * postMultValPropsToURL. Caller headers are applied first, then the defaults unless one of two
	 * header names was supplied.
	 */
	public static JSONObject postToURL(String url, List<NameValuePair> props, Map<String,String> additionalHeaders, String username, String password) throws Exception {
		DefaultHttpClient client = null;
		try {
			client = getNewHttpClient(url);
			// If credentials were passed in, set them
			if (username != null && password != null) {
				client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}
			HttpPost post = new HttpPost(url);
			post.getParams().setParameter(lookupStrings[72], new Integer(CONNECTION_TIMEOUT));
			// The pairs are encoded with the charset named in the table. Pairs with the same name
			// stay separate in the body.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(props, lookupStrings[76]);
			post.setEntity(entity);     
			// setHeader replaces any earlier header with the same name, so each key in the map
			// ends up as exactly one header.
			if (additionalHeaders != null) {
				Set<String> keys = additionalHeaders.keySet();
				for (String key : keys) {
					post.setHeader(key, additionalHeaders.get(key));
				}
			}
			// Set the default headers unless the caller supplied either of them
			if (additionalHeaders == null || (!additionalHeaders.containsKey(lookupStrings[71]) && !additionalHeaders.containsKey(lookupStrings[73]))) {
				// These calls run after the caller's headers, so they replace any caller header
				// that has the same name as a default.
				post.setHeader(lookupStrings[74], AdminTokenUtil.ADMIN_REFERER);
				post.setHeader(lookupStrings[75], AdminTokenUtil.ADMIN_REFERER);
			}
			BasicResponseHandler handler = new BasicResponseHandler();
			String response = client.execute(post, handler);
			if (response == null) throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
			return new JSONObject(response);
		} catch (IOException e) {
			throw handleConnectionIOException(url, e);
		} finally {
			if (client != null) client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Sends an unauthenticated GET with only the caller's headers and no defaults. It reads the
	 * whole body and decodes it with the platform default charset before parsing it as JSON.
	 */
	public static JSONObject getFromURL(String url, List<NameValuePair> props, Map<String, String> additionalHeaders) throws Exception {
		DefaultHttpClient client = null;
		InputStream instream = null;
		try {
			client = getNewHttpClient(url);
			HttpGet get = new HttpGet(url);
			get.getParams().setParameter(lookupStrings[29], new Integer(CONNECTION_TIMEOUT));
			if (additionalHeaders != null) {
				Set<String> keys = additionalHeaders.keySet();
				for (String key : keys) {
					get.setHeader(key, additionalHeaders.get(key));
				}
			}
			// The props are not sent with this request
			HttpResponse response = client.execute(get);
			instream = response.getEntity().getContent();
			byte[] bytes = StreamUtil.readBytesFromStream(instream);
			return new JSONObject(new String(bytes));
		} catch (IOException e) {
			// Unlike the other methods, this message names only the host and drops the original
			// exception text. getHost returns null when the URL can't be parsed, and that null
			// goes into the message.
			String host = getHost(url);
			throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
		} finally {
			// If the request failed before a response, instream is still null. The
			// NullPointerException from close is absorbed by the empty catch, so the client
			// shutdown below still runs.
			try {
				instream.close();
			} catch (Exception ex) {}
			if (client != null) client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Passes null headers, so the default headers are set.
	 */
	public static InputStream getFromURL(String url, Map<String,String> props, String username, String password) throws Exception {
		return getFromURL(url, props, username, password, null);
	}
	
	/**
	 * Same as the credentialed overload, but with no credentials and with the caller's headers
	 * passed through to postToURL.
	 */
	public static JSONObject postPropsToURL(String url, Map<String,String> props, Map<String, String> headers) throws Exception {
		if (props == null) props = new HashMap<String, String>();
		if (!props.containsKey("")) props.put("", lookupStrings[1]);
		// The job id overwrites any caller value under that key. The default entry never does.
		if (AsyncJobsManager.isJobAsync()) props.put(lookupStrings[0], AsyncJobsManager.getAsyncJobId());
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (props != null) {
			Set<String> keys = props.keySet();
			for (String key : keys) {
				NameValuePair pair = new BasicNameValuePair(key, props.get(key));
				nameValuePairs.add(pair);
			}
		}
		return postToURL(url, nameValuePairs, headers, null, null);
	}
	
	/**
	 * Sends a GET with props encoded into the query string and returns the whole body buffered in
	 * memory. The ByteArrayInputStream stays readable after the client is shut down in finally.
	 */
	public static InputStream getFromURL(String url, Map<String,String> props, String username, String password, Map<String, String> additionalHeaders) throws Exception {
		DefaultHttpClient client = null;
		InputStream instream = null;
		try {
			if (props == null) props = new HashMap<String, String>();
			if (!props.containsKey("")) props.put("", lookupStrings[3]);
			String urlProps = "";
			if (props != null) {
				Set<String> keys = props.keySet();
				for (String key : keys) {
					// Key and value are each URL-encoded with a charset name from the table before
					// they are joined. This keeps reserved characters in values from splitting the
					// query.
					String urlPropName = URLEncoder.encode(key, lookupStrings[8]);
					String urlPropValue = URLEncoder.encode(props.get(key), lookupStrings[2]);
					urlProps += urlPropName + "" + urlPropValue + "";
				}
			}
			// The URL is rebuilt before the client is created, so the client and the GET use the
			// full query URL. handleConnectionIOException later strips the query from error
			// messages.
			url = url + "" + urlProps;
			client = getNewHttpClient(url);
			// If credentials were passed in, set them
			if (username != null && password != null) {
				client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}
			HttpGet get = new HttpGet(url);
			get.getParams().setParameter(lookupStrings[5], new Integer(CONNECTION_TIMEOUT));
			if (additionalHeaders != null) {
				Set<String> keys = additionalHeaders.keySet();
				for (String key : keys) {
					get.setHeader(key, additionalHeaders.get(key));
				}
			}
			// Set the default headers unless the caller supplied either of them
			if ((additionalHeaders == null) || (!additionalHeaders.containsKey(lookupStrings[7]) && !additionalHeaders.containsKey(lookupStrings[6])) ) {
				// These run after the caller's headers and replace any same-named caller header.
				get.setHeader(lookupStrings[9], AdminTokenUtil.ADMIN_REFERER);
				get.setHeader(lookupStrings[4], AdminTokenUtil.ADMIN_REFERER);
			}
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			instream = entity.getContent();
			// Reading the whole body here, before the finally block closes the stream and shuts
			// down the client, is what lets the returned stream work afterwards.
			byte[] bytes = StreamUtil.readBytesFromStream(instream);
			return new ByteArrayInputStream(bytes);
		} catch (IOException e) {
			throw handleConnectionIOException(url, e);
		} finally {
			try {
				instream.close();
			} catch (Exception ex) {}
			if (client != null) client.getConnectionManager().shutdown();
		} 
	}
	
	/**
	 * Sends a GET with props in the query string and always sets the default headers. It returns
	 * the body along with a filename taken from a response header. Unlike getFromURL, it adds no
	 * default entry to props.
	 */
	public static DownloadFileResponse getDownloadFileResponseFromURL(String url, Map<String,String> props, String username, String password) throws Exception {
		DefaultHttpClient client = null;
		InputStream instream = null;
		try {
			// Replaced only so the loop below can run. Nothing is added to the new map.
			if (props == null) props = new HashMap<String, String>();
			String urlProps = "";
			if (props != null) {
				Set<String> keys = props.keySet();
				for (String key : keys) {
					String urlPropName = URLEncoder.encode(key, lookupStrings[64]);
					String urlPropValue = URLEncoder.encode(props.get(key), lookupStrings[68]);
					urlProps += urlPropName + "" + urlPropValue + "";
				}
			}
			url = url + "" + urlProps;
			client = getNewHttpClient(url);
			// If credentials were passed in, set them
			if (username != null && password != null) {
				client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}
			HttpGet get = new HttpGet(url);
			get.getParams().setParameter(lookupStrings[69], new Integer(CONNECTION_TIMEOUT));
			get.setHeader(lookupStrings[67], AdminTokenUtil.ADMIN_REFERER);
			get.setHeader(lookupStrings[66], AdminTokenUtil.ADMIN_REFERER);
			HttpResponse response = client.execute(get);
			DownloadFileResponse dlfResponse = new DownloadFileResponse();
			HttpEntity entity = response.getEntity();
			// Get the name of the download file
			Header[] hs = response.getAllHeaders();
			String filename = "";
			for (int i=0; i < hs.length; i++) {
				Header h = hs[i];
				// Only the first header whose name matches, ignoring case, is examined. The break
				// below stops the search even when no filename is found in that header.
				if (h.getName().equalsIgnoreCase(lookupStrings[70])) {
					String val = h.getValue();
					if (val == null) break;
					int idx = val.indexOf(lookupStrings[65]);
					// idx > 0 rejects a marker at position 0 and a marker that is absent (-1), so
					// filename keeps its initial value. Otherwise the offset is a fixed 10 from
					// where the marker starts, and the last character is dropped. For example, a
					// marker at index 12 in a 40-character value gives substring(22, 39).
					if (idx > 0) {
						filename = val.substring(idx + 10, val.length() - 1);
					}
					break;
				}
			}
			dlfResponse.setFilename(filename);
			instream = entity.getContent();
			// IOUtils.toByteArray reads to end of stream, so the whole download is held in memory.
			byte[] entBytes = IOUtils.toByteArray(instream);
			dlfResponse.setFileLength(entBytes.length);
			// ByteArrayInputStream wraps the array without copying it, so the stream and data
			// share one array. Changing data changes what the stream yields.
			dlfResponse.setInstream(new ByteArrayInputStream(entBytes));
			dlfResponse.setData(entBytes);
			return dlfResponse;	
		} catch (IOException e) {
			throw handleConnectionIOException(url, e);
		} finally {
			try {
				instream.close();
			} catch (Exception ex) {}
			if (client != null) client.getConnectionManager().shutdown();
		} 
	}
	
	/**
	 * Builds the exception and returns it, and callers throw it. The message uses the URL without
	 * its query parameters, then a separator from the table, then the original message. The
	 * original exception is not attached as the cause, so only its text survives.
	 */
	protected static IOException handleConnectionIOException(String url, IOException e) {
		return new IOException(AgsadminLogCode.AGS_COMPONENT_CONNECTION_ERROR.params(URLUtil.getUrlWithoutQueryParameters(url)).message() + lookupStrings[57] + e.getMessage());
	}
	
	/**
	 * Throws when a parsed reply carries an error marker. There are three checks: two exclusive
	 * ones (if / else if) that each build a message from an optional array, then an independent
	 * check that throws an HttpException carrying a numeric code. A reply with none of the keys
	 * passes silently.
	 */
	public static void assertResponseSuccess(JSONObject resp, String url) throws Exception {
		if (resp.has(HttpUtil.lookupStrings[48])) {
			// getString and equalsIgnoreCase run only when the key tested by has is present, so a
			// reply without it never reaches this comparison.
			if (resp.getString(HttpUtil.lookupStrings[44]).equalsIgnoreCase(HttpUtil.lookupStrings[46])) {
				StringBuilder b = new StringBuilder();
				b.append(HttpUtil.lookupStrings[47]);
				JSONArray array = resp.optJSONArray(HttpUtil.lookupStrings[40]);
				if (array != null) {
					// When the array exists it replaces the default text entirely. Elements are
					// appended with no separator, so ["a","b"] gives "ab", and an empty array
					// gives an empty message part.
					b = new StringBuilder();
					for (int i=0; i < array.length(); i++) {
						b.append(array.get(i));
					}
				}
				throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, b).message());
			}
		} else if (resp.has(HttpUtil.lookupStrings[43])) {
			if (!resp.getBoolean(HttpUtil.lookupStrings[42])) {
				StringBuilder b = new StringBuilder();
				b.append(HttpUtil.lookupStrings[49]);
				JSONArray array = resp.optJSONArray(HttpUtil.lookupStrings[39]);
				if (array != null) {
					// Same rule as the first branch: array elements are joined with no separator
					// and replace the default text.
					b = new StringBuilder();
					for (int i=0; i < array.length(); i++) {
						b.append(array.get(i));
					}
				}
				throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, b).message());
			}
		}
		// Reached only when neither earlier branch threw. The nested object supplies the code and
		// message passed to HttpException.
		if (resp.has(HttpUtil.lookupStrings[37])) {
			JSONObject innerObject = resp.getJSONObject(HttpUtil.lookupStrings[38]);
			int code = innerObject.optInt(HttpUtil.lookupStrings[45]);
			String msg = innerObject.optString(HttpUtil.lookupStrings[41], null);
			// A missing or null message falls back to the default from the table, so the exception
			// always has message text.
			if (msg == null) msg = HttpUtil.lookupStrings[36];
			throw new HttpException(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, msg).message(), code);
		}
	}
	
	/**
	 * Reports whether something answers at url. It returns false for null or any exception, and
	 * true for any HTTP response whatever its status. For one protocol named in the table it uses
	 * a plain URLConnection instead of a client.
	 */
	public static boolean isURLAlive(String url) {
		if (url == null) return false;
		HttpGet httpget = null;
		DefaultHttpClient client = null;
		try {
			URL u = new URL(url);
			if (u.getProtocol().toLowerCase().equals(lookupStrings[15])) {
				u.openConnection().connect();
				return true;
			}
			httpget = new HttpGet(url);
			client = getNewHttpClient(url);
	    	
	    	// A 404 or 500 reply still returns true here, because execute without a handler does
	    	// not check the status.
	    	HttpResponse httpresponse = client.execute(httpget);
	        HttpEntity httpentity = httpresponse.getEntity();
	        return true;
		} catch (Exception e) {
			// On failure the GET is aborted, which releases its connection before the client is
			// shut down in finally.
			if (httpget != null) httpget.abort();
			return false;
		} finally {
			if (client != null) client.getConnectionManager().shutdown();
		} 
	}
	
	/**
	 * Returns null both for a null URL and for one that java.net.URL can't parse, so callers can't
	 * tell the two apart.
	 */
	public static String getHost(String url) {
		if (url == null) return null;
		try {
			URL u = new URL(url);
			return u.getHost();
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Returns the URL unchanged if it already starts with the table prefix. Otherwise it applies
	 * two replacements in sequence; String.replace changes every occurrence, not just the first,
	 * and the second works on the result of the first.
	 */
	public static String getHttpsAdminUrl(String httpAdminUrl) {
		if (httpAdminUrl == null) return null;
		if (httpAdminUrl.startsWith(lookupStrings[10])) return httpAdminUrl;
		return httpAdminUrl.replace(lookupStrings[12], lookupStrings[14]).replace(lookupStrings[11], lookupStrings[13]);
	}
	
	/**
	 * Mirrors getHttpsAdminUrl with its own table entries: a URL with the prefix passes through,
	 * and anything else gets two replace-all steps.
	 */
	public static String getHttpAdminUrl(String httpsAdminUrl) {
		if (httpsAdminUrl == null) return null;
		if (httpsAdminUrl.startsWith(lookupStrings[33])) return httpsAdminUrl;
		return httpsAdminUrl.replace(lookupStrings[32], lookupStrings[30]).replace(lookupStrings[31], lookupStrings[34]);
	}
	
	/**
	 * Chooses one of two rewrites by checking both a prefix and a contained fragment. A URL
	 * matching neither pair is returned unchanged. Each rewrite is two replace-all steps, the
	 * second applied to the output of the first.
	 */
	public static String getAdminUrlComplement(String httpAdminUrl) {
		if (httpAdminUrl == null) return null;
		String complement = null;
		if (httpAdminUrl.startsWith(lookupStrings[23]) && httpAdminUrl.contains(lookupStrings[17])) {
			complement = httpAdminUrl.replace(lookupStrings[24], lookupStrings[28]).replace(lookupStrings[22], lookupStrings[26]);
		} else if (httpAdminUrl.startsWith(lookupStrings[20]) && httpAdminUrl.contains(lookupStrings[21])) {
			complement = httpAdminUrl.replace(lookupStrings[27], lookupStrings[25]).replace(lookupStrings[18], lookupStrings[19]);
		} else {
			complement = httpAdminUrl;
		} 
		return complement;
	}
	
	/**
	 * Builds the client each request method uses. For one protocol named in the table it returns a
	 * default client. Otherwise it returns a client whose only registered scheme is backed by a
	 * TLS socket factory on the URL's port.
	 */
	public static DefaultHttpClient getNewHttpClient(String url) throws Exception {
		// Args.checkForNull runs before URL parsing, so a null url is rejected there instead of
		// inside new URL.
		Args.checkForNull(new Object[]{url});
		URL u = new URL(url);
		if (u.getProtocol().equalsIgnoreCase(lookupStrings[54])) return new DefaultHttpClient();
		SSLContext ctx = SSLContext.getInstance(lookupStrings[55]);
	 
		// With null key managers and null trust managers, SSLContext.init uses the JSSE defaults:
		// the default keystore and the default trust store.
		ctx.init(null, null, new SecureRandom());
		SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		// getPort returns -1 when the URL names no port, and then the protocol's default port is
		// used. The scheme is registered on that single port.
		int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort(); 
		Scheme scheme = new Scheme(lookupStrings[56], port, ssf);
		SchemeRegistry sr = new SchemeRegistry();
		sr.register(scheme);
		// The connection manager knows only this one scheme, so the client can't open connections
		// for any other scheme name.
		ThreadSafeClientConnManager tscm = new ThreadSafeClientConnManager(sr);
		return new DefaultHttpClient(tscm);
	}
	
  /**
   * Set to null by the static initializer once the string table is complete.
   */
  private static TrustManager[] trustManagers;
  
  /**
   * Copies the request parameters into a map, keeping only the first value of each name as
   * HttpServletRequest.getParameter does. It then puts a fixed entry that overwrites a request
   * parameter with the same key.
   */
  public static Map<String, String> getParameterMapFromRequest(HttpServletRequest req) {
    Enumeration<String> paramNames = req.getParameterNames();
    Map<String,String> paramsMap = new HashMap<String, String>();
    while (paramNames.hasMoreElements()) {
      String paramName = paramNames.nextElement();
      String paramValue = req.getParameter(paramName);
      paramsMap.put(paramName, paramValue);
    }
    paramsMap.put("", HttpUtil.lookupStrings[16]);
    return paramsMap;
  }

  /**
   * Holds the 77 decoded entries, indices 0 to 76. It is assigned only at the end of the static
   * initializer, after every slot is filled.
   */
  private static final String[] lookupStrings;

  // Decodes the string table: each entry is XORed with a five-value repeating key
  static {
    // Each pass of the outer loop decodes one string and stores it. Tracing the switch, the slots
    // are filled once each in the order 0, 1, 2 and so on up to 76.
    String[] strings = new String[77];
    int index = 0;
    String encoded = "";
    // -1 matches no case label, so the first pass goes to default, which fills slot 0.
    int state = -1;

    outer:
    while (true) {
      // The pass's state is captured before decoding, so the switch below acts on the state this
      // string was loaded with.
      int current = state;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int phase;
      // Decoding alternates: phase 0 transforms one character and advances pos, then phase 1
      // checks whether all characters are done. A zero-length string is stored at once. A string
      // of length 3 takes three phase-0 steps.
      if (length == 1)
        phase = 0;
      else
        phase = 1;
      while (true) {
        if (phase == 0) {
          char[] buffer = chars;
          int charIndex = pos;
          while (true) {
            char c = buffer[charIndex];
            char key;
            // The key cycles with a period of five, so positions 0, 5 and 10 share a key value,
            // and position 7 uses the third one (7 % 5 = 2).
            switch (pos % 5) {
            case 0:
              key = 'C';
              break;
            case 1:
              key = '!';
              break;
            case 2:
              key = 'l';
              break;
            case 3:
              key = '\013';
              break;
            default:
              key = '{';
              break;
            }
            // XOR with the same key reverses itself, so applying it once per character restores
            // the stored text.
            buffer[charIndex] = (char) (c ^ key);
            pos++;
            // For any string that reaches this loop, length is non-zero, so exactly one character
            // is handled per phase-0 step.
            if (length != 0)
              break;
            buffer = chars;
            charIndex = length;
          }
          phase = 1;
          continue;
        }
        if (length <= pos) {
          // intern makes equal decoded strings share one instance.
          String value = (new String(chars)).intern();
          // Each case stores the string in the current slot, then sets the next slot and the next
          // state. Case k writes slot k + 1 and moves to state k + 1.
          switch (current) {
          case 0:
            strings[index] = value;
            index = 2;
            encoded = "";
            state = 1;
            continue outer;

          case 1:
            strings[index] = value;
            index = 3;
            encoded = "";
            state = 2;
            continue outer;

          case 2:
            strings[index] = value;
            index = 4;
            encoded = "";
            state = 3;
            continue outer;

          case 3:
            strings[index] = value;
            index = 5;
            encoded = "";
            state = 4;
            continue outer;

          case 4:
            strings[index] = value;
            index = 6;
            encoded = "";
            state = 5;
            continue outer;

          case 5:
            strings[index] = value;
            index = 7;
            encoded = "";
            state = 6;
            continue outer;

          case 6:
            strings[index] = value;
            index = 8;
            encoded = "";
            state = 7;
            continue outer;

          case 7:
            strings[index] = value;
            index = 9;
            encoded = "";
            state = 8;
            continue outer;

          case 8:
            strings[index] = value;
            index = 10;
            encoded = "";
            state = 9;
            continue outer;

          case 9:
            strings[index] = value;
            index = 11;
            encoded = "";
            state = 10;
            continue outer;

          case 10:
            strings[index] = value;
            index = 12;
            encoded = "";
            state = 11;
            continue outer;

          case 11:
            strings[index] = value;
            index = 13;
            encoded = "";
            state = 12;
            continue outer;

          case 12:
            strings[index] = value;
            index = 14;
            encoded = "";
            state = 13;
            continue outer;

          case 13:
            strings[index] = value;
            index = 15;
            encoded = "";
            state = 14;
            continue outer;

          case 14:
            strings[index] = value;
            index = 16;
            encoded = "";
            state = 15;
            continue outer;

          case 15:
            strings[index] = value;
            index = 17;
            encoded = "";
            state = 16;
            continue outer;

          case 16:
            strings[index] = value;
            index = 18;
            encoded = "";
            state = 17;
            continue outer;

          case 17:
            strings[index] = value;
            index = 19;
            encoded = "";
            state = 18;
            continue outer;

          case 18:
            strings[index] = value;
            index = 20;
            encoded = "";
            state = 19;
            continue outer;

          case 19:
            strings[index] = value;
            index = 21;
            encoded = "";
            state = 20;
            continue outer;

          case 20:
            strings[index] = value;
            index = 22;
            encoded = "";
            state = 21;
            continue outer;

          case 21:
            strings[index] = value;
            index = 23;
            encoded = "";
            state = 22;
            continue outer;

          case 22:
            strings[index] = value;
            index = 24;
            encoded = "";
            state = 23;
            continue outer;

          case 23:
            strings[index] = value;
            index = 25;
            encoded = "";
            state = 24;
            continue outer;

          case 24:
            strings[index] = value;
            index = 26;
            encoded = "";
            state = 25;
            continue outer;

          case 25:
            strings[index] = value;
            index = 27;
            encoded = "";
            state = 26;
            continue outer;

          case 26:
            strings[index] = value;
            index = 28;
            encoded = "";
            state = 27;
            continue outer;

          case 27:
            strings[index] = value;
            index = 29;
            encoded = "";
            state = 28;
            continue outer;

          case 28:
            strings[index] = value;
            index = 30;
            encoded = "";
            state = 29;
            continue outer;

          case 29:
            strings[index] = value;
            index = 31;
            encoded = "";
            state = 30;
            continue outer;

          case 30:
            strings[index] = value;
            index = 32;
            encoded = "";
            state = 31;
            continue outer;

          case 31:
            strings[index] = value;
            index = 33;
            encoded = "";
            state = 32;
            continue outer;

          case 32:
            strings[index] = value;
            index = 34;
            encoded = "";
            state = 33;
            continue outer;

          case 33:
            strings[index] = value;
            index = 35;
            encoded = "";
            state = 34;
            continue outer;

          case 34:
            strings[index] = value;
            index = 36;
            encoded = "";
            state = 35;
            continue outer;

          case 35:
            strings[index] = value;
            index = 37;
            encoded = "";
            state = 36;
            continue outer;

          case 36:
            strings[index] = value;
            index = 38;
            encoded = "";
            state = 37;
            continue outer;

          case 37:
            strings[index] = value;
            index = 39;
            encoded = "";
            state = 38;
            continue outer;

          case 38:
            strings[index] = value;
            index = 40;
            encoded = "";
            state = 39;
            continue outer;

          case 39:
            strings[index] = value;
            index = 41;
            encoded = "";
            state = 40;
            continue outer;

          case 40:
            strings[index] = value;
            index = 42;
            encoded = "";
            state = 41;
            continue outer;

          case 41:
            strings[index] = value;
            index = 43;
            encoded = "";
            state = 42;
            continue outer;

          case 42:
            strings[index] = value;
            index = 44;
            encoded = "";
            state = 43;
            continue outer;

          case 43:
            strings[index] = value;
            index = 45;
            encoded = "";
            state = 44;
            continue outer;

          case 44:
            strings[index] = value;
            index = 46;
            encoded = "";
            state = 45;
            continue outer;

          case 45:
            strings[index] = value;
            index = 47;
            encoded = "";
            state = 46;
            continue outer;

          case 46:
            strings[index] = value;
            index = 48;
            encoded = "";
            state = 47;
            continue outer;

          case 47:
            strings[index] = value;
            index = 49;
            encoded = "";
            state = 48;
            continue outer;

          case 48:
            strings[index] = value;
            index = 50;
            encoded = "";
            state = 49;
            continue outer;

          case 49:
            strings[index] = value;
            index = 51;
            encoded = "";
            state = 50;
            continue outer;

          case 50:
            strings[index] = value;
            index = 52;
            encoded = "";
            state = 51;
            continue outer;

          case 51:
            strings[index] = value;
            index = 53;
            encoded = "";
            state = 52;
            continue outer;

          case 52:
            strings[index] = value;
            index = 54;
            encoded = "";
            state = 53;
            continue outer;

          case 53:
            strings[index] = value;
            index = 55;
            encoded = "";
            state = 54;
            continue outer;

          case 54:
            strings[index] = value;
            index = 56;
            encoded = "";
            state = 55;
            continue outer;

          case 55:
            strings[index] = value;
            index = 57;
            encoded = "";
            state = 56;
            continue outer;

          case 56:
            strings[index] = value;
            index = 58;
            encoded = "";
            state = 57;
            continue outer;

          case 57:
            strings[index] = value;
            index = 59;
            encoded = "";
            state = 58;
            continue outer;

          case 58:
            strings[index] = value;
            index = 60;
            encoded = "";
            state = 59;
            continue outer;

          case 59:
            strings[index] = value;
            index = 61;
            encoded = "";
            state = 60;
            continue outer;

          case 60:
            strings[index] = value;
            index = 62;
            encoded = "";
            state = 61;
            continue outer;

          case 61:
            strings[index] = value;
            index = 63;
            encoded = "";
            state = 62;
            continue outer;

          case 62:
            strings[index] = value;
            index = 64;
            encoded = "";
            state = 63;
            continue outer;

          case 63:
            strings[index] = value;
            index = 65;
            encoded = "";
            state = 64;
            continue outer;

          case 64:
            strings[index] = value;
            index = 66;
            encoded = "";
            state = 65;
            continue outer;

          case 65:
            strings[index] = value;
            index = 67;
            encoded = "";
            state = 66;
            continue outer;

          case 66:
            strings[index] = value;
            index = 68;
            encoded = "";
            state = 67;
            continue outer;

          case 67:
            strings[index] = value;
            index = 69;
            encoded = "";
            state = 68;
            continue outer;

          case 68:
            strings[index] = value;
            index = 70;
            encoded = "";
            state = 69;
            continue outer;

          case 69:
            strings[index] = value;
            index = 71;
            encoded = "";
            state = 70;
            continue outer;

          case 70:
            strings[index] = value;
            index = 72;
            encoded = "";
            state = 71;
            continue outer;

          case 71:
            strings[index] = value;
            index = 73;
            encoded = "";
            state = 72;
            continue outer;

          case 72:
            strings[index] = value;
            index = 74;
            encoded = "";
            state = 73;
            continue outer;

          case 73:
            strings[index] = value;
            index = 75;
            encoded = "";
            state = 74;
            continue outer;

          case 74:
            strings[index] = value;
            index = 76;
            encoded = "";
            state = 75;
            continue outer;

          case 75:
            strings[index] = value;
            // Publishing the array only after slot 76 is written means every method sees a
            // complete table.
            lookupStrings = strings;
            trustManagers = null;
            break outer;

          // Reached only on the first pass, with state -1. It fills slot 0 and starts the sequence
          // at state 0.
          default:
            strings[index] = value;
            index = 1;
            encoded = "";
            state = 0;
            continue outer;
          }
        }
        phase = 0;
      }
    }
  }
}
