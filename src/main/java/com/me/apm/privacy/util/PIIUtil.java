/*
 * Holds shared lookup data for privacy consent handling: a static table, filled once when the
 * class loads, that maps each consent module's name to the admin URL for its consent settings,
 * plus a helper that lists searchable PII modules by name.
 */
package com.me.apm.privacy.util;

import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.privacy.pii.PIIConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class PIIUtil implements PIIConstants {	
	public static String sdpTicketConfigURL = "/adminAction.do?method=showSdeskConfiguration&module=SDPTICKET";
	public static String sdpCMDBConfigURL = "/adminAction.do?method=showSdeskConfiguration&module=SDPCMDB";
	public static String sNowConfigURL = "/adminAction.do?method=showServiceNowConfiguration&module=SNOWTICKET";
	public static String meTrackUrl = "/adminAction.do?method=showGlobalSettingsConfiguration&typetoshow=general&module=METRACK";
	public static String alarmsoneUrl = "/alarmsoneintegration.do?method=modifyAlarmsOneConsent&prodName=alarmsone";
	public static String slackUrl = "/slackintegration.do?method=modifySlackConsent&prodName=slack";
	/**
	 * Keys are the enum constants' toString() values, so lookups must pass the same string form.
	 */
	public static HashMap<String,String> moduleVsForwardUrl = new HashMap<String,String>();
	public static HashMap<String,Integer> moduleVsAuditOperId = new HashMap<String,Integer>();
	
	static {
		// Runs once at class load; a module not put here makes get() return null.
		moduleVsForwardUrl.put(ConsentModule.SDPCMDB.toString(), sdpCMDBConfigURL);
		moduleVsForwardUrl.put(ConsentModule.SDPTICKET.toString(), sdpTicketConfigURL);
		moduleVsForwardUrl.put(ConsentModule.SNOWTICKET.toString(), sNowConfigURL);
		moduleVsForwardUrl.put(ConsentModule.METRACK.toString(), meTrackUrl);
		moduleVsForwardUrl.put(ConsentModule.ALARMSONE.toString(), alarmsoneUrl);
		moduleVsForwardUrl.put(ConsentModule.SLACK.toString(), slackUrl);
	}
	
	/**
	 * Builds a new list on each call, in the enum's declaration order, so callers can change it
	 * without affecting other callers.
	 */
	public static ArrayList<String> getSearchableModules(){
		ArrayList<String> searchableModules = new ArrayList<String>();
		for(PiiSearchableModules piiModule : PiiSearchableModules.values()){
			searchableModules.add(piiModule.toString());
		}
		AMLog.debug("searchableModules: "+searchableModules);
		return searchableModules;
	}
	

}
