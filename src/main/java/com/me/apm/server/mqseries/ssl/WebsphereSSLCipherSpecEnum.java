/*
 * Maps IBM MQ CipherSpec names to Java cipher suite names, so a configured CipherSpec can be
 * turned into the suite the Java side uses.
 */
package com.me.apm.server.mqseries.ssl;

/**
 * IBM MQ CipherSpec names and the Java cipher suites that match them (IBM's CipherSpec table, with
 * com.ibm.mq.cfg.useIBMCipherMappings=false).
 */
public enum WebsphereSSLCipherSpecEnum {
	TLS_RSA_WITH_AES_128_CBC_SHA256("TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256"),
	TLS_RSA_WITH_AES_256_CBC_SHA256("TLS_RSA_WITH_AES_256_CBC_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256"),
	TLS_RSA_WITH_AES_128_GCM_SHA256("TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_GCM_SHA256"),
	TLS_RSA_WITH_AES_256_GCM_SHA384("TLS_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_256_GCM_SHA384"),
	/**
	 * In the ECDHE entries the two names differ: the CipherSpec drops the TLS_ prefix and WITH,
	 * while the suite keeps them.
	 */
	ECDHE_RSA_AES_128_CBC_SHA256("ECDHE_RSA_AES_128_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"),
	ECDHE_RSA_AES_256_CBC_SHA384("ECDHE_RSA_AES_256_CBC_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"),
	ECDHE_RSA_AES_128_GCM_SHA256("ECDHE_RSA_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"),
	ECDHE_RSA_AES_256_GCM_SHA384("ECDHE_RSA_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"),
	/**
	 * These three are TLS 1.3 suites, whose names carry no key exchange or authentication part.
	 */
	TLS_AES_128_GCM_SHA256("TLS_AES_128_GCM_SHA256", "TLS_AES_128_GCM_SHA256"),
	TLS_AES_256_GCM_SHA384("TLS_AES_256_GCM_SHA384", "TLS_AES_256_GCM_SHA384"),
	TLS_CHACHA20_POLY1305_SHA256("TLS_CHACHA20_POLY1305_SHA256", "TLS_CHACHA20_POLY1305_SHA256");

	/**
	 * Lookup goes by this field, not by the constant's name, even though the two are spelled
	 * alike.
	 */
	private final String cipherSpec;
	private final String cipherSuite;

	WebsphereSSLCipherSpecEnum(String cipherSpec, String cipherSuite) {
		this.cipherSpec = cipherSpec;
		this.cipherSuite = cipherSuite;
	}

	public String getCipherSuite() {
		return cipherSuite;
	}

	/**
	 * The entry of a CipherSpec name, ignoring case; an unknown name is refused.
	 */
	public static WebsphereSSLCipherSpecEnum getEnum(String cipherSpec) {
		for (WebsphereSSLCipherSpecEnum spec : values()) {
			// A linear scan that ignores case. For example, ecdhe_rsa_aes_128_gcm_sha256 finds the
			// entry whose suite is TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256. A null name matches
			// nothing and is refused as well.
			if (spec.cipherSpec.equalsIgnoreCase(cipherSpec)) {
				return spec;
			}
		}
		throw new IllegalArgumentException("Unknown MQ CipherSpec: " + cipherSpec);
	}
}
