/*
 * Polls one tenant of a hosted service through a PowerShell script and returns key=value lines for
 * the monitoring framework. discover and CheckAuthentication both delegate the credential test to
 * Office365Util.authCheck. callMain runs the data script, adds the service-health table built by
 * Office365Util.getServiceHealthData, and closes with status lines. Errors from both replies
 * collect in one errorMsg buffer that controls whether error-code lines are added. The login is
 * written into the caller's props under generic keys before any script runs.
 */
package com.me.apm.office365.sharepointonline.datacollection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.constants.Office365Constants;
import com.me.apm.office365.util.Office365Util;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.util.HashMap;
import java.util.Properties;

public class SharepointOnlineDataCollector implements CustomDCInf, DiscoveryInterface {
    /**
     * Shared helper for authentication, service health and error-text parsing; assigned once in
     * the constructor.
     */
    Office365Util o365Util = null;

    public SharepointOnlineDataCollector() {
        o365Util = Office365Util.getInstance();
    }

    @Override
    public Properties discover(Properties props) {
        // Discovery uses the same credential test as the authentication check, so both report
        // identical results.
        return CheckAuthentication(props);
    }

    @Override
    public Properties CheckAuthentication(Properties props) {
        return o365Util.authCheck(props, Office365Constants.SHAREPOINTONLINE);
    }

    @Override
    public String callMain(Properties props)
    {
        StringBuilder output=new StringBuilder();

        String resId = props.getProperty("resourceid");
        // Parsed before the try, so a missing or non-numeric Timeout propagates out of callMain
        // instead of producing failure lines.
        int timeout = Integer.parseInt(props.getProperty("Timeout"));
        String tenantName = props.getProperty("Office365TenantName");
        String username = props.getProperty("Office365Useremail");
        String password = props.getProperty("Office365Password");
        StringBuilder errorMsg = new StringBuilder();
        // The script call reads the login from the same props object, which this step changes for
        // the caller too.
        props.setProperty("HostName",tenantName);
        props.setProperty("UserName", username);
        props.setProperty("Password", password);
        try {
            String spOutput = PowershellUtil.getPSOutput(props,Office365Constants.GETDATA_SHAREPOINTONLINE,false,"","",timeout);
            // The tenant line comes first, so it is present even when the script reply is empty or
            // the call throws later.
            output.append("SharepointOnlineTenant=").append(Office365Constants.servicesCommonNameMapping.get(Office365Constants.SHAREPOINTONLINE)).append("-").append(tenantName).append("\n");

            if(spOutput.indexOf("<--ErrorStarts-->")!=-1) {
                errorMsg.append(o365Util.getErrorText(spOutput)).append("<br>");
            }

            // Availability 0 only means the reply was non-empty; error markers inside it are
            // reported separately by the error block.
            if( spOutput!=null && !spOutput.equals("")){
                output.append(spOutput).append("\n");
                HashMap<String, String> serviceHealthData = o365Util.getServiceHealthData(props,Office365Constants.SHAREPOINTONLINE,tenantName,resId,timeout);
                output.append(serviceHealthData.get("output"));
                // An empty string is appended when the health fetch succeeded, leaving errorMsg
                // unchanged.
                errorMsg.append(serviceHealthData.get("errorMsg"));
                output.append("script_availability").append("=").append("0").append("\n");
                output.append("script_message").append("=").append(FormatUtil.getString("am.datacollection.success")).append("\n");
            }
            else {
                output.append("script_availability").append("=").append("1").append("\n");
                output.append("script_message").append("=").append(errorMsg).append("\n");

            }

            // Error lines can follow availability 0, marking a poll that returned data but also
            // reported script or health errors; the message gets the knowledge-base text appended.
            if (errorMsg != null && errorMsg.length() > 0) {
                output.append("script_code").append("=").append("error").append("\n");
                output.append("custom_dc_error_code").append("=").append("error").append("\n");
                output.append("custom_dc_error_message").append("=").append(errorMsg).append(FormatUtil.getString("am.webclient.office365.kb")).append("\n");
            }

        } catch(Exception e) {
            // An exception is logged and reported as unavailable (1) with its text and the error
            // code, after the partial output.
            e.printStackTrace();
            AMLog.debug("SharepointOnline :: Data Collection :: Exception occured for resourceid :: " + resId + " Office 365 tenant :: " + tenantName+ " :: "+e.getMessage());
            // Lines built before the exception, such as the tenant line, remain ahead of the
            // failure lines.
            o365Util.appendPollFailure(output, e);

        }


        return output.toString();
    }
}
