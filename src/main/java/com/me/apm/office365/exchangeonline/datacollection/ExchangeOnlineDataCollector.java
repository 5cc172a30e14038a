/*
 * Collects Exchange Online metrics for one tenant. discover and CheckAuthentication both hand the
 * properties to the shared Office365Util singleton's authCheck, using the Exchange Online key.
 * callMain copies the tenant credentials into generic keys and picks a metric list from the
 * enabled DC components. It then runs the Exchange Online script and writes key=value lines: a
 * tenant line, the script output, service health rows, and availability and error lines.
 */
package com.me.apm.office365.exchangeonline.datacollection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.constants.Office365Constants;
import com.me.apm.office365.util.Office365Util;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.util.HashMap;
import java.util.Properties;

public class ExchangeOnlineDataCollector implements CustomDCInf, DiscoveryInterface {

	Office365Util o365Util = null;

	public ExchangeOnlineDataCollector() {
		o365Util = Office365Util.getInstance();
	}

	@Override
	public Properties discover(Properties dcproperties) {
		return CheckAuthentication(dcproperties);
	}

	@Override
	public Properties CheckAuthentication(Properties props) {
		return o365Util.authCheck(props, Office365Constants.EXCHANGEONLINE);
	}

	@Override
	public String callMain(Properties dcproperties) {
		StringBuilder output = new StringBuilder();
		String resId = dcproperties.getProperty("resourceid");
		// This parse sits outside the try, so a missing or non-numeric Timeout throws out of
		// callMain instead of becoming a poll failure.
		int timeout = Integer.parseInt(dcproperties.getProperty("Timeout"));
		String tenantName = dcproperties.getProperty("Office365TenantName");
		String username = dcproperties.getProperty("Office365Useremail");
		String password = dcproperties.getProperty("Office365Password");
		StringBuilder errorMsg = new StringBuilder();
		// The credentials are written under HostName, UserName and Password on the same Properties
		// object passed to getPSOutput, so the caller's object keeps them afterward.
		dcproperties.setProperty("HostName", tenantName);
		dcproperties.setProperty("UserName", username);
		dcproperties.setProperty("Password", password);
		try {
			Properties dcComponents = (Properties) dcproperties.get("DCComponents");
			// A missing DCComponents makes both flags false; if the set exists but lacks a key,
			// unboxing the null cast throws, and the catch below reports a poll failure.
			Boolean collectMailboxData = dcComponents != null && (Boolean) dcComponents.get("EXOTOPMAILBOXESBYSIZE");
			Boolean collectInactiveUsersData = dcComponents != null && (Boolean) dcComponents.get("EXOINACTIVEMAILBOXUSERS");

			// Example: with both components on, the list becomes "TopMailboxes,InactiveMailboxes";
			// with only inactive users on, it is just "InactiveMailboxes".
			String metricsList = "";
			if (collectMailboxData) {
				metricsList = "TopMailboxes";
			}
			if (collectInactiveUsersData) {
				metricsList = "".equals(metricsList) ? "InactiveMailboxes" : metricsList + ",InactiveMailboxes";
			}

			String exoPsOutput = "";
			if (!"".equals(metricsList)) {
				exoPsOutput = PowershellUtil.getPSOutput(dcproperties, Office365Constants.GETDATA_EXCHANGEONLINE, false, metricsList, "", timeout);
			} else {
				exoPsOutput = PowershellUtil.getPSOutput(dcproperties, Office365Constants.GETDATA_EXCHANGEONLINE, false, "", "", timeout);
			}
			// This tenant line is written before the script output, e.g.
			// "ExchangeOnlineTenant=<localized name>-tenant1".
			output.append("ExchangeOnlineTenant=").append(Office365Constants.servicesCommonNameMapping.get(Office365Constants.EXCHANGEONLINE)).append("-").append(tenantName).append("\n");
			if (exoPsOutput.indexOf("<--ErrorStarts-->") != -1) {
				errorMsg.append(o365Util.getErrorText(exoPsOutput)).append("<br>");
			}
			// Empty script output marks the resource unavailable (1) and carries any error text.
			// Non-empty output, even with an error block inside, is reported as available (0)
			// along with the health rows.
			if (exoPsOutput == null || exoPsOutput.equals("")) {
				output.append("script_availability").append("=").append("1").append("\n");
				output.append("script_message").append("=").append(errorMsg).append("\n");
			} else {
				output.append(exoPsOutput).append("\n");
				// Health data is looked up under the Exchange Online key, and the result map
				// supplies "output" and "errorMsg".
				HashMap<String, String> serviceHealthData = o365Util.getServiceHealthData(dcproperties, Office365Constants.EXCHANGEONLINE, tenantName, resId, timeout);
				output.append(serviceHealthData.get("output"));
				errorMsg.append(serviceHealthData.get("errorMsg"));
				output.append("script_availability").append("=").append("0").append("\n");
				output.append("script_message").append("=").append(FormatUtil.getString("am.datacollection.success")).append("\n");
			}
			// The error code lines follow the status lines whenever any error text has gathered,
			// including a script error alongside usable output.
			if (errorMsg != null && errorMsg.length() > 0) {
				output.append("script_code").append("=").append("error").append("\n");
				output.append("custom_dc_error_code").append("=").append("error").append("\n");
				output.append("custom_dc_error_message").append("=").append(errorMsg).append(FormatUtil.getString("am.webclient.office365.kb")).append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug(Office365Constants.EXCHANGEONLINE + " :: Data Collection :: Exception occured for resourceid :: " + resId + " Office 365 tenant :: " + tenantName + " :: " + e.getMessage());
			o365Util.appendPollFailure(output, e);
		}
		return output.toString();
	}
}
