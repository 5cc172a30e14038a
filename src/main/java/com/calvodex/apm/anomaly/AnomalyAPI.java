/*
 * Declares how the host works with anomaly detection: it reads, adds, updates and deletes the
 * model row of a resource and attribute, checks whether a model exists or is trained, and scores a
 * polled value against the model.
 */
package com.calvodex.apm.anomaly;

import java.util.HashMap;

/**
 * Anomaly detection as the host calls it: the per resource and attribute ML configuration, and
 * the ML threshold applied to a polled value.
 */
public interface AnomalyAPI {

	AnomalyResourceMapperObject getAnomalyDetails(Long resourceId, Long attributeId);

	AnomalyResourceMapperObject addAnomalyDetailsForMultivariate(Long resourceId, Long attributeId, String modelId);

	AnomalyResourceMapperObject addAnomalyDetailsForUnivariate(Long resourceId, Long attributeId, String modelId);

	AnomalyResourceMapperObject updateAnomalyDetailsForUnivariate(Long resourceId, Long attributeId, String modelId);

	void deleteAnomaly(Long resourceId, Long attributeId);

	/**
	 * With checkInDB false, only rows already cached are seen, so a row written straight into the
	 * table is missed until the cache is loaded.
	 */
	boolean isModelExistForResource(Long resourceID, Long attributeID, boolean checkInDB);

	boolean isModelTrainedForResource(Long resourceID, Long attributeID);

	/**
	 * Returns a severity: 1 for a value outside the model's range and 5 for a value back within
	 * it.
	 */
	int applyThreshold(Long resourceID, Long attributeID, Long valueForValidation, HashMap<String, Object> resourceInfo);
}
