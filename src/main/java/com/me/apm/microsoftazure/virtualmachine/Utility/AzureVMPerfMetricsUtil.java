/*
 * Reads an Azure VM's guest performance counters from the storage account its diagnostics
 * extension writes to. getStorageAccountForVM finds that account and its key through the
 * management API. getPerformanceMetrics then opens Table storage with them, queries the last hour
 * of the VM's rows and keeps the newest value for each metric key. Both methods log a failure and
 * return what they have instead of throwing.
 */
package com.me.apm.microsoftazure.virtualmachine.Utility;

import com.adventnet.appmanager.logging.AMLog;
import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.azure.management.compute.VirtualMachineExtension;
import com.microsoft.azure.management.storage.StorageAccount;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.table.CloudTableClient;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EdmType;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableQuery;
import com.microsoft.azure.storage.table.TableQuery.Operators;
import com.microsoft.azure.storage.table.TableQuery.QueryComparisons;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Guest performance counters of an Azure VM, as its diagnostics extension writes them to Azure
 * Table storage: Windows (IaaSDiagnostics) one row per counter sample in
 * WADPerformanceCountersTable, Linux (LinuxDiagnostic) one row per sample in each table of its
 * perfCfg, one column per counter.
 */
public class AzureVMPerfMetricsUtil {

	/**
	 * The storage account named in the diagnostics extension's settings and its first key, as
	 * StorageAccount and StorageKey1; empty Properties when the account is not found or listing
	 * fails.
	 */
	public static Properties getStorageAccountForVM(VirtualMachine vm, Azure azure, Properties p, VirtualMachineExtension diagnosticsExtension) {
		Properties prop = new Properties();
		try {
			// The account name is read from the extension's public settings and compared, ignoring
			// case, against every account in the subscription. If several match, the last one
			// listed wins.
			Object diagStorageAccName = diagnosticsExtension.publicSettings().get("StorageAccount");
			for (StorageAccount storageAcc : azure.storageAccounts().list()) {
				if (storageAcc.name().equalsIgnoreCase(String.valueOf(diagStorageAccName))) {
					prop.setProperty("StorageAccount", storageAcc.name());
					prop.setProperty("StorageKey1", storageAcc.getKeys().get(0).value());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AzureVMPerfMetricsUtil : getStorageAccountForVM : RESOURCEID : " + p.getProperty("resourceid") + " VM : " + vm.name() + "\nException : " + e);
		}
		return prop;
	}

	/**
	 * The newest value of each counter written for this VM in the last hour. Windows counters are
	 * keyed by the counter's last part without spaces ("\PhysicalDisk(_Total)\Disk Read Bytes/sec"
	 * gives DiskReadBytesPerSec, "% Processor Time" gives PercentProcessorTime), Linux columns by
	 * LINUX and the column name (LINUXReadBytesPerSecond). Empty when nothing is found or the read
	 * fails.
	 */
	public static Hashtable<String, Double> getPerformanceMetrics(Properties p, Properties storageAccProps, VirtualMachine vm, String resid, boolean isOAuthMode) {
		Hashtable<String, Double> metrics = new Hashtable<>();
		Map<String, Date> times = new HashMap<>();
		try {
			// The connection string is built from the two properties getStorageAccountForVM sets.
			// With empty Properties it carries "null" for both, so the work ends in the catch and
			// no metrics are returned.
			CloudTableClient tableClient = CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName=" + storageAccProps.getProperty("StorageAccount")
					+ ";AccountKey=" + storageAccProps.getProperty("StorageKey1")).createCloudTableClient();
			// Only rows whose Timestamp is at most one hour old are read; a poll at 10:30 sees
			// rows from 09:30 on.
			String since = TableQuery.generateFilterCondition("Timestamp", QueryComparisons.GREATER_THAN_OR_EQUAL, new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)));
			boolean windows = "Windows".equals(vm.osType().toString());
			Map<String, String> tables = new HashMap<>();
			if (windows) {
				// A VM's rows carry the role instance "_<VM name>"; several VMs may share the account.
				tables.put("WADPerformanceCountersTable", TableQuery.generateFilterCondition("RoleInstance", QueryComparisons.EQUAL, "_" + vm.name()));
			} else {
				// On Linux each perfCfg entry names a table, and all tables share the same Host
				// filter. A perfCfg that is not a list gives no tables and so no metrics.
				Object perfCfg = vm.listExtensions().get("LinuxDiagnostic").publicSettings().get("perfCfg");
				for (Object cfg : perfCfg instanceof List ? (List<?>) perfCfg : List.of()) {
					tables.put(String.valueOf(((Map<?, ?>) cfg).get("table")), TableQuery.generateFilterCondition("Host", QueryComparisons.EQUAL, vm.name()));
				}
			}
			for (Map.Entry<String, String> table : tables.entrySet()) {
				// The time filter and the VM filter are joined with AND, so only this VM's recent
				// rows come back.
				TableQuery<DynamicTableEntity> query = TableQuery.from(DynamicTableEntity.class).where(TableQuery.combineFilters(since, Operators.AND, table.getValue()));
				for (DynamicTableEntity row : tableClient.getTableReference(table.getKey()).execute(query)) {
					Map<String, EntityProperty> values = new HashMap<>();
					if (windows) {
						// A Windows row is one counter sample, so it yields exactly one value.
						values.put(counterKey(row.getProperties().get("CounterName").getValueAsString()), row.getProperties().get("CounterValue"));
					} else {
						for (Map.Entry<String, EntityProperty> column : row.getProperties().entrySet()) {
							EdmType type = column.getValue().getEdmType();
							// Only double and integer columns become metrics; string, boolean and
							// date columns are skipped.
							if (type == EdmType.DOUBLE || type == EdmType.INT32 || type == EdmType.INT64) {
								values.put("LINUX" + column.getKey(), column.getValue());
							}
						}
					}
					for (Map.Entry<String, EntityProperty> value : values.entrySet()) {
						// A sample replaces the stored one unless it is older, so the newest wins
						// and a tie goes to the row read later. times holds the timestamp behind
						// each kept value.
						if (!times.containsKey(value.getKey()) || !row.getTimestamp().before(times.get(value.getKey()))) {
							times.put(value.getKey(), row.getTimestamp());
							// The value passes through its string form, so any of the three
							// numeric types parses to a Double.
							metrics.put(value.getKey(), Double.valueOf(value.getValue().getValueAsString()));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AzureVMPerfMetricsUtil : getPerformanceMetrics : RESOURCEID : " + resid + " VM : " + vm.name() + " StorageAccount : " + storageAccProps.getProperty("StorageAccount") + "\nException : " + e);
		}
		// Logged whether or not the read failed, with whatever metrics were gathered.
		AMLog.info("AzureVMPerfMetricsUtil : getPerformanceMetrics : RESOURCEID : " + resid + " VM : " + vm.name() + " Metrics : " + metrics);
		return metrics;
	}

	private static String counterKey(String counterName) {
		// Keeps the text after the last backslash. A name without one is kept whole, since
		// lastIndexOf gives -1 and the substring starts at 0.
		String counter = counterName.substring(counterName.lastIndexOf('\\') + 1);
		// % is replaced before the strip of non-alphanumerics, so it is not lost. For example, "%
		// Free Space" becomes "Percent Free Space" and then PercentFreeSpace, and "Bytes
		// Total/sec" becomes BytesTotalPerSec.
		return counter.replace("%", "Percent").replaceAll("(?i)/sec", "PerSec").replaceAll("[^A-Za-z0-9]", "");
	}
}
