/*
 * Issues and checks encrypted, time-limited access tokens for the admin service. The constructor
 * and initialize set the default and maximum lifetimes and build one AES cryptographer from a
 * configured key, so initialize must run before generateToken, validateToken, encrypt or decrypt,
 * which all use it. generateToken passes the request values to the inner TokenBuilder, which
 * computes an absolute expiry, joins the fields into a payload and encrypts it. validateToken
 * reverses this: it decrypts, splits the payload into user, expiry, info and id, rejects expired
 * tokens and, when an id is present, checks it against the request's address or referer.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class AGSTokenManager implements TokenManager {
	
	/**
	 * Stays null until initialize reads it from the service properties.
	 */
	private String encryptionKey = null;
	
	/**
	 * Lifetimes in minutes; the constructor may replace them from admin properties and initialize
	 * may replace them again, so the last source set wins.
	 */
	private int defaultLifetimeMinutes = 60;
	private int maxLifetimeMinutes = 1440;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir());
	/**
	 * Built once in initialize and shared by every token and encryption method.
	 */
	private AESCryptographer cryptographer = null;
	
	// encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS = decodeStrings(
			new String[] {"", "", "", "", "", "", "", "", "", "", "", ""},
			new int[] {86, 69, 46, 69, 83});
	
	// each entry is stored with its chars XORed by the key, cycling through the key
	private static String[] decodeStrings(String[] encoded, int[] key)
	{
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				// The key index wraps with j modulo the key length, so a five-value key repeats
				// every five chars.
				chars[j] = (char) (chars[j] ^ key[j % key.length]);
			}
			// intern makes each result share the pooled instance of any equal string.
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}
	
	public AGSTokenManager() {
		// A missing property keeps the field default; a non-numeric value makes parseInt throw out
		// of the constructor.
		String s =AdminProperties.get(STRINGS[0]);
		if (s != null){
			defaultLifetimeMinutes = Integer.parseInt(s);
		}
		s = AdminProperties.get(STRINGS[1]);
		if (s != null){
			maxLifetimeMinutes = Integer.parseInt(s);
		}
	}

	@Override
	public void initialize(Map<String, String> properties, UserStore userStore,
			RoleStore roleStore) throws AGSSecurityException 
	{
		try 
		{
			// Without this property the else branch throws, and the catch below turns that into an
			// AGSSecurityException so the token service fails to start.
			if(properties.containsKey(STRINGS[2])) 
			{
				encryptionKey = properties.get(STRINGS[5]);
				//first try to decrypt the key; keep it as given otherwise
				try {
					// The configured key may be stored encrypted; if decrypt throws
					// SecurityException, the raw property value is kept as the key.
					encryptionKey = (new Cryptographer()).decrypt(encryptionKey);
				} catch (SecurityException e){
					encryptionKey = properties.get(STRINGS[5]);
				}
				cryptographer = new AESCryptographer(encryptionKey);
				if(properties.containsKey(STRINGS[3])){
					// Values here override the constructor's; a parse error falls through to the
					// outer catch.
					maxLifetimeMinutes = Integer.parseInt(properties.get(STRINGS[4]));
				}
				if(properties.containsKey(STRINGS[7])){
					defaultLifetimeMinutes = Integer.parseInt(properties.get(STRINGS[6]));
				}
			} 
			else 
			{
				throw new Exception(AgsadminLogCode.CONFIG_PROP_MISSING.params(STRINGS[8]).message());
			}
			
		} 
		catch(Exception ex) 
		{
			logger.log(Level.SEVERE, AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, ex);
			throw new AGSSecurityException(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, ex);
		}
	}
	
	@Override
	public Token generateToken(TokenParams tokenParams) throws AGSSecurityException 
	{
		String user = tokenParams.getUsername();
		String client = tokenParams.getClient();
		String id = tokenParams.getId();
		String expiration = tokenParams.getExpires();
		String info = tokenParams.getInfo();
		try 
		{
			// build the token object
			TokenBuilder tokenBuilder = new TokenBuilder();
			
			 // Id must be set before setExpires on the next line, because computeExpiration reads
			 // it to decide whether a lifetime above the default is allowed.
			 tokenBuilder.setUsername(user)
					.setClient(client)
					.setId(id)
					.setInfo(info);
			 tokenBuilder.setExpires(expiration);
			// encrypt the meta data and generate a Token object.
			return tokenBuilder.buildAndEncrypt(cryptographer);
		} catch(Exception ex) {
			// Bad expiry values and an unrecognised client both end here.
			logger.log(Level.WARNING, AgsadminLogCode.TOKEN_GEN_FAILED, ex);
			throw new AGSSecurityException(AgsadminLogCode.TOKEN_GEN_FAILED, ex);
		}
		
	}
	
	@Override
	public TokenParams validateToken(String encryptedTokenString, RequestParams requestParams) throws InvalidTokenException, AGSSecurityException 
	{
		String encString = null;
		TokenParams tokenParams = null;
		try 
		{
			// Any exception from decrypt is reported only as an invalid token.
			encString = cryptographer.decrypt(encryptedTokenString);
		} catch(Exception ex) {
			throw new InvalidTokenException(AgsadminLogCode.TOKEN_DECRYPTION_FAIL.message());
		} 
		// With a limit of four, the last field keeps any remaining text.
		String[] tokens = encString.split("", 4);
		String tUser = null;
		String tExpires = null;
		String tInfo = null;
		String tId = null;
		// Four or more fields give user, expiry, info and id; two or three give only user and
		// expiry; fewer leave all null, and the null expiry then fails the check below.
		if (tokens != null && tokens.length >= 4)
		{
			tUser = tokens[0];
			tExpires= tokens[1];
			tInfo = (tokens[2] != null) ? tokens[2].trim() : null;
			tId = (tokens[3] != null) ? tokens[3].trim() : null;
		}
		else if (tokens != null && tokens.length >= 2) 
		{
			tUser = tokens[0];
			tExpires= tokens[1];
		}
		
		try 
		{
			// A null or non-numeric expiry makes isUnexpired throw AGSSecurityException, which
			// this handler reports as an invalid token.
			if(!isUnexpired(tExpires)) 
			{
				throw new ExpiredTokenException(
						AgsadminLogCode.TOKEN_EXPIRED.message());
			}
		} 
		catch(AGSSecurityException ex) 
		{
			throw new InvalidTokenException(AgsadminLogCode.INVALID_TOKEN.message());
		}
		try
		{
			// Tokens without an id skip the origin check; with one, checkOrigin either passes or
			// throws, and the throw becomes InvalidTokenException.
			if(tId != null)
			{
				checkOrigin(tId, requestParams);
			}
		}catch(Exception ex)
		{
			throw new InvalidTokenException(ex);
		}
		tokenParams = new TokenParams();
		
		tokenParams.setUsername(tUser);
		tokenParams.setExpires(tExpires);
		
		tokenParams.setInfo(tInfo);
		tokenParams.setId(tId);
		// The decrypted payload, not the encrypted input, is stored as the token.
		tokenParams.setToken(encString);
		return tokenParams;
	}

	@Override
	public String encrypt(String source) {
		try {
			// UnsupportedEncodingException is rethrown unchecked, so callers need no handler.
			return cryptographer.encrypt(source);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String decrypt(String encryptedString) {
		try {
			return cryptographer.decrypt(encryptedString);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	private boolean isUnexpired(String expires) throws AGSSecurityException 
	{
	
		long cur = 0;
		long tm = 0;
		if(expires == null)
		{
			throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION.message());
		}
		
		Calendar cal = new GregorianCalendar();
		try{
		// The expiry is epoch milliseconds as written by computeExpiration.
		cal.setTimeInMillis(Long.parseLong(expires));
		} catch (NumberFormatException e){
			throw new AGSSecurityException(AgsadminLogCode.TOKEN_DATE_PARSE_FAIL.params(e.getMessage()).message());
		}
		tm = cal.getTimeInMillis();
		Calendar nowCal = new GregorianCalendar();
		cur = nowCal.getTimeInMillis();
		// A token is valid only strictly before its expiry; at the exact millisecond it counts as
		// expired.
		if(cur < tm) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	private boolean checkOrigin(String id, RequestParams rp) throws AGSSecurityException 
	{
		if (rp == null || id == null)
		{
			return false;
		}
		// The text after the prefix is what the request must match: an address for this branch, a
		// referer for the next.
		if (id.startsWith(STRINGS[11]))
		{
			String bound = id.substring(STRINGS[11].length());
			String ip = rp.getRemoteIPAddr();
			// An exact match with the connection's remote address is enough.
			if (ip != null && bound.equals(ip))
			{
				return true;
			}
			// the client sets the forwarded header: it counts only where the connection's address is unknown
			ip = (ip == null) ? rp.getxForwardedFor() : null;
			if (ip != null && bound.equals(ip))
			{
				return true;
			}
		} 
		else if (id.startsWith(STRINGS[9])) 
		{
			String reqRef = rp.getReferer();
			if (reqRef != null)
			{
			String allowedRef = id.substring(STRINGS[10].length());
			// The referer only has to contain the allowed text, e.g. allowed "app" accepts a
			// referer "my-app-page".
			if (reqRef.indexOf(allowedRef) != -1)
			{
				return true;
			}
			}
		}
		// Every case that did not return true ends here, including an id with neither prefix.
		throw new AGSSecurityException(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH.message());
	}
	
	/**
	 * Collects one token's fields; as an inner class it reads the manager's lifetime limits in
	 * computeExpiration.
	 */
	private class TokenBuilder 
	{
		String username = null;
		/**
		 * Empty until setExpires; it becomes both the payload's expiry field and the expiry on the
		 * returned Token.
		 */
		String expiresAt = "";
		String info = null;
		String client = null;
		String id = null;
		
		// encoded string table used when building the payload
		private static final String[] PAYLOAD_STRINGS = decodeStrings(
				new String[] {"", "", "", "", "", "", ""},
				new int[] {102, 52, 27, 68, 79});

		public TokenBuilder setUsername(String username){
			this.username = username;
			return this;
		}
		
		public TokenBuilder setExpires(String expires) throws AGSSecurityException 
		{
			expiresAt = computeExpiration(expires);
			return this;
		}
		
		public TokenBuilder setInfo(String info){
			this.info = info;
			return this;
		}
		
		public TokenBuilder setClient(String client){
			this.client = client;
			return this;
		}
		
		public TokenBuilder setId(String id){
			this.id = id;
			return this;
		}
		
		public Token buildAndEncrypt(AESCryptographer cryptographer) throws Exception 
		{
			// The Token pairs the encrypted payload with the plain expiry, so callers can read the
			// expiry without decrypting.
			return new Token(cryptographer.encrypt(buildPayload()), expiresAt);
		}
		
		private String computeExpiration(String expires) throws AGSSecurityException
		{
			Calendar cal = new GregorianCalendar();
			if(expires != null)
			{
				int exp=0;
				try{
					exp = Integer.parseInt(expires);
				} catch (NumberFormatException e){
					throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
				}
				// Requested minutes are capped before the other checks: with limits 60 and 1440, a
				// request of 2000 becomes 1440 and then needs an id because it exceeds 60, 30
				// needs none, and 0 or less is rejected.
				if (exp > maxLifetimeMinutes){
					exp = maxLifetimeMinutes;
				}
				if (exp > defaultLifetimeMinutes && id == null){
					throw new AGSSecurityException(AgsadminLogCode.CLIENT_ID_MISSING_FOR_TOKEN.message());
				}
				if (exp <= 0)
					throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
				
				cal.add(GregorianCalendar.MINUTE, exp);
				
			}
			else
			{
				// No requested lifetime means the default lifetime, with no id required.
				cal.add(GregorianCalendar.MINUTE, defaultLifetimeMinutes);
			}
			// The result is absolute epoch milliseconds: now plus the lifetime.
			return String.valueOf(cal.getTimeInMillis());
		}
		
		private String buildPayload()
		{
			String idStr = id;
			// When client and id are both set, the client, compared ignoring case, picks the
			// prefix put on the id; any other client throws RuntimeException, which generateToken
			// reports as a failed generation.
			if (client != null && id != null)
			{
				if (client.equalsIgnoreCase(PAYLOAD_STRINGS[0]) 
						|| client.equalsIgnoreCase(PAYLOAD_STRINGS[3]))
				{
					idStr = PAYLOAD_STRINGS[6] + idStr;
				} 
				else if (client.equalsIgnoreCase(PAYLOAD_STRINGS[4]) 
						|| client.equalsIgnoreCase(PAYLOAD_STRINGS[1]))
				{
					idStr = PAYLOAD_STRINGS[5] + idStr;
				}
				else
				{
					throw new RuntimeException();
				}
			}
			// Fields are joined in the order user, expiry, info, id, the order validateToken reads
			// them back; a null or empty info is replaced by a fixed table entry.
			return username + "" + expiresAt
					+ ((info != null && info.length() > 0)?(""+info):PAYLOAD_STRINGS[2])
					+ ((idStr != null && idStr.length() > 0)?(""+idStr):"");
		}

	}
}
