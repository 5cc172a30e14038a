/*
 * Checks the helper that finds a SQL database's diagnostics storage account and first key, then
 * reads per-minute metrics from an hourly PT1H.json blob. state() builds the Azure JSON: a user,
 * the server and database, two storage accounts (only one with keys), and at most one blob for a
 * given hour. signIn installs state with no blob, starts the server, signs in and resolves db once
 * for all tests. Each test then swaps the state and calls run(), which checks the account
 * properties before reading metrics.
 */
package com.me.apm.microsoftazure.sqldatabase.util;

import static org.junit.Assert.assertEquals;

import cloud.CloudServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.UserTokenCredentials;
import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.sql.SqlDatabase;
import java.text.DateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

/** Azure SQL Database metrics on the cloud stand-in: storage account and key, then the PT1H.json metrics of the hour. */
public class AzureSQLDatabasePerfMetricsUtilTest {

	/**
	 * RID is the upper-case resource id used both in the blob path and in every metric line, while
	 * RG keeps the mixed-case form used for lookups.
	 */
	static final String SUB = "11111111-2222-3333-4444-555555555555", RG = "/subscriptions/" + SUB + "/resourceGroups/rg/providers/",
			RID = "/SUBSCRIPTIONS/" + SUB + "/RESOURCEGROUPS/RG/PROVIDERS/MICROSOFT.SQL/SERVERS/SRV1/DATABASES/SALESDB";
	static Azure azure;
	static SqlDatabase db;

	@BeforeClass
	public static void signIn() throws Exception {
		// Installed before start with no blob, so the sign-in and database lookup below have
		// server, user and resources in place.
		state(null, "");
		CloudServer.start();
		azure = Azure.authenticate(new UserTokenCredentials("c1", "contoso.com", "dba@contoso.com", "pw", AzureEnvironment.AZURE))
				.withSubscription(SUB);
		db = azure.sqlServers().getById(RG + "Microsoft.Sql/servers/srv1").databases().get("salesdb");
	}

	/** The cloud state, with a PT1H.json blob for the GMT hour of t holding text (none when t is null). */
	static void state(ZonedDateTime t, String text) {
		String acc = RG + "Microsoft.Storage/storageAccounts/";
		// Written with single quotes and turned into double quotes afterwards; a single quote
		// anywhere in the values would also be replaced.
		JsonObject s = JsonParser.parseString(("{'users':{'dba@contoso.com':'pw'},'resources':[{'id':'" + RG
				+ "Microsoft.Sql/servers/srv1','name':'srv1'},{'id':'" + RG + "Microsoft.Sql/servers/srv1/databases/salesdb','name':'salesdb'},"
				+ "{'id':'" + acc + "sqldiagstore','name':'sqldiagstore'},{'id':'" + acc + "other','name':'other'}],"
				+ "'keys':{'" + acc + "sqldiagstore':[{'keyName':'key1','value':'a2V5MQ=='},{'keyName':'key2','value':'a2V5Mg=='}]}}")
				.replace('\'', '"')).getAsJsonObject();
		JsonObject blobs = new JsonObject();
		// With t null the blobs object stays empty, which previousHourThenNothing relies on to get
		// an empty result.
		if (t != null) {
			// The hour fields come from t, and the minute segment is always m=00; for t at 14:37
			// UTC the path ends in /h=14/m=00/PT1H.json.
			blobs.addProperty(String.format("sqldiagstore/insights-metrics-pt1m/resourceId=%s/y=%2$tY/m=%2$tm/d=%2$td/h=%2$tH/m=00/PT1H.json",
					RID, t), text);
		}
		s.add("blobs", blobs);
		JsonObject root = new JsonObject();
		root.add("azure", s);
		CloudServer.setState(root);
	}

	static Hashtable<?, ?> run(String diagAccount) {
		Properties p = new Properties();
		// Map.of rejects null values, so diagAccount must not be null.
		p.putAll(Map.of("SubscriptionID", SUB, "ResourceGroupName", "rg", "DBServer", "srv1", "DBName", "salesdb", "resourceid", "7",
				"DBDiagStorageAccount", diagAccount));
		Properties acc = AzureSQLDatabasePerfMetricsUtil.getStorageAccountProps(db, azure, p);
		// The TreeMap sorts the keys so the string does not depend on Properties ordering; only
		// key1 of sqldiagstore is expected, never the keyless account.
		assertEquals("{StorageAccount=sqldiagstore, StorageKey1=a2V5MQ==}", new java.util.TreeMap<>(acc).toString());
		return AzureSQLDatabasePerfMetricsUtil.getPerformanceMetrics(AzureSQLDatabasePerfMetricsUtil.createCloudBlobContainer(
				acc.getProperty("StorageAccount"), acc.getProperty("StorageKey1"), "insights-metrics-pt1m"), db, p);
	}

	static String line(ZonedDateTime t, int minute, String name, String aggregates) {
		// aggregates must end with a comma because they are spliced in before resourceId. The
		// minute is zero-padded, so minute 5 gives ":05:00.0000000Z", and each line ends with a
		// newline as the blob holds one JSON object per line.
		return String.format("{\"count\":1,%s\"resourceId\":\"%s\",\"time\":\"%3$tY-%3$tm-%3$tdT%3$tH:%4$02d:00.0000000Z\",\"metricName\":\"%5$s\"}\n",
				aggregates, RID, t, minute, name);
	}

	@Test
	public void newestMinuteOfTheHourMapped() {
		// Taken in UTC so the blob path hour matches the hour the reader looks for.
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		// Trace: minute 5 is the newest, so storage at minute 4 is dropped. cpu_percent maps its
		// average 12.5, not its total 36, and connection_successful maps its total 7.0. The
		// deadlock maximum 0.0 is expected as "-", and app_cpu_billed has no key at all.
		state(now, line(now, 4, "cpu_percent", "\"average\":10.0,\"total\":10.0,") + line(now, 4, "storage", "\"average\":5.0,")
				+ line(now, 5, "cpu_percent", "\"total\":36.0,\"average\":12.5,") + line(now, 5, "connection_successful", "\"total\":7.0,")
				+ line(now, 5, "deadlock", "\"maximum\":0.0,") + line(now, 5, "app_cpu_billed", "\"average\":9.0,"));
		// The expected time is minute 5 at second zero, formatted in the default locale and zone
		// with a MEDIUM date and SHORT time.
		String at = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
				.format(Date.from(now.withMinute(5).withSecond(0).withNano(0).toInstant()));
		assertEquals("{CPUPercentage=12.5, DataCollectedTime=" + at + ", Deadlocks=-, SuccessfulConnections=7.0}",
				new java.util.TreeMap<>(run("sqldiagstore")).toString());
	}

	@Test
	public void previousHourThenNothing() {
		ZonedDateTime before = ZonedDateTime.now(ZoneOffset.UTC).minusHours(1);
		// Only the previous hour's blob exists, yet DTUPercentage is expected, so reading falls
		// back one hour when the current one is absent.
		state(before, line(before, 59, "dtu_consumption_percent", "\"average\":41.25,"));
		assertEquals(41.25, run("sqldiagstore").get("DTUPercentage"));
		// With no blob at all, the metrics table is empty.
		state(null, "");
		assertEquals(0, run("sqldiagstore").size());
	}

	@Test
	public void diagnosticsAccountMissing() {
		Properties p = new Properties();
		// Only an account name that matches no storage account is set, and the result is expected
		// to be empty.
		p.setProperty("DBDiagStorageAccount", "nosuchstore");
		assertEquals(0, AzureSQLDatabasePerfMetricsUtil.getStorageAccountProps(db, azure, p).size());
	}
}
