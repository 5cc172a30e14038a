/*
 * Runs one custom data collection poll for an Azure VM: callMain first calls CheckAuthentication
 * with the same properties and, only on "passed", gets a VM handler and a new Azure client and
 * returns the handler's key=value output. Any other outcome adds down-state lines carrying the
 * error text instead. The handler field is assigned by both methods, so each call replaces the
 * handler left by the previous one.
 */
package com.me.apm.microsoftazure.virtualmachine.datacollection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;
import com.me.apm.microsoftazure.virtualmachine.Utility.AzureVMCommonUtil;
import com.microsoft.azure.CloudException;
import com.microsoft.azure.management.Azure;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class AzureVMMainDataCollector implements CustomDCInf {

	/**
	 * Set by CheckAuthentication and set again by callMain before collection starts.
	 */
	AzureVMHandlerInf handler=null;
	@Override
	public Properties CheckAuthentication(Properties p) 
	{
		Properties authresult = new Properties();
		String subscriptionID = p.getProperty("SubscriptionID");
		String resid = p.getProperty("resourceid");
		// os.name is the platform running this collector, not the VM; enabling Guest OS is refused
		// unless that host name starts with Windows or windows.
		String os = System.getProperty("os.name");
		String discoveryMode = p.getProperty("DiscoveryMode");
		Boolean isOAuthMode =  discoveryMode!=null  && "AzureOAuth".equalsIgnoreCase(discoveryMode);
		
		String errMsg= FormatUtil.getString("am.vm.discovery.errormsg.authfail");
		// Stays "failed" unless a non-null handler's credential check returns true.
		String authenticated = "failed";
		if("YES".equalsIgnoreCase(p.getProperty("EnableGuestOS")) && !os.startsWith("Windows") && !os.startsWith("windows")){
			errMsg = FormatUtil.getString("am.webclient.azure.virtualmachine.guestOS.Linux.message");
			AMLog.debug("AzureVMMainDataCollector.java : RESOURCEID : "+p.getProperty("resourceid")+" CheckAuthentication() : Enable Guest OS is given for LINUX platform. This is not supported");
		}else{
			if(isOAuthMode){ 
				// The OAuth result is returned unchanged, so callMain relies on it holding an
				// "authentication" property equal to "passed".
				return AzureResourcesUtil.performOAuthAuthentication(p);
			}else {
					try {
							//Get the handler to initiate the AUTH
							handler = AzureVMCommonUtil.getVMHandler(p);
							// A null handler is reported as invalid credentials without contacting
							// Azure.
							if(handler != null){
							boolean isValid = handler.isCredentialsValid();
							if(isValid){
								authenticated = "passed";
									errMsg = "passed";
								}
							}else{
								errMsg = FormatUtil.getString("am.webclient.azure.virtualmachine.isCredentialsValid.authfailed",new String[]{subscriptionID,FormatUtil.getString("am.webclient.azure.virtualmachine.invalid.credentials")});			       		            	
							}
				} catch (CloudException ce) {
					
			               ce.printStackTrace();
							AMLog.debug("AzureVMMainDataCollector :: [CloudException] VM CheckAuthentication failed for SUBSCRIPTIONID :: "+subscriptionID+
									"::ResourceID"+resid+"Exception :: "+ce.toString());
							errMsg = FormatUtil.getString("am.webclient.azure.virtualmachine.isCredentialsValid.authfailed",new String[]{subscriptionID,ce.getMessage()});
				}catch (Exception e) 
				{
					e.printStackTrace();
					errMsg = FormatUtil.getString("am.webclient.azure.virtualmachine.isCredentialsValid.authfailed",new String[]{subscriptionID,FormatUtil.getString("am.webclient.azure.virtualmachine.invalid.credentials")});
					AMLog.debug("AzureVMMainDataCollector :: VM CheckAuthentication failed for SUBSCRIPTIONID :: "+subscriptionID+
							"::ResourceID"+resid+"Exception :: "+e.toString());
		        }
			}
		}
		authresult.setProperty("authentication",authenticated);
		authresult.setProperty("error", errMsg);
		return authresult;
	}
	@Override
	public String callMain(Properties p) {
		
		Azure azure = null;
		StringBuffer output = new StringBuffer();
		String custom_dc_error_message_Failure = null;
		// Authentication runs on every poll, so the credential check's VM lookup comes before the
		// separate client created for collection.
		Properties authProperties = CheckAuthentication(p);
		String subscriptionId = null;
		if("passed".equalsIgnoreCase(authProperties.getProperty("authentication")))
		{
			try 
			{		
				// The handler is fetched again here, and a second Azure client is built apart from
				// the one used during the credential check.
				handler = AzureVMCommonUtil.getVMHandler(p);
				azure = AzureResourcesUtil.getAzureAuthenticationObject(p);
				if(handler != null && azure !=null)
				{
					 subscriptionId = azure.subscriptionId();
					output.append(handler.startDC(azure,p.getProperty("resourceid"),p));
				}				
				else 
				{
					custom_dc_error_message_Failure = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageFailure.authObjCreationError");
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				AMLog.debug("AzureVMMainDataCollector.java : callMain()  : RESOURCEID : "+p.getProperty("resourceid")+" .. Error in performing data collection... Error Message : "+e.getMessage()+"\n");
				custom_dc_error_message_Failure = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageFailure.authObjCreationError")+ e.getMessage();
			}			
		}
		else {
			// On failed authentication the error text becomes the failure message.
			custom_dc_error_message_Failure = authProperties.getProperty("error");
		}
		// Only the failure path adds these lines; after a successful startDC the handler has
		// already written its own script lines.
		if(!StringUtils.isBlank(custom_dc_error_message_Failure)) {
			// Availability "1" marks the VM down, matching the handler's failure output.
			output.append("script_message").append("=").append(FormatUtil.getString("am.webclient.azure.virtualmachine.availmessDown.authObjCreationError")).append("\n");
			output.append("script_availability").append("=").append("1").append("\n");
			output.append("custom_dc_error_code").append("=").append("error").append("\n");
			output.append("custom_dc_error_message").append("=").append(custom_dc_error_message_Failure).append("\n");
		}
		
		AMLog.info("AzureVMMainDataCollector : callMain() : Final Output(String)- Azure Subscription :"+subscriptionId+"\nResource ID:"+p.getProperty("resourceid")+"\n*****************\n"+output.toString());
		return output.toString();
	}

}
