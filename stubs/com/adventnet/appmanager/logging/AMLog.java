package com.adventnet.appmanager.logging;

/**
 * Stand-in for the host's logger: writes to the console (stderr). The level is the setting
 * am.log.level (DEBUG, INFO or WARNING; INFO if unset).
 */
public class AMLog {

	private static final String LEVEL = System.getProperty("am.log.level", "INFO").toUpperCase();

	public static void debug(String message) {
		if ("DEBUG".equals(LEVEL)) {
			System.err.println("[DEBUG] " + message);
		}
	}

	public static void info(String message) {
		if (!"WARNING".equals(LEVEL)) {
			System.err.println("[INFO] " + message);
		}
	}

	public static void warning(String message, Throwable t) {
		System.err.println("[WARNING] " + message + (t != null ? " : " + t : ""));
	}
}
