/*
 * Maps one row of the anomaly mapper table to an object and runs the table's queries through a
 * nested builder. Callers set the key fields, call build with an operation, and then read back the
 * row or the list. All SQL comes from AnomalyConstants and takes its parameters by position, in
 * the order each case passes them. SQL failures surface as IllegalStateException, carrying the
 * operation and the row's toString.
 */
package com.calvodex.apm.anomaly;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * One row of AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER: the model of a resource's attribute. TYPE 0 is
 * univariate, 1 multivariate.
 */
public class AnomalyResourceMapperObject {

	private Long id;
	private Long resourceId;
	private Long attributeId;
	private String modelId;
	/**
	 * This is the TYPE column. query does not read it, so rows returned by GET_ALL and CACHE_ALL
	 * keep 0 here.
	 */
	private int type;

	public Long getResourceId() {
		return resourceId;
	}

	public Long getAttributeId() {
		return attributeId;
	}

	public String getModelId() {
		return modelId;
	}

	@Override
	public String toString() {
		return "{ID=" + id + ", RESOURCEID=" + resourceId + ", ATTRIBUTEID=" + attributeId + ", MODELKEY=" + modelId + ", TYPE=" + type + "}";
	}

	/**
	 * Collects the fields, then build(op) runs that operation's AnomalyConstants query. ADD, GET and
	 * UPDATE leave the row in getAnomalyObject; GET_ALL and CACHE_ALL add the rows found to the
	 * list given with setList.
	 */
	public static class Builder {

		/**
		 * The one row object that every setter and build change, so a builder serves a single row.
		 */
		private final AnomalyResourceMapperObject object = new AnomalyResourceMapperObject();
		/**
		 * Target of GET_ALL and CACHE_ALL. It stays null until setList, so those two operations
		 * need it set first.
		 */
		private ArrayList<AnomalyResourceMapperObject> list;

		public Builder setResourceId(Long resourceId) {
			object.resourceId = resourceId;
			return this;
		}

		public Builder setAttributeId(Long attributeId) {
			object.attributeId = attributeId;
			return this;
		}

		public Builder setModelId(String modelId) {
			object.modelId = modelId;
			return this;
		}

		public Builder setType(int type) {
			object.type = type;
			return this;
		}

		public Builder setList(ArrayList<AnomalyResourceMapperObject> list) {
			this.list = list;
			return this;
		}

		public AnomalyResourceMapperObject getAnomalyObject() {
			return object;
		}

		/**
		 * GET of a resource and attribute without a row throws MODEL_DOES_NOT_EXISTS.
		 */
		public void build(AnomalyConstants.OPERATIONS operation) {
			try {
				Connection conn = AMConnectionPool.getConnection();
				switch (operation) {
				case ADD:
					// Locking on the class makes reading MAX(ID)+1 and inserting with it one step
					// for all builders in this JVM, so two ADDs here cannot pick the same ID.
					synchronized (Builder.class) {
						object.id = nextId(conn);
						update(conn, AnomalyConstants.ADDQUERY, object.id, object.resourceId, object.attributeId, object.modelId, object.type);
					}
					break;
				case GET:
					ArrayList<AnomalyResourceMapperObject> rows = query(conn, AnomalyConstants.GETQUERY, object.resourceId, object.attributeId);
					// GET keeps only the first row found. An empty result raises the error, with
					// the resource and attribute as details.
					if (rows.isEmpty()) {
						throw new AnomalyRuntimeException(AnomalyErrorCode.MODEL_DOES_NOT_EXISTS
								.setInfo("RESOURCEID", object.resourceId)
								.setInfo("ATTRIBUTEID", object.attributeId));
					}
					object.id = rows.get(0).id;
					object.modelId = rows.get(0).modelId;
					break;
				case UPDATE:
					update(conn, AnomalyConstants.UPDATEQUERY, object.modelId, object.resourceId, object.attributeId);
					break;
				case DELETE:
					update(conn, AnomalyConstants.DELETEQUERY, object.resourceId, object.attributeId, object.type);
					break;
				case GET_ALL:
					list.addAll(query(conn, AnomalyConstants.GETALLQUERY, object.resourceId, object.attributeId));
					break;
				case DELETE_ALL:
					update(conn, AnomalyConstants.DELETEALLQUERY, object.resourceId, object.attributeId);
					break;
				case CACHE_ALL:
					// CACHE_ALL filters on TYPE alone, so resource and attribute need not be set;
					// for example, type 0 loads every univariate row.
					list.addAll(query(conn, AnomalyConstants.CACHEQUERY + " WHERE TYPE=?", object.type));
					break;
				}
			} catch (SQLException e) {
				throw new IllegalStateException("Anomaly mapper " + operation + " failed for " + object, e);
			}
		}

		private static long nextId(Connection conn) throws SQLException {
			// COALESCE makes an empty table start at ID 1. Otherwise the result is the largest ID
			// plus one, so 41 gives 42.
			try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(MAX(ID),0)+1 FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER");
					ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}

		private static void update(Connection conn, String sql, Object... params) throws SQLException {
			try (PreparedStatement ps = prepare(conn, sql, params)) {
				ps.executeUpdate();
			}
		}

		private static ArrayList<AnomalyResourceMapperObject> query(Connection conn, String sql, Object... params) throws SQLException {
			ArrayList<AnomalyResourceMapperObject> rows = new ArrayList<>();
			try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					AnomalyResourceMapperObject row = new AnomalyResourceMapperObject();
					row.id = rs.getLong("ID");
					// getLong returns 0 for a NULL column, so the ids in a row are never null.
					row.resourceId = rs.getLong("RESOURCEID");
					row.attributeId = rs.getLong("ATTRIBUTEID");
					row.modelId = rs.getString("MODELKEY");
					rows.add(row);
				}
			}
			return rows;
		}

		private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters count from 1, so params[0] fills the first ?.
				ps.setObject(i + 1, params[i]);
			}
			return ps;
		}
	}
}
