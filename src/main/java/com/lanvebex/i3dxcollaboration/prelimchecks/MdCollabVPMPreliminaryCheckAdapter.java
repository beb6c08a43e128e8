/*
 * Runs the preliminary checks for roots whose application type is anything other than WEB. On
 * cloud, a give transfer request is downgraded to no in both the argument map and the context, and
 * a warning is added to the report. The environment check requires the ENG application, a set of
 * licenses and the collaboration environment variable, in that order, and throws at the first
 * failure. The sync source is marked as WIP.
 */
package com.lanvebex.i3dxcollaboration.prelimchecks;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxInstallationUtilities;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MdCollabVPMPreliminaryCheckAdapter extends MdCollaborationPrelimCheckAdapterBase {


	
	public MdCollabVPMPreliminaryCheckAdapter() {
		super();
	}
	
	@Override
	public boolean checkCloudPrelimCondition(Context ctx, Map mapArguments) throws VPLMIntegException {
		
		// Outside the cloud nothing changes, and the method returns true whenever it does not
		// throw.
		if( MDCollabIntegrationUtilities.isCLOUDEnv(ctx) ){

        	// On cloud, mapArguments must be non-null and writable, because it is read and then
        	// updated in place.
        	String syncAndTransfer = (String)mapArguments.get("SYNC_AND_TRANSFER");
        	
        	 // Only a give value, compared without regard to case, is rewritten; any other value,
        	 // or no value, is left as it is.
        	 if (null != syncAndTransfer && syncAndTransfer.equalsIgnoreCase("give") )
        	 {
        		 // The transfer should be disabled
        		 mapArguments.put("SYNC_AND_TRANSFER","no");
        		 try {
        			 // The same no is written to the context custom data, keeping it in line with
        			 // the map; a MatrixException here is wrapped before any warning is reported.
        			 ctx.setCustomData("SYNC_AND_TRANSFER","no");
				} catch (MatrixException e) {
		    		
		    		throw new VPLMIntegException(e);
				}
                
        		// The warning should be issued for user  
                MdNavBusCollabFactory.getReporter(ctx).addMessageToReport(ctx,null, "emxVPLMSynchroStringResource",
                                                                          
                                                                          "emxVPLMSynchro.Warning.TransferControlNotAllowed", new Object[0]);
        	 }
		}
		
		return true;
	}
	
	@Override
	public boolean checkCollabroationPrelimCondition(Context ctx, INavBusCollabObject rootNavBus) throws VPLMIntegException {
		
		// Returns true unless building the VPLMBusObject wrapper for the root fails, in which case
		// the CommonWebException is rethrown as VPLMIntegException.
		VPLMBusObject rootVPLMBus = null;
		try {
			rootVPLMBus = new VPLMBusObject(ctx,rootNavBus);
		} catch (CommonWebException e1) {
			throw new VPLMIntegException(e1);
		}
		
		return true;
	}

	
	@Override
	public void setSyncsource(Context ctx) throws VPLMIntegException{
		try {
    		// Writes WIP under SYNC_SOURCE in the context custom data, where the ENG adapter
    		// writes ENT.
    		ctx.setCustomData("SYNC_SOURCE", "WIP");
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}

	}
	

    @Override
    public boolean checkCollabroationEnvCondition(Context ctx, INavBusCollabObject rootNavBus) throws VPLMIntegException 
    {
    	VPLMBusObject rootVPLMBus = null;
        // A missing ENG application is both added to the report and thrown, which ends the checks
        // before any license is looked at.
        if(!VPLMxInstallationUtilities.isENGInstalled(ctx))
        {
            String errorMsg = VPLMIntegrationReporter.getMessage(ctx, "emxVPLMSynchroStringResource",
			                                                     
			                                                     "emxVPLMSynchro.Error.EngAppNotInstall", new Object[0]);
            MdNavBusCollabFactory.getReporter(ctx).addMessageToReport(ctx,null, "emxVPLMSynchroStringResource","emxVPLMSynchro.Error.EngAppNotInstall", new Object[0]);
            throw new VPLMIntegException(errorMsg);
        }
        
        // The five license names are passed in a single call, whose result tells whether the user
        // is authorized for them.
        boolean requiredRoles = VPLMxInstallationUtilities.isAuthorizedLicense(ctx, new String[] {
                
				"ENO_ENG_TP",
                "ENO_TBE_TP",
                "ENOLIIN_AP",
                "CATVPE_AP",
                "PAU"
                                                                                                                     
        });
        
        // The root wrapper is built here so that it can serve as the argument of the license error
        // message.
        try {
			rootVPLMBus = new VPLMBusObject(ctx,rootNavBus);
		} catch (CommonWebException e) {
			throw new VPLMIntegException(e);
		}
         
        // Unlike the other failures, the license error is thrown without being added to the
        // report. Comparing with Boolean.FALSE boxes the primitive and gives the same result as
        // testing !requiredRoles.
        if(Boolean.FALSE.equals( requiredRoles))
        {
            throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(ctx, "emxVPLMSynchroStringResource",
            		"emxVPLMSynchro.Error.EBOMLicensesNotGranted",new Object[] {rootVPLMBus}));
        }
        
        // The collaboration process is enabled by an environment variable
        boolean isEnabled = VPLMIntegrationEnvVariable.isCollaborationProcessEnabled(ctx);
        
        // Disabled collaboration is traced, reported and thrown; when it is enabled, the method
        // traces and then returns true.
        if (!isEnabled) 
        {
            VPLMIntegTraceUtil.trace( ctx,
                                      " === MDCollabVPMPreliminaryCheckAdapter === >> EBOM - PS Collaboration Process is disabled");
            
            String message = VPLMIntegrationReporter.getMessage(ctx, "emxVPLMSynchroStringResource",
                        
                        "emxVPLMSynchro.Error.CollaborationAuthorization", new Object[0]);
            
            MdNavBusCollabFactory.getReporter(ctx).addMessageToReport(ctx,null, "emxVPLMSynchroStringResource",
                        
                        "emxVPLMSynchro.Error.CollaborationAuthorization", new Object[0]);
            
            throw new VPLMIntegException(message);
        }
        else
        {
            VPLMIntegTraceUtil.trace( ctx,
                        " === MDCollabVPMPreliminaryCheckAdapter === >> EBOM - PS Collaboration Process is enabled");
           
        }
        
        return true;
    }

}
