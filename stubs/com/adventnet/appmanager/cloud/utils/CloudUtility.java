package com.adventnet.appmanager.cloud.utils;

import com.adventnet.appmanager.util.DBUtil;

import java.util.List;

/**
 * Host API stand-in: child monitors already added under a cloud monitor, read from the host table
 * AM_CHILDMONITORS.
 */
public class CloudUtility {

	public static List<String> getDisplayNamesBasedOnTypeAndResourceId(String resourceId, String type) {
		return DBUtil.column("SELECT DISPLAYNAME FROM AM_CHILDMONITORS WHERE PARENTID=? AND TYPE=? ORDER BY DISPLAYNAME", resourceId, type);
	}
}
