package com.zlabs.ml.algo.anomalydetection.rpca;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the ML library (not served): the anomalies found in queried values, keyed by
 * the value's index, each with Actual, Expected, Difference and DeviationPercentage.
 */
public class QueryResult {

	private final Map<Integer, Map<String, Double>> upperAnomalies = new HashMap<>();
	private final Map<Integer, Map<String, Double>> lowerAnomalies = new HashMap<>();

	public Map<Integer, Map<String, Double>> getUpperAnomalies() {
		return upperAnomalies;
	}

	public Map<Integer, Map<String, Double>> getLowerAnomalies() {
		return lowerAnomalies;
	}
}
