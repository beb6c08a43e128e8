/*
 * Overrides the remapping step of revision sync, and acts only while revising: a production-part
 * original with a true status key has the rel-to-rel connections of its related VPLM objects
 * removed, and any other case remaps web connections onto auto-created instances.
 */
package com.calnera.vplmintegration.util.revisions;

import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMIntegEngLegacyRevisionSyncMinMajOnOff extends VPLMIntegEngRevisionSyncMinMajOnOff {

	@Override
	protected void remapWebCnxAndVPMCxns(Context context, boolean isRevising, BusinessObject origMatrixBO,
			List<String> relVPLMRelatedObjIds, Map.Entry<Boolean, String> status)
			throws MatrixException {
		if(isRevising ){
			// The removal branch needs both conditions, so a false key or a non-production
			// original always falls through to the remap.
			if (status.getKey() && MatrixUtil.isProductionPart(context, origMatrixBO)) {
				VPLMxIntegrationUtilities.removeRelToRelConn(context, paramObject, relVPLMRelatedObjIds);
			}else{
				VPMUtil.remapWebCxnsWithAutoCreatedInstances(context, paramObject, origMatrixBO, relVPLMRelatedObjIds);
			}
				
		}
	}
}
