package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

/**
 * Cloud stand-in routes for Azure Monitor metrics (GET &lt;resource id&gt;/providers/microsoft.insights/metrics
 * on management.azure.com, reached through AzureRoutes), answered from the state's azure.metrics
 * {"&lt;resource id&gt;": {"&lt;metric name&gt;": &lt;value per minute&gt;}}: one data point per
 * interval of the asked timespan, with average, minimum and maximum the value, total the value
 * times the minutes of the interval and count those minutes, as far as asked in aggregation.
 */
class AzureMonitorRoutes {

	private static final String PROVIDER = "/providers/microsoft.insights/";

	static void metrics(CloudServer.Request r, String path) throws IOException {
		int at = path.toLowerCase().indexOf(PROVIDER);
		String id = path.substring(0, at);
		if (!path.substring(at + PROVIDER.length()).equalsIgnoreCase("metrics") || AzureRoutes.resource(id) == null) {
			CloudServer.send(r.exchange, 404, AzureRoutes.error("ResourceNotFound", "The Resource '" + id + "' was not found."));
			return;
		}
		JsonObject known = CloudServer.section("azure", "metrics");
		JsonElement values = AzureRoutes.find(known, id);
		Instant start, end;
		Duration interval;
		try {
			String[] timespan = r.query.get("timespan").split("/");
			start = Instant.parse(timespan[0]);
			end = Instant.parse(timespan[1]);
			interval = Duration.parse(r.query.getOrDefault("interval", "PT1M"));
			// Any interval of at least a minute is accepted here, while Azure Monitor allows only
			// a fixed set of grains such as PT1M, PT5M and PT1H.
			if (!start.isBefore(end) || interval.toMinutes() < 1) {
				throw new IllegalArgumentException();
			}
		} catch (RuntimeException e) {
			CloudServer.send(r.exchange, 400, monitorError("BadRequest", "Invalid time range or interval: timespan " + r.query.get("timespan") + " interval " + r.query.get("interval")));
			return;
		}
		long minutes = interval.toMinutes();
		String[] aggregations = r.query.getOrDefault("aggregation", "Average").toLowerCase().split(",");
		JsonArray value = new JsonArray();
		for (String name : r.query.getOrDefault("metricnames", "").split(",")) {
			JsonElement perMinute = values == null ? null : AzureRoutes.find(values.getAsJsonObject(), name);
			if (perMinute == null) {
				CloudServer.send(r.exchange, 400, monitorError("BadRequest", "Failed to find metric configuration for provider, metric: " + name
						+ ", Valid metrics: " + (values == null ? "" : String.join(",", values.getAsJsonObject().keySet()))));
				return;
			}
			JsonArray data = new JsonArray();
			// Each metric gets one unsplit timeseries and a dimension $filter is ignored, where
			// Azure splits the series per dimension value.
			for (Instant t = start; t.isBefore(end); t = t.plus(interval)) {
				JsonObject point = new JsonObject();
				point.addProperty("timeStamp", t.toString());
				for (String aggregation : aggregations) {
					double v = perMinute.getAsDouble();
					point.addProperty(aggregation, aggregation.equals("total") ? v * minutes : aggregation.equals("count") ? minutes : v);
				}
				data.add(point);
			}
			JsonObject series = new JsonObject();
			series.add("metadatavalues", new JsonArray());
			series.add("data", data);
			JsonArray timeseries = new JsonArray();
			timeseries.add(series);
			JsonObject metricName = new JsonObject();
			metricName.addProperty("value", name);
			metricName.addProperty("localizedValue", name);
			JsonObject metric = new JsonObject();
			metric.addProperty("id", id + "/providers/Microsoft.Insights/metrics/" + name);
			metric.addProperty("type", "Microsoft.Insights/metrics");
			metric.add("name", metricName);
			metric.add("timeseries", timeseries);
			value.add(metric);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("timespan", r.query.get("timespan"));
		answer.addProperty("interval", interval.toString());
		answer.add("value", value);
		CloudServer.send(r.exchange, 200, answer.toString());
	}

	private static String monitorError(String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		return error.toString();
	}
}
