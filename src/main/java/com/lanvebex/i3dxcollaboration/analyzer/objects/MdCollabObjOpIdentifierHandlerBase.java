package com.lanvebex.i3dxcollaboration.analyzer.objects;

import com.lanvebex.i3dxcollaboration.analyzer.MdCollaborationAnalyzerFactory;
import com.lanvebex.i3dxcollaboration.analyzer.MdCollaborationObjectAnalyzer;
import com.lanvebex.i3dxcollaboration.itf.IMdCollabObjectOperationIndentifier;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.vplmintegration.adapter.relationship.MDCollabRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This is the base implementation for all object Operation identifier handler
 * class. It performs the assignation of the actions corresponding to the input
 * objects to the respective lists. Those lists are store in a map where key is
 * an operation type and values are the physical ids of the INavBusCollabObject
 * that refer to this operation.
 * 
 * */

public abstract class MdCollabObjOpIdentifierHandlerBase implements IMdCollabObjectOperationIndentifier {

	public MdCollabObjOpIdentifierHandlerBase() {
		super();
	}	
	
	/**
	 * This method performs all the pre processing operations if any to be carried
	 * out for the input objects, before processing.
	 * 
	 * @param inputObjects List of INavBusCollabObject to be analyzed
	 * @return boolean
	 * TRUE, if the Pre-Requisite doesn't need any further processing
	 * FALSE, either if Pre-Requisite doesn't fall under the criteria
	 * */
	@Override
	public boolean checkPreReq(Set<INavBusCollabObject> inputObjects) throws VPLMIntegException {
		// The base accepts every input set; subclasses override this to filter.
		return true;
	}


	/**
	 * Marks the object processed and appends its physical id under operation plus type, e.g.
	 * "MODIFY_OBJECT" with type T gives "MODIFY_OBJECTT". The list is created on first use. Ids
	 * are not deduplicated, so a second call adds the id again.
	 */
	protected Map<String, List<Object>> addOperation(Context context, INavBusCollabObject analysedObject, Map<String, List<Object>> operations, String operation) {
		
		MdCollaborationObjectAnalyzer.addToProcessedObjects(analysedObject, operations);
		String key = operation + analysedObject.getOxid().getType();
		if (null == operations.get(key)) {
			operations.put(key, new ArrayList<Object>());
		}
		Object objAsPysicalId = analysedObject.getOxid().getPhysicalid();
		operations.get(key).add(objAsPysicalId);
		VPLMIntegTraceUtil.trace(context, "ANALYZER: Operation "+operation+" Identified for Object "+analysedObject.toString());
		return operations;
	}
	
	
	/**
	 * Fetches the connected objects in collaboration 
	 * that falls under the filter criteria with parent using connection relationship.
	 * 
	 * @param context
	 * @param current
	 * 
	 * @return set of INavBusCollabConnections
	 * */	
	public Set<INavBusCollabConnection> getConnectedChilds(Context context, INavBusCollabObject current) throws VPLMIntegException {
		Set<INavBusCollabConnection> connectedChilds = new HashSet<INavBusCollabConnection>();				
		MdCollaborationAnalyzerFactory.getConnectionAnalyzerService();
		
		MDCollabParamObject paramObject = MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
		try {
			// One level of expansion only; grandchildren are not considered.
			Map<VPLMBusObject, Set<VPLMBusConnection>> connectedObjs = MDCollabRelationshipSyncAdapter.getOneLevelExpansion(context, paramObject, 
					new VPLMBusObject(context, current), true, true, null, null, null);
			for (VPLMBusObject busObj : connectedObjs.keySet()) {
				for (VPLMBusConnection vplmBusConnection : connectedObjs.get(busObj)) {
					INavBusCollabConnection cabConnection = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context, vplmBusConnection.getBasicTypeName(), vplmBusConnection.getIdPhysical());
					// A connection counts as a child only if it has filtered target relations, so
					// an empty result can still come from an object that has connections.
					if (!(cabConnection.getFilteredTargetRels(context).isEmpty())) {
						connectedChilds.add(cabConnection);
					}
					
				}
			}
		} catch (CommonWebException e) {
			e.printStackTrace();
			// Callers only need to handle VPLMIntegException.
			throw new VPLMIntegException(e);
		}
		return connectedChilds;
	}

}
