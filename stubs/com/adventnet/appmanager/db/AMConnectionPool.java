package com.adventnet.appmanager.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the host's database pool: one shared connection to MariaDB. The URL is the setting
 * am.db.url (default: database apm on 127.0.0.1:3306, user root, empty password). On the first
 * connection it plays the host's installer and creates the host tables (host-schema.sql) and the
 * product's own tables (AnomalySchema.sql) if they are missing.
 */
public class AMConnectionPool {

	private static final String[] SCHEMAS = {"/host-schema.sql", "/AnomalySchema.sql"};
	private static Connection connection;

	public static synchronized Connection getConnection() throws SQLException {
		if (connection == null || !connection.isValid(2)) {
			connection = DriverManager.getConnection(System.getProperty("am.db.url",
					"jdbc:mariadb://127.0.0.1:3306/apm?user=root&password=&createDatabaseIfNotExist=true"));
			for (String schema : SCHEMAS) {
				runScript(connection, schema);
			}
		}
		return connection;
	}

	private static void runScript(Connection conn, String resource) throws SQLException {
		try (InputStream in = AMConnectionPool.class.getResourceAsStream(resource); Statement st = conn.createStatement()) {
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\\n")) {
				if (!sql.isBlank()) {
					st.execute(sql);
				}
			}
		} catch (java.io.IOException e) {
			throw new SQLException("Cannot read " + resource, e);
		}
	}

	/**
	 * The caller closes the result with closeResultSet, which also closes its statement.
	 */
	public static ResultSet executeQueryStmt(String query) throws SQLException {
		return getConnection().createStatement().executeQuery(query);
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				Statement st = rs.getStatement();
				rs.close();
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
