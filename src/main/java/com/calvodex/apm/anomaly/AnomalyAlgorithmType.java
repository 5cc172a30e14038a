/*
 * Names the anomaly algorithms by the string each one carries; RPCA is the only one.
 */
package com.calvodex.apm.anomaly;

public enum AnomalyAlgorithmType {
	RPCA("RPCA");

	private final String algorithm;

	AnomalyAlgorithmType(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}
}
