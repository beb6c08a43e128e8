package com.calnera.vplmintegration.itf;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.MDCollaborationSession;

import java.util.Map;

/**
 * 
 * Interface that must be implemented by vpm/plm classes as synchronizers
 *
 */
public interface IMDCollabSynchronizer {

	/**
	 * Initializes the synchronizer with the collaboration session and options
	 * 
	 */
	public void initialize(MDCollaborationSession collabSess, Map options) throws VPLMIntegException;
	
	/**
	 * Handling of synchronization of one platform VPLMBusObject
	 * 
	 * @param vObj : source of synchro
	 * @throws VPLMIntegException if any error occurs during the synchronization
	 * @return boolean describing if object was synchronized or not
	 */
	public boolean synchronize(VPLMBusObject vObj) throws VPLMIntegException;
	
}
