package com.me.apm.server.pool;

/**
 * Host API stand-in: what the host's object pool calls to create, check and close a pooled object.
 */
public interface AMObjectFactory {

	Object createObject(AMObjectKey key) throws Exception;

	boolean validateObject(AMObjectKey key, Object obj);

	void closeObject(AMObjectKey key, Object obj) throws Exception;
}
