/*
 * Adds name-service checks to IPUtil's local-host helpers: whether a name resolves at all, and
 * whether two names reach the same host. Both methods answer false instead of throwing when a
 * lookup fails.
 */
package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** Host checks of the server; the local host name comes from IPUtil. */
public class AGSIPUtil extends IPUtil {
	/** Is the host name known to the name service? */
	public static boolean isValidHost(String host) {
		if (host == null || host.isEmpty()) {
			return false;
		}
		try {
			InetAddress.getByName(host);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/** Do the two names denote the same host (same name, or an address in common)? */
	public static boolean isHostIdentical(String host1, String host2) {
		if (host1 == null || host2 == null) {
			return false;
		}
		if (host1.equalsIgnoreCase(host2)) {
			return true;
		}
		try {
			// Any address shared by the two lookups makes the hosts identical. host2 is resolved
			// once, when the method reference is built, not once per address of host1.
			return Arrays.asList(InetAddress.getAllByName(host1)).stream()
					.anyMatch(Arrays.asList(InetAddress.getAllByName(host2))::contains);
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
