/*
 * Text helpers for comparing, splitting and encoding strings. Case folding uses Locale.ROOT, so
 * results do not depend on the default locale.
 */
package com.esri.arcgis.discovery.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class StringUtil {
	public enum NormalizationType {
		LOWER
	}

	/** Trims the text and brings it to one case, so that paths and URLs compare alike; null stays null. */
	public static String normalize(String s, NormalizationType type) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		// Any type other than LOWER only trims. For example, a null type turns " A/B " into "A/B".
		return type == NormalizationType.LOWER ? s.toLowerCase(Locale.ROOT) : s;
	}

	/** Splits the text at any of the delimiter characters; empty tokens are dropped. */
	public static List<String> tokenize(String text, String delimiters) {
		List<String> tokens = new ArrayList<String>();
		if (text == null) {
			return tokens;
		}
		// Each character of delimiters is a separator, so ", " splits "a, b,,c" into a, b and c.
		StringTokenizer st = new StringTokenizer(text, delimiters);
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}
		return tokens;
	}

	public static String encodeBase64(String s) {
		// Encodes the UTF-8 bytes with the standard alphabet and padding.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
