package com.me.apm.microsoftazure.resources.constants;

public class AzureResourcesConstants {

	/**
	 * Class path resource: the Azure Monitor metrics of a VM and the output keys they fill.
	 */
	public static final String FRAMEWORK_XML_AZUREVIRTUALMACHINE = "/conf/azure/AzureVirtualMachine.xml";
}
