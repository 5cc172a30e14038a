/*
 * Collects one monitoring poll for a single Azure virtual machine and returns it as
 * newline-separated key=value text. The constructor keeps the connection properties, which supply
 * the VM resource id and are also written to during collection. startDC looks up the VM and
 * appends its configuration data. It then picks availability and messages from the VM's power
 * state and first-disk provisioning state, and for a running VM with a diagnostics extension it
 * appends performance metrics. In OAuth mode with a provider id it also appends data from a
 * framework fetch, and the closing script lines are written even when an exception ends collection
 * early.
 */
package com.me.apm.microsoftazure.virtualmachine.datacollection;

import com.adventnet.appmanager.cloud.utils.CloudConstants;
import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.me.apm.microsoftazure.resources.util.AzureFrameworkUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;
import com.me.apm.microsoftazure.virtualmachine.Utility.AzureVMConfMetricsUtil;
import com.me.apm.microsoftazure.virtualmachine.Utility.AzureVMPerfMetricsUtil;
import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.compute.DiskInstanceView;
import com.microsoft.azure.management.compute.InstanceViewStatus;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.azure.management.compute.VirtualMachineExtension;
import com.microsoft.azure.management.compute.VirtualMachineInstanceView;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AzureVMJavaHandler implements AzureVMHandlerInf 
{

	/**
	 * Shared by isCredentialsValid and startDC; startDC also sets fromDC, alreadyAddedServices and
	 * GetServices on it, so those values stay on the object after a poll.
	 */
	Properties connectionProps = null;
	public AzureVMJavaHandler(Properties p) 
	{
		this.connectionProps = p;
	}
	
	@Override
	public boolean isCredentialsValid() throws Exception
	{
		// Validity comes only from the auth step and the VM lookup not throwing: the lookup result
		// is not inspected, and any failure reaches the caller as an exception.
		Azure azure = createAuthObject(connectionProps);
		azure.virtualMachines().getById(connectionProps.getProperty("VMResourceID"));
		return true;
	}
	
	/**
	 * Failures are logged here and rethrown, so the caller sees their cause.
	 */
	@Override
	public Azure createAuthObject(Properties p) throws Exception
	{
		Azure azure=null;
		try 
		{
			azure = AzureResourcesUtil.getAzureAuthenticationObject(p);
		} 
		catch (Exception e) 
		{
			// Logs the lowercase resourceid key, which is separate from the VMResourceID key that
			// the VM lookups use.
			AMLog.debug("AzureVMJavaHandler : createAuthObject() :RESOURCEID "+p.getProperty("resourceid")
					+" : Error Message : "+e.getMessage()+"\n");
			throw e;
		}
		return azure;
	}

	@Override
	public StringBuffer startDC(Azure azure,String resid,Properties discoverArgs) 
	{
		StringBuffer output = new StringBuffer();
		Hashtable<String,Double> perfMetrics = null;
		String availmess=null;
		String custom_dc_error_message=null;
	    String scriptCode =null;
	    // "1" is kept for down states and failures; "0" is set only once the VM is known to be
	    // starting or running.
	    String availability = "1";
	    HashMap<String, String> details = new HashMap<>();
	    String services = null;
        VirtualMachineExtension diagnosticsExtension=null;
        
        String discoveryMode = discoverArgs.getProperty("DiscoveryMode");
        // Only the exact text AzureOAuth, in any letter case, turns on the framework path; a
        // missing DiscoveryMode counts as not OAuth.
        Boolean isOAuthMode =  discoveryMode!=null  && "AzureOAuth".equalsIgnoreCase(discoveryMode);
        String providerId = discoverArgs.getProperty("OAuthVal");
        // Appended before any Azure call, so this line is present even when the lookup below
        // fails.
        output.append("DiscoveryModeVM").append("=").append(discoveryMode).append("\n");
        
		try 
		{
			// Any exception from here on, including the auth or network errors of these lookups,
			// is turned by the catch block into down-state output.
			VirtualMachine vm = azure.virtualMachines().getById(connectionProps.getProperty("VMResourceID"));
			String vmStatus = vm.powerState().toString();
			final VirtualMachineInstanceView vmInstView = vm.instanceView();
		    final List<DiskInstanceView> diskInsView = vmInstView.disks();
		    // Takes the first status of the first disk, so an empty disk or status list throws
		    // IndexOutOfBoundsException and the poll reports the authentication-or-network
		    // failure.
		    final List<InstanceViewStatus> instViewStatus = diskInsView.get(0).statuses();
		    final String provisioningState = instViewStatus.get(0).code();
            Hashtable<String,String> configurationData = AzureVMConfMetricsUtil.getConfTabMetrics(vm,azure);
            output.append(AzureResourcesUtil.hashToString(configurationData));
            HashMap<String, String> replaceTagValues = new HashMap<>();
            HashMap<String, String> keys = new HashMap<>();
			// replaceTagValues is filled only when a non-blank ResourceId is present; its
			// emptiness later decides both the metric blanking choice and whether the framework
			// fetch runs.
			if(isOAuthMode && !StringUtils.isBlank(providerId)){
            	if(configurationData.containsKey("ResourceId") && !StringUtils.isBlank(configurationData.get("ResourceId"))){
	        		replaceTagValues.put("##AzureResourceID##", configurationData.get("ResourceId"));
	        		// A missing or non-numeric pollintervalinmin throws NumberFormatException here
	        		// and ends collection through the catch block.
	        		int pollInterval = Integer.parseInt(discoverArgs.getProperty("pollintervalinmin"));
					Date now = new Date();
					String interval = null;
					// The queried timespan covers at least the last 10 minutes
					String start = CloudConstants.SDFWITHOUTMILLISEONDS.format(new Date(now.getTime() - TimeUnit.MINUTES.toMillis(pollInterval <= 10 ? 10 : pollInterval)));
					String until = CloudConstants.SDFWITHOUTMILLISEONDS.format(now);
					// Interval grows with the poll: 5 gives a 10-minute window at PT1M, 20 gives
					// 20 minutes at PT5M, and 60 gives 60 minutes at PT15M.
					if(pollInterval <= 10)
						interval = "PT1M";   
					else if(pollInterval <= 30) 
						interval = "PT5M"; 
					else 
						interval = "PT15M"; 
					// Joins the two formatted times with a slash, in the start/end form of an ISO
					// 8601 time interval.
					String timespan =  start+"/"+until;
					replaceTagValues.put("##interval##", interval);
					replaceTagValues.put("##timespan##", timespan);
            	}
            	// These keys are set whenever OAuth and a provider id are present, even if
            	// ResourceId was blank and no placeholders were added.
            	keys.put("providerId", providerId);
            	keys.put("filePath",AzureResourcesConstants.FRAMEWORK_XML_AZUREVIRTUALMACHINE);
            	keys.put("MonitorType","AzureVirtualMachine");
            }

            //If VM is neither starting nor running, report it as down
            if(!"PowerState/starting".equalsIgnoreCase(vmStatus) && !"PowerState/running".equalsIgnoreCase(vmStatus))
			{
			// Marking the VM STOPPED keeps a framework fetch error from being merged into the
			// message later.
			keys.put("status", "STOPPED");
            	    // The deleting provisioning state is checked before the power state, so it
            	    // wins; any other down state, such as a stopped VM, matches no branch and
            	    // leaves both messages null.
            	    if("ProvisioningState/deleting".equalsIgnoreCase(provisioningState))
    				{
    					availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.availmessDown.deletingVM");
    					custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageFailure.deletingVM");	
    				}
                	else if("PowerState/deallocating".equalsIgnoreCase(vmStatus))
    				{
    					availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.availmessDown.deallocatingVM");
    					custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageFailure.deallocatingVM");	
    				}
                	else if("PowerState/deallocated".equalsIgnoreCase(vmStatus))
    				{
    					availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.availmessDown.deallocatedVM");
    					custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageFailure.deallocatedVM");
    				}
    				// Availability stays at its default of "1", so this path reports the VM as
    				// down.
    				scriptCode= "error";
			}
            
			else {
				
                // A starting VM counts as up (availability 0) but is still marked STOPPED, so no
                // metrics are collected for it.
                if("PowerState/starting".equalsIgnoreCase(vmStatus))
                {   
				    keys.put("status", "STOPPED");
                    availmess =  FormatUtil.getString("am.webclient.azure.virtualmachine.availmessUp.startingVM");
					custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageSuccess.startingVM");	
                }
                else {
                        
                        // For Windows VM, IaaSDiagnostics/Microsoft.Insights.VMDiagnosticsSettings is necessary for data collection. For LINUX, LinuxDiagnostic
                       if("Windows".equals(vm.osType().toString()))
                        {
                    	   // listExtensions is keyed by extension name; on Windows the
                    	   // IaaSDiagnostics lookup falls back to
                    	   // Microsoft.Insights.VMDiagnosticsSettings when it is absent or fails.
                    	   try {
                    		   diagnosticsExtension = vm.listExtensions().get("IaaSDiagnostics");
        				} catch (Exception e) {
        					AMLog.debug("AzureVMJavaHandler :: diagnosticsExtension-IaaSDiagnostics not found"+e.getMessage());
        				}                    	   
                    	   if(diagnosticsExtension == null)
                      diagnosticsExtension = vm.listExtensions().get("Microsoft.Insights.VMDiagnosticsSettings");
                        }
                        else 
                        {
                        	diagnosticsExtension = vm.listExtensions().get("LinuxDiagnostic");
                        }
                            // RUNNING is the only status that lets a failed framework fetch add
                            // its error to the message.
                            keys.put("status", "RUNNING");

					boolean getServices = false;
					String addedServices = "";
					// Existing service names are looked up only for organisation-account
					// discovery; for other modes GetServices stays false and the list is empty.
					if("AzureOrgAccount".equals(discoveryMode)) {
						List<String> resourceNamesList = CloudUtility.getDisplayNamesBasedOnTypeAndResourceId(resid,"AzureVirtualMachine_AzureVMServices_ROW");
						addedServices = resourceNamesList.isEmpty() ? "" : String.join(",", resourceNamesList);
						getServices = !resourceNamesList.isEmpty();
					}
					
					// These properties are written to the shared connectionProps just before
					// getTableMetrics receives it.
					connectionProps.setProperty("fromDC", "true");
					connectionProps.setProperty("alreadyAddedServices", addedServices);
					connectionProps.setProperty("GetServices", String.valueOf(getServices));
					
                            output.append(AzureVMConfMetricsUtil.getTableMetrics(vm,connectionProps));
                           
                            // Without a diagnostics extension no performance metrics are fetched,
                            // and the else branch below asks the user to enable diagnostics.
                            if(diagnosticsExtension != null) {
                            // Fetching the storage account related properties.                        
                            Properties storageAccProps = AzureVMPerfMetricsUtil.getStorageAccountForVM(vm,azure, connectionProps,diagnosticsExtension);                            
                            AMLog.info("AzureVMJavaHandler :startDC() : VM ResourceID : "+resid+ "\nStorageAccountInfo : "+storageAccProps);
                           
                            	perfMetrics = AzureVMPerfMetricsUtil.getPerformanceMetrics(connectionProps,storageAccProps,vm,resid,isOAuthMode);
                				if(perfMetrics != null && !perfMetrics.isEmpty())
                				{
                					// When the framework fetch will not run, the framework metric
                					// keys are emitted with blank values; otherwise the listed
                					// disk metrics are blanked inside perfMetrics before it is
                					// appended.
                					if(!isOAuthMode || StringUtils.isBlank(providerId) || replaceTagValues.isEmpty()){
                						String frameworkMetrics[] = new String[] {"NetworkInTotal","NetworkOutTotal","DataDiskReadBytes","DataDiskWriteBytes","VMDiskReadOps","VMDiskWriteOps","CPUCreditsRemaining","CPUCreditsConsumed","OSDiskReadBytes","OSDiskWriteBytes"};
                						for (String metric : frameworkMetrics) {
											output.append(metric).append("=").append("").append("\n");
										}
                					}else{
                						String diskMetric[] = new String[] {"DiskReadBytesPerSec","DiskWriteBytesPerSec","LINUXReadBytesPerSecond","LINUXWriteBytesPerSecond"};
                						setEmptyValues(perfMetrics,diskMetric);
                					}
                					output.append(AzureResourcesUtil.hashToString(perfMetrics));
                				}
                            availmess =  FormatUtil.getString("am.webclient.azure.virtualmachine.availmessUp.runningVM");
                            // Stored as the raw key, not through FormatUtil, so later error merges
                            // can spot it and replace it rather than append to it.
                            custom_dc_error_message = "am.datacollection.success";
				} else {
                            availmess =  FormatUtil.getString("am.webclient.azure.virtualmachine.availmessUp.runningVM");
                            custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageSuccess.runningVM.enableDiag");	
						}
                    }
				// Set for both the starting and running branches.
				availability = "0";
				scriptCode= "information";
			}
				
				// The same three conditions as the blanking choice above, so the framework fetch
				// runs only when the disk metrics were blanked.
				if(isOAuthMode && !StringUtils.isBlank(providerId) && !replaceTagValues.isEmpty()){
            		Properties props = new Properties();
						output.append(AzureFrameworkUtil.getData(props, resid, replaceTagValues, keys));
						if("RUNNING".equalsIgnoreCase(keys.get("status")) && !StringUtils.isBlank(props.getProperty("error"))){ //If the metrics fetch failed for a running VM, then display it as custom DC error message.
							// For example, a running VM with the enable-diagnostics message gets
							// the fetch error added after a br tag, while the success key is
							// replaced outright.
							if(!StringUtils.isBlank(custom_dc_error_message) && !"am.datacollection.success".equalsIgnoreCase(custom_dc_error_message)){
								custom_dc_error_message = custom_dc_error_message+"<br>"+FormatUtil.getString("am.webclient.oraclecloud.perf.dataCollection.failed", new String[] {props.getProperty("error") });
							}else{
								custom_dc_error_message = FormatUtil.getString("am.webclient.oraclecloud.perf.dataCollection.failed", new String[] {props.getProperty("error") });
							}
						}
				}
				
        }
		
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Authentication failure or Network Issue\n "+
					": RESOURCEID :"+connectionProps.getProperty("resourceid")+"SUBSCRIPTIONID : "+connectionProps.getProperty("SubscriptionID")+" VM : "+connectionProps.getProperty("VMName")+" Exception : "+e.getMessage());
			availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.availmessDown.authFailorNetIIssue") + " : "+e.getMessage();
			custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageFailure.authFailorNetIssue");
			scriptCode= "error";
			// Availability is reset explicitly because it may already be "0" when the framework
			// fetch throws after the running branch.
			availability = "1";
		}
		
		if(StringUtils.isBlank(services) && details.containsKey("error") && !StringUtils.isBlank(details.get("error"))){
			String servicesErrMsg = details.get("error");
			if(!StringUtils.isBlank(custom_dc_error_message) && !"am.datacollection.success".equalsIgnoreCase(custom_dc_error_message)){
				custom_dc_error_message = custom_dc_error_message+"<br>"+FormatUtil.getString("am.webclient.azure.vm.servives.faileddc", new String[] {servicesErrMsg });
			}else{
				custom_dc_error_message = FormatUtil.getString("am.webclient.azure.vm.servives.faileddc", new String[] {servicesErrMsg });
			}
			AMLog.debug("AzureVMJavaHandler::startDC()::ResourceID::["+resid+"]::Error occured while fetching Services from VM::Reason::"+servicesErrMsg);
		}
		
		
		// These closing lines are written on every path; custom_dc_error_code repeats scriptCode,
		// and a message left null is written as the text null.
		output.append("script_availability").append("=").append(availability).append("\n");
		output.append("script_message").append("=").append(availmess).append("\n");
	    output.append("script_code").append("=").append(scriptCode).append("\n");
		output.append("custom_dc_error_code").append("=").append(scriptCode).append("\n");
		output.append("custom_dc_error_message").append("=").append(custom_dc_error_message).append("\n");
		return output;
	}

    /**
     * Overwrites each listed key with an empty string, adding the key when it is absent.
     */
    public void setEmptyValues (Hashtable perfMetrics,String values[]){
    	for (String metric : values) {
			perfMetrics.put(metric, "");
		}
    }
}
