package com.adventnet.appmanager.dbcache;

import com.adventnet.appmanager.util.DBUtil;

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
		return DBUtil.row("SELECT 1 FROM AM_CONFMONITOR_TYPES WHERE RESOURCETYPE=?", resourceType) != null;
	}
}
