/*
 * Wraps a modeler session and a reference-instance entity so the filterable-modeler delegation can
 * clone and identify that instance. Cloning takes the owner's PLM type from its identifier, maps
 * it to a matrix type, finds the modeler abstraction registered for that type and asks it to clone
 * the instance in the same session.
 */
package com.calnera.vplmintegration.impl;

import com.lanvebex.vplm.config.modeler.adapters.FilterableModelerDelegationAdapterVPM;
import com.lanvebex.vplm.config.modeler.interfaces.IFilterableModelerDelegation;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;

import matrix.db.Context;
import matrix.util.MatrixException;

public class FilterableModelerDelegationVPMSyncAbstraction extends FilterableModelerDelegationAdapterVPM {

	private final PLMCoreModelerSession m_Session;
	private final PLMxRefInstanceEntity m_Instance;

	public FilterableModelerDelegationVPMSyncAbstraction(PLMCoreModelerSession iSession, PLMxRefInstanceEntity iInstance) {
		m_Session = iSession;
		m_Instance = iInstance;
	}

	public IFilterableModelerDelegation performClone(Context context) throws Exception {
		// The owner's type, not the instance's own type, picks the abstraction.
		String sourceTypePLM = VPMUtil.getTypefromPLMID(m_Instance.getOwnerPLMIdentifier());
		String ownerMatrixType = VPLMxIntegDictionaryUtilities.convertPLMTypeToMatrixType(sourceTypePLM);
		IVPLMModelerAbstraction sourceIVPLMModelerAbstraction = VPLMxIntegrationUtilities.getModelerAbstraction(context, ownerMatrixType);
		// Throws MatrixException when no abstraction is registered for the owner's matrix type.
		if (sourceIVPLMModelerAbstraction == null)
			throw new MatrixException("no registered IVPLMModelerAbstraction for instance type " + m_Instance.getPLMType() + " with owner type " + sourceTypePLM);
				
		PLMxRefInstanceEntity clone = sourceIVPLMModelerAbstraction.cloneRefInstance(m_Session, m_Instance);
		// The clone is wrapped with the same session; a null clone returns null.
		return null != clone ? new FilterableModelerDelegationVPMSyncAbstraction(m_Session, clone) : null;
	}

	/**
	 * The UID comes from the wrapped entity.
	 */
	public String getPhysicalId(Context context) throws Exception {
		return VPMUtil.getUIDfromEntity(m_Instance);
	}

	public PLMxRefInstanceEntity getPLMInstanceEntity() throws Exception {
		return m_Instance;
	}

}
