/*
 * Builds the signed-in Azure management object for a monitor from its properties, checks OAuth
 * credentials by reading the subscription, and formats maps as key=value lines. DiscoveryMode
 * selects the sign-in: AzureOAuth takes a token from the product's OAuth provider, and any other
 * value signs in with the organisational user name and password.
 */
package com.me.apm.microsoftazure.resources.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.oauth.OAuthUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.AzureTokenCredentials;
import com.microsoft.azure.credentials.UserTokenCredentials;
import com.microsoft.azure.management.Azure;

import java.util.Map;
import java.util.Properties;

/**
 * Sign-in to Azure for the Azure monitors, and their "key=value" output.
 */
public class AzureResourcesUtil {

	/**
	 * The Azure object of the subscription SubscriptionID: signed in with the organisational
	 * account AzureOrgUserName / AzureOrgPassword, or in AzureOAuth mode with the access token of
	 * the OAuth provider OAuthVal. Nothing is sent until the first request.
	 */
	public static Azure getAzureAuthenticationObject(Properties p) throws Exception {
		AzureTokenCredentials credentials;
		if ("AzureOAuth".equalsIgnoreCase(p.getProperty("DiscoveryMode"))) {
			String providerId = p.getProperty("OAuthVal");
			// These credentials ignore the resource asked for and return the provider's token on
			// every getToken call, so one token serves every resource the SDK requests.
			credentials = new AzureTokenCredentials(AzureEnvironment.AZURE, null) {
				@Override
				public String getToken(String resource) throws java.io.IOException {
					try {
						return OAuthUtil.getAccessToken(providerId);
					} catch (Exception e) {
						// getToken may only throw IOException, so a provider failure is wrapped,
						// keeping its message and cause.
						throw new java.io.IOException(e.getMessage(), e);
					}
				}
			};
		} else {
			// Uses the shared public client id and the common directory, so only the user name and
			// password come from the monitor's properties.
			credentials = new UserTokenCredentials(AzureResourcesConstants.AZURE_CLIENT_ID, AzureResourcesConstants.AZURE_COMMON_TENANT,
					p.getProperty("AzureOrgUserName"), p.getProperty("AzureOrgPassword"), AzureEnvironment.AZURE);
		}
		return Azure.authenticate(credentials).withSubscription(p.getProperty("SubscriptionID"));
	}

	/**
	 * The credential check in AzureOAuth mode: the provider's token must read the subscription.
	 * Returns "authentication" ("passed" / "failed") and "error" ("passed" or the message).
	 */
	public static Properties performOAuthAuthentication(Properties p) {
		Properties result = new Properties();
		String subscriptionID = p.getProperty("SubscriptionID");
		try {
			// getById makes the first real request, so a bad token, or a subscription the token
			// cannot read, fails here.
			getAzureAuthenticationObject(p).subscriptions().getById(subscriptionID);
			result.setProperty("authentication", "passed");
			// error is also set on success, so callers can read both keys whatever the outcome.
			result.setProperty("error", "passed");
		} catch (Exception e) {
			AMLog.debug("AzureResourcesUtil : performOAuthAuthentication() : SUBSCRIPTIONID : " + subscriptionID + " OAuth provider : " + p.getProperty("OAuthVal") + " Exception : " + e);
			result.setProperty("authentication", "failed");
			// The localized message takes the subscription id and the exception message as its two
			// arguments.
			result.setProperty("error", FormatUtil.getString("am.webclient.azure.virtualmachine.isCredentialsValid.authfailed", new String[] {subscriptionID, e.getMessage()}));
		}
		return result;
	}

	/**
	 * One "key=value" line per entry.
	 */
	public static String hashToString(Map<?, ?> values) {
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<?, ?> entry : values.entrySet()) {
			// Entries follow the map's own iteration order, and a null key or value prints as
			// null.
			lines.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
		}
		return lines.toString();
	}
}
