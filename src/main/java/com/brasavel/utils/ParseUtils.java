/*
 * Static helpers that turn strings or objects into numbers, strings or URLs without throwing. A
 * null or unparseable input yields a fallback instead: -1 for the numeric parsers unless a default
 * is given, the given default (null by default) for parseString, and null for parseURL.
 */
package com.brasavel.utils;

import java.net.MalformedURLException;
import java.net.URL;

public final class ParseUtils {
	public static double parseDouble(String source) {
		// -1 is both the fallback and a legitimate parse result, so parseDouble("-1") and
		// parseDouble("abc") return the same value.
		double value = -1;
		try {
			if (source != null)
				value = Double.parseDouble(source);
		} catch (NumberFormatException e) {
			value = -1;
		}
		return value;
	}

	public static int parseInt(String source) {
		return parseInt(source, -1);
	}

	public static int parseInt(String source, int def) {
		int value = def;
		try {
			if (source != null)
				value = Integer.valueOf(source);
		} catch (NumberFormatException e) {
			value = def;
		}
		return value;
	}

	public static long parseLong(String source) {
		long value = -1;
		try {
			if (source != null)
				value = Long.parseLong(source);
		} catch (NumberFormatException e) {
			value = -1;
		}
		return value;
	}

	public static String parseString(Object object) {
		return parseString(object, null);
	}

	public static String parseString(Object object, String def) {
		// String.valueOf uses the object's toString, so Integer 5 gives "5".
		return object != null ? String.valueOf(object) : def;
	}

	public static URL parseURL(String url_string) {
		URL url = null;
		try {
			if (url_string != null)
				url = new URL(url_string);
		} catch (MalformedURLException e) {
		}
		return url;
	}
}
