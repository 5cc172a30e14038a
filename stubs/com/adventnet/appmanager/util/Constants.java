package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;

/**
 * Stand-in for the host's constants and threshold registry. mqccsid is the setting am.mq.ccsid
 * ("-1", none, if unset). Threshold entries are rows of the host table AM_THRESHOLD_ENTRIES.
 */
public class Constants {

	public static String mqccsid = System.getProperty("am.mq.ccsid", "-1");

	public static void addThresholdEntry(Long attributeId, Long resourceId, boolean isMLThreshold) {
		update("REPLACE INTO AM_THRESHOLD_ENTRIES (ATTRIBUTEID,RESOURCEID,ISML) VALUES (?,?,?)", attributeId.toString(), resourceId.toString(), isMLThreshold ? "1" : "0");
	}

	public static void removeThresholdEntry(String attributeId, String resourceId) {
		update("DELETE FROM AM_THRESHOLD_ENTRIES WHERE ATTRIBUTEID=? AND RESOURCEID=?", attributeId, resourceId);
	}

	private static void update(String sql, String... params) {
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
