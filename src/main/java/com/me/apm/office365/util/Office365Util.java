/*
 * Holds the logic the collectors share: a credential test, the service-health table, and the
 * extraction and formatting of script errors. Each piece runs a PowerShell script through
 * PowershellUtil and reads the returned text, in which errors are wrapped between
 * <--ErrorStarts--> and <--ErrorEnds--> markers. authCheck writes the tenant login into props
 * under HostName, UserName and Password before its script runs. getServiceHealthData instead
 * builds a separate Properties from the TenantID, ClientID and ClientSecret keys. Nothing is kept
 * between calls.
 */
package com.me.apm.office365.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.constants.Office365Constants;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.util.HashMap;
import java.util.Properties;

public class Office365Util {

    /**
     * Returns a new instance on each call; the class has no fields, so any instance behaves the
     * same.
     */
    public static Office365Util getInstance() {
        return new Office365Util();
    }
    /**
     * Returns "authentication" (the localized passed or failed) and "error" (the message to show,
     * filled even on success). The checks run in order: timeout bound first, then the script
     * reply, then any exception from the call.
     */
    public Properties authCheck(Properties props, String monitorType) {
        Properties authresult = new Properties();
        String tenantName = props.getProperty("Office365TenantName");
        String username = props.getProperty("Office365Useremail");
        String password = props.getProperty("Office365Password");

        // The login is copied into the caller's props under the generic keys before the script is
        // given those props.
        props.setProperty("HostName",tenantName);
        props.setProperty("UserName", username);
        props.setProperty("Password", password);

        String availmess = FormatUtil.getString("Authentication Passed");
        String authentication = FormatUtil.getString("passed");
        String credtest = "";
        int timeout = 0;

        try {
            // A missing or non-numeric Timeout is caught here and leaves timeout at 0, which the
            // bound below then rejects.
            timeout = Integer.parseInt(props.getProperty("Timeout"));
        } catch(Exception e) {
            e.printStackTrace();
            AMLog.debug(monitorType+" :: CheckAuthentication :: ResourceId :: "+props.getProperty("resourceid")+" :: Invalid timeout value in check authentication : "+props.getProperty("Timeout"));
        }

        // Below 120 seconds the script is never run; for example, Timeout "90" gives failed with
        // the invalid-timeout message.
        if(timeout < 120) {
            authentication = FormatUtil.getString("failed");
            availmess = FormatUtil.getString("am.powershell.invalid.timeout");
        }
        else {
            try {
                credtest = PowershellUtil.getPSOutput(props, Office365Constants.CHECKAUTH_OFFICE365, false, monitorType, "", timeout);
                // Marker and prefix text are stripped for display; "<--ErrorStarts-->Error : Bad
                // password<--ErrorEnds-->" becomes "Bad password".
                if (credtest.indexOf("Error :") != -1) {
                    authentication = FormatUtil.getString("failed");
                    availmess = credtest.replace("<--ErrorStarts-->", "").replace("<--ErrorEnds-->", "").replace("Error : ", "");
                }else if (credtest == null || "".equals(credtest)) {
                    authentication = FormatUtil.getString("failed");
                    availmess = FormatUtil.getString("am.webclient.office365.authfailed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                AMLog.debug(monitorType+" :: CheckAuthentication :: Exception Occured for :: "+tenantName + " :: "+e.getMessage());
                // Any exception from the script call is reported as the generic auth-failed
                // message rather than its own text.
                authentication = FormatUtil.getString("failed");
                availmess = FormatUtil.getString("am.webclient.office365.authfailed");
            }
        }
        authresult.setProperty("authentication",authentication);
        authresult.setProperty("error",availmess);
        AMLog.debug(monitorType+" :: CheckAuthentication :: for :: "+tenantName + " :: "+authresult);
        return authresult;
    }

    /**
     * Builds the health table for monitorType, always opened by its start marker and header and
     * closed by its end marker, even when no rows are fetched. Returns "output" (the table text)
     * and "errorMsg", which is empty on success or one message ending in <br>.
     */
    public HashMap<String,String> getServiceHealthData(Properties props,String monitorType,String tenantName,String resId,int timeout){
        HashMap<String,String> toReturn = new HashMap<String,String>();
        StringBuilder output=new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        output.append(Office365Constants.serviceHealthTableStarts.get(monitorType)).append("\n");
        output.append(Office365Constants.SERVICEHEALTH_HEADER).append("\n");

        // ServiceHealth is compared case-insensitively, so "TRUE" or "true" enables it; absent or
        // any other value adds the not-enabled message instead.
        if(props.getProperty("ServiceHealth") != null && "True".equalsIgnoreCase(props.getProperty("ServiceHealth"))){
            // All three app keys must be present and non-blank after trim; a value of only spaces
            // counts as missing and gives the invalid-arguments message.
            if(props.getProperty("TenantID") != null && !("".equals(props.getProperty("TenantID").trim())) &&
                    props.getProperty("ClientID") != null && !("".equals(props.getProperty("ClientID").trim())) &&
                    props.getProperty("ClientSecret") != null && !("".equals(props.getProperty("ClientSecret").trim()))){
                try{
                    // A fresh Properties carries the app credentials, so the tenant login in props
                    // is not passed to the health script.
                    Properties p  = new Properties();
                    p.setProperty("HostName",props.getProperty("TenantID"));
                    p.setProperty("UserName",props.getProperty("ClientID"));
                    p.setProperty("Password",props.getProperty("ClientSecret"));
                    p.setProperty("resourceid",resId);

                    // The service's display name is passed to the script to choose which service's
                    // health to fetch.
                    String serviceHealth = PowershellUtil.getPSOutput(p, Office365Constants.GETDATA_SERVICEHEALTH, false, Office365Constants.servicesDisplayName.get(monitorType), "", timeout);
                    // Move the text between the error markers into errorMsg and keep only what precedes them
                    if(serviceHealth != null && serviceHealth.indexOf("<--ErrorStarts-->")!=-1) {
                        // The offset 17 skips the start marker. If the end marker is absent,
                        // indexOf gives -1, substring throws, and the catch below reports the
                        // generic health error.
                        errorMsg.append(serviceHealth.substring(serviceHealth.indexOf("<--ErrorStarts-->")+17, serviceHealth.indexOf("<--ErrorEnds-->"))).append("<br>");
                        serviceHealth = serviceHealth.substring(0,serviceHealth.indexOf("<--ErrorStarts-->"));
                    }
                    if( serviceHealth!=null) {
                        output.append(serviceHealth).append("\n");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    AMLog.debug(monitorType+ " :: Data Collection :: Exception occured while fetching service health details for resourceid :: "+resId+" Office 365 account :: "+ tenantName +" :: " +e.getMessage());
                    // The exception text is only logged; the user sees the generic service-health
                    // error message.
                    errorMsg.append(FormatUtil.getString("am.webclient.ps.servicehealth.error")).append("<br>");
                }
            }else{
                errorMsg.append(FormatUtil.getString("am.webclient.ps.servicehealth.invalidarguments")).append("<br>");
            }
        }else{
            errorMsg.append(FormatUtil.getString("am.webclient.ps.servicehealth.notenabled")).append("<br>");
        }
        // The end marker is appended on every branch, so the collectors can always find where the
        // table closes.
        output.append(Office365Constants.serviceHealthTableEnds.get(monitorType)).append("\n");
        toReturn.put("output",output.toString());
        toReturn.put("errorMsg",errorMsg.toString());
        return toReturn;
    }

    /**
     * The text between the error markers of a collector's script reply; 17 is the length of
     * "<--ErrorStarts-->". Without an end marker, as in a cut-off reply, the text runs to the end.
     */
    public String getErrorText(String reply) {
        int end = reply.indexOf("<--ErrorEnds-->");
        return reply.substring(reply.indexOf("<--ErrorStarts-->") + 17, end != -1 ? end : reply.length());
    }

    /**
     * The status lines of a poll that threw: unavailable (1), the exception as the message, and
     * the error code.
     */
    public void appendPollFailure(StringBuilder output, Exception e) {
        output.append("script_availability").append("=").append("1").append("\n");
        // e.toString() gives the exception class name, followed by its message when there is one.
        output.append("script_message").append("=").append(e.toString()).append("\n");
        output.append("script_code").append("=").append("error").append("\n");
        output.append("custom_dc_error_code").append("=").append("error").append("\n");
    }

}
