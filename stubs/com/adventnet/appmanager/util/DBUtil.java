package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Stand-in for the host's lookups of attribute metadata and server settings, read from the host
 * tables AM_ATTRIBUTES, AM_ATTRIBUTES_EXT and AM_GLOBALCONFIG.
 */
public class DBUtil {

	/**
	 * TYPE, DISPLAYNAME, UNITS, ATTRIBUTE, DESCRIPTION, RESOURCETYPE; null for an unknown id.
	 */
	public static String[] getAttributeDetails(String attributeId) {
		return row("SELECT TYPE,DISPLAYNAME,UNITS,ATTRIBUTE,DESCRIPTION,RESOURCETYPE FROM AM_ATTRIBUTES WHERE ATTRIBUTEID=?", attributeId);
	}

	/**
	 * DATATABLE, RESID_COL, VALUE_COL, COLTIME_COL, ARCHIVEDDATA_TABLE, ATTID_COL, EXPRESSION; null
	 * for an unknown id.
	 */
	public static String[] getAttributeExtDetails(String attributeId) {
		return row("SELECT DATATABLE,RESID_COL,VALUE_COL,COLTIME_COL,ARCHIVEDDATA_TABLE,ATTID_COL,EXPRESSION FROM AM_ATTRIBUTES_EXT WHERE ATTRIBUTEID=?", attributeId);
	}

	public static String getServerConfigValue(String name) {
		String[] value = row("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME=?", name);
		return value == null ? null : value[0];
	}

	public static boolean isTableExists(String tableName) {
		return row("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?", tableName) != null;
	}

	/**
	 * The first row of the query, each column as text; null when there is none or the query fails.
	 */
	public static String[] row(String sql, String... params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				String[] row = new String[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getString(i + 1);
				}
				return row;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first column of every row of the query; empty when the query fails.
	 */
	public static ArrayList<String> column(String sql, String... params) {
		ArrayList<String> values = new ArrayList<>();
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}

	private static PreparedStatement prepare(String sql, String... params) throws java.sql.SQLException {
		PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setString(i + 1, params[i]);
		}
		return ps;
	}
}
