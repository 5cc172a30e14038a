package com.me.apm.microsoftazure.resources.util;

import com.microsoft.azure.management.Azure;

import java.util.Map;
import java.util.Properties;

// PLACEHOLDER: to be written (Azure VM issue)
public class AzureResourcesUtil {
	public static Azure getAzureAuthenticationObject(Properties p) throws Exception { throw new UnsupportedOperationException(); }
	public static Properties performOAuthAuthentication(Properties p) { throw new UnsupportedOperationException(); }
	public static String hashToString(Map<?, ?> values) { throw new UnsupportedOperationException(); }
}
