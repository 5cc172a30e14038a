/*
 * Checks credentials for the top-level Office 365 tenant resource and collects its data.
 * CheckAuthentication rejects timeouts under 120, runs the connectivity script for Office365 plus
 * the configured services, and then checks service health. A "not enabled" health error turns the
 * ServiceHealth setting off rather than failing the check. callMain runs the main metrics script
 * and emits one child resource block for each configured service. It then appends service health
 * rows and availability lines. Both methods use the shared Office365Util singleton, and discover
 * simply delegates to CheckAuthentication.
 */
package com.me.apm.office365.main.datacollection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.constants.Office365Constants;
import com.me.apm.office365.util.Office365Util;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.util.HashMap;
import java.util.Properties;

public class Office365MainDataCollector implements CustomDCInf, DiscoveryInterface {

	Office365Util o365Util = null;

	public Office365MainDataCollector() {
		o365Util = Office365Util.getInstance();
	}

	@Override
	public Properties discover(Properties dcproperties) {
		return CheckAuthentication(dcproperties);
	}

	@Override
	public Properties CheckAuthentication(Properties props) {
		String resId = props.getProperty("resourceid", "");
		String tenantName = props.getProperty("Office365TenantName");
		String username = props.getProperty("Office365Useremail");
		String password = props.getProperty("Office365Password");
		// Office365 is always placed first, e.g. "ExchangeOnline,SharepointOnline" becomes
		// "Office365,ExchangeOnline,SharepointOnline"; an absent property yields "Office365,null".
		String services = Office365Constants.OFFICE365 + "," + props.getProperty("Office365Services");
		props.setProperty("HostName", tenantName);
		props.setProperty("UserName", username);
		props.setProperty("Password", password);
		Properties authresult = new Properties();
		// The result starts as passed, and each later check can only switch it to failed and
		// replace the message.
		String availmess = FormatUtil.getString("Authentication Passed");
		String authentication = FormatUtil.getString("passed");
		String credtest = "";
		int timeout = 0;
		try {
			// If this parse fails, timeout stays 0, so the check below reports an invalid timeout
			// instead of throwing.
			timeout = Integer.parseInt(props.getProperty("Timeout"));
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug(Office365Constants.OFFICE365 + " :: CheckAuthentication :: ResourceId :: " + resId + " :: Invalid timeout value in check authentication : " + props.getProperty("Timeout"));
		}
		// 120 is the minimum; a Timeout of 90, for example, fails without running the script.
		if (timeout < 120) {
			authentication = FormatUtil.getString("failed");
			availmess = FormatUtil.getString("am.powershell.invalid.timeout");
		} else {
			try {
				credtest = PowershellUtil.getPSOutput(props, Office365Constants.CHECKAUTH_OFFICE365, false, "'" + services + "'", "", timeout);
				// Any "Error :" in the output means failure; the error markers and the prefix are
				// stripped so only the script's message text remains.
				if (credtest.indexOf("Error :") != -1) {
					authentication = FormatUtil.getString("failed");
					availmess = credtest.replace("<--ErrorStarts-->", "").replace("<--ErrorEnds-->", "").replace("Error : ", "");
				}
				if (credtest == null || "".equals(credtest)) {
					authentication = FormatUtil.getString("failed");
					availmess = FormatUtil.getString("am.webclient.office365.authfailed");
				}
				// On failure, prerequisite and KB text is added, and each service's "Connection
				// Successful." phrase is removed so the message names only what failed.
				if ("failed".equalsIgnoreCase(authentication)) {
					availmess = availmess + FormatUtil.getString("am.webclient.office365.prerequisites") + FormatUtil.getString("am.webclient.office365.kb");
					availmess = availmess.replace("Office365 : Connection Successful.", "");
					availmess = availmess.replace("ExchangeOnline : Connection Successful.", "");
					availmess = availmess.replace("SharepointOnline : Connection Successful.", "");
					availmess = availmess.replace("SkypeForBusinessOnline : Connection Successful.", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
				AMLog.debug(Office365Constants.OFFICE365 + " :: CheckAuthentication :: Exception Occured for :: " + tenantName + " :: " + e.getMessage());
				authentication = FormatUtil.getString("failed");
				availmess = FormatUtil.getString("am.webclient.office365.authfailed");
			}
		}
		// Service health is checked only after the connection passed; its outcome can still fail
		// authentication.
		if (authentication.equals(FormatUtil.getString("passed"))) {
			HashMap<String, String> serviceHealthData = o365Util.getServiceHealthData(props, Office365Constants.OFFICE365, username, resId, timeout);
			String errMsg = serviceHealthData.get("errorMsg");
			if (errMsg != null && !errMsg.trim().isEmpty()) {
				// The not-enabled case keeps authentication passed but sets ServiceHealth to False
				// and blanks TenantID, ClientID and ClientSecret on the caller's properties. Any
				// other health error fails authentication with that text.
				if ( errMsg.contains (FormatUtil.getString("am.webclient.ps.servicehealth.notenabled") )){
					props.setProperty("ServiceHealth", "False");
					props.setProperty("TenantID", "");
					props.setProperty("ClientID", "");
					props.setProperty("ClientSecret", "");
				}else {
					authentication = FormatUtil.getString("failed");
					availmess = errMsg;
				}
			}
		}
		// The result has only two keys; on success "error" holds the passed message rather than an
		// error.
		authresult.setProperty("authentication", authentication);
		authresult.setProperty("error", availmess);
		AMLog.debug(Office365Constants.OFFICE365 + " :: CheckAuthentication :: for :: " + tenantName + " :: " + authresult);
		return authresult;
	}

	@Override
	public String callMain(Properties dcproperties) {
		StringBuilder output = new StringBuilder();
		String resId = dcproperties.getProperty("resourceid");
		// As in CheckAuthentication, a bad Timeout throws here, outside the try, with no 120
		// minimum applied.
		int timeout = Integer.parseInt(dcproperties.getProperty("Timeout"));
		String tenantName = dcproperties.getProperty("Office365TenantName");
		String username = dcproperties.getProperty("Office365Useremail");
		String password = dcproperties.getProperty("Office365Password");
		String services = dcproperties.getProperty("Office365Services");
		StringBuilder errorMsg = new StringBuilder();
		dcproperties.setProperty("HostName", tenantName);
		dcproperties.setProperty("UserName", username);
		dcproperties.setProperty("Password", password);
		try {
			String officePsOutput = PowershellUtil.getPSOutput(dcproperties, Office365Constants.GETDATA_OFFICE365, false, "", "", timeout);
			if (officePsOutput != null && officePsOutput.indexOf("<--ErrorStarts-->") != -1) {
				errorMsg.append(o365Util.getErrorText(officePsOutput)).append("<br>");
			}
			// Empty output marks the tenant unavailable (1); otherwise the script output, child
			// blocks, health rows and an available (0) status follow.
			if (officePsOutput == null || officePsOutput.equals("")) {
				output.append("script_availability").append("=").append("1").append("\n");
				output.append("script_message").append("=").append(errorMsg).append("\n");
			} else {
				output.append(officePsOutput);
				// Matching is by substring on the configured list, so
				// "ExchangeOnline,SkypeForBusinessOnline" yields two blocks in SERVICES order; a
				// null list throws and ends as a poll failure.
				for (String service : Office365Constants.SERVICES) {
					if (services.contains(service)) {
						output.append("<--childresource ").append(service).append(" starts-->").append("\n");
						// A header row followed by a tab-and-pipe separated value row, e.g.
						// "<name>-tenant1\t|<name>-tenant1\t|tenant1\t|300\t|true" for a 300
						// timeout.
						output.append("Resource Name|Display Name|@Argument-TenantName|@Argument-Timeout|@Argument-allowEdit").append("\n");
						output.append(Office365Constants.servicesCommonNameMapping.get(service)).append("-").append(tenantName).append("\t|").append(Office365Constants.servicesCommonNameMapping.get(service))
								.append("-").append(tenantName).append("\t|").append(tenantName).append("\t|").append(timeout).append("\t|").append("true").append("\n");
						output.append("<--childresource ").append(service).append(" ends-->").append("\n");
					}
				}
				// Here the health lookup uses the Office365 key with the tenant name, so the child
				// services' health is not repeated in this output.
				HashMap<String, String> serviceHealthData = o365Util.getServiceHealthData(dcproperties, Office365Constants.OFFICE365, tenantName, resId, timeout);
				output.append(serviceHealthData.get("output"));
				errorMsg.append(serviceHealthData.get("errorMsg"));
				output.append("script_availability").append("=").append("0").append("\n");
				output.append("script_message").append("=").append(FormatUtil.getString("am.datacollection.success")).append("\n");
			}
			// The error code lines follow the status lines whenever the script or the health
			// lookup added error text.
			if (errorMsg != null && errorMsg.length() > 0) {
				output.append("script_code").append("=").append("error").append("\n");
				output.append("custom_dc_error_code").append("=").append("error").append("\n");
				output.append("custom_dc_error_message").append("=").append(errorMsg).append(FormatUtil.getString("am.webclient.office365.kb")).append("\n");
			}
		} catch (Exception e) {
			// An exception is logged and reported as unavailable (1) with its text and the error
			// code, after the partial output built so far.
			e.printStackTrace();
			AMLog.debug(Office365Constants.OFFICE365 + " :: Data Collection :: Exception occured for resourceid :: " + resId + " Office 365 tenant :: " + tenantName + " :: " + e.getMessage());
			o365Util.appendPollFailure(output, e);
		}
		return output.toString();
	}
}
