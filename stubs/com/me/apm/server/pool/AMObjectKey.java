package com.me.apm.server.pool;

import java.util.Properties;

/**
 * Host API stand-in: the pool key, which carries the connection properties of one pooled object.
 */
public class AMObjectKey {

	private final Properties props;

	public AMObjectKey(Properties props) {
		this.props = props;
	}

	public Properties getProps() {
		return props;
	}
}
