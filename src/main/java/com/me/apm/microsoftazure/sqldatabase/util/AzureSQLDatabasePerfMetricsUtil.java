/*
 * Reads Azure SQL Database performance metrics that are stored as hourly JSON blobs in a storage
 * account. getStorageAccountProps finds the diagnostics storage account by name and returns its
 * name and first access key. createCloudBlobContainer takes such a name and key and returns a
 * reference to a blob container. getPerformanceMetrics reads from that container: it builds the
 * hour folder path for the database, fetches PT1H.json through getJsonText, and maps the newest
 * sample's metrics to display names. All four methods are static and share no state.
 */
package com.me.apm.microsoftazure.sqldatabase.util;

import com.adventnet.appmanager.logging.AMLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.azure.PagedList;
import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.sql.SqlDatabase;
import com.microsoft.azure.management.storage.StorageAccount;
import com.microsoft.azure.management.storage.StorageAccountKey;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class AzureSQLDatabasePerfMetricsUtil {
	
	/**
	 * Lists every storage account and keeps the id of the one whose name equals
	 * DBDiagStorageAccount; if several match, the last one listed wins. On a match the result
	 * holds StorageAccount and StorageKey1, which is the first entry returned by getKeys. With no
	 * match the result is empty. Any exception is logged with the database name, and whatever was
	 * already set is returned.
	 */
	public static Properties getStorageAccountProps(SqlDatabase sqlDB, Azure azure, Properties p) {
		
		String storageAccName = null;
		String diagStorageAccName = p.getProperty("DBDiagStorageAccount");
		String storageAccId = null;
		int i = 0;
		
		Properties prop = new Properties();
		
		try {
			//Loop through all the storage accounts to find the storage account used for diagnostics log
			PagedList<StorageAccount> storageAccounts = azure.storageAccounts().list();
			for (StorageAccount storageAccount : storageAccounts) {
				storageAccName = storageAccount.name();
				if (diagStorageAccName.equals(storageAccName)) {
					storageAccId = storageAccount.id();
				}
			}
			
			if(storageAccId != null) {
				prop.setProperty("StorageAccount", diagStorageAccName);
				StorageAccount storageAcc = azure.storageAccounts().getById(storageAccId);
				List<StorageAccountKey> storageAccKey = storageAcc.getKeys();
			    for(StorageAccountKey accKey: storageAccKey) {
			    	//getting the first key for data collection
			    	if(i == 0) {
			    		prop.setProperty("StorageKey1", accKey.value());
			    	}
			    	i++;
			    }
			}
		}
		catch (Exception e) { 
			e.printStackTrace();
			AMLog.debug("AzureSQLDatabasePerfMetricsUtil : getStorageAccountProps : SQLDB Name : "+sqlDB.name()+"\nException : "+e.toString());
		}
		return prop;
	}
	
	/**
	 * Builds an HTTPS connection string from the account name and key and returns a reference to
	 * the fixed insights-metrics-pt1m container. It returns null when the string cannot be parsed
	 * because of a bad key or URI, and also returns null when the container reference cannot be
	 * built.
	 */
	public static CloudBlobContainer createCloudBlobContainer(String accName, String accKey, String container) {
		
		String storageConnectionString = "DefaultEndpointsProtocol=https;AccountName="+accName+";AccountKey="+accKey;
		CloudStorageAccount storageAccount = null;
		try {
			storageAccount = CloudStorageAccount.parse(storageConnectionString);
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
			return null;
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			return null;
		}
		
		CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
		CloudBlobContainer containerObj = null;
		try {
			containerObj = blobClient.getContainerReference("insights-metrics-pt1m");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}
		
		return containerObj;
	}
	
	/**
	 * Returns a table from display name, taken from AzureSQLDatabaseCommonUtil.mapping, to value
	 * for the newest sample in the current GMT hour's PT1H.json. If the current hour has no text,
	 * it falls back to the previous hour. SubscriptionID, ResourceGroupName, DBServer and DBName
	 * must be in p; if one is missing, toUpperCase throws, the outer catch logs it, and an empty
	 * table is returned. The table is raw because it mixes Double values, the string "-" and the
	 * DataCollectedTime string.
	 */
	public static Hashtable getPerformanceMetrics(CloudBlobContainer container, SqlDatabase sqlDB, Properties p) {
		
		// All path parts are read from the clock in GMT, so the folder chosen follows the GMT hour
		// rather than the server's local hour.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		String month, day, hour;
		String year = Integer.toString(cal.get(Calendar.YEAR));
		
		Hashtable hm = new Hashtable();
		AzureSQLDatabaseCommonUtil cons = new AzureSQLDatabaseCommonUtil();
		Hashtable<String, String> map = cons.mapping();
		
		// Calendar.MONTH counts from 0, so March gives 2 + 1 = 3, which is padded to "03".
		int monthI = (cal.get(Calendar.MONTH)) + 1;
		if (monthI <= 9)
			month = "0" + monthI;
		else
			month = Integer.toString(monthI);
		
		int dayI = (cal.get(Calendar.DATE));
		if (dayI <= 9)
			day = "0" + dayI;
		else
			day = Integer.toString(dayI);
		
		// Padded to two digits like the day, so 5 gives "05".
		int hourI = cal.get(Calendar.HOUR_OF_DAY);
		if (hourI <= 9)
			hour = "0" + hourI;
		else
			hour = Integer.toString(hourI);
		
		try {
			
			// Ids and names are upper-cased, and the path ends with a fixed minute part m=00, so
			// one folder per hour is read; for example, hour 5 ends the path with /h=05/m=00/.
			String directoryName = "resourceId=/SUBSCRIPTIONS/" + p.getProperty("SubscriptionID").toUpperCase() + "/RESOURCEGROUPS/"
					+ p.getProperty("ResourceGroupName").toUpperCase() + "/PROVIDERS/MICROSOFT.SQL/SERVERS/"
					+ p.getProperty("DBServer").toUpperCase() + "/DATABASES/" + p.getProperty("DBName").toUpperCase() + "/y=" + year + "/m="
					+ month + "/d=" + day + "/h=" + hour + "/m=00/";
			
			String jsonText = getJsonText(directoryName, container, p);
			
			// The retry covers both a missing blob (null) and an empty one.
			if (jsonText == null || jsonText.isEmpty()) {
				// The previous hour's folder is read from the clock one hour back, so hour 0 gives hour 23 of the day before.
				cal.add(Calendar.HOUR_OF_DAY, -1);
				directoryName = "resourceId=/SUBSCRIPTIONS/" + p.getProperty("SubscriptionID").toUpperCase() + "/RESOURCEGROUPS/"
						+ p.getProperty("ResourceGroupName").toUpperCase() + "/PROVIDERS/MICROSOFT.SQL/SERVERS/"
						+ p.getProperty("DBServer").toUpperCase() + "/DATABASES/" + p.getProperty("DBName").toUpperCase()
						+ String.format("/y=%1$tY/m=%1$tm/d=%1$td/h=%1$tH/m=00/", cal);
				
				AMLog.debug("AzureSQLDatabasePerfMetricsUtil.java : getPerformanceMetrics() : Retrying to get the json file : Resourceid : "+p.getProperty("resourceid")+"DirectoryName :"+directoryName);
				jsonText = getJsonText(directoryName, container, p);
				
				// An empty text on retry is not returned here; instead it skips the parse block
				// below, and the empty table is returned at the end.
				if (jsonText == null)
					return hm;
			}

			if (!jsonText.isEmpty()) {
				//Need to split the json lines in the single line json content of the Json object
				String jsonLines[] = jsonText.split("\\r?\\n|\\r");

				AMLog.info("AzureSQLDatabasePerfMetricsUtil.java::getPerformanceMetrics()::Resourceid="+p.getProperty("resourceid")+";;DirectoryName="+directoryName);
				
				JsonArray metricArray = new JsonArray();

				//Parse each json line of the file content into the array
				for (String s : jsonLines) {
					// Each line is parsed on its own, so the text is read as one JSON record per
					// line rather than one document.
					metricArray.add(new JsonParser().parse(s));
				}

				JsonObject arrayObj = new JsonObject();
				String time = null;
				String metricName = null;
				Double metricValue = null;
				// The last line's time is the reference: only records whose time string equals it,
				// ignoring case, are copied, so records with other times in the hour are skipped.
				int maxArrayIndex = metricArray.size() - 1;
				JsonObject maxArrayObj = metricArray.get(maxArrayIndex).getAsJsonObject();
				String maxTime = maxArrayObj.get("time").getAsString();
				AMLog.info(
						"AzureSQLDatabasePerfMetricsUtil : getPerfMetrics() : directoryName : " + directoryName + "\nMaxTime : " + maxTime);
				for (int j = 0; j < metricArray.size(); j++) {
					arrayObj = metricArray.get(j).getAsJsonObject();
					time = arrayObj.get("time").getAsString();
					
					if (time.equalsIgnoreCase(maxTime)) {
						
						try {
							if (arrayObj.has("metricName") && 
									arrayObj.get("metricName")!=null &&
									!StringUtils.isBlank(arrayObj.get("metricName").getAsString())) {
								
								metricName = arrayObj.get("metricName").getAsString();
								
								// Metric names that are not in the mapping are dropped.
								if (map.containsKey(metricName)) {
									
									if (arrayObj.has("average") || arrayObj.has("total")) {
										// average is preferred when both average and total exist,
										// and a mapped metric with neither is stored as "-". A
										// metric name repeated at the same time overwrites the
										// earlier value.
										metricValue = arrayObj.get(arrayObj.has("average") ? "average" : "total").getAsDouble();
										if (metricValue != null) {
											hm.put(map.get(metricName), metricValue);
										}
									} else {
										hm.put(map.get(metricName), "-");
									}
								}
							}
						} catch (Exception e) {
							// A bad record is logged and skipped, and the other records still
							// load.
							e.printStackTrace();
							AMLog.debug("AzureSQLDatabasePerfMetricsUtil.java : getPerformanceMetrics() : Error in parsing the json text : Resourceid : "+p.getProperty("resourceid")+"\n Error in CounterName:"+metricName+"\nCounterValue:"+metricValue+" Error: "+e.getMessage());
						}
					}

				}

				// DataCollectedTime is added only when at least one metric was stored.
				if (!hm.isEmpty()) {
					//Parse the datacollected time as a UTC time stamp and format it in the local time zone
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date date = null;
					try {
						date = format.parse(maxTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Uses the JVM default locale and time zone, with a medium date and a short
					// time.
					hm.put("DataCollectedTime", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date));
				}
			}

		} catch (Exception e) {
			AMLog.debug("AzureSQLDatabasePerfMetricsUtil.java : getPerformanceMetrics() : Error in parsing the json text : Resourceid : "+p.getProperty("resourceid")+"\nError: "+e.getMessage());
		} 

		return hm;
	}
	
	/**
	 * Returns the text of PT1H.json in the given folder of the container. It returns null when the
	 * blob is absent or when getting a reference or downloading fails. exists() is called twice,
	 * once for the log line and once for the check.
	 */
	public static String getJsonText(String directoryName, CloudBlobContainer container, Properties p) {

		String jsonText = null;
		CloudBlobDirectory blobDir = null;
		CloudBlockBlob diagBlobObj = null;
		String diagBlobName = "PT1H.json";
		
		try {
			//Getting the cloud blob directory of the perf metrics
			blobDir = container.getDirectoryReference(directoryName);
			try {
				//Get the latest perf metric PT1H.json file  
				diagBlobObj = blobDir.getBlockBlobReference(diagBlobName);
				
				AMLog.info("Directory Name : "+directoryName+" Blob exists : "+diagBlobObj.exists());
				
				//getting downloaded json file contents
				if (diagBlobObj.exists()) {
					try {
						jsonText = diagBlobObj.downloadText();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
				
			} catch (StorageException e) {
				e.printStackTrace();
				AMLog.debug("AzureSQLDatabasePerfMetricsUtil : getJsonText : Error in getting reference to Blob : Resourceid : "+p.getProperty("resourceid")+"\nException : "+e.toString());
			}
			
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			AMLog.debug("AzureSQLDatabasePerfMetricsUtil : getJsonText : Error in getting reference to Directory : Resourceid : "+p.getProperty("resourceid")+"\nException : "+e1.toString());
		}
		return jsonText;
	}
}
