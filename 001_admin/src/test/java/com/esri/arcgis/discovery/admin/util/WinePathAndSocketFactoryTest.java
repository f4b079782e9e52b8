/*
 * Checks AGSOSUtil's conversion between Unix and Wine path forms, and that the accept-all SSL
 * socket factory cannot create a socket. Neither test needs a home or a site.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.SocketFactory;

import org.junit.Test;

/**
 * Wine path mapping off Windows, and the SSL socket factory handed out by name (e.g. to an LDAP connection): the
 * Wine drive prefix and the factory's protocol name are blanked.
 */
public class WinePathAndSocketFactoryTest {

	@Test
	public void pathsMapWithABlankDrivePrefix() {
		assertEquals("", AGSOSUtil.wineDriveLtr);
		// Slashes become backslashes with no drive put in front, e.g. /opt/server/data becomes
		// \opt\server\data.
		assertEquals("\\opt\\server\\data", AGSOSUtil.unixToWinePath("/opt/server/data"));
		// The reverse mapping turns backslashes back into slashes.
		assertEquals("/opt/server/data", AGSOSUtil.wineToUnixPath("\\opt\\server\\data"));
		// not under Wine: paths are native already
		assertEquals("\\opt\\server", AGSOSUtil.toNativePath("\\opt\\server"));
	}

	@Test
	public void socketFactoryHasNoContextForTheBlankProtocol() throws Exception {
		// The factory is obtained through the static getDefault, the way a caller that names a
		// factory class reaches it.
		SocketFactory factory = AcceptAllSSLSocketFactory.getDefault();
		// A loopback listener with backlog 1 gives the socket a real port, so the failure comes
		// from the factory and not from a refused connection.
		try (ServerSocket ldap = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			factory.createSocket("127.0.0.1", ldap.getLocalPort());
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
