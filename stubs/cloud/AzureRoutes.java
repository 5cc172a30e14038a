package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cloud stand-in routes for Azure sign-in (login.microsoftonline.com) and Azure Resource Manager
 * (management.azure.com), answered from the state's "azure" section:
 * users (user name to password), tokens (access tokens of OAuth providers that are accepted),
 * resources (resource JSON, each with its "id"), keys (storage account id to its keys).
 */
public class AzureRoutes {

	/** Access and refresh tokens issued by the sign-in route, to the user they were issued to. */
	private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

	static void login(CloudServer.Request r) throws IOException {
		// Every user realm answers Managed here, whatever the user, while Azure reports Federated
		// for federated domains.
		if (r.path.startsWith("/common/userrealm/")) {
			CloudServer.send(r.exchange, 200, "{\"account_type\":\"Managed\",\"ver\":\"1.0\"}");
			return;
		}
		// client_id and tenant are not checked, and issued tokens never expire because ISSUED is
		// never cleared, unlike Azure AD.
		if (r.method.equals("POST") && r.path.endsWith("/oauth2/token")) {
			Map<String, String> form = new java.util.HashMap<>();
			for (String pair : r.body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String user = null;
			if ("password".equals(form.get("grant_type"))) {
				JsonElement password = CloudServer.section("azure", "users").get(form.get("username"));
				if (password != null && password.getAsString().equals(form.get("password"))) {
					user = form.get("username");
				}
			} else if ("refresh_token".equals(form.get("grant_type"))) {
				user = ISSUED.get("refresh:" + form.get("refresh_token"));
			}
			if (user == null) {
				CloudServer.send(r.exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"AADSTS50126: Error validating credentials due to invalid username or password.\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			String refresh = UUID.randomUUID().toString();
			ISSUED.put(token, user);
			ISSUED.put("refresh:" + refresh, user);
			long now = System.currentTimeMillis() / 1000;
			JsonObject answer = new JsonObject();
			answer.addProperty("token_type", "Bearer");
			answer.addProperty("access_token", token);
			answer.addProperty("refresh_token", refresh);
			answer.addProperty("expires_in", "3600");
			answer.addProperty("expires_on", String.valueOf(now + 3600));
			answer.addProperty("not_before", String.valueOf(now));
			answer.addProperty("resource", form.getOrDefault("resource", ""));
			CloudServer.send(r.exchange, 200, answer.toString());
			return;
		}
		CloudServer.send(r.exchange, 404, "{\"error\":\"not_found\"}");
	}

	static void management(CloudServer.Request r) throws IOException {
		// The api-version query parameter is not required here, whereas Resource Manager refuses a
		// request without it; a token is accepted for any resource.
		if (!authorized(r.header("Authorization"))) {
			CloudServer.send(r.exchange, 401, error("InvalidAuthenticationToken", "The access token is invalid."));
			return;
		}
		String path = trimSlash(r.path);
		if (path.toLowerCase().contains("/providers/microsoft.insights/")) {
			AzureMonitorRoutes.metrics(r, path);
			return;
		}
		if (r.method.equals("POST") && path.endsWith("/listKeys")) {
			String id = path.substring(0, path.length() - "/listKeys".length());
			JsonElement keys = find(CloudServer.section("azure", "keys"), id);
			if (keys == null) {
				CloudServer.send(r.exchange, 404, error("ResourceNotFound", "The resource '" + id + "' was not found."));
			} else {
				JsonObject answer = new JsonObject();
				answer.add("keys", keys);
				CloudServer.send(r.exchange, 200, answer.toString());
			}
			return;
		}
		// PUT, PATCH and DELETE get 405 here instead of changing the resource.
		if (!r.method.equals("GET")) {
			CloudServer.send(r.exchange, 405, error("MethodNotAllowed", r.method + " is not served here."));
			return;
		}
		JsonObject resource = resource(path);
		if (resource != null) {
			CloudServer.send(r.exchange, 200, expand(resource, r.query.get("$expand")).toString());
			return;
		}
		if (isCollection(path)) {
			// Collections come back in one answer, without nextLink paging.
			JsonArray value = new JsonArray();
			for (JsonElement e : resources()) {
				String id = e.getAsJsonObject().get("id").getAsString();
				if (parent(id).equalsIgnoreCase(path) || parent(id.replaceFirst("(?i)/resourceGroups/[^/]+", "")).equalsIgnoreCase(path)) {
					value.add(expand(e.getAsJsonObject(), null));
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("value", value);
			CloudServer.send(r.exchange, 200, answer.toString());
			return;
		}
		CloudServer.send(r.exchange, 404, error("ResourceNotFound", "The Resource '" + path + "' was not found."));
	}

	/** The state's resources; each is answered without its instance view unless that is asked for. */
	static JsonArray resources() {
		JsonElement list = CloudServer.section("azure").get("resources");
		return list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
	}

	/** The state's resource of that id (ids compare ignoring case), or null. */
	static JsonObject resource(String id) {
		for (JsonElement e : resources()) {
			if (e.getAsJsonObject().get("id").getAsString().equalsIgnoreCase(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject expand(JsonObject resource, String expand) {
		JsonObject copy = resource.deepCopy();
		if (!"instanceView".equalsIgnoreCase(expand) && copy.has("properties") && copy.get("properties").isJsonObject()) {
			copy.getAsJsonObject("properties").remove("instanceView");
		}
		return copy;
	}

	static boolean authorized(String header) {
		if (header == null || !header.startsWith("Bearer ")) {
			return false;
		}
		String token = header.substring("Bearer ".length()).trim();
		if (ISSUED.containsKey(token)) {
			return true;
		}
		JsonElement tokens = CloudServer.section("azure").get("tokens");
		if (tokens != null && tokens.isJsonArray()) {
			for (JsonElement t : tokens.getAsJsonArray()) {
				if (t.getAsString().equals(token)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Below a provider namespace, an odd number of segments names a collection (a type). */
	private static boolean isCollection(String path) {
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equalsIgnoreCase("providers") && i + 1 < parts.length) {
				return (parts.length - i - 2) % 2 == 1;
			}
		}
		return false;
	}

	static JsonElement find(JsonObject map, String key) {
		for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(key)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static String parent(String id) {
		return id.substring(0, Math.max(0, id.lastIndexOf('/')));
	}

	private static String trimSlash(String path) {
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	static String error(String code, String message) {
		JsonObject inner = new JsonObject();
		inner.addProperty("code", code);
		inner.addProperty("message", message);
		JsonObject outer = new JsonObject();
		outer.add("error", inner);
		return outer.toString();
	}
}
