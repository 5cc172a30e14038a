/*
 * Holds constants the Azure monitors share: the framework XML path of the VM monitor, and the
 * client and directory used for organisational sign-in.
 */
package com.me.apm.microsoftazure.resources.constants;

public class AzureResourcesConstants {

	/**
	 * Class path resource: the Azure Monitor metrics of a VM and the output keys they fill.
	 */
	public static final String FRAMEWORK_XML_AZUREVIRTUALMACHINE = "/conf/azure/AzureVirtualMachine.xml";

	/**
	 * Public client id with which an organisational account signs in (Azure's own command line
	 * client), and the directory it signs in to.
	 */
	public static final String AZURE_CLIENT_ID = "04b07795-8ddb-461a-bbee-02f9e1bf7b46";
	/**
	 * The common endpoint lets an account sign in without naming its own directory.
	 */
	public static final String AZURE_COMMON_TENANT = "common";
}
