/*
 * Wraps the AWS ECS SDK calls a monitor uses to find and inspect clusters, services, tasks and
 * container instances. Every method gets its client from getECSClient, which builds a new one for
 * the given region from the builder that ServicesRequests supplies. listAllClusters works across
 * regions and collects cluster ARNs. describeCluster and isInactiveCluster catch SDK failures and
 * turn them into a placeholder Cluster whose status holds an error code, so callers read errors
 * from the same fields as real data. The plain list and describe helpers make one call each and
 * let exceptions reach the caller.
 */
package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.ecs.AmazonECS;
import com.amazonaws.services.ecs.model.Cluster;
import com.amazonaws.services.ecs.model.DescribeClustersRequest;
import com.amazonaws.services.ecs.model.DescribeClustersResult;
import com.amazonaws.services.ecs.model.DescribeContainerInstancesRequest;
import com.amazonaws.services.ecs.model.DescribeContainerInstancesResult;
import com.amazonaws.services.ecs.model.DescribeServicesRequest;
import com.amazonaws.services.ecs.model.DescribeServicesResult;
import com.amazonaws.services.ecs.model.DescribeTasksRequest;
import com.amazonaws.services.ecs.model.DescribeTasksResult;
import com.amazonaws.services.ecs.model.ListClustersResult;
import com.amazonaws.services.ecs.model.ListContainerInstancesRequest;
import com.amazonaws.services.ecs.model.ListContainerInstancesResult;
import com.amazonaws.services.ecs.model.ListServicesRequest;
import com.amazonaws.services.ecs.model.ListServicesResult;
import com.amazonaws.services.ecs.model.ListTasksRequest;
import com.amazonaws.services.ecs.model.ListTasksResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECSRequests {

	/**
	 * Returns a map from region to cluster ARNs, with an entry only for regions where at least one
	 * ARN came back. An access denial in any region adds a pseudo entry keyed
	 * "AccessDeniedException" that holds the error message, so callers must not treat every key as
	 * a region. Null regions or null credentials give an empty map.
	 */
	public static Map<String, List<String>> listAllClusters(String[] regions, AWSCredentials credentials, int resourceID) {
		Map<String, List<String>> clustersMap = new HashMap<>();
		int amazonExceptionsCount = 0;
		if(regions != null && credentials != null) {
			for (String region : regions) {
				// The counter rises once per failed region and is checked before each region. The
				// loop therefore breaks only after six failures: with all regions failing, regions
				// one to six are tried, and the seventh is logged and skipped along with the rest.
				if(amazonExceptionsCount > 5) {
					AMLog.debug("AmazonMonitor::ECS::ResourceID="+resourceID+"::describeAllClusters()::Amazon client/service exceptions occurred more than 5 times so stopped trying in other regions::Last tried Region="+region);
					break;
				}
				try {
					AmazonECS ecs = getECSClient(region, credentials);
					ListClustersResult result = ecs.listClusters();
					if (result != null && result.getClusterArns() != null && !result.getClusterArns().isEmpty()) {
						clustersMap.put(region, result.getClusterArns());
					}
				} catch (AmazonServiceException serviceExp) {
					String errCode = serviceExp.getErrorCode();
					// A later access denial overwrites the same key, so only the last message is
					// kept.
					if(errCode!=null && "AccessDeniedException".equals(errCode)) {
						clustersMap.put("AccessDeniedException", Collections.singletonList(serviceExp.getErrorMessage()));
					}
					amazonExceptionsCount++;
					serviceExp.printStackTrace();
					AMLog.debug("AmazonMonitor::ECS::ResourceID="+resourceID+"::describeAllClusters()::AmazonServiceException while fetching clusters ::Region="+region+"::ErrMsg="+serviceExp.getMessage());
				} catch (AmazonClientException e) {
					amazonExceptionsCount++;
					e.printStackTrace();
					AMLog.debug("AmazonMonitor::ECS::ResourceID=["+resourceID+"]::describeAllClusters()::AmazonClientException while looping region-wise clusters::ErrMsg="+e.getMessage());
				} catch (Exception e) {
					amazonExceptionsCount++;
					e.printStackTrace();
					AMLog.debug("AmazonMonitor::ECS::ResourceID=["+resourceID+"]::describeAllClusters()::Exception while looping region-wise clusters::ErrMsg="+e.getMessage());
				}
			}
		}
		return clustersMap;
	}

	/**
	 * Asks ECS to include STATISTICS with the cluster. On any exception it returns a fresh result
	 * whose only cluster is a placeholder from setErrorMessage. Service errors carry the AWS error
	 * code in that placeholder, client errors the literal "AmazonClientException", and anything
	 * else "Exception".
	 */
	public static DescribeClustersResult describeCluster(String clusterName, String region, AWSCredentials credentials, long monitorResourceID) {
		DescribeClustersResult clustersResult = new DescribeClustersResult();
		try {
			AmazonECS ecs = getECSClient(region, credentials);
			DescribeClustersRequest clustersRequest = new DescribeClustersRequest()
					.withClusters(clusterName).withInclude("STATISTICS");
			clustersResult = ecs.describeClusters(clustersRequest);
		} catch (AmazonServiceException serviceExp) {
			clustersResult.setClusters(Collections.singletonList(setErrorMessage(serviceExp.getErrorCode(), serviceExp.getErrorMessage())));
			AMLog.debug("AmazonMonitor::ECS::ResourceID="+monitorResourceID+"::describeCluster()::AmazonServiceException occurred::"+serviceExp.getMessage()+"::Cluster Name="+clusterName+"::awsRegion="+region);
		}  catch (AmazonClientException e) {
			clustersResult.setClusters(Collections.singletonList(setErrorMessage("AmazonClientException", e.getMessage())));
			AMLog.debug("AmazonMonitor::ECS::ResourceID="+monitorResourceID+"::describeCluster()::AmazonClientException occurred::"+e.getMessage()+"::Cluster Name="+clusterName+"::awsRegion="+region);
		} catch (Exception e) {
			clustersResult.setClusters(Collections.singletonList(setErrorMessage("Exception", e.getMessage())));
			AMLog.debug("AmazonMonitor::ECS::ResourceID="+monitorResourceID+"::describeCluster()::Exception occurred::"+e.getMessage()+"::Cluster Name="+clusterName+"::awsRegion="+region);
		}
		return clustersResult;
	}

	/**
	 * Reuses Cluster fields to carry an error: status holds the error code and clusterArn holds
	 * the message, or an empty string when the message is null. Callers that read getStatus()
	 * therefore see the error code rather than an ECS status.
	 */
	public static Cluster setErrorMessage(String errorCode, String errorMessage) {
		Cluster error = new Cluster();
		error.setStatus(errorCode);
		error.setClusterArn(errorMessage != null ? errorMessage : "");
		return error;
	}

	/**
	 * Builds a new client on every call, so each helper below pays the full setup cost for its
	 * single request.
	 */
	public static AmazonECS getECSClient(String region, AWSCredentials credentials) {
		return ServicesRequests.getAmazonECSClientBuilder(credentials).withRegion(region).build();
	}

	/**
	 * Parses the region and cluster name from an ARN-shaped name and returns true when ECS reports
	 * the first cluster as INACTIVE or FAILED, or when it reports failures such as an unknown
	 * cluster. Example: "arn:aws:ecs:us-east-1:111122223333:cluster/prod" gives firstIndex 4,
	 * secondIndex 8, regionIndex 12, region "us-east-1" and cluster "prod". A placeholder from
	 * describeCluster counts as inactive only if its error code matches one of those two words.
	 * Parse errors are logged and give false.
	 */
	public static boolean isInactiveCluster(String resourceName, AWSCredentials credentials, String resourceId, int resourceID) {
		boolean inactive = false;
		try {
			int firstIndex = resourceName.indexOf(':')+1;//partition
			int secondIndex = resourceName.indexOf(':', firstIndex)+1;//ecs service name
			int regionIndex = resourceName.indexOf(':', secondIndex)+1;//ecs region
			// The end index is found in the substring and then shifted back by regionIndex. If no
			// colon follows the region, indexOf returns -1, the end falls before the start, and
			// substring throws; the catch below turns that into false.
			String region = resourceName.substring(regionIndex, resourceName.substring(regionIndex).indexOf(":")+regionIndex);
			// Takes everything after the last '/'. Without a slash the whole name is used.
			String clusterName = resourceName.substring(resourceName.lastIndexOf("/")+1);
			DescribeClustersResult clustersResult = describeCluster(clusterName, region, credentials, resourceID);
			if(clustersResult!=null) {
				if(clustersResult.getClusters() != null && !clustersResult.getClusters().isEmpty() && ("INACTIVE".equalsIgnoreCase(clustersResult.getClusters().get(0).getStatus()) 
						|| "FAILED".equalsIgnoreCase(clustersResult.getClusters().get(0).getStatus()))) {
					inactive = true;			
				}else if(clustersResult.getFailures() != null && !clustersResult.getFailures().isEmpty()) {
					inactive = true;
				}
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::ECS::["+resourceId+"]::"+"isInactiveCluster()::Cluster Resource Name: "+resourceName+":: Error Message :"+e.getMessage());
		}
		return inactive;
	}

	/**
	 * Makes a single SDK call on a new client and lets any Amazon exception reach the caller,
	 * unlike describeCluster.
	 */
	public static ListServicesResult listServices(String clusterName, String region, AWSCredentials credentials) {
		ListServicesRequest servicesRequest = new ListServicesRequest().withCluster(clusterName);
		return getECSClient(region, credentials).listServices(servicesRequest);
	}

	/**
	 * The service ARN list is passed to the request as given, so the caller decides how many ARNs
	 * go into one call.
	 */
	public static DescribeServicesResult describeServices(String clusterName, List<String> serviceARNs, String region, AWSCredentials credentials) {
		DescribeServicesRequest servicesrequest = new DescribeServicesRequest().withCluster(clusterName).withServices(serviceARNs);
		return getECSClient(region, credentials).describeServices(servicesrequest);
	}

	public static ListTasksResult listTasks(String clusterName, String region, AWSCredentials credentials) {
		ListTasksRequest tasksRequest = new ListTasksRequest().withCluster(clusterName);
		return getECSClient(region, credentials).listTasks(tasksRequest);
	}

	/**
	 * Expects task ARNs from listTasks for the same cluster and region.
	 */
	public static DescribeTasksResult describeTasks(String clusterName, List<String> tasksARNs, String region, AWSCredentials credentials) {
		DescribeTasksRequest describeTasksRequest = new DescribeTasksRequest().withCluster(clusterName).withTasks(tasksARNs);
		return getECSClient(region, credentials).describeTasks(describeTasksRequest);
	}
	
	public static ListContainerInstancesResult listContainerInstances(String clusterName, String region, AWSCredentials credentials) {
		ListContainerInstancesRequest containerInstancesRequest = new ListContainerInstancesRequest().withCluster(clusterName);
		return getECSClient(region, credentials).listContainerInstances(containerInstancesRequest);
	}

	/**
	 * Expects ARNs from listContainerInstances for the same cluster and region.
	 */
	public static DescribeContainerInstancesResult describeContainerInstances(String clusterName, List<String> containerInstanceArns, String region, AWSCredentials credentials) {
		DescribeContainerInstancesRequest describeContainerInstancesRequest = new DescribeContainerInstancesRequest().withCluster(clusterName).withContainerInstances(containerInstanceArns);
		return getECSClient(region, credentials).describeContainerInstances(describeContainerInstancesRequest);
	}
}
