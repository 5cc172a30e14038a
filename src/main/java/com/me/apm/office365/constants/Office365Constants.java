/*
 * Holds the fixed names the Office 365 collectors share: service keys, PowerShell script file
 * names, and the marker lines that bound each service's health table in script output. The static
 * initializer fills four maps once, when the class loads, and each map is keyed by the service key
 * strings. Callers look up a localized name, a quoted display name, or a table's start and end
 * markers by that key. SERVICES lists only the three child services; the OFFICE365 key appears
 * only in the display-name and marker maps.
 */
package com.me.apm.office365.constants;

import com.adventnet.appmanager.util.FormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Office365Constants {

	/**
	 * Service keys; the main collector matches these against the configured service list with a
	 * substring test.
	 */
	public static final String OFFICE365 = "Office365";
	public static final String EXCHANGEONLINE = "ExchangeOnline";
	public static final String SHAREPOINTONLINE = "SharepointOnline";
	public static final String SKYPEFORBUSINESSONLINE = "SkypeForBusinessOnline";

	/**
	 * The connectivity script is run with a single-quoted, comma-separated service list such as
	 * 'Office365,ExchangeOnline' as its argument.
	 */
	public static final String CHECKAUTH_OFFICE365 = "Office365CheckConnectivity.ps1";
	public static final String GETDATA_OFFICE365 = "Office365Metrics.ps1";

	public static final String GETDATA_EXCHANGEONLINE = "ExchangeOnlineMetrics.ps1";
	public static final String GETDATA_SFBONLINE = "SkypeForBusinessOnlineMetrics.ps1";
	public static final String GETDATA_SHAREPOINTONLINE = "SharepointOnlineMetrics.ps1";

	public static final String GETDATA_SERVICEHEALTH = "Office365ServiceHealth.ps1";

	/**
	 * Start and end markers come in pairs per service and are reached through
	 * serviceHealthTableStarts and serviceHealthTableEnds.
	 */
	public static final String OFFICE365_STARTS = "<--table Office365Services starts-->";
	public static final String SERVICEHEALTH_HEADER = "ServiceFeatureName | Status | AffectedTenantCount | AffectedUserCount | LastUpdatedTime | Description ";
	public static final String OFFICE365_ENDS = "<--table Office365Services ends-->";

	/**
	 * The single quotes are part of each display name's value.
	 */
	public static final String EXCHANGEONLINE_DISPLAYNAME = "'Exchange Online'";
	public static final String EXCHANGEONLINE_STARTS = "<--table ExchangeOnlineServices starts-->";
	public static final String EXCHANGEONLINE_ENDS = "<--table ExchangeOnlineServices ends-->";

	public static final String SHAREPOINTONLINE_DISPLAYNAME = "'Sharepoint Online'";
	public static final String SHAREPOINTONLINE_STARTS = "<--table SharepointOnlineServices starts-->";
	public static final String SHAREPOINTONLINE_ENDS = "<--table SharepointOnlineServices ends-->";

	public static final String SKYPEFORBUSINESSONLINE_DISPLAYNAME = "'Skype for Business'";
	public static final String SKYPEFORBUSINESSONLINE_STARTS = "<--table SFBOnlineServices starts-->";
	public static final String SKYPEFORBUSINESSONLINE_ENDS = "<--table SFBOnlineServices ends-->";

	/**
	 * The main collector emits child resource blocks in this order: Exchange, SharePoint, then
	 * Skype.
	 */
	public static final ArrayList<String> SERVICES = new ArrayList<String>(Arrays.asList(EXCHANGEONLINE, SHAREPOINTONLINE, SKYPEFORBUSINESSONLINE));

	/**
	 * Localized through FormatUtil at class load, then joined with the tenant as "name-tenant" to
	 * form resource names.
	 */
	public static HashMap<String, String> servicesCommonNameMapping = new HashMap<String, String>();
	public static HashMap<String, String> servicesDisplayName = new HashMap<String, String>();
	public static HashMap<String, String> serviceHealthTableStarts = new HashMap<String, String>();
	public static HashMap<String, String> serviceHealthTableEnds = new HashMap<String, String>();

	static {
		servicesCommonNameMapping.put(EXCHANGEONLINE, FormatUtil.getString("am.webclient.discovery.office365.services.exchangeonline"));
		servicesCommonNameMapping.put(SHAREPOINTONLINE, FormatUtil.getString("am.webclient.discovery.office365.services.sharepointonline"));
		servicesCommonNameMapping.put(SKYPEFORBUSINESSONLINE, FormatUtil.getString("am.webclient.discovery.office365.services.skypeforbusiness"));

		// The top-level key maps to an empty display name, unlike the three services.
		servicesDisplayName.put(OFFICE365, "");
		servicesDisplayName.put(EXCHANGEONLINE, EXCHANGEONLINE_DISPLAYNAME);
		servicesDisplayName.put(SHAREPOINTONLINE, SHAREPOINTONLINE_DISPLAYNAME);
		servicesDisplayName.put(SKYPEFORBUSINESSONLINE, SKYPEFORBUSINESSONLINE_DISPLAYNAME);

		serviceHealthTableStarts.put(OFFICE365, OFFICE365_STARTS);
		serviceHealthTableStarts.put(EXCHANGEONLINE, EXCHANGEONLINE_STARTS);
		serviceHealthTableStarts.put(SHAREPOINTONLINE, SHAREPOINTONLINE_STARTS);
		serviceHealthTableStarts.put(SKYPEFORBUSINESSONLINE, SKYPEFORBUSINESSONLINE_STARTS);

		serviceHealthTableEnds.put(OFFICE365, OFFICE365_ENDS);
		serviceHealthTableEnds.put(EXCHANGEONLINE, EXCHANGEONLINE_ENDS);
		serviceHealthTableEnds.put(SHAREPOINTONLINE, SHAREPOINTONLINE_ENDS);
		serviceHealthTableEnds.put(SKYPEFORBUSINESSONLINE, SKYPEFORBUSINESSONLINE_ENDS);
	}
}
