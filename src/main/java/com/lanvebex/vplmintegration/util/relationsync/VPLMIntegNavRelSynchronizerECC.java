package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigEntityServicesUtil;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegNavRelSyncItf;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
* This class implements the main method for NavRel Synchronization
* for ECC objects
*
*/
public class VPLMIntegNavRelSynchronizerECC extends VPLMIntegNavRelSynchronizerENG implements VPLMIntegNavRelSyncItf {

	/**
	 * Records the ECC effectivity expression of the nav rel for the update of the instance
	*/
	@Override
	protected boolean updateEffectivityExpression(Context context, PLMCoreModelerSession lPLMCoreModelerSession, Relationship lBONavrelToConnect, PLMxRefInstanceEntity plmRefInstance, Map syncData) throws MatrixException
	{
		// Only records the expression in syncData for a later update of the instance; the result
		// is always true.
		boolean effectivityUpdateNeeded = false;
		
		// Effectivity expression of the nav rel in string format
		String efftExpStrWithOidSubstitution = null;

		efftExpStrWithOidSubstitution = VPLMIntegConfigEntityServicesUtil.getEffectivityInformationForECC(context,
																										   lBONavrelToConnect);
		VPLMIntegTraceUtil.trace(context, "************** Effectivity expression: " + efftExpStrWithOidSubstitution);
				
		String objId = plmRefInstance.getPLMIdentifier();
		// Prepare map for effectivity update: once.
		Map effectivityMapToUpdate = (Map)syncData.get("EFFECTIVITY_TO_UPDATE_MAP");
		// The map is created once per syncData and then shared by all instances, so syncData must
		// be non-null and mutable.
		if(effectivityMapToUpdate == null) {
			effectivityMapToUpdate = new HashMap();
			syncData.put("EFFECTIVITY_TO_UPDATE_MAP", effectivityMapToUpdate);
		}
				
		// Prepare this object.
		effectivityMapToUpdate.put(objId, efftExpStrWithOidSubstitution);
		effectivityUpdateNeeded = true;
		
		return effectivityUpdateNeeded;
	}

}
