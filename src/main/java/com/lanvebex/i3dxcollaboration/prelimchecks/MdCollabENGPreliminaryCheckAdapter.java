/*
 * Runs the preliminary checks for roots whose application type is WEB, the case in which
 * MdCollabPrelimCheckFactory creates this adapter. Running on cloud is refused outright, roots
 * under the Version policy are reported as ineligible, the sync source is marked as ENT on the
 * context, and collaboration must be enabled by its environment variable. Every failure except the
 * policy test is raised as VPLMIntegException instead of being returned as false.
 */
package com.lanvebex.i3dxcollaboration.prelimchecks;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.MDCollabIntegrationUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MdCollabENGPreliminaryCheckAdapter extends MdCollaborationPrelimCheckAdapterBase {

	/**
	 * Resolved once, when the class loads, from the schema property for the Version policy.
	 */
	private static final String POLICY_VERSION = PropertyUtil.getSchemaProperty("policy_Version");
	

	public MdCollabENGPreliminaryCheckAdapter() {
		super();
	}
	
	@Override
	public boolean checkCloudPrelimCondition(Context ctx, Map mapArguments) throws VPLMIntegException {
		
    	// Never returns false: the cloud case throws with a localized message, and any other
    	// environment passes.
    	boolean bRet = true;
		
		if( MDCollabIntegrationUtilities.isCLOUDEnv(ctx) ){

        	String message = VPLMIntegrationReporter.getMessage(ctx, "emxVPLMSynchroStringResource",
                                                                          "emxVPLMSynchro.Error.SyncBlockOnCloudEnvironement", new Object[0]);
			throw new VPLMIntegException(message);
		}
		
		return bRet;
	}
	
	@Override
	public boolean checkCollabroationPrelimCondition(Context ctx, INavBusCollabObject rootNavBus) throws VPLMIntegException {
		
		boolean bRet = true;
		VPLMBusObject rootVPLMBus = null;
		try {
			rootVPLMBus = new VPLMBusObject(ctx,rootNavBus);

			// The root's policy is read from the database through a VPLMBusObject built on the
			// navigation node; a CommonWebException from that wrapper is rethrown as
			// VPLMIntegException.
			String policy = rootVPLMBus.getSelectableValue("policy");

			/* Objects under the Version policy are not eligible */
			if(policy.equals(POLICY_VERSION))
				bRet = false;

		} catch (CommonWebException e1) {
			throw new VPLMIntegException(e1);
		}
		

		return bRet;
	}

	
	@Override
	public void setSyncsource(Context ctx) throws VPLMIntegException{
		try {
    		// Stores ENT under SYNC_SOURCE in the context custom data, where the VPM adapter
    		// stores WIP; a MatrixException is wrapped.
    		ctx.setCustomData("SYNC_SOURCE", "ENT");
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}

	}
	
	@Override
    public boolean checkCollabroationEnvCondition(Context ctx, INavBusCollabObject rootNavBus) throws VPLMIntegException 
    {
	    // The collaboration process is enabled by an environment variable
	    boolean isEnabled = VPLMIntegrationEnvVariable.isCollaborationProcessEnabled(ctx);
	    
	    // When collaboration is disabled, the reason is traced and added to the shared report
	    // before the exception is thrown, so it reaches the report whatever the caller does with
	    // the exception. Otherwise the method returns true.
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
	    
	    return isEnabled;
    }
}
