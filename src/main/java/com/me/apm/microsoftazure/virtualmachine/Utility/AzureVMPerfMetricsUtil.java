package com.me.apm.microsoftazure.virtualmachine.Utility;

import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.azure.management.compute.VirtualMachineExtension;

import java.util.Hashtable;
import java.util.Properties;

// PLACEHOLDER: to be written (Azure VM issue)
public class AzureVMPerfMetricsUtil {
	public static Properties getStorageAccountForVM(VirtualMachine vm, Azure azure, Properties p, VirtualMachineExtension diagnosticsExtension) { throw new UnsupportedOperationException(); }
	public static Hashtable<String, Double> getPerformanceMetrics(Properties p, Properties storageAccProps, VirtualMachine vm, String resid, boolean isOAuthMode) { throw new UnsupportedOperationException(); }
}
