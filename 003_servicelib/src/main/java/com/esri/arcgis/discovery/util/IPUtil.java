/*
 * Answers questions about this machine on the network: its fully qualified name, its interface
 * addresses and names, whether a given name resolves to it, and whether a port is free. Lookup and
 * socket failures never escape; each method falls back to a default value, an empty or partial
 * list, or false.
 */
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Host names and addresses of this machine. */
public class IPUtil {
	/** The fully qualified name of this machine; "localhost" when it has none. */
	public static String getFQLocalHost() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/** Does the name resolve to an address of this machine? */
	public static boolean isValidNameForLocalHost(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		try {
			for (InetAddress addr : InetAddress.getAllByName(name)) {
				// Loopback and wildcard addresses count as local without an interface. Any other
				// address is local only when some network interface of this machine owns it.
				if (addr.isLoopbackAddress() || addr.isAnyLocalAddress() || NetworkInterface.getByInetAddress(addr) != null) {
					return true;
				}
			}
		} catch (IOException e) {
			// not resolvable
		}
		return false;
	}

	/** Is the machine name this machine? */
	public static boolean isLocalHost(String name) {
		// The cheap name comparison runs first, and name resolution happens only when it fails.
		return name != null && (name.equalsIgnoreCase(getFQLocalHost()) || isValidNameForLocalHost(name));
	}

	public static List<String> getAllIPsForLocalHost() {
		List<String> ips = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// Every address of every interface is listed, loopback included, in the order
					// the interfaces report them.
					ips.add(addr.getHostAddress());
				}
			}
		} catch (IOException e) {
			// no interfaces to list
		}
		return ips;
	}

	public static List<String> getAllNamesForLocalHost() {
		List<String> names = new ArrayList<String>();
		try {
			InetAddress local = InetAddress.getLocalHost();
			names.add(local.getHostName());
			// The short name and the canonical name are both kept unless they are equal.
			if (!names.contains(local.getCanonicalHostName())) {
				names.add(local.getCanonicalHostName());
			}
		} catch (UnknownHostException e) {
			names.add("localhost");
		}
		return names;
	}

	/** Can a server socket be bound to the port on this machine? */
	public static boolean isPortAvailable(int port) {
		try (ServerSocket socket = new ServerSocket()) {
			// With address reuse off, a port still held by a closing connection reads as taken.
			// Binding to the wildcard address tests the port on all local addresses at once.
			socket.setReuseAddress(false);
			socket.bind(new InetSocketAddress(port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
