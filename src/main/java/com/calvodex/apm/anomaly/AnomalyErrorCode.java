/*
 * Lists the anomaly module's error codes, each with its own map of details.
 */
package com.calvodex.apm.anomaly;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error codes of the anomaly module. setInfo records a detail of the latest error of that code
 * and returns the code, so details can be chained.
 */
public enum AnomalyErrorCode {
	ANOMALY_INITIALIZATION_ERROR,
	ANOMALY_INVALID_ATTRIBUTE,
	ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA,
	ANOMALY_ERROR_IN_TRAINDATA,
	ANOMALY_ERROR_IN_QUERYDATA,
	ANOMALY_ERROR_IN_EVENT_GENERATION,
	ANOMALY_ZIP_CREATION_ERROR,
	MODEL_ALREADY_EXISTS,
	MODEL_DOES_NOT_EXISTS,
	MODEL_FILE_NOT_DELETED;

	/**
	 * Enum constants are single shared instances, so one map serves every throw of a code. Details
	 * add up across errors, and setInfo with a key already present replaces the earlier value,
	 * with the key keeping its place in the message order.
	 */
	private final Map<String, Object> additionalInfo = new LinkedHashMap<>();

	public AnomalyErrorCode setInfo(String key, Object value) {
		additionalInfo.put(key, value);
		return this;
	}

	public Map<String, Object> getAdditionalInfo() {
		return additionalInfo;
	}
}
