package com.adventnet.appmanager.dbcache;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Host API stand-in: which monitor types are configurable (conf) monitors, read from the host table
 * AM_CONFMONITOR_TYPES.
 */
public class ConfMonitorConfiguration {

	private static final ConfMonitorConfiguration INSTANCE = new ConfMonitorConfiguration();

	public static ConfMonitorConfiguration getInstance() {
		return INSTANCE;
	}

	public boolean isConfMonitor(String resourceType) {
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("SELECT 1 FROM AM_CONFMONITOR_TYPES WHERE RESOURCETYPE=?")) {
			ps.setString(1, resourceType);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
