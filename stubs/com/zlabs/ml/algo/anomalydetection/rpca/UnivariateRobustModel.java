package com.zlabs.ml.algo.anomalydetection.rpca;

import com.zlabs.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Replacement for the ML library (not served): a univariate robust-statistics model. Training
 * keeps the median of the values and their scaled median absolute deviation; a queried value
 * more than three deviations from the median is an upper or lower anomaly.
 */
public class UnivariateRobustModel {

	private static final double BAND = 3.0;
	private static final String FILE = "model.properties";
	private final double median;
	private final double deviation;

	private UnivariateRobustModel(double median, double deviation) {
		this.median = median;
		this.deviation = deviation;
	}

	public static UnivariateRobustModel train(List<String> values) throws MLException {
		double[] data = parse(values);
		if (data.length == 0) {
			throw new MLException("No values to train on");
		}
		double median = median(data);
		double[] absDev = Arrays.stream(data).map(v -> Math.abs(v - median)).toArray();
		return new UnivariateRobustModel(median, 1.4826 * median(absDev));
	}

	public QueryResult query(List<String> values) throws MLException {
		double[] data = parse(values);
		QueryResult result = new QueryResult();
		for (int i = 0; i < data.length; i++) {
			double difference = data[i] - median;
			if (Math.abs(difference) > BAND * deviation) {
				Map<String, Double> details = new HashMap<>();
				details.put("Actual", data[i]);
				details.put("Expected", median);
				details.put("Difference", Math.abs(difference));
				details.put("DeviationPercentage", median == 0 ? 100.0 : Math.abs(difference) * 100 / Math.abs(median));
				(difference > 0 ? result.getUpperAnomalies() : result.getLowerAnomalies()).put(i, details);
			}
		}
		return result;
	}

	public void save(Path folder) throws MLException {
		Properties p = new Properties();
		p.setProperty("median", Double.toString(median));
		p.setProperty("deviation", Double.toString(deviation));
		try {
			Files.createDirectories(folder);
			try (Writer w = Files.newBufferedWriter(folder.resolve(FILE))) {
				p.store(w, "univariate robust model");
			}
		} catch (IOException e) {
			throw new MLException("Cannot save the model in " + folder, e);
		}
	}

	public static UnivariateRobustModel load(Path folder) throws MLException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(folder.resolve(FILE))) {
			p.load(r);
		} catch (IOException e) {
			throw new MLException("No model in " + folder, e);
		}
		return new UnivariateRobustModel(Double.parseDouble(p.getProperty("median")), Double.parseDouble(p.getProperty("deviation")));
	}

	private static double[] parse(List<String> values) throws MLException {
		try {
			return values.stream().mapToDouble(Double::parseDouble).toArray();
		} catch (NumberFormatException e) {
			throw new MLException("Not a number: " + e.getMessage(), e);
		}
	}

	private static double median(double[] data) {
		double[] sorted = data.clone();
		Arrays.sort(sorted);
		int mid = sorted.length / 2;
		return sorted.length % 2 == 1 ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2;
	}
}
