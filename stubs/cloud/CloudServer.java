package cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Azure and AWS endpoints: one HTTPS server on 127.0.0.1:443. The JVM reaches
 * it through -Djdk.net.hosts.file=stubs/cloud/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/cloud/trust.jks (password changeit); its own certificate is
 * stubs/cloud/server.jks, made with keytool, with the real host names as SANs. It routes on the
 * Host header and answers from a cloud state that the caller loads (state.json of a folder, or a
 * JsonObject), never from canned replies; the routes of each service are in the classes beside it.
 */
public class CloudServer {

	private static HttpsServer server;
	private static volatile JsonObject state = new JsonObject();

	/** One request, as the routes see it. */
	public static class Request {
		public final HttpExchange exchange;
		public final String method;
		public final String host;
		public final String path;
		public final Map<String, String> query = new LinkedHashMap<>();
		public final String body;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			String h = exchange.getRequestHeaders().getFirst("Host");
			this.host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			this.path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			this.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}
	}

	/** Starts the server once, with the state.json of the folder. */
	public static synchronized void start(Path stateFolder) throws Exception {
		load(stateFolder);
		start();
	}

	public static void load(Path stateFolder) throws IOException {
		setState(JsonParser.parseString(Files.readString(stateFolder.resolve("state.json"))).getAsJsonObject());
	}

	public static void setState(JsonObject newState) {
		state = newState;
	}

	public static JsonObject state() {
		return state;
	}

	/** The object under the given keys of the state, or an empty one. */
	public static JsonObject section(String... keys) {
		JsonObject node = state;
		for (String key : keys) {
			JsonElement child = node.get(key);
			if (child == null || !child.isJsonObject()) {
				return new JsonObject();
			}
			node = child.getAsJsonObject();
		}
		return node;
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		Path dir = Paths.get(System.getProperty("cloud.stub.dir", "stubs/cloud"));
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(dir.resolve("server.jks").toFile())) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(System.getProperty("cloud.stub.address", "127.0.0.1"), 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", CloudServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			Request r = new Request(exchange);
			if (r.host.equals("login.microsoftonline.com")) {
				AzureRoutes.login(r);
			} else if (r.host.equals("management.azure.com")) {
				AzureRoutes.management(r);
			} else if (r.host.endsWith(".blob.core.windows.net")) {
				AzureBlobRoutes.blob(r);
			} else if (r.host.endsWith(".table.core.windows.net")) {
				AzureTableRoutes.table(r);
			} else if (r.host.startsWith("ecs.") && r.host.endsWith(".amazonaws.com")) {
				AwsRoutes.ecs(r);
			} else if (r.host.startsWith("lambda.") && r.host.endsWith(".amazonaws.com")) {
				AwsRoutes.lambda(r);
			} else {
				send(exchange, 404, "{\"message\":\"No such service: " + r.host + "\"}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "{\"message\":\"" + e + "\"}");
		} finally {
			exchange.close();
		}
	}

	public static void send(HttpExchange exchange, int status, String body, String... headers) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		for (int i = 0; i + 1 < headers.length; i += 2) {
			exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
		}
		boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || bytes.length == 0;
		exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
		if (!noBody) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}
}
