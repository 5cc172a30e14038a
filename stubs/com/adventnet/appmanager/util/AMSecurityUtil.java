package com.adventnet.appmanager.util;

/**
 * Stand-in for the host's key store password: the setting am.keystore.password ("changeit" if
 * unset).
 */
public class AMSecurityUtil {

	public static String getApmKeyStorePassword() {
		return System.getProperty("am.keystore.password", "changeit");
	}
}
