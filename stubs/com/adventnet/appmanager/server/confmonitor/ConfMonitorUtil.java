package com.adventnet.appmanager.server.confmonitor;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.DBUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Host API stand-in: the data tables of conf monitors. Each table prefix has a set of period
 * tables (AM_CONFMONITOR_TABLES, oldest first) and a column list (AM_CONFMONITOR_COLUMNS);
 * AM_CONFMONITOR_ATTRIBUTES tells which prefixes hold an attribute.
 */
public class ConfMonitorUtil {

	private static final ConfMonitorUtil INSTANCE = new ConfMonitorUtil();

	public static ConfMonitorUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Quotes a column name in MariaDB SQL.
	 */
	public static String getSpecialCharToAppend() {
		return "`";
	}

	/**
	 * Prefix to its tables whose period overlaps [startTime, endTime], oldest first.
	 */
	public HashMap<String, ArrayList<String>> getTablesForAttribute(String attributeId, Long startTime, Long endTime) {
		HashMap<String, ArrayList<String>> tables = new LinkedHashMap<>();
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("SELECT t.PREFIX,t.TABLENAME FROM AM_CONFMONITOR_TABLES t JOIN AM_CONFMONITOR_ATTRIBUTES a ON a.PREFIX=t.PREFIX WHERE a.ATTRIBUTEID=? AND t.ENDTIME>=? AND t.STARTTIME<=? ORDER BY t.PREFIX,t.STARTTIME")) {
			ps.setString(1, attributeId);
			ps.setLong(2, startTime);
			ps.setLong(3, endTime);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					tables.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tables;
	}

	public ArrayList<String> getAttlistForPrefix(String prefix) {
		return DBUtil.column("SELECT COLUMNNAME FROM AM_CONFMONITOR_COLUMNS WHERE PREFIX=?", prefix);
	}
}
