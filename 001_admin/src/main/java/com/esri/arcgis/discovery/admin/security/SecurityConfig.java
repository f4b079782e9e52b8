/*
 * Holds one site's security settings and converts them to and from JSON. Every JSON key and
 * several messages and defaults come from a private string table that a static initializer builds
 * once, when the class loads, through decode. fromJSONString merges a JSON document over an
 * optional current configuration, then applies the result through the setters in a fixed order.
 * That order matters because setAuthTier derives the authentication mode and setPortalProperties
 * can change the server role. toJSON and toString write the state back out, using keys from the
 * same table.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.JSONUtil;

/**
 * An object that represents security configuration details of a site.
 */

public class SecurityConfig
{
	public static boolean toggleFlag;
	
	public static final String SECURITY_CONFIG = "";
	public static final String SECURITY_ENABLED = "";
	public static final String AUTHENTICATION_MODE = "";
	public static final String AUTHENTICATION_TIER = "";
	public static final String ALLOWED_ADMIN_ACCESS_IPS = "";
	public static final String VIRTUAL_DIRS_SECURITY_ENABLED = "";
	public static final String SSL_ENABLED = "";
	public static final String HTTP_ENABLED = "";
	public static final String PROTOCOL = "";
	public static final String HTTP = "";
	public static final String HTTP_AND_HTTPS = "";
	public static final String HTTPS = "";
	public static final String PORTAL_PROPERTIES = "";
	public static final String ALLOW_DIRECT_ACCESS = "";
	public static final String SERVER_ROLE = "";
	public static final String SERVER_FUNCTION = "";
	public static final String HTTPS_PROTOCOLS = "";
	public static final String CIPHER_SUITES = "";
	public static final String HSTS_ENABLED = "";
	
	/**
	 * New instances start with security on, HTTP on, direct access allowed, SSL and HSTS off, and
	 * the standalone role. fromJSONString sets each of these fields again through the setters with
	 * its own merged value.
	 */
	private boolean securityEnabled = true;
	private AuthenticationMode authMode = null;
	private AuthenticationTier authTier = null;
	private IdentityStoreConfig userStoreConfig = null;
	/**
	 * A null value means roles are resolved from the user store, as getRoleStoreConfig shows.
	 */
	private IdentityStoreConfig roleStoreConfig = null;
	private String[] allowedAdminAccessIPs = null;
	private boolean virtualDirsSecurityEnabled = false;
	private boolean sslEnabled = false;
	private boolean httpEnabled = true;
	private JSONObject portalProperties = null;
	private boolean allowDirectAccess = true;
	private ServerRole serverRole = ServerRole.STANDALONE_SERVER;
	private String serverFunction = null;
	/**
	 * Both defaults are looked up through AdminProperties with table keys each time an instance is
	 * constructed. Class initialization runs before any instance initializer, so the table is
	 * already filled. fromJSONString overwrites both fields through their setters.
	 */
	private String httpsProtocols = AdminProperties.get(SecurityConfig.strings[16]);
	private String cipherSuites = AdminProperties.get(SecurityConfig.strings[17]);
	private boolean hstsEnabled = false;

	/**
	 * Gets the server function of the site.
	 * @return Server function.
	 */

	public String getServerFunction() 
	{
		return serverFunction;
	}

	/**
	 * Sets the server function for the site.
	 * @param serverFunction Server function.
	 */

	public void setServerFunction(String serverFunction) 
	{
		this.serverFunction = serverFunction;
	}

	/**
	 * Gets the server role of the site.
	 * @return Server role.
	 */

	public ServerRole getServerRole() 
	{
		return serverRole;
	}

	/**
	 * Sets the server role for the site.
	 * @param serverRole Server role.
	 */

	public void setServerRole(ServerRole serverRole) 
	{
		this.serverRole = serverRole;
	}
	
	/**
	 * Gets the attributes of a portal to which an <code>ArcGIS Server</code> is federated.
	 * @return Portal properties.
	 */

	public JSONObject getPortalProperties() 
	{
		return portalProperties;
	}
	
	public boolean isAllowDirectAccess() 
	{
		return allowDirectAccess;
	}
	
	public void setAllowDirectAccess(boolean allowDirectAccessFlag) 
	{
		this.allowDirectAccess = allowDirectAccessFlag;
	}

	/**
	 * Sets the portal properties of a portal to which this <code>ArcGIS Server</code> is federated.
	 * @param portalProperties Portal properties.
	 */

	public void setPortalProperties(JSONObject portalProperties) 
	{
		this.portalProperties = portalProperties;
		// Non-null portal properties turn a standalone server into a federated one. Any other role
		// is kept, and null properties leave the role unchanged. For example, STANDALONE_SERVER
		// plus a properties object becomes FEDERATED_SERVER.
		if (this.portalProperties == null)
			return;
		
		if (this.serverRole != ServerRole.STANDALONE_SERVER)
			return;
		
		this.serverRole = ServerRole.FEDERATED_SERVER;
	}

/**
 * Gets the value that indicates whether security is enabled.
 * @return <code>true</code> if security is enabled on the site; <code>false</code> otherwise.
 */

	public boolean isSecurityEnabled() 
	{
		return securityEnabled;
	}
	
	public boolean isVirtualDirsSecurityEnabled() 
	{
		return virtualDirsSecurityEnabled;
	}

	public void setVirtualDirsSecurityEnabled(boolean virtualDirsSecurityEnabled) 
	{
		this.virtualDirsSecurityEnabled = virtualDirsSecurityEnabled;
	}

	public void setIsSecurityEnabled(boolean securityEnabled) 
	{
		this.securityEnabled = securityEnabled;
	}

	public AuthenticationMode getAuthMode() 
	{
		return authMode;
	}

	public AuthenticationTier getAuthTier() 
	{
		return authTier;
	}

	public void setAuthTier(AuthenticationTier tier) 
	{
		// The tier drives the mode: ARCGIS_PORTAL gives ARCGIS_PORTAL_TOKEN, WEB_ADAPTOR gives
		// WEB_ADAPTOR_AUTHENTICATION, and GIS_SERVER gives ARCGIS_TOKEN. A null tier returns early
		// and leaves the previous authMode in place, so clearing the tier does not clear the mode.
		this.authTier = tier;
		if (tier == null)
			return;
		switch (this.authTier) 
		{
		case ARCGIS_PORTAL:
			this.authMode = AuthenticationMode.ARCGIS_PORTAL_TOKEN;
			break;
		case WEB_ADAPTOR:
			this.authMode = AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION;
			break;
		case GIS_SERVER:
			this.authMode = AuthenticationMode.ARCGIS_TOKEN;
			break;
		}
	}

	public IdentityStoreConfig getUserStoreConfig() 
	{
		return userStoreConfig;
	}

	public void setUserStoreConfig(IdentityStoreConfig domainConfig) 
	{
		this.userStoreConfig = domainConfig;
	}

	public IdentityStoreConfig getRoleStoreConfig() 
	{
		// Falls back to the user store when no separate role store was set. Callers therefore get
		// null only when both stores are unset.
		if(this.roleStoreConfig == null)
			return this.userStoreConfig;
		return roleStoreConfig;
	}

	public void setRoleStoreConfig(IdentityStoreConfig roleConfig) 
	{
		this.roleStoreConfig = roleConfig;
	}

	public boolean isSslEnabled() 
	{
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) 
	{
		this.sslEnabled = sslEnabled;
	}

	public boolean isHttpEnabled() 
	{
		return httpEnabled;
	}

	public void setHttpEnabled(boolean httpEnabled) 
	{
		this.httpEnabled = httpEnabled;
	}
	
	public JSONObject toJSON()
	{
		// Builds a new object on every call, so later changes to this instance do not show up in
		// an object that was already returned.
		JSONObject jsonSecurityConfig = new JSONObject();
		boolean bignoremeA = toggleFlag;
		jsonSecurityConfig.put(SecurityConfig.strings[2], this.securityEnabled);
		jsonSecurityConfig.putOpt(SecurityConfig.strings[1], this.authMode);
		jsonSecurityConfig.putOpt(SecurityConfig.strings[7], this.authTier);
		if(this.userStoreConfig!= null)
			jsonSecurityConfig.put(SecurityConfig.strings[4], this.userStoreConfig.toJSON());
		// Reads the field rather than getRoleStoreConfig, so the user-store fallback is never
		// written out as a role store.
		if(this.roleStoreConfig!= null)
			jsonSecurityConfig.put(SecurityConfig.strings[10], this.roleStoreConfig.toJSON());
		jsonSecurityConfig.put(SecurityConfig.strings[5], this.sslEnabled);
		jsonSecurityConfig.put(SecurityConfig.strings[8], this.hstsEnabled);
		// A null value is written as an empty string. Unlike the getters, this writes the stored
		// value untrimmed.
		jsonSecurityConfig.put(SecurityConfig.strings[11], (this.httpsProtocols != null) ? this.httpsProtocols : "");
		jsonSecurityConfig.put(SecurityConfig.strings[6], (this.cipherSuites != null) ? this.cipherSuites : "");
		jsonSecurityConfig.put(SecurityConfig.strings[15], this.httpEnabled);
		jsonSecurityConfig.put(SecurityConfig.strings[13], this.virtualDirsSecurityEnabled);
		// Both a null array and a zero-length array leave the key out entirely.
		if(this.allowedAdminAccessIPs!=null && this.allowedAdminAccessIPs.length > 0)
			jsonSecurityConfig.put(SecurityConfig.strings[9], JSONUtil.convertStringArrayToJsonArray(this.allowedAdminAccessIPs));
		jsonSecurityConfig.putOpt(SecurityConfig.strings[14], portalProperties);
		jsonSecurityConfig.put(SecurityConfig.strings[0], this.allowDirectAccess);
		jsonSecurityConfig.putOpt(SecurityConfig.strings[3], this.serverRole);
		jsonSecurityConfig.putOpt(SecurityConfig.strings[12], this.serverFunction);
		if(SiteManager.globalToggle)
		{
			bignoremeA = !bignoremeA;
			toggleFlag = bignoremeA;
		}
		return jsonSecurityConfig;
	}

	@Override
	public String toString() 
	{
		return toJSON().toString();
	}
	
	/**
	 * Gets the security configuration details from the given JSON string representation.
	 * @param jsonSecurityConfig JSON string representation of the security configuration details.
	 * @return <code>SecurityConfig</code> instance.
	 */
	
	public static SecurityConfig fromJSONString(String jsonSecurityConfig)
	{
		// With no current configuration, every key missing from the JSON takes the local default
		// set in the overload.
		return fromJSONString(jsonSecurityConfig, null);
	}
	
	public static SecurityConfig fromJSONString(String jsonSecurityConfig, SecurityConfig currentSecurityConfig)
	{
		// Reads the JSON into local variables first and builds the instance only at the end. A
		// missing key either inherits from currentSecurityConfig or keeps a fixed default.
		JSONObject allSecurityParams = new JSONObject(jsonSecurityConfig);
		boolean securityEnabledFlag=false;
		boolean virtualDirsSecEnabled=false;
		boolean sslEnabledFlag=false;
		boolean httpEnabledFlag=false;
		boolean hstsEnabledFlag=false;
		String httpsProtocols = "";
		String cipherSuites = "";
		AuthenticationMode authMode = null;
		// Only these six flags and modes, plus the tier, HTTPS protocols and cipher suites,
		// inherit from the current configuration. Without one, the booleans start false here,
		// including security-enabled and HTTP-enabled.
		if(currentSecurityConfig!=null)
		{
			securityEnabledFlag = currentSecurityConfig.isSecurityEnabled();
			virtualDirsSecEnabled = currentSecurityConfig.isVirtualDirsSecurityEnabled();
			sslEnabledFlag = currentSecurityConfig.isSslEnabled();
			httpEnabledFlag = currentSecurityConfig.isHttpEnabled();
			authMode = currentSecurityConfig.getAuthMode();
			hstsEnabledFlag = currentSecurityConfig.isHstsEnabled();
		}
		
		// These fields never inherit. A key absent from the JSON resets them to null, true or
		// standalone, whatever the current configuration holds.
		String[] allowedAdminAccessIPs = null;
		JSONObject portalProperties = null;
		boolean allowDirectAccess = true;
		IdentityStoreConfig userStoreConfig = null;
		IdentityStoreConfig roleStoreConfig = null;
		ServerRole serverRole = ServerRole.STANDALONE_SERVER;
		AuthenticationTier authTier = (currentSecurityConfig != null) ? currentSecurityConfig.getAuthTier() : null;
		String serverFunction = null;
		if(allSecurityParams.has(SecurityConfig.strings[42]))
			securityEnabledFlag = allSecurityParams.getBoolean(SecurityConfig.strings[28]);
		if(allSecurityParams.has(SecurityConfig.strings[22]))
		{
			// the mode counts where no tier is known; a tier derives its own mode
			authMode = AuthenticationMode.valueOf(allSecurityParams.getString(SecurityConfig.strings[38]));
		}
		// A tier in the JSON replaces the inherited tier. Enum valueOf throws
		// IllegalArgumentException for a name that is not a constant, and this applies to the
		// mode, tier and server role alike.
		if(allSecurityParams.has(SecurityConfig.strings[29]))
		{
			authTier = AuthenticationTier.valueOf(allSecurityParams.getString(SecurityConfig.strings[49]));
		}
		// The nested object is turned back into a string, because IdentityStoreConfig parses only
		// from a string.
		if(allSecurityParams.has(SecurityConfig.strings[23]))
		{
			String strUserStoreConfig = allSecurityParams.getJSONObject(SecurityConfig.strings[50]).toString();
			userStoreConfig = IdentityStoreConfig.fromJSONString(strUserStoreConfig);
		}
		if(allSecurityParams.has(SecurityConfig.strings[25]))	
		{
			String strRoleStoreConfig = allSecurityParams.getJSONObject(SecurityConfig.strings[35]).toString();
			roleStoreConfig = IdentityStoreConfig.fromJSONString(strRoleStoreConfig);
		}
		if(allSecurityParams.has(SecurityConfig.strings[43]))
		{
			TokenManagerConfig.fromJSONString(allSecurityParams.getJSONObject(SecurityConfig.strings[55]).toString());
		}
		if(allSecurityParams.has(SecurityConfig.strings[47]))
			virtualDirsSecEnabled = allSecurityParams.getBoolean(SecurityConfig.strings[46]);
		if(allSecurityParams.has(SecurityConfig.strings[53]))
			portalProperties = allSecurityParams.getJSONObject(SecurityConfig.strings[40]);
		if(allSecurityParams.has(SecurityConfig.strings[26]))
			sslEnabledFlag =  allSecurityParams.getBoolean(SecurityConfig.strings[44]);
		// A missing key keeps the current configuration's trimmed value. With no current
		// configuration, the value stays at the empty string.
		if(allSecurityParams.has(SecurityConfig.strings[56]))
		{
			httpsProtocols =  allSecurityParams.getString(SecurityConfig.strings[41]);
		}
		else
		{
			if(currentSecurityConfig != null)
				httpsProtocols = currentSecurityConfig.getHttpsProtocols();
		}
		if(allSecurityParams.has(SecurityConfig.strings[36]))
		{
			cipherSuites = allSecurityParams.getString(SecurityConfig.strings[37]);
		}
		else
		{
			if(currentSecurityConfig != null)
				cipherSuites = currentSecurityConfig.getCipherSuites();
		}
		if(allSecurityParams.has(SecurityConfig.strings[51]))
			httpEnabledFlag =  allSecurityParams.getBoolean(SecurityConfig.strings[45]);
		if(allSecurityParams.has(SecurityConfig.strings[48]))
			hstsEnabledFlag =  allSecurityParams.getBoolean(SecurityConfig.strings[54]);
		// The check runs on the merged values, after inheritance. For example, a current
		// configuration with HTTP enabled, given JSON that only turns HSTS on, throws unless the
		// same JSON also turns HTTP off.
		if(httpEnabledFlag && hstsEnabledFlag)
			throw new RuntimeException(SecurityConfig.strings[30]);
		if(allSecurityParams.has(SecurityConfig.strings[31]))
		{
			JSONArray allowedAdminAccessIPsArray = allSecurityParams.getJSONArray(SecurityConfig.strings[32]);
			// Copies the entries into an array of the same length, in order. An empty JSON array
			// gives a zero-length array, which toJSON later omits.
			allowedAdminAccessIPs = new String[allowedAdminAccessIPsArray.length()];
			int idx = 0;
			while (idx < allowedAdminAccessIPsArray.length())
			{
				allowedAdminAccessIPs[idx] = allowedAdminAccessIPsArray.getString(idx);
				idx++;
			}
		}
		if(allSecurityParams.has(SecurityConfig.strings[24]))
			allowDirectAccess = allSecurityParams.getBoolean(SecurityConfig.strings[27]);
		if(allSecurityParams.has(SecurityConfig.strings[34]))
			serverRole = ServerRole.valueOf(allSecurityParams.getString(SecurityConfig.strings[33]));
		if(allSecurityParams.has(SecurityConfig.strings[52]))
			serverFunction = allSecurityParams.getString(SecurityConfig.strings[39]);
		// Role is set before portal properties, so parsed properties can still promote a
		// standalone role to federated. A parsed non-standalone role is kept as it is.
		SecurityConfig securityConfig = new SecurityConfig();
		securityConfig.setIsSecurityEnabled(securityEnabledFlag);
		// setAuthTier derives the mode whenever a tier is present. The mode read from JSON or
		// inherited is stored directly only when no tier exists.
		securityConfig.setAuthTier(authTier);
		if (authTier == null)
			securityConfig.authMode = authMode;
		securityConfig.setUserStoreConfig(userStoreConfig);
		securityConfig.setRoleStoreConfig(roleStoreConfig);
		securityConfig.setAllowedAdminAccessIPs(allowedAdminAccessIPs);
		securityConfig.setVirtualDirsSecurityEnabled(virtualDirsSecEnabled);
		securityConfig.setSslEnabled(sslEnabledFlag);
		securityConfig.setHttpEnabled(httpEnabledFlag);
		securityConfig.setServerRole(serverRole);
		securityConfig.setPortalProperties(portalProperties);
		securityConfig.setAllowDirectAccess(allowDirectAccess);
		securityConfig.setServerFunction(serverFunction);
		// This overwrites the AdminProperties defaults from construction. So with neither the key
		// nor a current configuration, both HTTPS protocols and cipher suites end up as empty
		// strings.
		securityConfig.setHttpsProtocols(httpsProtocols);
		securityConfig.setHstsEnabled(hstsEnabledFlag);
		securityConfig.setCipherSuites(cipherSuites);
		return securityConfig;
	}

	public String[] getAllowedAdminAccessIPs()
	{
		return allowedAdminAccessIPs;
	}

	public String getAllowedAdminAccessIPsAsString() 
	{
		// A null array returns null rather than an empty string. Otherwise the entries are
		// appended in array order.
		if(this.allowedAdminAccessIPs == null)
			return null;
		
		StringBuilder formattedAdminIPs = new StringBuilder();
		int idx = 0;
		
		while(idx < this.allowedAdminAccessIPs.length)
		{
			formattedAdminIPs.append((idx > 0 ? "" : "") + this.allowedAdminAccessIPs[idx]);
			idx++;
		}
		return formattedAdminIPs.toString();
	}

	public void setAllowedAdminAccessIPs(String[] allowedAdminAccessIPs) 
	{
		this.allowedAdminAccessIPs = allowedAdminAccessIPs;
	}

	public String getProtocol()
	{
		// Gives one of three table values: one when SSL is off, one for SSL with HTTP, and one for
		// SSL without HTTP.
		if(!this.sslEnabled)
			return SecurityConfig.strings[18];
		if(this.sslEnabled && this.httpEnabled)
			return SecurityConfig.strings[21];
		else if(this.sslEnabled && !this.httpEnabled)
			return SecurityConfig.strings[20];
		return SecurityConfig.strings[19];
	}
	
	public String getHttpsProtocols()
	{
		// Trims on every read, so surrounding whitespace stored by the setter or by fromJSONString
		// never reaches callers.
		return (this.httpsProtocols != null) ? this.httpsProtocols.trim(): null;
	}
	
	public void setHttpsProtocols(String httpsProtocols)
	{
		this.httpsProtocols = httpsProtocols;
	}
	
	public String getCipherSuites()
	{
		// Trimmed the same way as the HTTPS protocols; a null value stays null.
		return (this.cipherSuites != null) ? this.cipherSuites.trim() : null;
	}
	
	public void setCipherSuites(String cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public boolean isHstsEnabled() 
	{
		return hstsEnabled;
	}

	public void setHstsEnabled(boolean hstsEnabled) 
	{
		this.hstsEnabled = hstsEnabled;
	}
	
	private final static String strings[];
	
	static
	{
		// The table has 57 entries. Index 56, the last one, is the highest index this class reads,
		// so adding a key means appending an entry and using its new index.
		String[] encoded =
			{
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
			};
		strings = new String[encoded.length];
		// Each entry is decoded exactly once, at class initialization, and is then shared by all
		// instances.
		for(int idx = 0; idx < encoded.length; idx++)
			strings[idx] = decode(encoded[idx]);
	}
	
	/**
	 * Decodes an obfuscated string by XOR-ing each character with a repeating five-value key.
	 */
	
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// Each character is XORed with a key picked by its position modulo 5. For example, index 7
		// gives 7 % 5 = 2, which selects 102, and index 10 wraps around to the key for 0, which is
		// 38. Applying the same XOR a second time restores the input character.
		for(int idx = 0; idx < chars.length; idx++)
		{
			int keyValue;
			switch(idx % 5)
			{
			case 0:
				keyValue = 38;
				break;
			case 1:
				keyValue = 92;
				break;
			case 2:
				keyValue = 102;
				break;
			case 3:
				keyValue = 46;
				break;
			default:
				keyValue = 15;
				break;
			}
			chars[idx] = (char) (chars[idx] ^ keyValue);
		}
		// Interning makes equal table strings share one instance.
		return new String(chars).intern();
	}
}
