/*
 * Collects Azure virtual machine details. getConfTabMetrics returns a string table of
 * configuration values. getTableMetrics returns text holding a disk size table and, for Windows
 * VMs with EnableGuestOS set to Yes, the output of the AzureVM_Counters.ps1 PowerShell script.
 * Most lookups on the VM are wrapped or null-checked, so a failure or missing value is logged and
 * left out. getTableMetrics writes connection values into the Properties it is given, which
 * changes the caller's object.
 */
package com.me.apm.microsoftazure.virtualmachine.Utility;

import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.server.powershell.util.PowershellUtil;
import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.compute.DataDisk;
import com.microsoft.azure.management.compute.OSDisk;
import com.microsoft.azure.management.compute.StorageProfile;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.azure.management.compute.implementation.ImageReferenceInner;
import com.microsoft.azure.management.network.NetworkInterface;
import com.microsoft.azure.management.network.PublicIPAddress;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class AzureVMConfMetricsUtil {
	
	/*
	* This method is used to get the configuration metrics from azure VM.
	* Parameter : VMObject
	*/
	public static Hashtable<String,String> getConfTabMetrics(VirtualMachine vm, Azure azure){
		
		// Hashtable rejects null values, so optional values are null-checked before put and a
		// missing one is only logged. AzureVMName and ResourceName both hold the VM name.
		Hashtable<String,String> hm = new Hashtable<>();
		PublicIPAddress pubIP = null;
		StorageProfile storage = null;
		ImageReferenceInner imgRef = null;
		NetworkInterface netInt = null;
		
		String vmStatus = vm.powerState().toString();
		
		String vmName = vm.name();
		hm.put("AzureVMName", vmName);
		hm.put("VMStatus", vmStatus);
		hm.put("ResourceName", vm.name());
		hm.put("ResourceId",vm.id());
		hm.put("ResourceGroupName", vm.resourceGroupName());
		
		String vmSize = vm.size().toString();
		if (!StringUtils.isBlank(vmSize)) {
			// IsBSeriesVM is "true" when the size contains Standard_B, as in Standard_B2s, and
			// "false" for a size such as Standard_D2s_v3.
			hm.put("IsBSeriesVM",String.valueOf(vmSize.contains("Standard_B")));
			hm.put("VMSize", vmSize);
		}
		
		hm.put("Location", vm.regionName());
		
		try{
			pubIP = vm.getPrimaryPublicIPAddress();
		} catch (Exception e) {
			AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : VM ID : "+vm.id()+"\nError in creating PublicIpAddress object.. Error message :"+e.getMessage());
			e.printStackTrace();
		}

		// Without a public IP address, the IP key is left out.
		if (pubIP != null && pubIP.ipAddress() != null)
			hm.put("IP", pubIP.ipAddress());
		else
			AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : NULL - Public IP Address - VM : "+vm.id());
		
		try {
			storage = vm.storageProfile();
		} catch (Exception e) {
			AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : VM ID : "+vm.id()+"\nError in creating StorageProfile object.. Error message :"+e.getMessage());
			e.printStackTrace();
		}
		
		try {
			if (storage != null && storage.imageReference() != null)
				imgRef = storage.imageReference();
			else
				AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : NULL - StorageProfile object - VM : "+vm.id());
		} catch (Exception e) {
			AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : VM ID : "+vm.id()+"\nError in creating ImageReference object.. Error message :"+e.getMessage());
			e.printStackTrace();
		}

		hm.put("OSType", vm.osType().toString());
		
		// VMImage is the publisher and SKU joined by a space, and both must be present.
		if(imgRef != null && imgRef.publisher() != null && imgRef.sku() != null)
			hm.put("VMImage", imgRef.publisher() + " " + imgRef.sku());
		else
			AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : NULL - Storage Image Reference object - VM : "+vm.id());

		try {
			netInt = vm.getPrimaryNetworkInterface();
		} catch (Exception e) {
			AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : VM ID : "+vm.id()+"\nError in creating ImageReference object.. Error message :"+e.getMessage());
			e.printStackTrace();
		}

		// Each interface field is stored under its own key only when it is present.
		if (netInt != null) {
			
			if (netInt.name() != null)
				hm.put("NetInterfaceName", netInt.name());
			else
				AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : NULL - Network interface name - VM : "+vm.id());			
			
			if (netInt.id() != null)
				hm.put("NetInterfaceID", netInt.id());
			else
				AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : NULL - Network interface ID - VM : "+vm.id());			
			
			if (netInt.primaryPrivateIP() != null)
				hm.put("PrivateIP", netInt.primaryPrivateIP());
			else
				AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : NULL - Primary private IP - VM : "+vm.id());			
			
			if (netInt.macAddress() != null)
				hm.put("MACAddress", netInt.macAddress());
			else
				AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : NULL - MAC address - VM : "+vm.id());			
			
			if (netInt.networkSecurityGroupId() != null)
				hm.put("NetSecurityGroupID", netInt.networkSecurityGroupId());
			else
				AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : NULL - Network security group - VM : "+vm.id());			
		}
		else
			AMLog.debug("AzureVMConfMetricsUtil.java : getConfTabMetrics() : NULL - Primary Network Interface - VM : "+vm.id());			

		return hm;
	
	}
	
	/*
	* This method is used to get the disk size details and the guest OS metrics from azure VM.
	* Parameter : VMObject
	*/
	public static StringBuffer getTableMetrics(VirtualMachine vm, Properties p){
		
		// The disk table is written only when fromDC is exactly "true". Each row is the name, a
		// tab, a pipe and the size in GB. The rows sit between start and end marker lines, which
		// are written even when the storage profile is missing.
		String fromDC = p.getProperty("fromDC");
		StringBuffer tableOutput = new StringBuffer();

		if ("true".equals(fromDC)) {

			StorageProfile storage = null;
			try {
				storage = vm.storageProfile();
			} catch (Exception e) {
				AMLog.debug("AzureVMConfMetricsUtil.java : getTableMetrics() : VM ID : "+vm.id()+"\nError in creating StorageProfile object.. Error message :"+e.getMessage());
				e.printStackTrace();
			}
			
			OSDisk osdisk = null;
			// A disk without a reported size is written as 0.
			Integer defaultDiskSize = 0;
			tableOutput.append("<--table DiskSpace starts-->\n");

			tableOutput.append("DiskName\t|DiskSize\n");
			if (storage != null) {
				try {

					// The OS disk row comes first, then one row per data disk. A failure in either
					// part is logged, and the other part still runs.
					osdisk = storage.osDisk();
					tableOutput.append(osdisk.name() + "\t|");
					Integer osDiskSize = osdisk.diskSizeGB();
					if (osDiskSize != null)
						tableOutput.append(osdisk.diskSizeGB() + "\n");
					else
						tableOutput.append(defaultDiskSize + "\n");

				} catch (Exception e) {
					e.printStackTrace();
					AMLog.debug("AzureVMConfMetricsUtil.java : getTableMetrics() : RESOURCEID : "+p.getProperty("resourceid")+"  VM ID : "+vm.id()+"\nError in creating Virtual Hard disk object.. Error Message : "+e.getMessage()+"\n");
				}

				try {
					List<DataDisk> datadisk = storage.dataDisks();
					for (DataDisk dd : datadisk) {
						tableOutput.append(dd.name() + "\t|");
						tableOutput.append((dd.diskSizeGB() != null ? dd.diskSizeGB() : defaultDiskSize) + "\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
					AMLog.debug("AzureVMConfMetricsUtil.java : getTableMetrics() : RESOURCEID : "+p.getProperty("resourceid")+"  VM ID : "+vm.id()+"\nError in Data disk details.. Error Message : "+ e.getMessage()+"\n");
				}
			}
			tableOutput.append("<--table DiskSpace ends-->\n");
			
		}
		// Timeout must be an integer string; parseInt runs outside the try, so a missing or bad
		// value ends the call with an exception to the caller.
		int timeout = Integer.parseInt(p.getProperty("Timeout"));
		try {
				// Guest metrics are gathered only for Windows VMs with EnableGuestOS exactly
				// "Yes". A missing EnableGuestOS throws inside the try and skips this block.
				if ("Windows".equalsIgnoreCase(vm.osType().toString()) && p.getProperty("EnableGuestOS").equals("Yes")) {
					
					String scriptArguments = null;
					// These writes change the caller's Properties. HostName takes VMName, and
					// AdditionalPwdKey is AzureOrgUserName and ResourceGroupName joined by ##.
					p.setProperty("HostName", p.getProperty("VMName"));
					p.setProperty("UserName", p.getProperty("UserName"));
					p.setProperty("Password", p.getProperty("Password"));
					p.setProperty("AdditionalPwdKey", p.getProperty("AzureOrgUserName") + "##" + p.getProperty("ResourceGroupName"));
					p.setProperty("AdditionalPwdValue", p.getProperty("AzureOrgPassword"));
					PublicIPAddress pubIP = vm.getPrimaryPublicIPAddress();
					p.setProperty("IP", pubIP.ipAddress());
					// Builds seven single-quoted arguments with a fixed mask in the password slot,
					// while p, which holds Password, is passed to getPSOutput alongside them.
					scriptArguments = "'" + p.getProperty("IP") + "' '" + p.getProperty("AzureOrgUserName") + "' '" + "*****" + "' '" + p.getProperty("ResourceGroupName") + "' '" + p.getProperty("alreadyAddedServices") + "' '" + p.getProperty("fromDC") + "' '" + p.getProperty("GetServices") + "'";
					
					String tableOp = PowershellUtil.getPSOutput(p, "AzureVM_Counters.ps1", false, scriptArguments, "", timeout);
					
					AMLog.info("AzureVM : RESOURCEID : "+p.getProperty("resourceid")+" Output from AzureVM_Counters.ps1(Powershell Metrics) : "+tableOp);
					
					// Any SessionFailed in the output replaces the whole output with the failure
					// marker. Otherwise the output is kept and followed by the success marker.
					if(tableOp.contains("SessionFailed")){
						tableOutput.append("PowershellDCError=SessionFailed\n");
					}
					else {
						tableOutput.append(tableOp);
						tableOutput.append("PowershellDCError=SessionSuccess\n");
					}
				}
		} catch (Exception e) {
			// A failure after guest metrics were asked for, such as a VM without a public IP, is
			// reported as a failed session.
			e.printStackTrace();
			AMLog.debug("AzureVMConfMetricsUtil.java : getTableMetrics() : RESOURCEID : "+p.getProperty("resourceid")+"  VM ID : "+vm.id()+"\nError in guest OS metrics.. Error Message : "+ e.getMessage()+"\n");
			if ("Yes".equals(p.getProperty("EnableGuestOS"))) {
				tableOutput.append("PowershellDCError=SessionFailed\n");
			}
		}
		
		AMLog.info("AzureVMConfMetricsUtil.java : getTableMetrics() : RESOURCEID : "+p.getProperty("resourceid")+"  : VM ID : "+vm.id()+"\n"+tableOutput);

		// The buffer is empty when fromDC is not "true" and guest metrics are not gathered.
		return tableOutput;
	}
}
