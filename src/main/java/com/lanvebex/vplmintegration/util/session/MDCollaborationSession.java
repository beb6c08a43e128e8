/*
 * Holds the context, parameter object, MQL reporter and result map for one collaboration run,
 * stored by initialize and read back through the getters; getInstance builds a new session and
 * initializes it in one step.
 */
package com.lanvebex.vplmintegration.util.session;

import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.Map;

import matrix.db.Context;

public class MDCollaborationSession {

	/**
	 * Fields stay null until initialize runs.
	 */
	private Context m_context = null;
	protected MDCollabParamObject m_paramObject = null;		
	private VPLMIntegrationReporter m_reporter = null;
	private Map m_resultHash = null;

	
	/**
	 * Each call overwrites the stored fields, and the result map is kept by reference, so the
	 * caller and the session share it.
	 */
	public void initialize(Context integSession, MDCollabParamObject paramObject
			, VPLMIntegrationReporter reporterMQL, VPLMIntegrationReporter reporterVPM, Map resultHash) {
		m_context = integSession;
		m_paramObject = paramObject;
		m_reporter = reporterMQL;
		m_resultHash  =	 resultHash;
	}

	public static MDCollaborationSession getInstance(Context integSession, 
			MDCollabParamObject paramObject, 
			VPLMIntegrationReporter reporterMQL,
			VPLMIntegrationReporter reporterVPM,
			Map resultHash) {
		MDCollaborationSession session = new MDCollaborationSession();
		session.initialize(integSession, paramObject, reporterMQL, reporterVPM, resultHash);
		return session;
	}

	public Context getContext() {
		return m_context;
	}

		
	public MDCollabParamObject getParamObject() {
		return m_paramObject;
	}
	
	/**
	 * Returns the reporter passed as reporterMQL.
	 */
	public VPLMIntegrationReporter getReporter() {
		return m_reporter;
	}
	
	public Map getResultHash() {
		return m_resultHash;
	}

}
