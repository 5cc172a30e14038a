/*
 * Fetches Lambda function metadata for monitoring, either for one function by name or for every
 * function across a set of regions. describeLambdaFunction turns a missing function and some
 * failures into a GetFunctionResult whose configuration is a placeholder from
 * setErrorsInFunctionConfiguration. getAllFunctions pages through listFunctions in each region and
 * groups the results by region. Both build their client from the ServicesRequests builder and shut
 * it down in a finally block.
 */
package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.AWSLambdaClientBuilder;
import com.amazonaws.services.lambda.model.FunctionConfiguration;
import com.amazonaws.services.lambda.model.GetFunctionRequest;
import com.amazonaws.services.lambda.model.GetFunctionResult;
import com.amazonaws.services.lambda.model.ListFunctionsRequest;
import com.amazonaws.services.lambda.model.ListFunctionsResult;
import com.amazonaws.services.lambda.model.ResourceNotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LambdaRequests {
	
	/**
	 * Returns real metadata when the call succeeds, or a placeholder configuration with role
	 * "LambdaFunctionNotFound", "AccessDeniedException" or "AmazonClientException". Other service
	 * errors and any other exception leave the result null, because the failing call never
	 * assigned it.
	 */
	public static GetFunctionResult describeLambdaFunction(AWSCredentials awsCredential, String awsRegion, String functionName, String awsResId, String resourceID) {
		GetFunctionResult functionMetaData = null;
		boolean isFunctionMetaDataAvailable = true;
		AWSLambda client = null;
		try {
			client = ServicesRequests.getLambdaClientBuilder(awsCredential).withRegion(awsRegion).build();
			GetFunctionRequest request = new GetFunctionRequest().withFunctionName(functionName);
			functionMetaData = client.getFunction(request);
			if (functionMetaData == null || functionMetaData.getConfiguration() == null) {
				isFunctionMetaDataAvailable = false;
				AMLog.debug("AmazonMonitor::LAMBDA::"+"ResourceID="+resourceID+"::describeLambdaFunction()::Lambda Function not available::FunctionName=" + functionName+"::awsRegion="+awsRegion + "::amazonresourceId="+awsResId);
			}
		} catch (ResourceNotFoundException notFoundExp) {
			isFunctionMetaDataAvailable = false;
			AMLog.debug("AmazonMonitor::LAMBDA::"+"ResourceID="+resourceID+"::ResourceNotFoundException occurred::ErrorMsg=" + notFoundExp.getErrorMessage() + "::FunctonName="+functionName+"::awsRegion=" + awsRegion + "::amazonresourceId="+awsResId);
			notFoundExp.printStackTrace();
		}catch (AmazonServiceException serviceExp) {
			String errCode = serviceExp.getErrorCode();
			if(errCode!=null && "AccessDeniedException".equals(errCode)) {
				functionMetaData = new GetFunctionResult();
				functionMetaData.setConfiguration(setErrorsInFunctionConfiguration("AccessDeniedException", serviceExp.getErrorMessage()!=null ? serviceExp.getErrorMessage() : ""));
			}
			AMLog.debug("AmazonMonitor::LAMBDA::"+"ResourceID="+resourceID+"::describeLambdaFunction()::Exception occurred::" + serviceExp.getMessage() +"::FunctonName="+functionName+"::awsRegion=" + awsRegion + "::amazonresourceId="+ awsResId);
			serviceExp.printStackTrace();
		}catch (AmazonClientException clientExp) {
			functionMetaData = new GetFunctionResult();
			functionMetaData.setConfiguration(setErrorsInFunctionConfiguration("AmazonClientException", clientExp.getMessage()!=null ? clientExp.getMessage() : ""));
			AMLog.debug("AmazonMonitor::LAMBDA::"+"ResourceID="+resourceID+"::describeLambdaFunction()::Exception occurred::" + clientExp.getMessage() +"::FunctonName="+functionName+"::awsRegion=" + awsRegion + "::amazonresourceId="+ awsResId);
			clientExp.printStackTrace();
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::LAMBDA::"+"ResourceID="+resourceID+"::describeLambdaFunction()::Exception occurred::" + e.getMessage() +"::FunctonName="+functionName+"::awsRegion=" + awsRegion + "::amazonresourceId="+ awsResId);
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.shutdown();
			}
		}
		// Runs after the catches and replaces any earlier value, giving a not-found placeholder
		// that has no description.
		if(!isFunctionMetaDataAvailable) {
			functionMetaData = new GetFunctionResult();
			functionMetaData.setConfiguration(setErrorsInFunctionConfiguration("LambdaFunctionNotFound", null));
		}
		return functionMetaData;
	}

	/**
	 * Stores the error code in the role field. The description is set only for a non-null message,
	 * so for a not-found result it stays unset.
	 */
	private static FunctionConfiguration setErrorsInFunctionConfiguration(String errorCode, String errorMessage) {
		FunctionConfiguration configuration = new FunctionConfiguration();
		configuration.setRole(errorCode);
		if(errorMessage != null) {
			configuration.setDescription(errorMessage);
		}
		return configuration;
	}
	
	/**
	 * Returns a map from region to functions; regions with no functions have no entry. It uses the
	 * same cutoff as the ECS cluster listing: after six failed regions the loop breaks. If a
	 * failure occurs partway through paging, the pages already stored for that region are kept.
	 */
	public static Map<String,List<FunctionConfiguration>> getAllFunctions(AWSCredentials credentials,String[] regions, int resourceID){
		Map<String,List<FunctionConfiguration>> functionsMap = new HashMap<>();
		int amazonExceptionsCount = 0;
		if(regions != null && credentials != null) {
			for(String region : regions) {
				if(amazonExceptionsCount > 5) {
					AMLog.debug("AmazonMonitor::AWS::"+"ResourceID="+resourceID+"::getAllFunctions()::Amazon client/service exceptions occurred more than 5 times so stopped trying in other regions::Last tried Region="+region);
					break;
				}
				AWSLambda client = null;
				try {
					AWSLambdaClientBuilder builder = ServicesRequests.getLambdaClientBuilder(credentials);
					client = builder.withRegion(region).build();
					String nextToken = null;
					// Follows NextMarker until it comes back null, so a region with three pages
					// makes three calls.
					do {
						ListFunctionsRequest request = new ListFunctionsRequest();
						if(nextToken != null) {
							request.setMarker(nextToken);
						}
						ListFunctionsResult result = client.listFunctions(request);
						if(result != null) {
							List<FunctionConfiguration> functionsList = result.getFunctions();
							nextToken = result.getNextMarker();
							if(functionsList != null && !functionsList.isEmpty()) {
								// Earlier pages are appended after the current page, into the list
								// the SDK returned. Pages A, B and C therefore end up stored as C,
								// B, A.
								if(functionsMap.containsKey(region)) {
									List<FunctionConfiguration> earlierPages = functionsMap.get(region);
									if(earlierPages != null && !earlierPages.isEmpty()) {
										functionsList.addAll(earlierPages);
									}
								}
								functionsMap.put(region, functionsList);
							}
						}
					} while (nextToken != null);
				} catch (AmazonServiceException serviceExp) {
					amazonExceptionsCount++;
					serviceExp.printStackTrace();
					AMLog.debug("AmazonMonitor::AWS::"+"ResourceID="+resourceID+"::getAllFunctions()::AmazonServiceException while fetching lambda functions::Region="+region+"::ErrMsg="+serviceExp.getMessage());
				} catch (AmazonClientException cexp) {
					amazonExceptionsCount++;
					cexp.printStackTrace();
					AMLog.debug("AmazonMonitor::AWS::"+"ResourceID="+resourceID+"::getAllFunctions()::AmazonClientException while fetching lambda functions::Region="+region+"::ErrMsg="+cexp.getMessage());
				} catch (Exception e) {
					amazonExceptionsCount++;
					e.printStackTrace();
					AMLog.debug("AmazonMonitor::AWS::"+"ResourceID="+resourceID+"::getAllFunctions()::Exception while fetching lambda functions::Region="+region+"::ErrMsg="+e.getMessage());
				} finally {
					if (client != null) {
						client.shutdown();
					}
				}
			}
		}
		return functionsMap;
	}
}
