package com.adventnet.appmanager.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the host's own value encryption. Its scheme here is plain Base64 of the UTF-8 text,
 * so data written for this stand-in is Base64.
 */
public class AMEncryption {

	public static String decrypt(String value) {
		return value == null ? null : new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
	}
}
