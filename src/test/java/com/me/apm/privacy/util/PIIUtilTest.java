/*
 * Checks that each ConsentModule's forward URL in PIIUtil.moduleVsForwardUrl contains its name in
 * any case, that JIRA has no entry, and the exact order of the searchable modules.
 */
package com.me.apm.privacy.util;

import static org.junit.Assert.*;

import com.me.apm.privacy.pii.PIIConstants.ConsentModule;
import java.util.Arrays;
import org.junit.Test;

public class PIIUtilTest {

	@Test
	public void consentModulesHaveTheirUrlsAndSearchableModulesAreListed() {
		for (ConsentModule m : ConsentModule.values()) {
			// A module missing from the map fails here with a NullPointerException rather than an
			// assertion.
			assertTrue(m.name(), PIIUtil.moduleVsForwardUrl.get(m.toString()).toUpperCase().contains(m.name()));
		}
		assertNull(PIIUtil.moduleVsForwardUrl.get("JIRA"));
		assertEquals(Arrays.asList("USERS", "MONITORS", "EMAIL_ACTIONS", "SMS_ACTIONS", "AUDIT_LOGS"), PIIUtil.getSearchableModules());
	}
}
