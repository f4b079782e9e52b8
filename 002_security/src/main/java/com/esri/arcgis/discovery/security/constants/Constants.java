/*
 * Shared names and values for the token service: request parameter and header names, response
 * content types, the service path, HTTP status codes for token failures, and keys for user roles,
 * the authenticated user and key material. Everything except the counter is a compile-time
 * constant.
 */
package com.esri.arcgis.discovery.security.constants;

public class Constants {
	 /**
	  * The only non-final member, so any class can change it; it is not synchronized.
	  */
	 public  static int counter=0;
	public static final String USERNAME_CONST = "username";
	public static final String PASSWORD_CONST = "password";
	public static final String CLIENT_CONST = "client";
	public static final String CLIENT_ID_CONST = "clientid";
	public static final String USE_REQUEST_IP_CONST = "requestip";
	public static final String TOKEN_REQUEST = "gettoken";
	public static final String REQUEST_CONST = "request";
	public static final String JS_CALLBACK_CONST = "callback";
	public static final String TOKEN_CONST = "token";
	public static final String IP_CONST = "";
	public static final String EXPIRATION_CONST = "expiration";
	/**
	 * Servlet header lookups ignore case, so these lowercase names match headers sent in any case.
	 */
	public static final String XFORWARD_HOST_CONST ="x-forwarded-host";
	public static final String XFORWARD_FOR_CONST ="x-forwarded-for";
	public static final String EXPIRATION_COOKIE_TOK ="";


	
	
	public static final String FORMAT = "";
	public static final String CONTENT_TYPE_PLAIN = "text/plain;charset=utf-8";
	public static final String CONTENT_TYPE_HTML = "text/html";
	public static final String SERVICE_CONTEXT = "/arcgis/tokens";
	/**
	 * 401 is the standard HTTP status; 498 and 499 are non-standard codes used for an invalid
	 * token and a missing token.
	 */
	public static final int STATUS_INVALID_WEBADAPTOR_IP = 401;
	public static final int STATUS_INVALID_AUTH_TOKEN = 498;
	public static final int STATUS_AUTH_TOKEN_REQUIRED = 499;
	
	public static final String USER_ROLE_COOKIE = "userroles";
	public static final String USER_ROLES = "user_roles";
	public static final String AUTHENTICATED = "Authenticated";
	public static final String AUTHENTICATED_USER_NAME = "UserName";
	/**
	 * The message text paired with STATUS_INVALID_AUTH_TOKEN, just as REQUIRED_TOKEN goes with
	 * STATUS_AUTH_TOKEN_REQUIRED.
	 */
	public static final String INVALID_TOKEN = "Invalid Token";
	public static final String REQUIRED_TOKEN =  "Token Required";
	
	public static final String GENERATED_TOKEN = "generatedToken"; 
	
	public static final String REMOTE_USER = "REMOTE_USER";
	public static final String PUBLIC_KEY = "PUBLIC_KEY";
	public static final String MODULUS = "MODULUS";
	
	
	
	}
