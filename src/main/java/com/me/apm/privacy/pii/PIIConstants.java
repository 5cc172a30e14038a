/*
 * Groups the privacy constants: integrations that need consent before sending data out, and
 * modules searched for personal data.
 */
package com.me.apm.privacy.pii;

public interface PIIConstants {

	/**
	 * Integrations that send data out of the product only after the user's consent.
	 */
	enum ConsentModule {
		SDPTICKET,
		SDPCMDB,
		SNOWTICKET,
		METRACK,
		ALARMSONE,
		SLACK
	}

	/**
	 * Modules whose records carry personal data (names, e-mail addresses, phone numbers, login
	 * names, client addresses), so a personal-data search looks in them.
	 */
	enum PiiSearchableModules {
		USERS,
		MONITORS,
		EMAIL_ACTIONS,
		SMS_ACTIONS,
		AUDIT_LOGS
	}
}
