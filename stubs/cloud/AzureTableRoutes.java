package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cloud stand-in routes for Azure Table storage (&lt;account&gt;.table.core.windows.net), answered
 * from the state's azure.tables {"&lt;account&gt;/&lt;table&gt;": [entity, ...]}: an entity has
 * PartitionKey, RowKey, its properties and optionally Timestamp (ISO 8601; without one it was
 * written just now). Serves queries (GET /&lt;table&gt; or /&lt;table&gt;() with a $filter of comparisons joined by
 * "and"), answered in PartitionKey, RowKey order in the JSON minimal-metadata form. The SharedKey
 * signature is not checked.
 */
class AzureTableRoutes {

	private static final Pattern COMPARISON = Pattern.compile("(\\w+) (eq|ne|gt|ge|lt|le) (datetime'[^']*'|'(?:[^']|'')*'|[-\\w.]+)");

	static void table(CloudServer.Request r) throws IOException {
		String account = r.host.substring(0, r.host.indexOf('.'));
		Matcher m = Pattern.compile("/(\\w+)(?:\\(\\))?").matcher(r.path);
		// Only queries are served; inserts, updates and deletes get 501 here.
		if (!r.method.equals("GET") || !m.matches()) {
			CloudServer.send(r.exchange, 501, tableError("NotImplemented", r.method + " " + r.path + " is not served here."));
			return;
		}
		JsonElement rows = AzureRoutes.find(CloudServer.section("azure", "tables"), account + "/" + m.group(1));
		if (rows == null) {
			CloudServer.send(r.exchange, 404, tableError("TableNotFound", "The table specified does not exist."), "x-ms-error-code", "TableNotFound");
			return;
		}
		String filter = r.query.getOrDefault("$filter", "");
		if (filter.contains(" or ") || filter.contains("not ")) {
			CloudServer.send(r.exchange, 501, tableError("NotImplemented", "Only comparisons joined by 'and' are served here."));
			return;
		}
		// $top and $select are ignored and every match comes in one answer, where Table storage
		// returns at most 1000 entities per page with continuation headers.
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : rows.getAsJsonArray()) {
			JsonObject row = e.getAsJsonObject().deepCopy();
			if (!row.has("Timestamp")) {
				row.addProperty("Timestamp", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
			}
			if (matches(row, filter)) {
				found.add(row);
			}
		}
		found.sort(Comparator.comparing((JsonObject row) -> row.get("PartitionKey").getAsString()).thenComparing(row -> row.get("RowKey").getAsString()));
		JsonArray value = new JsonArray();
		found.forEach(value::add);
		JsonObject answer = new JsonObject();
		answer.addProperty("odata.metadata", "https://" + r.host + "/$metadata#" + m.group(1));
		answer.add("value", value);
		CloudServer.send(r.exchange, 200, answer.toString(), "Content-Type", "application/json;odata=minimalmetadata", "x-ms-version", "2019-02-02");
	}

	private static boolean matches(JsonObject row, String filter) {
		Matcher c = COMPARISON.matcher(filter);
		while (c.find()) {
			JsonElement property = row.get(c.group(1));
			if (property == null) {
				return false;
			}
			String literal = c.group(3);
			int order;
			if (literal.startsWith("datetime'")) {
				order = Instant.parse(property.getAsString()).compareTo(Instant.parse(literal.substring(9, literal.length() - 1)));
			} else if (literal.startsWith("'")) {
				order = property.getAsString().compareTo(literal.substring(1, literal.length() - 1).replace("''", "'"));
			} else {
				order = Double.compare(property.getAsDouble(), Double.parseDouble(literal.replaceFirst("L$", "")));
			}
			boolean ok;
			switch (c.group(2)) {
				case "eq": ok = order == 0; break;
				case "ne": ok = order != 0; break;
				case "gt": ok = order > 0; break;
				case "ge": ok = order >= 0; break;
				case "lt": ok = order < 0; break;
				default: ok = order <= 0;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static String tableError(String code, String message) {
		return "{\"odata.error\":{\"code\":\"" + code + "\",\"message\":{\"lang\":\"en-US\",\"value\":\"" + message + "\"}}}";
	}
}
