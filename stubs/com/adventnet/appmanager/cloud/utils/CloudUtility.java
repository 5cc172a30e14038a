package com.adventnet.appmanager.cloud.utils;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Host API stand-in: child monitors already added under a cloud monitor, read from the host table
 * AM_CHILDMONITORS.
 */
public class CloudUtility {

	public static List<String> getDisplayNamesBasedOnTypeAndResourceId(String resourceId, String type) {
		List<String> names = new ArrayList<>();
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("SELECT DISPLAYNAME FROM AM_CHILDMONITORS WHERE PARENTID=? AND TYPE=? ORDER BY DISPLAYNAME")) {
			ps.setString(1, resourceId);
			ps.setString(2, type);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return names;
	}
}
