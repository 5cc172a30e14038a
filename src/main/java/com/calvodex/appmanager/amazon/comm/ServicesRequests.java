/*
 * Starts AWS SDK client builders for ECS and Lambda that sign requests with fixed credentials.
 */
package com.calvodex.appmanager.amazon.comm;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.ecs.AmazonECSClientBuilder;
import com.amazonaws.services.lambda.AWSLambdaClientBuilder;

/**
 * Client builders for the AWS services, signed with the caller's credentials. The caller adds the
 * region and builds.
 */
public class ServicesRequests {

	public static AmazonECSClientBuilder getAmazonECSClientBuilder(AWSCredentials credentials) {
		// A static provider hands out the same credentials for every request, so a client built
		// from this builder keeps them for its whole life.
		return AmazonECSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(credentials));
	}

	public static AWSLambdaClientBuilder getLambdaClientBuilder(AWSCredentials credentials) {
		return AWSLambdaClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(credentials));
	}
}
