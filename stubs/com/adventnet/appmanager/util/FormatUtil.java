package com.adventnet.appmanager.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the host's message lookup: reads the messages bundle ApplicationResources from the
 * class path. An unknown key comes back as itself, so plain words such as "passed" stay as they
 * are. Arguments fill {0}, {1}, ... as in java.text.MessageFormat.
 */
public class FormatUtil {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("ApplicationResources");

	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getString(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}
}
