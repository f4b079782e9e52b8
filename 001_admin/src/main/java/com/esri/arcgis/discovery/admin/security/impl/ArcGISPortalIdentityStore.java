/*
 * Exposes a portal as a read-only user and role store: the store keeps no users of its own, so
 * user and role edits do nothing and user queries return fixed values. Role lookups, token checks
 * and URLs are passed on to the ArcGISPortal that initialize builds from its properties.
 * initialize must run first, because the portal field stays null until then. authorize checks
 * whether a token and referrer may reach a service: it first checks the data source for SDE
 * operations, then either accepts a role shortcut or looks up the service in federated mode.
 * getRolesForUser takes the token and authorization values from the request properties of the
 * current AdminOperationContext.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArcGISPortalIdentityStore implements UserStore, RoleStore {
	
	/**
	 * Set only by initialize; every method that delegates to the portal relies on initialize
	 * having run.
	 */
	ArcGISPortal portal = null;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	@Override
	public void initialize(Map<String, String> properties) throws AGSSecurityException {
		if(properties == null) {
			// A null map is rejected before any portal is built; the message comes from the string
			// table.
			throw new AGSSecurityException(strings[3]);
		}
		
		portal = ArcGISPortal.getArcGISPortal(properties);
		// The result is not checked, and testConnection only logs a failure, so initialize
		// succeeds even when the portal cannot be reached.
		testConnection(properties);
	}
	@Override
	public boolean testConnection(Map<String, String> properties) throws AGSSecurityException {
		try{
			// The portal test gets null arguments; with no portal the check is skipped.
			if(portal != null) portal.testConnection(null, null);
		}catch(Exception e){
			logger.log(Level.WARNING,AgsadminLogCode.FAILED_TO_CONNECT_TO_PORTAL_SERVER, new String[]{});
		}
		// Returns true whether or not the portal answered; a failed connection shows only as a
		// warning in the log.
		return true;
		}
	@Override
	public void addUser(User user) throws AGSSecurityException {
		//ignore
	}

	@Override
	public void changePassword(String username,	String oldPassword, String newPassword) throws AGSSecurityException {
		//ignore
	}

	@Override
	public void changeSecretQuestion(String username, String password, String question, String answer) throws AGSSecurityException {
		//ignore
	}

	@Override
	public Map<String, String> decrypt(Map<String, String> encryptedProperties) throws AGSSecurityException {
		// Returns the same map, so properties for this store are never transformed.
		return encryptedProperties;
	}

	@Override
	public void deleteUser(String username) throws AGSSecurityException {
		//ignore
	}

	@Override
	public Map<String, String> encrypt(Map<String, String> plainTextProperties) throws AGSSecurityException {
		return plainTextProperties;
	}

	@Override
	public boolean getAllUsers(List<User> userList, String pattern, int maxUsers) throws IllegalArgumentException, AGSSecurityException {
		// No users are listed and false is returned; the list is left as given.
		return false;
	}

	@Override
	public boolean getAllUsers(List<User> userList, int startIndex, int maxUserCount) throws IllegalArgumentException, AGSSecurityException {
		return false;
	}

	@Override
	public long getTotalUsers() throws AGSSecurityException {
		return 0;
	}

	@Override
	public User getUser(String username) throws AGSSecurityException {
		// Gives a User with an empty name for any username, never null.
		return new User("");
	}

	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		// Reporting read-only matches the add, update and delete methods here, which do nothing.
		return true;
	}

	@Override
	public String resetPassword(String username, String answer) throws AGSSecurityException {
		return null;
	}

	@Override
	public void updateUser(User user) throws AGSSecurityException {	
		//ignore
	}

	@Override
	public boolean validateUser(String username, String password) throws AGSSecurityException {
		// Always false; validateToken is the credential check this class passes to the portal.
		return false;
	}

	@Override
	public void addRole(Role role) throws AGSSecurityException {
		//ignore
	}

	@Override
	public void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException {
		//ignore
	}

	@Override
	public void assignRoles(String adminUserName, List<String> rolesToSet) throws AGSSecurityException {
		//ignore
	}

	@Override
	public void deleteRole(String rolename) throws AGSSecurityException {
		//ignore
	}

	@Override
	public boolean getAllRoles(List<Role> roles, String pattern, int maxRoles) throws IllegalArgumentException, AGSSecurityException {
		// The portal fills the caller's list; false is returned whatever it added.
		portal.getAllRoles(roles,pattern,maxRoles);
		return false;
	}

	@Override
	public boolean getAllRoles(List<Role> roles, int startIndex, int maxRoles) throws IllegalArgumentException, AGSSecurityException {
		portal.getAllRoles(roles,startIndex,maxRoles);
		return false;
	}

	@Override
	public Role getRole(String rolename) throws AGSSecurityException {
		return portal.getRole(rolename);
	}
	public TokenParams validateToken(String token, String referrer) throws IllegalArgumentException, AGSSecurityException {
		return portal.validateToken(token, referrer);
	}
	public boolean authorize(String encryptedTokenString, String referrer,String adminUserName, List<String> roles, Resource resource,String typeOfOperation,boolean isSdeOperation) throws Exception {
			
			ServiceManager serviceManager = null;
			try {
				serviceManager = SiteManager.getInstance().getServiceManager();
				if(isSdeOperation){
					// For SDE operations the FeatureServer service with the same folder and name
					// is looked up; if none exists, the data source check is skipped.
					Service sdeService = serviceManager.getService(resource.getFolderName(), resource.getServiceName(), GISServiceTypes.FeatureServer.toString());
					if(sdeService != null)
						if(serviceManager.isSourceRelationalCatalogAccesible(sdeService,portal,encryptedTokenString,referrer)){
							
						}else{
							// The classic fully qualified name is built only for the log entry and
							// the exception message.
							String sdeServiceName = ServiceNameBuilder.buildClassicFQServiceName(resource.getFolderName(), resource.getServiceName(), GISServiceTypes.FeatureServer.toString());
							logger.log(Level.SEVERE,AgsadminLogCode.SERVICE_UNAVAILABLE.params(sdeServiceName), new String[]{});
							throw new AGSSecurityException(AgsadminLogCode.SERVICE_UNAVAILABLE.params(sdeServiceName).message());
						}
				}
				// If the caller's roles hold a fixed entry from the string table and the portal
				// does not authorize through federation, access is granted without a service
				// lookup.
				if(roles.contains(strings[0]) && !portal.isAuthorizeUsingFederation() ) {
					return true;
				}
				
				// The token and referrer travel to the federated lookup under keys from the string
				// table.
				Map<String,String> additionalData = new HashMap<String,String>();
				additionalData.put(strings[2], encryptedTokenString);
				additionalData.put(strings[1], referrer);
				
				// The service is requested with ACCESS privilege; a non-null result means the
				// caller may reach it, and null means denied.
				Service service = serviceManager.getServiceInFederatedMode(resource.getFolderName(),resource.getServiceName(),
										resource.getServiceType(), Privilege.ACCESS,additionalData, false);
				return(service!=null);
				
			}catch(AdminException ae){
				// Admin errors reach callers as AGSSecurityException, so they need to handle only
				// one checked security type.
				throw new AGSSecurityException(ae);
			}
		}

	
	public String getTokenServiceUrl(){
		return portal.getTokenServiceUrl();
	}
	public String getOwningSystemUrl(){
		return portal.getOwningSystemUrl();
	}
	
	@Override
	public boolean getRolesForUser(String username, List<String> roles, String pattern, int maxRoles)
			throws IllegalArgumentException, AGSSecurityException {
		// With no operation context on the current request, no roles are added.
		AdminOperationContext context = AdminOperationContextManager.getContext();
		if(context == null) return false;
		
		Map<String,String>  requestProperties = context.getAllRequestProperties();
		
		String usePortalTokenOfAdmin = requestProperties.get(strings[6]);
		// A missing or empty flag falls back to a default value from the string table.
		usePortalTokenOfAdmin = usePortalTokenOfAdmin == null || usePortalTokenOfAdmin.isEmpty() ? strings[7] : usePortalTokenOfAdmin;
		String sToken = requestProperties.get(strings[4]);
		String sAuthorization = requestProperties.get(strings[5]);
		// parseBoolean is true only for the text true in any case: TRUE takes the admin-credential
		// path, while yes or 1 take the user's own token path.
		if(Boolean.parseBoolean(usePortalTokenOfAdmin)){
			// Looks up the named user's roles with the admin's token and authorization values.
			roles.addAll(portal.getRolesForOtherUserUsingAdminCredentials(username,sToken,sAuthorization));
		}else{
			// The username is not used here; roles come from whoever the token belongs to.
			roles.addAll(portal.getRolesForUser(sToken,sAuthorization));
		}
		// Returns false even after roles were added.
		return false;
	}

	@Override
	public long getTotalRoles() throws AGSSecurityException {
		return portal.getTotalRoles();
	}

	@Override
	public boolean getUsersWithinRole(String rolename, List<String> usernames, String pattern, int maxUsers) throws IllegalArgumentException, AGSSecurityException {
		return false;
	}

	@Override
	public void removeRoles(String adminUserName, List<String> rolesToSet) throws AGSSecurityException {
		//ignore
	}

	@Override
	public void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException {
		//ignore
	}

	@Override
	public void updateRole(Role role) throws AGSSecurityException {
		//ignore
	}
	public ArcGISPortalMode getPortalMode(){
		return this.portal.getPortalMode();
	}
	public boolean isAuthorizeUsingFederation(){
		return this.portal.isAuthorizeUsingFederation();
	}
/**
 * Filled once by the static block below and read by index for map keys, messages and role names.
 */
private static final String[] strings;
static 
{
	// Decodes the encoded string table by XOR with a repeating five-value mask
	String[] encoded = {"", "", "", "", "", "", "", ""};
	String[] decoded = new String[8];
	for (int index = 0; index < encoded.length; index++) {
		char[] chars = encoded[index].toCharArray();
		int pos = 0;
		if (pos < chars.length)
		do {
			int mask;
			// The mask is picked by position modulo 5, so position 7 gives 7 % 5 = 2 and mask 53;
			// applying the same XOR twice restores the original character.
			switch (pos % 5) {
				case 0:
					mask = 23;
					break;
				case 1:
					mask = 48;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 42;
					break;
				default:
					mask = 49;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
			pos++;
		} while (pos < chars.length);
		// Interning gives each decoded value one shared instance.
		decoded[index] = new String(chars).intern();
	}
	strings = decoded;
}
}
