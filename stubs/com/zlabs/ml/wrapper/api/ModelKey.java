package com.zlabs.ml.wrapper.api;

/**
 * Replacement for the ML library (not served): names one trained model of one algorithm.
 */
public class ModelKey {

	private final String algorithm;
	private final String modelId;

	public ModelKey(String algorithm, String modelId) {
		this.algorithm = algorithm;
		this.modelId = modelId;
	}

	public String getModelId() {
		return modelId;
	}

	@Override
	public String toString() {
		return algorithm + ":" + modelId;
	}
}
