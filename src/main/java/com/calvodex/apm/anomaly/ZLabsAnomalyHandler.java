/*
 * Trains univariate robust models from string data and queries them later. Each model is kept on
 * disk in a folder under output, named by a random UUID. Training returns that id, and a query
 * needs a ModelKey whose model id names the folder to load.
 */
package com.calvodex.apm.anomaly;

import com.zlabs.ml.algo.anomalydetection.rpca.QueryResult;
import com.zlabs.ml.algo.anomalydetection.rpca.UnivariateRobustModel;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Trains and queries univariate models through the ML library. Each model is stored in
 * ML_DATA_FOLDER/output/&lt;modelId&gt;.
 */
public class ZLabsAnomalyHandler {

	private final Path outputFolder = Paths.get(ZLabsAnomalyConstants.ML_DATA_FOLDER, "output");

	public ZLabsAnomalyHandler() throws IOException {
		// Creates the output folder and any missing parents, so training has a place to save into.
		Files.createDirectories(outputFolder);
	}

	public ModelKey getModelKey(String algorithm, String modelId) {
		return new ModelKey(algorithm, modelId);
	}

	/**
	 * Returns {"modelId": id} of the new model.
	 */
	public JSONObject trainUniVariantData(List<String> trainingData) throws MLException {
		// A random UUID keeps model ids distinct, so each training writes a new folder instead of
		// replacing an existing one.
		String modelId = UUID.randomUUID().toString();
		UnivariateRobustModel.train(trainingData).save(outputFolder.resolve(modelId));
		return new JSONObject().put("modelId", modelId);
	}

	public QueryResult queryUniVariantModelWithData(ModelKey modelKey, List<String> queryData) throws MLException {
		return UnivariateRobustModel.load(outputFolder.resolve(modelKey.getModelId())).query(queryData);
	}
}
