package com.adventnet.nms.eventdb;

import java.util.Properties;

/**
 * Host API stand-in: an alarm event, carried as its properties (source, category, entity, time,
 * severity, text, groupName).
 */
public class Event {

	private Properties properties = new Properties();

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}
}
