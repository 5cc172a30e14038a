package com.adventnet.appmanager.server.framework.certificate;

import java.io.File;

/**
 * Stand-in for the host's certificate manager: the trust store path is the setting
 * am.truststore.path (Cert/apm.truststore under the working directory if unset).
 */
public class APMCertificateManager {

	private static final APMCertificateManager INSTANCE = new APMCertificateManager();

	public static APMCertificateManager getInstance() {
		return INSTANCE;
	}

	public String getTrustStorePath() {
		return System.getProperty("am.truststore.path", System.getProperty("user.dir") + File.separator + "Cert" + File.separator + "apm.truststore");
	}
}
