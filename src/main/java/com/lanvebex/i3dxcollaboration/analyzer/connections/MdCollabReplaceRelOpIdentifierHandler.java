/*
 * Flags connections whose target relationships now point at a different child or a differently
 * revised one, and records them under REPLACE_REL through the base class helper. For each
 * connection that has target relationships, analyze gathers the from-side target nodes. It then
 * compares the ends of each target relationship against those nodes and against the to object's
 * target nodes, and a single hit marks the whole connection. Unlike the modify handler, it does
 * not skip connections already in the analyzed list.
 */
package com.lanvebex.i3dxcollaboration.analyzer.connections;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class MdCollabReplaceRelOpIdentifierHandler extends MdConnectionOpIdentifierHandlerBase {

	@Override
	public Map<String, List<Object>> analyze(Context context, Set<INavBusCollabConnection> connections,
			Map<String, List<Object>> analyzerResults, Map<String, List<VPLMBusEntity>> hpsAndObjectListToBeSynched)
			throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> MdCollabReplaceRelOpIdentifierHandler.analyze");

		for (INavBusCollabConnection connection : connections) {
			// Identify connections which require a replace connect operation
			String sourceType = connection.getOxid().getType();
			boolean isReplaceIdentified = false;
			Set<INavBusCollabConnection> targetRels = (Set<INavBusCollabConnection>) (Set) connection.getTargetRels();
			if (null != targetRels && !targetRels.isEmpty()) {
				INavBusCollabObject fromCDMObject = (INavBusCollabObject)connection.getFrom();
				List<INavBusCollabObject> fromTargetNodes = new ArrayList<INavBusCollabObject>();
				// From object not collaborated: use the target nodes of its non-phantom parents
				if (!fromCDMObject.isVisibleToOtherSide() && fromCDMObject.getTargetNodes() == null
						&& !connection.getNonPhantomParentMultiplierInfo().isEmpty()) {
					Set<INavBusCollabObject> parentOfConnToBeConsidered = (Set<INavBusCollabObject>) (Set) connection.getNonPhantomParentMultiplierInfo()
							.keySet();
					
					for (INavBusCollabObject parentObj : parentOfConnToBeConsidered) {
						//Get Target Nodes of Parents
						if (parentObj.getTargetNodes() != null)
							fromTargetNodes.addAll(parentObj.getTargetNodes());
					}
				} else {
					//Get Target Nodes of Current Connection From Object
					fromTargetNodes = fromCDMObject.getTargetNodes();
				}

				// The flag is set but never cleared, so one matching target relationship is enough
				// to report a replace.
				for (INavBusCollabConnection targerRel : targetRels) {
					// Check its from Obj target nodes contains target Rels From Obj
					if (null != fromTargetNodes && fromTargetNodes.contains(targerRel.getFrom())) {

						// Fall back to the target nodes of the collaborated minor revision
						INavBusCollabObject toCDMObject = (INavBusCollabObject)connection.getTo();
						
						List<INavBusCollabObject> toTargetNodes = toCDMObject.getTargetNodes();
						// A to object with no target nodes of its own falls back to those of its
						// collaborated minor revision. If that is also missing, the else branch
						// below flags a replace.
						if(toTargetNodes == null || toTargetNodes.isEmpty()) {
							INavBusCollabObject toCDMMinorRev = toCDMObject.getCollaboratedMinorRevision();
							if(toCDMMinorRev != null) {
								toTargetNodes = toCDMMinorRev.getTargetNodes();
							}
						}
						
						if (null != toTargetNodes && toTargetNodes.contains(targerRel.getTo())) {
							// if target Node is different replace is identified
							for(INavBusCollabObject toObj : toTargetNodes) {
								//Compare the revisions
								if(!toCDMObject.getRevisionSequenceNumber().equals(toObj.getRevisionSequenceNumber())) {
									isReplaceIdentified = true;
								}
							}
						} else {
							isReplaceIdentified = true;
						}
					} else {
						//Check Rev/Clone/Multi Instance case
						INavBusCollabObject fromCDMObjOfTargetrel = MdNavBusCollabFactory.createNavBusCollabObject(context, targerRel.getFrom());
						Map<INavBusCollabObject, Integer> parentMultiplierMap = (Map<INavBusCollabObject, Integer>) (Map) targerRel.getNonPhantomParentMultiplierInfo();
						// The rev/clone case applies only when every from-side target node is a
						// key in the target relationship's parent multiplier map and the target's
						// from object is not visible to the other side. If neither branch applies,
						// the target relationship is ignored.
						if(null != fromTargetNodes && null != parentMultiplierMap && parentMultiplierMap.keySet().containsAll(fromTargetNodes) && 
								(!parentMultiplierMap.isEmpty()) && !fromCDMObjOfTargetrel.isVisibleToOtherSide()) {
							//This is rev/clone case
							List<INavBusCollabObject> toTargetNodes = ((INavBusCollabObject)connection.getTo()).getTargetNodes();
							// Here only the to object's own target nodes are used. A match means
							// the child is unchanged, and the loop moves on to the next target
							// relationship.
							if(null != toTargetNodes && toTargetNodes.contains(targerRel.getTo())) {
								continue;
							}
							isReplaceIdentified = true;
						}
					}
				}
			}
			
			if(isReplaceIdentified) {
				addAnalyzerResultToMap(context, connection, analyzerResults,
						"REPLACE_REL");
			}
		}

		VPLMIntegTraceUtil.trace(context, "<< MdCollabReplaceRelOpIdentifierHandler.analyze");
		return analyzerResults;
	}

}
