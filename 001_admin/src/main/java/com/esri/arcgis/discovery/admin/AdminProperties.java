/*
 * Loads a key/value properties resource once, when the class is first initialized, and serves
 * single values by key. The static initializer opens the resource through FileUtil, fills the
 * shared adminProperties table and closes the stream. After that, get only reads the table. If
 * loading fails for any reason, class initialization fails and no lookup is possible. The string
 * constants are key names for callers to pass to get.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.InputStream;
import java.util.Properties;

public class AdminProperties {

	/**
	 * Holds the key text itself, not a value; callers read the value through get.
	 */
	public static final String ADMIN_PROP_FILE = "admin.properties";

	/**
	 * Each constant from here on equals its own key name, so get(DEFAULT_HTTP_PORT) looks up the
	 * entry literally named that in the loaded resource.
	 */
	public static final String DEFAULT_HTTP_PORT = "DEFAULT_HTTP_PORT";
	public static final String DEFAULT_HTTPS_PORT = "DEFAULT_HTTPS_PORT";
	public static final String DEFAULT_CLUSTER_NAME = "DEFAULT_CLUSTER_NAME";

	public static final String GERONIMO_VERSION = "GERONIMO_VERSION";

	public static final String MAX_APPSERVER_START_TIME_MINS = "MAX_APPSERVER_START_TIME_MINS"; 
	public static final String MAX_APPSERVER_STOP_TIME_MINS = "MAX_APPSERVER_STOP_TIME_MINS"; 
	public static final String MAX_LOCK_WAIT_TIME_MINS = "MAX_LOCK_WAIT_TIME_MINS";
	public static final String MAX_SERVICE_START_TIME_MINS = "MAX_SERVICE_START_TIME_MINS"; 
	public static final String MAX_SERVICE_STOP_TIME_MINS = "MAX_SERVICE_STOP_TIME_MINS";	
	public static final String MAX_PER_SERVICE_STOP_TIME_MINS = "MAX_PER_SERVICE_STOP_TIME_MINS"; 
	public static final String MAX_PER_SERVICE_START_TIME_MINS = "MAX_PER_SERVICE_START_TIME_MINS"; 
	public static final String MAX_SERVICE_GET_STAT_TIME_MINS = "MAX_SERVICE_GET_STAT_TIME_MINS";
	public static final String MAX_REGISTER_SOE_TIME_MINS = "MAX_REGISTER_SOE_TIME_MINS";
	public static final String MAX_UNREGISTER_SOE_TIME_MINS = "MAX_UNREGISTER_SOE_TIME_MINS";
	public static final String MAX_IDENTITY_STORE_UPDATE_TIME_MINS = "MAX_IDENTITY_STORE_UPDATE_TIME_MINS"; 
	 
	public static final String APPSERVER_USER = "APPSERVER_USER"; 

	public static final String DC_USERNAME_ATTRIBUTE = "DC_USERNAME_ATTRIBUTE"; 
	public static final String DC_USERS_CLASS_FILTER = "DC_USERS_CLASS_FILTER"; 

	public static final String DC_ROLENAME_ATTRIBUTE = "DC_ROLENAME_ATTRIBUTE";
	public static final String DC_GROUPS_CLASS_FILTER = "DC_GROUPS_CLASS_FILTER"; 
	public static final String DC_MEMBER_ATTRIBUTE_IN_ROLES = "DC_MEMBER_ATTRIBUTE_IN_ROLES";

	public static final String DC_MEMBER_OF_ATTRIBUTE_IN_ROLES = "DC_MEMBER_OF_ATTRIBUTE_IN_ROLES"; 
	public static final String DC_MEMBER_OF_ATTRIBUTE_IN_USERS = "DC_MEMBER_OF_ATTRIBUTE_IN_USERS";

	public static final String DEFAULT_ARCGIS_MESSAGE_VERSION = "DEFAULT_ARCGIS_MESSAGE_VERSION"; 

	public static final String CURRENT_STORE_VERSION = "CURRENT_STORE_VERSION"; 
	
	public static final String DEFAULT_SHORT_TOKEN_TIMEOUT = "DEFAULT_SHORT_TOKEN_TIMEOUT"; 
	public static final String DEFAULT_LONG_TOKEN_TIMEOUT = "DEFAULT_LONG_TOKEN_TIMEOUT"; 
	public static final String DEFAULT_UPLOAD_FILE_EXTS_EXLUDE_LIST = "DEFAULT_UPLOAD_FILE_EXTS_EXLUDE_LIST"; 
	public static final String DEFAULT_UPLOAD_FILE_EXTS_INCLUDE_LIST = "DEFAULT_UPLOAD_FILE_EXTS_INCLUDE_LIST"; 
	public static final String DEFAULT_UPLOAD_ITEMINFO_WHITELIST = "DEFAULT_UPLOAD_ITEMINFO_WHITELIST"; 

	public static final String SCHEDULER_POLL_INTERVAL = "SCHEDULER_POLL_INTERVAL"; 
	public static final String SCHEDULER_SCAN_INTERVAL = "SCHEDULER_SCAN_INTERVAL"; 
	public static final String OUTPUT_DIR_PROPERTY_NAMES = "OUTPUT_DIR_PROPERTY_NAMES";
	public static final String VIRTUAL_OUTPUT_DIR_PROPERTY_NAMES = "VIRTUAL_OUTPUT_DIR_PROPERTY_NAMES";

	public static final String SYNC_GERONIMO_CONFIG_XML = "SYNC_GERONIMO_CONFIG_XML";

	public static final String MAX_CONSECUTIVE_LOGON_FAILURE_ATTEMPTS = "MAX_CONSECUTIVE_LOGON_FAILURE_ATTEMPTS"; 
	public static final String FAILED_ATTEMPTS_SPAN_TIME_IN_MIN = "FAILED_ATTEMPTS_SPAN_TIME_IN_MIN"; 
	public static final String LOCKOUT_DURATION_TIME_IN_MIN = "LOCKOUT_DURATION_TIME_IN_MIN";
	public static final String USER_ACCOUNT_LOCKOUT_ENABLED = "USER_ACCOUNT_LOCKOUT_ENABLED";

	public static final String ACCEPT_ONLY_TRUSTED_CA_CERTS_LDAP = "ACCEPT_ONLY_TRUSTED_CA_CERTS_LDAP";
	public static final String DC_SUPPORT_NESTED_GROUPS = "DC_SUPPORT_NESTED_GROUPS";

	public static final String AD_BAD_IP_LIST_TIMEOUT_MINS = "AD_BAD_IP_LIST_TIMEOUT_MINS";
	public static final String AD_LDAP_CONNECTION_TIMEOUT_MILLS = "AD_LDAP_CONNECTION_TIMEOUT_MILLS";
	public static final String LDAP_CONNECTION_CACHE_TIMEOUT = "LDAP_CONNECTION_CACHE_TIMEOUT";  

	public static final String USE_SERVICES_CACHE = "USE_SERVICES_CACHE";

	public static final String GLOBAL_LOCK_MODE = "GLOBAL_LOCK_MODE";
	public static final String READ_ONLY_MODE_COPY_CONFIG_LOCAL = "READ_ONLY_MODE_COPY_CONFIG_LOCAL";
	public static final String READ_ONLY_MODE_RESTART_SERVICES = "READ_ONLY_MODE_RESTART_SERVICES"; 

	public static final String ALLOWED_HTTPS_PROTOCOLS = "ALLOWED_HTTPS_PROTOCOLS"; 
	public static final String ALLOWED_CIPHER_SUITES = "ALLOWED_CIPHER_SUITES"; 

	public static final String DEFAULT_HTTPS_PROTOCOLS = "DEFAULT_HTTPS_PROTOCOLS"; 
	public static final String DEFAULT_CIPHER_SUITES = "DEFAULT_CIPHER_SUITES";

	public static final String USERS_ROLES_CACHE_EXPIRATION_IN_MINUTES = "USERS_ROLES_CACHE_EXPIRATION_IN_MINUTES"; 

	public static final String DEFAULT_DISK_THRESHOLD_MB_FOR_WARNING_MSG = "DEFAULT_DISK_THRESHOLD_MB_FOR_WARNING_MSG"; 
	public static final String DEFAULT_DISK_THRESHOLD_MB_FOR_SEVERE_MSG = "DEFAULT_DISK_THRESHOLD_MB_FOR_SEVERE_MSG"; 
	
	public static final String HTTP_CLIENT_MAX_TOTAL_CONNECTIONS = "HTTP_CLIENT_MAX_TOTAL_CONNECTIONS"; 
	public static final String HTTP_CLIENT_MAX_PER_ROUTE_CONNECTIONS = "HTTP_CLIENT_MAX_PER_ROUTE_CONNECTIONS"; 

	/**
	 * Shared by every caller and filled only by the static initializer. It stays null if that
	 * initializer throws.
	 */
	private static Properties adminProperties = null;

	/**
	 * Name of the admin properties file, as reported in error messages.
	 */
	private static final String adminPropFileName = decode(""); 

	static {
		try {
			// The resource name is produced by decode when this line runs. A null stream is turned
			// into an exception here so that it takes the same failure path as a load error.
			final InputStream is = FileUtil.getFileResourceAsStream(AdminProperties.class, decode(""));
			if (is == null) {
				throw new Exception(AgsadminLogCode.ADMIN_PROP_FILE_NOT_FOUND.params(adminPropFileName).message());
			}

			adminProperties = new Properties();
			try {
				// Properties.load reads the whole stream as ISO 8859-1 key=value lines. A key
				// repeated in the resource keeps its last value.
				adminProperties.load(is);
			} finally {
				// Closing in finally releases the stream even when load throws partway, and any
				// load exception still reaches the outer catch.
				is.close();
			}
		} catch (final Exception e) {
			// Throwing from a static initializer makes the JVM mark the class as failed. The first
			// access gets ExceptionInInitializerError, and every later access gets
			// NoClassDefFoundError.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Restores an encoded string by XOR-ing each character with a rotating key.
	 */
	private static String decode(String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles through five values by position, so index 7 gives 7 % 5 = 2 and is
			// XOR-ed with 65. Applying decode twice returns the input, because XOR with the same
			// key undoes itself. An empty input returns an empty string.
			switch (i % 5) {
				case 0:
					key = 56;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the JVM's canonical instance, so equal decoded results share one String
		// object.
		return new String(chars).intern();
	}

	public static String get(String propName) throws RuntimeException {
		// The table is built without defaults, so containsKey separates an absent key from a
		// present one. A key present with an empty value passes and returns an empty string. The
		// value is never parsed here; callers convert numbers or flags themselves.
		if (! adminProperties.containsKey(propName)) {
			throw new RuntimeException(AgsadminLogCode.ADMIN_MISSING_KEY_PROP.params(propName).message());
		}
		
		return adminProperties.getProperty(propName);	
	}
}
