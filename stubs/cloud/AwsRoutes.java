package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Stand-in for the AWS ECS (ecs.&lt;region&gt;.amazonaws.com, JSON 1.1 with X-Amz-Target) and Lambda
 * (lambda.&lt;region&gt;.amazonaws.com, REST) endpoints. It answers from the "aws" section of the cloud
 * state, one object per region; a region that is not there has nothing in it:
 * <pre>
 * {"aws": {"us-east-1": {"error": "AccessDeniedException" (optional: answers every request with it),
 *   "pageSize": 50 (optional: ListFunctions page size when no MaxItems is sent),
 *   "clusters": [{"clusterArn": .., "clusterName": .., "status": "ACTIVE", "runningTasksCount": 1, ..,
 *     "services": [{"serviceArn": .., ..}], "tasks": [{"taskArn": .., ..}],
 *     "containerInstances": [{"containerInstanceArn": .., ..}]}],
 *   "functions": [{"FunctionName": .., "FunctionArn": .., ..}]}}}
 * </pre>
 * Objects are answered as they stand in the state; a name or id matches an ARN that ends with
 * "/name" or ":name". Signatures are not checked.
 */
class AwsRoutes {

	/** The ECS collections: the cluster list of a region, and the three lists of a cluster. */
	private static final String[][] ECS_KINDS = { { "Clusters", "clusters", "clusterArn" },
			{ "Services", "services", "serviceArn" }, { "Tasks", "tasks", "taskArn" },
			{ "ContainerInstances", "containerInstances", "containerInstanceArn" } };

	static void ecs(CloudServer.Request r) throws IOException {
		JsonObject region = region(r);
		if (refused(r, region, 400)) {
			return;
		}
		String target = r.header("X-Amz-Target");
		String op = target == null ? "" : target.substring(target.indexOf('.') + 1);
		JsonObject in = r.body.isBlank() ? new JsonObject() : JsonParser.parseString(r.body).getAsJsonObject();
		for (String[] kind : ECS_KINDS) {
			if (!op.equals("List" + kind[0]) && !op.equals("Describe" + kind[0])) {
				continue;
			}
			JsonObject parent = region;
			if (kind != ECS_KINDS[0]) {
				String id = in.has("cluster") ? in.get("cluster").getAsString() : "default";
				parent = find(array(region, "clusters"), "clusterArn", id);
				if (parent == null) {
					error(r, 400, "ClusterNotFoundException", "Cluster not found.");
					return;
				}
			}
			JsonArray items = array(parent, kind[1]);
			JsonObject out = new JsonObject();
			// List operations return every ARN in one answer and ignore maxResults, nextToken and
			// filters such as serviceName or desiredStatus, unlike ECS, which pages and filters
			// them.
			if (op.startsWith("List")) {
				JsonArray arns = new JsonArray();
				items.forEach(item -> arns.add(item.getAsJsonObject().get(kind[2])));
				out.add(kind[2] + "s", arns);
			} else {
				JsonArray found = new JsonArray();
				JsonArray failures = new JsonArray();
				// With no ids sent, Describe finds nothing here, while ECS DescribeClusters then
				// describes the default cluster.
				for (JsonElement id : array(in, kind[1])) {
					JsonObject item = find(items, kind[2], id.getAsString());
					if (item == null) {
						JsonObject failure = new JsonObject();
						failure.add("arn", id);
						failure.addProperty("reason", "MISSING");
						failures.add(failure);
					} else {
						item = item.deepCopy();
						for (String[] child : ECS_KINDS) {
							item.remove(child[1]);
						}
						found.add(item);
					}
				}
				out.add(kind[1], found);
				out.add("failures", failures);
			}
			CloudServer.send(r.exchange, 200, out.toString());
			return;
		}
		error(r, 400, "UnknownOperationException", "Not answered by the stand-in: " + op);
	}

	static void lambda(CloudServer.Request r) throws IOException {
		JsonObject region = region(r);
		if (refused(r, region, 403)) {
			return;
		}
		String prefix = "/2015-03-31/functions/";
		JsonArray functions = array(region, "functions");
		String name = r.path.startsWith(prefix) ? r.path.substring(prefix.length()) : null;
		JsonObject out = new JsonObject();
		if ("".equals(name) && "GET".equals(r.method)) {
			int size = Integer.parseInt(r.query.getOrDefault("MaxItems",
					region.has("pageSize") ? region.get("pageSize").getAsString() : "50"));
			// Marker is a plain item offset here, and a MaxItems above 50 is honoured, where
			// Lambda returns at most 50 functions per page behind an opaque marker.
			int from = Integer.parseInt(r.query.getOrDefault("Marker", "0"));
			JsonArray page = new JsonArray();
			for (int i = from; i < Math.min(from + size, functions.size()); i++) {
				page.add(functions.get(i));
			}
			out.add("Functions", page);
			if (from + size < functions.size()) {
				out.addProperty("NextMarker", String.valueOf(from + size));
			}
		} else if (name != null && !name.contains("/") && "GET".equals(r.method)) {
			JsonObject function = find(functions, "FunctionArn", name);
			if (function == null) {
				error(r, 404, "ResourceNotFoundException", "Function not found: " + name);
				return;
			}
			// Only Configuration is answered, where Lambda GetFunction also returns Code and Tags.
			out.add("Configuration", function);
		} else {
			error(r, 400, "UnknownOperationException", "Not answered by the stand-in: " + r.method + " " + r.path);
			return;
		}
		CloudServer.send(r.exchange, 200, out.toString());
	}

	/** The state of the region named by the host (service.region.amazonaws.com). */
	private static JsonObject region(CloudServer.Request r) {
		return CloudServer.section("aws", r.host.split("\\.")[1]);
	}

	/** Answers the region's "error", if it has one, as an AWS error with that code. */
	private static boolean refused(CloudServer.Request r, JsonObject region, int status) throws IOException {
		if (!region.has("error")) {
			return false;
		}
		String code = region.get("error").getAsString();
		error(r, status, code, code + ": the request is refused in " + r.host.split("\\.")[1]);
		return true;
	}

	private static void error(CloudServer.Request r, int status, String code, String message) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("__type", code);
		body.addProperty("message", message);
		CloudServer.send(r.exchange, status, body.toString(), "x-amzn-ErrorType", code);
	}

	private static JsonArray array(JsonObject parent, String key) {
		JsonElement e = parent.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	private static JsonObject find(JsonArray items, String arnKey, String id) {
		for (JsonElement item : items) {
			String arn = item.getAsJsonObject().get(arnKey).getAsString();
			if (arn.equals(id) || arn.endsWith("/" + id) || arn.endsWith(":" + id)) {
				return item.getAsJsonObject();
			}
		}
		return null;
	}
}
