/*
 * Maps Azure SQL Database metric names to the keys the monitor shows them under.
 */
package com.me.apm.microsoftazure.sqldatabase.util;

import java.util.Hashtable;

/**
 * Azure SQL Database platform metrics, as Azure Monitor names them in the PT1H.json blobs of the
 * diagnostics storage account, and the keys they are shown under.
 */
public class AzureSQLDatabaseCommonUtil {

	/**
	 * Builds a new table on every call, so callers may change the result freely. Lookups use the
	 * exact lower-case metric name: dtu_used gives DTUUsed, and storage gives DataSpaceUsed.
	 */
	public Hashtable<String, String> mapping() {
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("cpu_percent", "CPUPercentage");
		map.put("physical_data_read_percent", "DataIOPercentage");
		map.put("log_write_percent", "LogIOPercentage");
		map.put("dtu_consumption_percent", "DTUPercentage");
		map.put("dtu_limit", "DTULimit");
		map.put("dtu_used", "DTUUsed");
		map.put("storage", "DataSpaceUsed");
		map.put("storage_percent", "DataSpaceUsedPercentage");
		map.put("xtp_storage_percent", "InMemoryOLTPStoragePercentage");
		map.put("workers_percent", "WorkersPercentage");
		map.put("sessions_percent", "SessionsPercentage");
		map.put("connection_successful", "SuccessfulConnections");
		map.put("connection_failed", "FailedConnections");
		map.put("blocked_by_firewall", "BlockedByFirewall");
		map.put("deadlock", "Deadlocks");
		return map;
	}
}
