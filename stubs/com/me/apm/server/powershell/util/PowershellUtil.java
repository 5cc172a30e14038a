package com.me.apm.server.powershell.util;

import java.util.Properties;

// PLACEHOLDER: to be written (Office 365 issue)
public class PowershellUtil {
	public static String getPSOutput(Properties props, String scriptName, boolean flag, String args, String extra, int timeout) throws Exception { throw new UnsupportedOperationException(); }
}
