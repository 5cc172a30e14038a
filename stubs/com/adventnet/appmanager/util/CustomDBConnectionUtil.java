package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the host's stand-alone database access (used before the pool starts); it reads the
 * same MariaDB database as AMConnectionPool.
 */
public class CustomDBConnectionUtil {

	private static final CustomDBConnectionUtil INSTANCE = new CustomDBConnectionUtil();

	public static CustomDBConnectionUtil getInstance() {
		return INSTANCE;
	}

	public ResultSet executeQueryStmt(String query) throws SQLException {
		return AMConnectionPool.executeQueryStmt(query);
	}

	public static void closeResultSet(ResultSet rs) {
		AMConnectionPool.closeResultSet(rs);
	}
}
