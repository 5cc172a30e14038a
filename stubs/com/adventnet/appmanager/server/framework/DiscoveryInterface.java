package com.adventnet.appmanager.server.framework;

import java.util.Properties;

/**
 * Host API stand-in: a collector that the host asks to discover a new monitor.
 */
public interface DiscoveryInterface {

	Properties discover(Properties props);
}
