package com.adventnet.appmanager.oauth;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Host API stand-in for the OAuth providers configured in the host: the current access token of a
 * provider, read from the host table AM_OAUTH_PROVIDERS (the host refreshes it there).
 */
public class OAuthUtil {

	public static String getAccessToken(String providerId) throws Exception {
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("SELECT ACCESSTOKEN FROM AM_OAUTH_PROVIDERS WHERE PROVIDERID=?")) {
			ps.setString(1, providerId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getString(1);
				}
			}
		}
		throw new Exception("No access token for OAuth provider " + providerId);
	}
}
