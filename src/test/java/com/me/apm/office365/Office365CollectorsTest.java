/*
 * Runs the Office 365 collectors' discover and callMain as the host would. Before each test,
 * system properties make the collectors run the scripts in stubs/powershell through sh, and they
 * are cleared afterwards. props() supplies tenant credentials, the service list and the
 * service-health app credentials, with overrides applied in pairs. The helpers assert passed or
 * failed results, and checkAndPoll needs a passing discover before it polls. The tests cover
 * tenant and per-service output, error blocks, empty script output, interruption, the timeout
 * floor and the service-health branches.
 */
package com.me.apm.office365;

import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.me.apm.office365.constants.Office365Constants;
import com.me.apm.office365.exchangeonline.datacollection.ExchangeOnlineDataCollector;
import com.me.apm.office365.main.datacollection.Office365MainDataCollector;
import com.me.apm.office365.sfbonline.datacollection.SkypeForBusinessOnlineDataCollector;
import com.me.apm.office365.sharepointonline.datacollection.SharepointOnlineDataCollector;
import com.me.apm.office365.util.Office365Util;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.*;

/** The Office 365 collectors as the host calls them, against the tenant played by stubs/powershell. */
public class Office365CollectorsTest {

	@Before
	public void tenant() {
		System.setProperty("am.powershell.command", "sh");
		System.setProperty("am.scripts.dir", "stubs/powershell");
	}

	@After
	public void reset() {
		// Clearing both properties keeps an override such as the "true" command in
		// emptyReplyFailsCheckAndPoll from carrying into later tests.
		System.clearProperty("am.powershell.command");
		System.clearProperty("am.scripts.dir");
	}

	static Properties props(String... overrides) {
		Properties p = new Properties();
		p.setProperty("Office365TenantName", "contoso.onmicrosoft.com");
		p.setProperty("Office365Useremail", "admin@contoso.onmicrosoft.com");
		p.setProperty("Office365Password", "Tenant-Pass1");
		p.setProperty("Timeout", "300");
		p.setProperty("Office365Services", "ExchangeOnline,SharepointOnline");
		p.setProperty("ServiceHealth", "True");
		p.setProperty("TenantID", "6f1c2a9e-0d4b-4e55-9a31-7c2f8e1b5d40");
		p.setProperty("ClientID", "b3e7d2c1-58a4-4f9e-a0d6-1e2f3a4b5c6d");
		p.setProperty("ClientSecret", "App-Secret1");
		p.setProperty("resourceid", "1");
		for (int i = 0; i < overrides.length; i += 2) {
			// A null value removes the key, which lets tests model a missing ServiceHealth or
			// ClientSecret.
			if (overrides[i + 1] == null) {
				p.remove(overrides[i]);
			} else {
				p.setProperty(overrides[i], overrides[i + 1]);
			}
		}
		return p;
	}

	static void passes(Properties result) {
		assertEquals("passed", result.getProperty("authentication"));
		assertEquals("Authentication Passed", result.getProperty("error"));
	}

	static void fails(Properties result, String error) {
		assertEquals("failed", result.getProperty("authentication"));
		assertEquals(error, result.getProperty("error"));
	}

	/**
	 * The intersection bound lets one helper accept any collector that is both a CustomDCInf and a
	 * DiscoveryInterface.
	 */
	static <C extends CustomDCInf & DiscoveryInterface> String checkAndPoll(C collector, Properties p) {
		passes(collector.discover(p));
		String out = collector.callMain(p);
		// A poll only counts as successful when it ends with availability 0 and this message.
		assertTrue(out.endsWith("script_availability=0\nscript_message=Data collection successful\n"));
		return out;
	}

	static void healthTable(String out, String table, String firstRow) {
		// The shared header constant must sit between the start marker and the first row.
		assertTrue(out.contains("<--table " + table + " starts-->\n" + Office365Constants.SERVICEHEALTH_HEADER + "\n" + firstRow));
	}

	@Test
	public void tenantCheckPasses() {
		passes(new Office365MainDataCollector().discover(props()));
	}

	@Test
	public void tenantPoll() {
		String out = new Office365MainDataCollector().callMain(props());
		// User counts come first, then one child block per service listed in Office365Services.
		assertTrue(out.startsWith("TotalUsers=48\nLicensedUsers=45\n<--childresource ExchangeOnline starts-->\n"));
		assertTrue(out.contains("SharePoint Online-contoso.onmicrosoft.com\t|SharePoint Online-contoso.onmicrosoft.com\t|contoso.onmicrosoft.com\t|300\t|true\n<--childresource SharepointOnline ends-->\n<--table Office365Services starts-->\nServiceFeatureName"));
		// Skype is not in Office365Services, so it gets no child block, though its health row
		// still appears in the tenant table.
		assertFalse(out.contains("SkypeForBusinessOnline"));
		assertTrue(out.contains("Instant messaging | ServiceRestored"));
		assertTrue(out.endsWith("<--table Office365Services ends-->\nscript_availability=0\nscript_message=Data collection successful\n"));
	}

	@Test
	public void exchangeCheckAndPollWithMailboxTables() {
		Properties p = props();
		Properties components = new Properties();
		// DCComponents is a nested Properties object with Boolean values, which switches on the
		// two mailbox tables.
		components.put("EXOTOPMAILBOXESBYSIZE", true);
		components.put("EXOINACTIVEMAILBOXUSERS", true);
		p.put("DCComponents", components);
		String out = checkAndPoll(new ExchangeOnlineDataCollector(), p);
		assertTrue(out.startsWith("ExchangeOnlineTenant=Exchange Online-contoso.onmicrosoft.com\nTotalMailboxes=4\n"));
		assertTrue(out.contains("<--table TopMailboxes starts-->\nMailbox | SizeMB\nsales@contoso.onmicrosoft.com | 4096\n"));
		assertTrue(out.contains("<--table InactiveMailboxes starts-->\nMailbox | DaysSinceLastLogon\nsupport@contoso.onmicrosoft.com | 45\n"));
		healthTable(out, "ExchangeOnlineServices", "Mail flow");
		// The Exchange health table keeps only Exchange rows, so the SharePoint Search row must
		// not appear.
		assertFalse(out.contains("Search |"));
	}

	@Test
	public void sharepointCheckAndPoll() {
		String out = checkAndPoll(new SharepointOnlineDataCollector(), props());
		assertTrue(out.startsWith("SharepointOnlineTenant=SharePoint Online-contoso.onmicrosoft.com\nTotalSites=12\n"));
		healthTable(out, "SharepointOnlineServices", "Search |");
	}

	@Test
	public void skypeCheckAndPoll() {
		String out = checkAndPoll(new SkypeForBusinessOnlineDataCollector(), props());
		assertTrue(out.startsWith("SkypeForBusinessOnlineTenant=Skype for Business Online-contoso.onmicrosoft.com\nActiveUsers=17\n"));
		healthTable(out, "SFBOnlineServices", "Instant messaging |");
	}

	@Test
	public void errorBlocksInCheckAndPoll() {
		// An unsupported service yields an error that starts with two newlines, and a bad password
		// for Exchange yields one that ends with a newline.
		fails(new Office365MainDataCollector().discover(props("Office365Services", "ExchangeOnline,Teams")), "\n\nTeams : The tenant contoso.onmicrosoft.com has no Teams subscription.\n Check the prerequisites for monitoring Office 365 on this server. See the Office 365 monitoring help for troubleshooting steps.");
		fails(new ExchangeOnlineDataCollector().discover(props("Office365Password", "wrong")), "ExchangeOnline : The user name or password of admin@contoso.onmicrosoft.com is not valid for contoso.onmicrosoft.com.\n");
		String out = new SharepointOnlineDataCollector().callMain(props("Office365Password", "wrong"));
		// Even with a bad password the SharePoint poll keeps availability 0 and the success
		// message, then adds an error code and a <br>-separated error message.
		assertTrue(out.contains("script_availability=0\nscript_message=Data collection successful\nscript_code=error\ncustom_dc_error_code=error\n"
				+ "custom_dc_error_message=Error : SharepointOnline : The user name or password of admin@contoso.onmicrosoft.com is not valid for contoso.onmicrosoft.com.<br> See the"));
	}

	@Test
	public void emptyReplyFailsCheckAndPoll() {
		// true exits with no output, which is the empty-reply case every collector is checked
		// against.
		System.setProperty("am.powershell.command", "true");
		Properties tenant = new Office365MainDataCollector().discover(props());
		assertEquals("failed", tenant.getProperty("authentication"));
		assertTrue(tenant.getProperty("error").startsWith("Authentication failed: the script returned no output. Check the prerequisites"));
		fails(new ExchangeOnlineDataCollector().discover(props()), "Authentication failed: the script returned no output.");
		// The tenant poll on an empty reply gives availability 1 with an empty message, while
		// Skype still prints its tenant line first.
		assertEquals("script_availability=1\nscript_message=\n", new Office365MainDataCollector().callMain(props()));
		assertEquals("SkypeForBusinessOnlineTenant=Skype for Business Online-contoso.onmicrosoft.com\nscript_availability=1\nscript_message=\n",
				new SkypeForBusinessOnlineDataCollector().callMain(props()));
	}

	@Test
	public void checkThatThrowsFails() {
		Properties slow = props("Office365TenantName", "slow.onmicrosoft.com", "Office365Useremail", "admin@slow.onmicrosoft.com");
		// The interrupt flag is set before each discover call, and both calls are expected to fail
		// with the same message as an empty reply.
		Thread.currentThread().interrupt();
		fails(new Office365MainDataCollector().discover(slow), "Authentication failed: the script returned no output.");
		Thread.currentThread().interrupt();
		fails(new SharepointOnlineDataCollector().discover(slow), "Authentication failed: the script returned no output.");
	}

	@Test
	public void timeoutFloorOf120() {
		// 119 is below the floor and text that is not a number is rejected the same way, while
		// exactly 120 passes.
		fails(new Office365MainDataCollector().discover(props("Timeout", "119")), "The timeout must be at least 120 seconds.");
		fails(new SharepointOnlineDataCollector().discover(props("Timeout", "two minutes")), "The timeout must be at least 120 seconds.");
		passes(new SkypeForBusinessOnlineDataCollector().discover(props("Timeout", "120")));
	}

	@Test
	public void serviceHealthBranches() {
		Office365Util util = Office365Util.getInstance();
		// Service health fails when ServiceHealth is removed or when the Client ID is blank. A
		// wrong secret names the application and tenant ids and still returns an empty table block
		// as output.
		assertEquals("Service health monitoring is not enabled.<br>", util.getServiceHealthData(props("ServiceHealth", null), "ExchangeOnline", "t", "1", 300).get("errorMsg"));
		assertEquals("Service health needs the Tenant ID, Client ID and Client Secret.<br>", util.getServiceHealthData(props("ClientID", " "), "ExchangeOnline", "t", "1", 300).get("errorMsg"));
		java.util.HashMap<String, String> wrong = util.getServiceHealthData(props("ClientSecret", "wrong"), "SharepointOnline", "t", "1", 300);
		assertEquals("Error : Service health : The application b3e7d2c1-58a4-4f9e-a0d6-1e2f3a4b5c6d cannot sign in to the tenant 6f1c2a9e-0d4b-4e55-9a31-7c2f8e1b5d40.<br>", wrong.get("errorMsg"));
		assertEquals("<--table SharepointOnlineServices starts-->\n" + Office365Constants.SERVICEHEALTH_HEADER + "\n\n<--table SharepointOnlineServices ends-->\n", wrong.get("output"));
	}

	@Test
	public void tenantCheckTurnsServiceHealthOffOnlyWhenNotEnabled() {
		// With health set to false, discover rewrites ServiceHealth to "False" and blanks all
		// three ids. With health on and no secret, it fails and leaves ServiceHealth as "True".
		Properties off = props("ServiceHealth", "false");
		passes(new Office365MainDataCollector().discover(off));
		assertEquals("False", off.getProperty("ServiceHealth"));
		assertEquals("", off.getProperty("TenantID") + off.getProperty("ClientID") + off.getProperty("ClientSecret"));
		Properties noSecret = props("ClientSecret", null);
		fails(new Office365MainDataCollector().discover(noSecret), "Service health needs the Tenant ID, Client ID and Client Secret.<br>");
		assertEquals("True", noSecret.getProperty("ServiceHealth"));
	}
}
