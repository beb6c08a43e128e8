/*
 * Declares the four steps a collaboration preliminary checker provides: eligibility of the root,
 * cloud restrictions on the arguments, recording the sync source on the context, and environment
 * prerequisites. Each step can throw VPLMIntegException.
 */
package com.lanvebex.i3dxcollaboration.prelimchecks;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Map;

import matrix.db.Context;

public abstract class MdCollaborationPrelimChecker {

	public abstract boolean checkCollabroationPrelimCondition(Context ctx, INavBusCollabObject rootNavBus) throws VPLMIntegException ;

	public abstract boolean checkCloudPrelimCondition(Context ctx,Map mapArguments) throws VPLMIntegException;

	public abstract void setSyncsource(Context ctx) throws VPLMIntegException;
	
	public abstract boolean checkCollabroationEnvCondition(Context ctx, INavBusCollabObject rootNavBus) throws VPLMIntegException;

}
