package com.me.apm.microsoftazure.resources.util;

import java.util.HashMap;
import java.util.Properties;

// PLACEHOLDER: to be written (Azure VM issue)
public class AzureFrameworkUtil {
	public static String getData(Properties props, String resid, HashMap<String, String> replaceTagValues, HashMap<String, String> keys) { throw new UnsupportedOperationException(); }
}
