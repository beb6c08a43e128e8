/*
 * Holds one sync run's host context, modeler session, parameters, MQL reporter, result map and
 * change-control lists behind getters, so the engines can pass one object around instead of each
 * part separately. getInstance builds a session and fills it through initialize, and the
 * change-control lists are set apart from that through setM_syncOnCCinfos.
 */
package com.lanvebex.vplmintegration.util.session;

import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Holds the context, modeler session, parameters, MQL reporter and result map of one run of the
 * sync engines behind getters (the engines' counterpart of MDCollaborationSession).
 */
public class VPLMIntegCollaborationSession {

	private Context m_context = null;
	private PLMCoreModelerSession m_coreModelerSession = null;
	protected VPLMIntegParamObject m_paramObject = null;
	private VPLMIntegrationReporter m_reporter = null;
	/**
	 * Raw map given by the caller and returned as is by getResultHash; this class itself puts no
	 * entries into it.
	 */
	private Map m_resultHash = null;
	// Change-control infos of the run ("entityCreatedUnderCA", "relationshipCreatedUnderCA",
	// "mappedRelationshipDeletedUnderCA"), set by the navigator.
	private Map<String, List<VPLMBusEntity>> m_syncOnCCinfos = null;


	/**
	 * Overwrites the context, session, parameters, reporter and result map on each call, but
	 * leaves the change-control lists as they were.
	 */
	public void initialize(Context integSession, PLMCoreModelerSession coreModelerSession,
			VPLMIntegParamObject paramObject, PLMxIntegUtilityModeler utilityModeler,
			VPLMIntegrationReporter reporterMQL, VPLMIntegrationReporter reporterVPM, Map resultHash) {
		m_context = integSession;
		m_coreModelerSession = coreModelerSession;
		m_paramObject = paramObject;
		m_reporter = reporterMQL;
		m_resultHash = resultHash;
		// A null MQL reporter is allowed: the result map is then only stored here, and getReporter
		// returns null.
		if (null != reporterMQL) {
			reporterMQL.setResultHash(resultHash);
		}
	}

	/**
	 * Each call gives a new session, so runs don't share state through this class; its
	 * change-control lists stay null until they are set.
	 */
	public static VPLMIntegCollaborationSession getInstance(Context integSession,
			PLMCoreModelerSession coreModelerSession,
			VPLMIntegParamObject paramObject,
			PLMxIntegUtilityModeler utilityModeler,
			VPLMIntegrationReporter reporterMQL,
			VPLMIntegrationReporter reporterVPM,
			Map resultHash) {
		VPLMIntegCollaborationSession session = new VPLMIntegCollaborationSession();
		session.initialize(integSession, coreModelerSession, paramObject, utilityModeler,
				reporterMQL, reporterVPM, resultHash);
		return session;
	}

	public Context getContext() {
		return m_context;
	}

	public PLMCoreModelerSession getCoreModelerSession() {
		return m_coreModelerSession;
	}

	public VPLMIntegParamObject getParamObject() {
		return m_paramObject;
	}

	public VPLMIntegrationReporter getReporter() {
		return m_reporter;
	}

	public Map getResultHash() {
		return m_resultHash;
	}

	/**
	 * Null until setM_syncOnCCinfos is called, so callers must allow for null.
	 */
	public Map<String, List<VPLMBusEntity>> getM_syncOnCCinfos() {
		return m_syncOnCCinfos;
	}

	public void setM_syncOnCCinfos(Map<String, List<VPLMBusEntity>> syncOnCCinfos) {
		m_syncOnCCinfos = syncOnCCinfos;
	}

}
