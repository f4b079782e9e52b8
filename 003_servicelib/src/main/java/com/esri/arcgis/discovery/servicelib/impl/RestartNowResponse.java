package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

/**
 * A Response that carries the reason for a restart.
 */
public class RestartNowResponse extends Response
{
	
	private static final long serialVersionUID = 1L;
	private String reason = defaultReason;

	private static final String defaultReason;

	static {
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 34;
					break;
				case 1:
					mask = 75;
					break;
				case 2:
					mask = 45;
					break;
				case 3:
					mask = 73;
					break;
				default:
					mask = 28;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		defaultReason = new String(chars).intern();
	}

	/**
	 * Creates a new RestartNowResponse.
	 * @param reason is a textual value indicating the reason for the restart.
	 */
	public RestartNowResponse(String reason)
	{
		this.reason = reason;
	}

	/**
	 * Return the reason as a String.
	 * @return the reason
	 */
	public String getReason()
	{
		return reason;
	}

}
