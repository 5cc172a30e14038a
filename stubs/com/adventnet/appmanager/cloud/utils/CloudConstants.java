package com.adventnet.appmanager.cloud.utils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Host API stand-in: date formats of the cloud monitors (ISO 8601 in UTC, as cloud APIs take them).
 */
public class CloudConstants {

	public static final SimpleDateFormat SDFWITHOUTMILLISEONDS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	static {
		SDFWITHOUTMILLISEONDS.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
