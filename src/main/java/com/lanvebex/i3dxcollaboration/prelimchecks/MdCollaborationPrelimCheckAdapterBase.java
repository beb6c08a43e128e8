/*
 * Supplies permissive defaults for every preliminary check: each condition passes and no sync
 * source is set, so a subclass overrides only the checks it needs.
 */
package com.lanvebex.i3dxcollaboration.prelimchecks;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Map;

import matrix.db.Context;

public class MdCollaborationPrelimCheckAdapterBase extends MdCollaborationPrelimChecker{

	@Override
	public boolean checkCloudPrelimCondition(Context ctx,Map mapArguments) throws VPLMIntegException {
		return true;
	}
	
	@Override
	public boolean checkCollabroationPrelimCondition(Context ctx, INavBusCollabObject rootNavBus) throws VPLMIntegException {
		return true;
	}

	/**
	 * Leaves the context untouched; both concrete adapters override it.
	 */
	@Override
	public void setSyncsource(Context ctx) throws VPLMIntegException{
		
	}
	
	@Override
	public boolean checkCollabroationEnvCondition(Context ctx, INavBusCollabObject rootNavBus) throws VPLMIntegException {
	    return true;
	}
}
