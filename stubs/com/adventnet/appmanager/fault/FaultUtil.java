package com.adventnet.appmanager.fault;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.nms.eventdb.Event;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Properties;

/**
 * Stand-in for the host's alarm engine: events are rows of the host table AM_EVENTS, and repeated
 * actions are rows of AM_REPEATED_ACTIONS. Messages come from the same bundle as FormatUtil.
 */
public class FaultUtil {

	public static String getString(String key, Object[] args) {
		return FormatUtil.getString(key, args);
	}

	/**
	 * SEVERITY and MESSAGE of the newest event of the entity; empty when it has none.
	 */
	public static HashMap<String, String> getLatestEvent(String entity) {
		HashMap<String, String> event = new HashMap<>();
		String[] latest = DBUtil.row("SELECT SEVERITY,MMESSAGE FROM AM_EVENTS WHERE ENTITY=? ORDER BY ID DESC LIMIT 1", entity);
		if (latest != null) {
			event.put("SEVERITY", latest[0]);
			event.put("MESSAGE", latest[1]);
		}
		return event;
	}

	public static String getEventGroup(String resourceType, int attributeType) {
		return resourceType;
	}

	public static void addEvent(Event event, int attributeType, String resourceType) throws Exception {
		Properties p = event.getProperties();
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("INSERT INTO AM_EVENTS (SOURCE,CATEGORY,ENTITY,SEVERITY,TTIME,MMESSAGE,GROUPNAME) VALUES (?,?,?,?,?,?,?)")) {
			ps.setString(1, p.getProperty("source"));
			ps.setString(2, p.getProperty("category"));
			ps.setString(3, p.getProperty("entity"));
			ps.setInt(4, Integer.parseInt(p.getProperty("severity")));
			ps.setString(5, p.getProperty("time"));
			ps.setString(6, p.getProperty("text"));
			ps.setString(7, p.getProperty("groupName"));
			ps.executeUpdate();
		}
		AMLog.info("Event added for " + p.getProperty("entity") + " severity " + p.getProperty("severity") + " : " + p.getProperty("text"));
	}

	/**
	 * Runs the actions of an alarm that stays at the same severity again; here they are recorded.
	 */
	public static void repeatActions(int resourceId, int attributeId, int count, int attributeType, String message) throws Exception {
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("INSERT INTO AM_REPEATED_ACTIONS (RESOURCEID,ATTRIBUTEID,MMESSAGE) VALUES (?,?,?)")) {
			ps.setInt(1, resourceId);
			ps.setInt(2, attributeId);
			ps.setString(3, message);
			ps.executeUpdate();
		}
		AMLog.info("Repeat actions for " + resourceId + "_" + attributeId);
	}
}
