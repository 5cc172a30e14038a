package com.me.apm.microsoftazure.sqldatabase.util;

import java.util.Hashtable;

// PLACEHOLDER: to be written (Azure SQL issue)
public class AzureSQLDatabaseCommonUtil {
	public Hashtable<String, String> mapping() { throw new UnsupportedOperationException(); }
}
