/*
 * Turns a resource's framework XML into a single Azure Monitor metrics request, and the reply into
 * key=value lines. The XML root carries the request URL, with tags the caller fills in; each
 * Metric element gives a metric name, its aggregation and its output key. The names are joined
 * onto the end of the URL. Entries in the reply are matched back by lower-cased name, and the last
 * data point that has the wanted aggregation wins.
 */
package com.me.apm.microsoftazure.resources.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.oauth.OAuthUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Azure Monitor metrics of a resource as its framework XML describes them, asked for with the
 * access token of the OAuth provider.
 */
public class AzureFrameworkUtil {

	/**
	 * Reads the XML of keys "filePath", fills its ##...## tags from replaceTagValues, asks Azure
	 * Monitor with the token of the provider keys "providerId" and returns one "key=value" line per
	 * metric of the XML (empty value when it has no data point). On failure it returns what it has
	 * and puts the message into props under "error".
	 */
	public static String getData(Properties props, String resid, HashMap<String, String> replaceTagValues, HashMap<String, String> keys) {
		StringBuilder output = new StringBuilder();
		// getResourceAsStream resolves filePath on the class path; a leading slash makes it
		// absolute.
		try (InputStream in = AzureFrameworkUtil.class.getResourceAsStream(keys.get("filePath"))) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			String url = root.getAttribute("url");
			for (Map.Entry<String, String> tag : replaceTagValues.entrySet()) {
				// This is a plain text replace, so each key is taken literally and every
				// occurrence of it in the URL is filled.
				url = url.replace(tag.getKey(), tag.getValue());
			}
			NodeList metrics = root.getElementsByTagName("Metric");
			Map<String, Element> byName = new HashMap<>();
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < metrics.getLength(); i++) {
				Element metric = (Element) metrics.item(i);
				// Keyed in lower case because names in the reply are lower-cased before lookup, so
				// a case difference between the XML and Azure still matches.
				byName.put(metric.getAttribute("name").toLowerCase(), metric);
				// URLEncoder turns spaces into +, which is then changed to %20, so a name with
				// spaces reaches the query string percent-encoded. The names are simply appended,
				// so the url must end where the metric list goes.
				names.append(i == 0 ? "" : ",").append(URLEncoder.encode(metric.getAttribute("name"), StandardCharsets.UTF_8).replace("+", "%20"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url + names).openConnection();
			con.setRequestProperty("Authorization", "Bearer " + OAuthUtil.getAccessToken(keys.get("providerId")));
			int code = con.getResponseCode();
			String body;
			// A status of 400 or more puts the body on the error stream, so the error JSON is
			// still read.
			try (InputStream answer = code < 400 ? con.getInputStream() : con.getErrorStream()) {
				body = new String(answer.readAllBytes(), StandardCharsets.UTF_8);
			}
			JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
			if (code != 200) {
				// The message comes from an error object when there is one, otherwise from the top
				// level. If neither has a message, the text is HTTP followed by the status code.
				JsonObject error = answer.has("error") ? answer.getAsJsonObject("error") : answer;
				throw new Exception(error.has("message") ? error.get("message").getAsString() : "HTTP " + code);
			}
			for (JsonElement value : answer.getAsJsonArray("value")) {
				Element metric = byName.get(value.getAsJsonObject().getAsJsonObject("name").get("value").getAsString().toLowerCase());
				String newest = "";
				for (JsonElement series : value.getAsJsonObject().getAsJsonArray("timeseries")) {
					// Points are walked in reply order, and each one that has the aggregation
					// overwrites newest. The value kept is the last such point across all series,
					// or empty when no point has it.
					for (JsonElement point : series.getAsJsonObject().getAsJsonArray("data")) {
						JsonElement v = point.getAsJsonObject().get(metric.getAttribute("aggregation"));
						newest = v == null ? newest : v.getAsString();
					}
				}
				output.append(metric.getAttribute("key")).append("=").append(newest).append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AzureFrameworkUtil : getData() : RESOURCEID : " + resid + " MonitorType : " + keys.get("MonitorType") + " Exception : " + e);
			// String.valueOf stores "null" for an exception without a message, since Properties
			// does not accept a null value.
			props.setProperty("error", String.valueOf(e.getMessage()));
		}
		return output.toString();
	}
}
