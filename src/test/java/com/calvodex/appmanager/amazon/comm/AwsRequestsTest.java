/*
 * Exercises the ECS and Lambda request helpers against a local server whose per-region JSON is
 * installed once before all tests. The setup gives us-east-1 two clusters with a page size of 2
 * and three functions, gives ap-south-1 one cluster and one function, leaves eu-west-1 empty, and
 * makes af-south-1 and the five DENIED regions answer with error names. Each test calls the static
 * helpers with CRED and checks which regions appear in the returned maps. Failures come back as
 * placeholder objects whose status or role carries the error name.
 */
package com.calvodex.appmanager.amazon.comm;

import static org.junit.Assert.*;

import cloud.CloudServer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.IdleConnectionReaper;
import com.amazonaws.services.ecs.model.Cluster;
import com.amazonaws.services.lambda.model.FunctionConfiguration;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;

/** ECS and Lambda requests against the cloud stand-in, then the rules they rest on. */
public class AwsRequestsTest {

	static final BasicAWSCredentials CRED = new BasicAWSCredentials("AKIATEST", "secret");
	/**
	 * Prefix of every us-east-1 ECS ARN in the state, so expected values are written as ARN plus a
	 * suffix such as "cluster/prod".
	 */
	static final String ARN = "arn:aws:ecs:us-east-1:1:";
	/**
	 * Regions that answer AccessDeniedException; regionsAreSkippedAfterSixFailures counts on
	 * sa-east-1 being one of them.
	 */
	static final String[] DENIED = { "us-west-2", "ap-east-1", "ca-central-1", "eu-north-1", "sa-east-1" };

	@BeforeClass
	public static void stand() throws Exception {
		// Every %1$s refers to the single argument, so one formatted(ARN) call fills all the ECS
		// ARNs. us-east-1 holds three functions but a page size of 2, so listing all three needs a
		// second page.
		JsonObject aws = JsonParser.parseString("""
				{"us-east-1": {"pageSize": 2, "clusters": [
				  {"clusterArn": "%1$scluster/prod", "status": "ACTIVE", "runningTasksCount": 1,
				   "services": [{"serviceArn": "%1$sservice/prod/web", "desiredCount": 2}],
				   "tasks": [{"taskArn": "%1$stask/prod/t1", "lastStatus": "RUNNING"}],
				   "containerInstances": [{"containerInstanceArn": "%1$scontainer-instance/prod/c1", "ec2InstanceId": "i-1"}]},
				  {"clusterArn": "%1$scluster/old", "status": "INACTIVE"}],
				 "functions": [{"FunctionArn": "arn:aws:lambda:us-east-1:1:function:f1", "FunctionName": "f1"},
				  {"FunctionArn": "arn:aws:lambda:us-east-1:1:function:f2", "FunctionName": "f2"},
				  {"FunctionArn": "arn:aws:lambda:us-east-1:1:function:f3", "FunctionName": "f3"}]},
				 "ap-south-1": {"clusters": [{"clusterArn": "arn:aws:ecs:ap-south-1:1:cluster/batch"}],
				  "functions": [{"FunctionArn": "arn:aws:lambda:ap-south-1:1:function:report", "FunctionName": "report"}]},
				 "eu-west-1": {}, "af-south-1": {"error": "UnrecognizedClientException"}}
				""".formatted(ARN)).getAsJsonObject();
		// Added after parsing so all five regions share one error body.
		for (String region : DENIED) {
			aws.add(region, JsonParser.parseString("{\"error\": \"AccessDeniedException\"}"));
		}
		JsonObject state = new JsonObject();
		state.add("aws", aws);
		// The state is installed before start, so the server answers from it on its first request.
		CloudServer.setState(state);
		CloudServer.start();
	}

	@Test
	public void ecsClustersServicesTasksAndInstances() {
		// eu-west-1 has no clusters and gets no entry, which is why the map size is 2 and not 3.
		Map<String, List<String>> clusters = ECSRequests.listAllClusters(new String[] { "us-east-1", "eu-west-1", "ap-south-1" }, CRED, 1);
		// The ARNs keep the order they have in the state.
		assertEquals(Arrays.asList(ARN + "cluster/prod", ARN + "cluster/old"), clusters.get("us-east-1"));
		assertEquals(Arrays.asList("arn:aws:ecs:ap-south-1:1:cluster/batch"), clusters.get("ap-south-1"));
		assertEquals(2, clusters.size());

		// Lookup by short name; the first element of the result carries the status and task count.
		Cluster prod = ECSRequests.describeCluster("prod", "us-east-1", CRED, 1).getClusters().get(0);
		assertEquals("ACTIVE", prod.getStatus());
		assertEquals(1, prod.getRunningTasksCount().intValue());

		// Each list call returns ARNs that are passed straight back to the matching describe call.
		List<String> services = ECSRequests.listServices("prod", "us-east-1", CRED).getServiceArns();
		assertEquals(2, ECSRequests.describeServices("prod", services, "us-east-1", CRED).getServices().get(0).getDesiredCount().intValue());
		List<String> tasks = ECSRequests.listTasks("prod", "us-east-1", CRED).getTaskArns();
		assertEquals("RUNNING", ECSRequests.describeTasks("prod", tasks, "us-east-1", CRED).getTasks().get(0).getLastStatus());
		List<String> instances = ECSRequests.listContainerInstances("prod", "us-east-1", CRED).getContainerInstanceArns();
		assertEquals("i-1", ECSRequests.describeContainerInstances("prod", instances, "us-east-1", CRED)
				.getContainerInstances().get(0).getEc2InstanceId());
	}

	@Test
	public void lambdaDescribeAndListAcrossRegions() {
		// Connection managers registered before these calls; the final assertion requires that the
		// calls leave no new manager registered.
		List<?> pools = IdleConnectionReaper.getRegisteredConnectionManagers();
		FunctionConfiguration f2 = LambdaRequests.describeLambdaFunction(CRED, "us-east-1", "f2", "a", "1").getConfiguration();
		assertEquals("arn:aws:lambda:us-east-1:1:function:f2", f2.getFunctionArn());

		// eu-west-1 has no functions, so only ap-south-1 is a key.
		Map<String, List<FunctionConfiguration>> all = LambdaRequests.getAllFunctions(CRED, new String[] { "eu-west-1", "ap-south-1" }, 1);
		assertEquals(Collections.singleton("ap-south-1"), all.keySet());
		assertEquals("report", all.get("ap-south-1").get(0).getFunctionName());
		// Clients that other tests left open may be finalised meanwhile, so only new managers count.
		assertTrue("every client is shut down", pools.containsAll(IdleConnectionReaper.getRegisteredConnectionManagers()));
	}

	@Test
	public void lambdaPagesAreFollowedByMarker() {
		// Names are sorted before comparing, so the order in which pages arrive does not matter.
		List<FunctionConfiguration> east = LambdaRequests.getAllFunctions(CRED, new String[] { "us-east-1" }, 1).get("us-east-1");
		assertEquals(Arrays.asList("f1", "f2", "f3"), east.stream().map(FunctionConfiguration::getFunctionName).sorted().collect(Collectors.toList()));
	}

	/** Six failed regions stop the loop; only AccessDeniedException leaves an entry, the latest one. */
	@Test
	public void regionsAreSkippedAfterSixFailures() {
		// Trace: us-west-2, af-south-1, ap-east-1, ca-central-1 and eu-north-1 fail (five),
		// ap-south-1 succeeds, and sa-east-1 is the sixth failure, so us-east-1 is never queried.
		String[] regions = { "us-west-2", "af-south-1", "ap-east-1", "ca-central-1", "eu-north-1", "ap-south-1", "sa-east-1", "us-east-1" };
		Map<String, List<String>> clusters = ECSRequests.listAllClusters(regions, CRED, 1);
		// us-east-1 has clusters but is missing from the keys, which shows the loop stopped at
		// sa-east-1.
		assertEquals(new HashSet<>(Arrays.asList("ap-south-1", "AccessDeniedException")), clusters.keySet());
		assertTrue(clusters.get("AccessDeniedException").get(0).contains("sa-east-1"));
		// The Lambda listing stops at the same point and records no error key.
		assertEquals(Collections.singleton("ap-south-1"), LambdaRequests.getAllFunctions(CRED, regions, 1).keySet());
	}

	@Test
	public void inactiveDetection() {
		// The result follows the region in the ARN, not "r". prod is ACTIVE, old is INACTIVE, and
		// gone is absent from the state yet still counts as inactive. The denied us-west-2 ARN and
		// a bare name without an ARN both give false.
		assertFalse(ECSRequests.isInactiveCluster(ARN + "cluster/prod", CRED, "r", 1));
		assertTrue(ECSRequests.isInactiveCluster(ARN + "cluster/old", CRED, "r", 1));
		assertTrue(ECSRequests.isInactiveCluster(ARN + "cluster/gone", CRED, "r", 1));
		assertFalse(ECSRequests.isInactiveCluster("arn:aws:ecs:us-west-2:1:cluster/prod", CRED, "r", 1));
		assertFalse(ECSRequests.isInactiveCluster("prod", CRED, "r", 1));
	}

	@Test
	public void errorPlaceholders() {
		// A failed describe still returns one Cluster; its status is the error name and its ARN
		// names the region.
		Cluster denied = ECSRequests.describeCluster("prod", "us-west-2", CRED, 1).getClusters().get(0);
		assertEquals("AccessDeniedException", denied.getStatus());
		assertTrue(denied.getClusterArn().contains("us-west-2"));
		assertEquals("UnrecognizedClientException", ECSRequests.describeCluster("prod", "af-south-1", CRED, 1).getClusters().get(0).getStatus());
		// xx-none-1 has no entry in the state at all and is expected to surface as
		// AmazonClientException.
		assertEquals("AmazonClientException", ECSRequests.describeCluster("prod", "xx-none-1", CRED, 1).getClusters().get(0).getStatus());

		// A missing function yields a configuration whose role is LambdaFunctionNotFound and whose
		// description is null.
		FunctionConfiguration missing = LambdaRequests.describeLambdaFunction(CRED, "us-east-1", "nope", "a", "1").getConfiguration();
		assertEquals("LambdaFunctionNotFound", missing.getRole());
		assertNull(missing.getDescription());
		FunctionConfiguration refused = LambdaRequests.describeLambdaFunction(CRED, "us-west-2", "f1", "a", "1").getConfiguration();
		assertEquals("AccessDeniedException", refused.getRole());
		assertTrue(refused.getDescription().contains("us-west-2"));
		// Unlike the denied case, UnrecognizedClientException makes the whole result null rather
		// than a placeholder.
		assertNull(LambdaRequests.describeLambdaFunction(CRED, "af-south-1", "f1", "a", "1"));
		assertEquals("AmazonClientException", LambdaRequests.describeLambdaFunction(CRED, "xx-none-1", "f1", "a", "1").getConfiguration().getRole());
	}
}
