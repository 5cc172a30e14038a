package com.adventnet.appmanager.server.framework;

import java.util.Properties;

/**
 * Host API stand-in: a data collector that the host checks and then polls.
 */
public interface CustomDCInf {

	Properties CheckAuthentication(Properties props);

	String callMain(Properties props);
}
