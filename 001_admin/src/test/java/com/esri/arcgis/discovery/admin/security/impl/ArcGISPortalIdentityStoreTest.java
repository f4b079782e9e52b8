/*
 * Starts an in-process PortalServer seeded with two users and their group names, and points an
 * ArcGISPortalIdentityStore at its URL. Roles come from the distinct group names across users, and
 * tokens are the portal's own sign-in tokens that the store has the portal validate. Users
 * themselves are not answered from the portal. The portal starts in @Before and stops in @After,
 * so no server outlives a test, and the last test shows a stopped portal only fails later calls.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.portal.server.PortalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ArcGISPortalIdentityStoreTest {

	@Rule
	public ServerHome home = new ServerHome();
	private PortalServer portal;
	private ArcGISPortalIdentityStore store;

	@Before
	public void startPortal() throws Exception {
		Map<String, List<String>> users = new HashMap<String, List<String>>();
		// Both users share viewers, so it must be counted once: two roles in all, not three.
		users.put("ann lee", Arrays.asList("map editors", "viewers"));
		users.put("bo", Arrays.asList("viewers"));
		portal = new PortalServer(users);
		portal.start();
		store = new ArcGISPortalIdentityStore();
		// The URL property is the only one given; its absence is tested at the end.
		store.initialize(properties(portal.getUrl()));
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	/**
	 * Builds the one-entry map that both the store and ArcGISPortal read the portal URL from.
	 */
	private static Map<String, String> properties(String url) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(ArcGISPortal.PORTAL_URL, url);
		return properties;
	}

	@Test
	public void answersRolesAndTokensFromThePortal() throws Exception {
		List<Role> roles = new ArrayList<Role>();
		// With a page of 10 both roles fit, map editors comes first, and getAllRoles returns
		// false.
		assertFalse(store.getAllRoles(roles, 0, 10));
		assertEquals("map editors", roles.get(0).getRolename());
		assertEquals(2, roles.size());
		roles.clear();
		// The string overload filters roles: VIEW in upper case still brings back viewers first.
		store.getAllRoles(roles, "VIEW", 10);
		assertEquals("viewers", roles.get(0).getRolename());
		assertEquals(2, store.getTotalRoles());
		assertEquals("map editors", store.getRole("map editors").getRolename());
		// An unknown role name gives null rather than an exception.
		assertNull(store.getRole("nobody"));

		// Another user's roles are fetched with bo's sign-in token as the credential, and they
		// come back as ann lee's groups in this order.
		assertEquals(Arrays.asList("map editors", "viewers"), ArcGISPortal.getArcGISPortal(properties(portal.getUrl()))
				.getRolesForOtherUserUsingAdminCredentials("ann lee", portal.signIn("bo"), null));
		// A token the portal issued resolves to its user name; a string it never issued throws
		// AGSSecurityException.
		TokenParams params = store.validateToken(portal.signIn("bo"), "https://app.invalid");
		assertEquals("bo", params.getUsername());
		try {
			store.validateToken("not-a-portal-token", null);
			fail();
		} catch (AGSSecurityException expected) {
		}
	}

	@Test
	public void usersAreThePortalsAndCanNotBeManagedHere() throws Exception {
		// User calls are not served from the portal: getUser returns a user with an empty name,
		// validateUser is false and getAllUsers lists nothing.
		assertEquals("", store.getUser("ann").getUsername());
		assertFalse(store.validateUser("ann", "pw"));
		assertFalse(store.getAllUsers(new ArrayList<>(), 0, 10));
		// the user's roles come with the request's token; without an operation context there is none
		List<String> roles = new ArrayList<String>();
		// With a null context there is no token to read roles from, so the list stays empty and
		// the call returns false.
		assertFalse(store.getRolesForUser("ann", roles, null, 10));
		assertEquals(0, roles.size());
	}

	@Test
	public void unreachablePortalOnlyWarnsAtStartButFailsCalls() throws Exception {
		// The URL is read before stopping, so the second store points at an address that no longer
		// answers.
		String url = portal.getUrl();
		portal.stop();
		ArcGISPortalIdentityStore unreachable = new ArcGISPortalIdentityStore();
		// initialize does not throw for a stopped portal; the failure surfaces on the first call
		// that needs the portal.
		unreachable.initialize(properties(url));
		try {
			unreachable.getTotalRoles();
			fail();
		} catch (AGSSecurityException expected) {
		}
		try {
			// Without the URL property, initialize itself throws.
			new ArcGISPortalIdentityStore().initialize(new HashMap<String, String>());
			fail();
		} catch (AGSSecurityException expected) {
		}
	}
}
