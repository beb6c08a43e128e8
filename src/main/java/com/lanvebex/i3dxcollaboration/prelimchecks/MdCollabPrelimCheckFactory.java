/*
 * Picks the preliminary-check adapter for a collaboration from the application type of its root
 * object, read with the VPLMInteg-SynchParameters parameters.
 */
package com.lanvebex.i3dxcollaboration.prelimchecks;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;

import java.util.Map;

import matrix.db.Context;

public class MdCollabPrelimCheckFactory {
	
	public static MdCollaborationPrelimCheckAdapterBase getCollaborationPrelimChecker(Context ctx,INavBusCollabObject rootNavNus,Map mapArguments) throws VPLMIntegException {
		MdCollaborationPrelimCheckAdapterBase prelimChecker=null;
		try {
			VPLMBusObject rootVPLMBus = new VPLMBusObject(ctx,rootNavNus);
			String sRootApplicationType = MDCollabSynchronizerObject.getApplicationTypeForObject(MDCollabParamObject.getInstance(ctx, "VPLMInteg-SynchParameters", "vplm"), rootVPLMBus);
			// WEB, in any letter case, selects the ENG adapter, and any other type selects the VPM
			// one. A null type returns null, so callers must check the result. Any failure,
			// including the lookup itself, is wrapped in VPLMIntegException.
			if(sRootApplicationType!=null)
            {
				if(sRootApplicationType.equalsIgnoreCase("WEB")){

					prelimChecker = new MdCollabENGPreliminaryCheckAdapter();

				}else{

					prelimChecker = new MdCollabVPMPreliminaryCheckAdapter();
				}
            }
			
		}catch (Exception e) {
			throw new VPLMIntegException(e);
		}

		return prelimChecker;
	}

}
