/*
 * Picks the data collection handler for an Azure VM monitor; every call returns a new Java SDK
 * handler over the given properties.
 */
package com.me.apm.microsoftazure.virtualmachine.Utility;

import com.me.apm.microsoftazure.virtualmachine.datacollection.AzureVMHandlerInf;
import com.me.apm.microsoftazure.virtualmachine.datacollection.AzureVMJavaHandler;

import java.util.Properties;

public class AzureVMCommonUtil {

	/**
	 * A new handler over the monitor's properties; data is collected through the Azure Java SDK.
	 */
	public static AzureVMHandlerInf getVMHandler(Properties p) {
		return new AzureVMJavaHandler(p);
	}
}
