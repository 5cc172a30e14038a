/*
 * Declares what an Azure VM data collection handler offers: a credential check, a signed-in Azure
 * object, and one poll that returns its output.
 */
package com.me.apm.microsoftazure.virtualmachine.datacollection;

import com.microsoft.azure.management.Azure;

import java.util.Properties;

/**
 * A way of collecting Azure VM data: the credential check, the signed-in Azure object and one
 * poll.
 */
public interface AzureVMHandlerInf {

	boolean isCredentialsValid() throws Exception;

	Azure createAuthObject(Properties p) throws Exception;

	StringBuffer startDC(Azure azure, String resid, Properties discoverArgs);
}
