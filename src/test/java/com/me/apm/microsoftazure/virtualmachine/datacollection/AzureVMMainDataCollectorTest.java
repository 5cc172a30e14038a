/*
 * Drives AzureVMMainDataCollector's credential check and poll against local Azure state. The state
 * holds one subscription and six VMs built by vm() with different power and provisioning states
 * and with or without the diagnostics extension. It also holds a diagnostics storage account with
 * a key, performance-counter rows, and platform metrics for w1. Setup writes OAuthVal ids 1 and 2
 * into AM_OAUTH_PROVIDERS, mapped to a token the server lists and one it does not. Tests build
 * inputs with props() and inspect either the returned Properties or the key=value text with table
 * blocks.
 */
package com.me.apm.microsoftazure.virtualmachine.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.CloudServer;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.google.gson.JsonParser;

import java.sql.PreparedStatement;
import java.util.Properties;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Azure VM credential check and poll through the collector, against the cloud stand-in. */
public class AzureVMMainDataCollectorTest {

	static final String SUB = "11111111-2222-3333-4444-555555555555";
	static final String RG = "/subscriptions/" + SUB + "/resourceGroups/rg/providers/";
	static final String SA = RG + "Microsoft.Storage/storageAccounts/azvmdiagstore";

	/**
	 * Returns one VM object with a trailing comma so several can be joined inside the resources
	 * array; the power and disk arguments become the PowerState/ and ProvisioningState/ codes, and
	 * diag false leaves the VM's resources empty.
	 */
	static String vm(String name, String power, String disk, boolean diag) {
		String id = RG + "Microsoft.Compute/virtualMachines/" + name;
		return """
			{"id":"%1$s","name":"%2$s","location":"eastus","properties":{"hardwareProfile":{"vmSize":"Standard_B2s"},
			"storageProfile":{"osDisk":{"osType":"Windows","name":"%2$s_OsDisk","createOption":"FromImage","diskSizeGB":127}},
			"instanceView":{"disks":[{"statuses":[{"code":"ProvisioningState/%4$s"}]}],"statuses":[{"code":"PowerState/%3$s"}]}},
			"resources":[%5$s]},""".formatted(id, name, power, disk, diag ? """
			{"id":"%s/extensions/IaaSDiagnostics","name":"IaaSDiagnostics","properties":{"publisher":"Microsoft.Azure.Diagnostics",
			"type":"IaaSDiagnostics","typeHandlerVersion":"1.5","settings":{"StorageAccount":"azvmdiagstore"}}}""".formatted(id) : "");
	}

	/**
	 * Backslashes in counter names are doubled so the JSON string decodes back to names such as
	 * \Processor(_Total)\% Processor Time; RoleInstance is the VM name with a leading underscore.
	 */
	static String counter(String vm, String pk, String counter, double value) {
		return """
			{"PartitionKey":"%s","RowKey":"%s","RoleInstance":"_%2$s","CounterName":"%s","CounterValue":%s}"""
				.formatted(pk, vm, counter.replace("\\", "\\\\"), value);
	}

	@BeforeClass
	public static void cloud() throws Exception {
		// Plain %s takes arguments in order and explicit indexes do not advance it. So SUB, then
		// the six VMs, then SA (also reused as %8$s for the keys), then the four counters, and
		// last the VM id prefix that makes the metrics key end in w1. Two w1 disk rows differ only
		// in PartitionKey, and the w9 row belongs to no listed VM.
		CloudServer.setState(JsonParser.parseString("""
			{"azure":{"users":{"ops@contoso.com":"S3cret!"},"tokens":["oauth-token-1"],
			"resources":[{"id":"/subscriptions/%s","subscriptionId":"%1$s","displayName":"s","state":"Enabled"},
			%s %s %s %s %s %s
			{"id":"%s","name":"azvmdiagstore","location":"eastus","properties":{}}],
			"keys":{"%8$s":[{"keyName":"key1","value":"a2V5MQ==","permissions":"FULL"}]},
			"tables":{"azvmdiagstore/WADPerformanceCountersTable":[%s,%s,%s,%s]},
			"metrics":{"%sw1":{"Network In Total":1000,"Network Out Total":2000,"Data Disk Read Bytes/sec":30,"Data Disk Write Bytes/sec":40,
			"Disk Read Operations/Sec":5,"Disk Write Operations/Sec":6,"CPU Credits Remaining":150,"CPU Credits Consumed":2,
			"OS Disk Read Bytes/sec":70,"OS Disk Write Bytes/sec":80}}}}""".formatted(SUB,
				vm("w1", "running", "succeeded", true), vm("w2", "running", "succeeded", false), vm("w3", "deallocated", "succeeded", true),
				vm("w4", "starting", "succeeded", true), vm("w5", "stopped", "deleting", true), vm("w6", "running", "succeeded", true), SA,
				counter("w1", "0638000000000000000", "\\PhysicalDisk(_Total)\\Disk Read Bytes/sec", 1000.5),
				counter("w1", "0638000000600000000", "\\PhysicalDisk(_Total)\\Disk Read Bytes/sec", 2048.5),
				counter("w1", "0638000000600000000", "\\Processor(_Total)\\% Processor Time", 12.5),
				counter("w9", "0638000000600000000", "\\Processor(_Total)\\% Processor Time", 99.0),
				RG + "Microsoft.Compute/virtualMachines/")).getAsJsonObject());
		CloudServer.start();
		// Maps OAuthVal 1 to the token listed in the state and 2 to one that is not, which
		// oauthAndOrgAccountChecks relies on.
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("REPLACE INTO AM_OAUTH_PROVIDERS VALUES (?,?)")) {
			for (String[] row : new String[][] {{"1", "oauth-token-1"}, {"2", "revoked-token"}}) {
				ps.setString(1, row[0]);
				ps.setString(2, row[1]);
				ps.executeUpdate();
			}
		}
	}

	static Properties props(String vm, String... pairs) {
		Properties p = new Properties();
		p.setProperty("resourceid", "10000031");
		p.setProperty("SubscriptionID", SUB);
		p.setProperty("VMResourceID", RG + "Microsoft.Compute/virtualMachines/" + vm);
		p.setProperty("DiscoveryMode", "AzureOrgAccount");
		p.setProperty("AzureOrgUserName", "ops@contoso.com");
		p.setProperty("AzureOrgPassword", "S3cret!");
		p.setProperty("EnableGuestOS", "NO");
		p.setProperty("Timeout", "300");
		// Overrides are read as key/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		return p;
	}

	static Properties check(Properties p) {
		return new AzureVMMainDataCollector().CheckAuthentication(p);
	}

	static String poll(Properties p) {
		return new AzureVMMainDataCollector().callMain(p);
	}

	@Test
	public void checkAuthenticationSignsInWithOrgAccount() {
		Properties result = check(props("w1"));
		assertEquals("passed", result.getProperty("authentication"));
		assertEquals("passed", result.getProperty("error"));
	}

	@Test
	public void callMainPollsRunningWindowsVMWithDiagnostics() {
		String out = poll(props("w1"));
		// w1 uses the Standard_B2s size, for which IsBSeriesVM is expected to be true.
		assertTrue(out, out.contains("AzureVMName=w1\n") && out.contains("VMStatus=PowerState/running\n") && out.contains("IsBSeriesVM=true\n"));
		assertTrue(out, out.contains("<--table DiskSpace starts-->\nDiskName\t|DiskSize\nw1_OsDisk\t|127\n<--table DiskSpace ends-->\n"));
		// newest sample of this VM's counters only
		assertTrue(out, out.contains("DiskReadBytesPerSec=2048.5\n") && out.contains("PercentProcessorTime=12.5\n") && out.contains("NetworkInTotal=\n"));
		// The output must end with this exact success trailer, with availability 0.
		assertTrue(out, out.endsWith("script_availability=0\nscript_message=Virtual machine is running.\nscript_code=information\n"
				+ "custom_dc_error_code=information\ncustom_dc_error_message=am.datacollection.success\n"));
	}

	@Test
	public void powerAndProvisioningStates() {
		// Each case gives a VM, the expected availability and the start of the message. w2 and w4
		// stay at 0, while deallocated w3, deleting w5 (though only stopped) and an unknown VM
		// give 1. None of them reports disk counters.
		String[][] cases = {
			{"w2", "0", "Enable diagnostics on the virtual machine"},
			{"w3", "1", "The virtual machine is deallocated"},
			{"w4", "0", "The virtual machine is starting"},
			{"w5", "1", "The virtual machine is being deleted"},
			{"nosuchvm", "1", "Data collection failed: authentication failure or network issue."}};
		for (String[] c : cases) {
			String out = poll(props(c[0]));
			assertTrue(out, out.contains("script_availability=" + c[1] + "\n") && out.contains("custom_dc_error_message=" + c[2]));
			assertFalse(out, out.contains("DiskReadBytesPerSec"));
		}
	}

	@Test
	public void oauthFrameworkGrainFollowsPollInterval() {
		// Each case gives the poll interval in minutes and the expected NetworkInTotal: 5 gives
		// 1000.0, 20 gives 5000.0 and 60 gives 15000.0. In this mode the disk-read counter is
		// empty, while processor time still comes from the table.
		String[][] cases = {{"5", "1000.0"}, {"20", "5000.0"}, {"60", "15000.0"}};
		for (String[] c : cases) {
			String out = poll(props("w1", "DiscoveryMode", "AzureOAuth", "OAuthVal", "1", "pollintervalinmin", c[0]));
			assertTrue(out, out.contains("NetworkInTotal=" + c[1] + "\n") && out.contains("OSDiskWriteBytes=80.0\n"));
			assertTrue(out, out.contains("DiskReadBytesPerSec=\n") && out.contains("PercentProcessorTime=12.5\n"));
			assertTrue(out, out.contains("custom_dc_error_message=am.datacollection.success\n"));
		}
		// w6 has no metrics entry, so the OAuth poll reports the failure to find a metric.
		String out = poll(props("w6", "DiscoveryMode", "AzureOAuth", "OAuthVal", "1", "pollintervalinmin", "5"));
		assertTrue(out, out.contains("custom_dc_error_message=Performance data collection failed: Failed to find metric"));
	}

	@Test
	public void oauthAndOrgAccountChecks() {
		// A wrong password fails org-account sign-in. In OAuth mode the password is ignored, and
		// OAuthVal 2 resolves to a token the server rejects with InvalidAuthenticationToken.
		Properties result = check(props("w1", "AzureOrgPassword", "wrong"));
		assertEquals("failed", result.getProperty("authentication"));
		assertEquals("Authentication failed for subscription " + SUB + " : Invalid credentials.", result.getProperty("error"));
		assertEquals("passed", check(props("w1", "DiscoveryMode", "AzureOAuth", "OAuthVal", "1", "AzureOrgPassword", "wrong")).getProperty("authentication"));
		result = check(props("w1", "DiscoveryMode", "AzureOAuth", "OAuthVal", "2"));
		assertEquals("failed", result.getProperty("authentication"));
		assertTrue(result.getProperty("error"), result.getProperty("error").contains("InvalidAuthenticationToken"));
	}

	@Test
	public void guestOsRefusedOffWindows() {
		// Skipped on Windows hosts, where guest OS monitoring is not refused.
		Assume.assumeFalse(System.getProperty("os.name").startsWith("Windows"));
		Properties result = check(props("w1", "EnableGuestOS", "YES"));
		assertEquals("failed", result.getProperty("authentication"));
		assertEquals("Guest OS monitoring is supported only when this server runs on Windows.", result.getProperty("error"));
	}

	@Test
	public void failedCheckEndsPollWithDownTrailer() {
		// A failed check makes the poll return only the down trailer with availability 1 and no VM
		// data.
		assertEquals("script_message=Virtual machine is down: cannot sign in to Azure.\nscript_availability=1\ncustom_dc_error_code=error\n"
				+ "custom_dc_error_message=Authentication failed for subscription " + SUB + " : Invalid credentials.\n",
				poll(props("w1", "AzureOrgPassword", "wrong")));
	}
}
