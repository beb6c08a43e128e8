/*
 * Drives a staged sync of collaboration operations. The input map goes from operation keys to
 * lists of physical ids, and it is scanned several times. Each pass hands the ids whose key
 * contains a given marker to the operation sync modeler in a fixed order: object create; then
 * clone, minor revise, revise and generic modify; then relationship add; then relationship modify,
 * replace and delete. After the clone and revise steps, the connections one level below the
 * affected items are collected within the SYNC_DEPTH custom-data limit. They are passed, with the
 * same operation map, to the collaboration service for analysis, while context custom-data flags
 * mark the clone or revision phase.
 */
package com.lanvebex.i3dxcollaboration.executor;

import com.lanvebex.i3dxcollaboration.itf.IMdCollaborationServices;
import com.lanvebex.i3dxcollaboration.navbuscollab.NavBusCollabConnection;
import com.lanvebex.i3dxcollaboration.navbuscollab.NavBusCollabObject;
import com.lanvebex.i3dxcollaboration.utils.MdStructuralCollaborationUtility;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplmintegration.adapter.relationship.MDCollabRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.operationsync.factory.VPLMJInternalOperationSyncFactory;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MdCollaborationStructureExecutor {

	/**
	 * Execute operation.
	 *
	 * @param context
	 *            : The context
	 * @param iPathsWithOperation
	 *            : Paths, With Operations defined
	 * @throws Exception
	 *             : Exception
	 */
	public void executeOperations(Context context, Map<String, List<Object>> iPathsWithOperation) throws Exception {

		// Keys are matched with contains, not equality, so one key can trigger several of the
		// branches below. Every list element is turned into an id through toString.
		IVPLMJInternalOperationSyncModeler iVPLMJOperationSyncModeler = VPLMJInternalOperationSyncFactory
				.getInternalOperationSyncAbstraction();
		Set<String> iOperationName = iPathsWithOperation.keySet();
		List<String> lstphysicalIds = null;

		// 1 - creation
		for (String strOperationName : iOperationName) {
			// Creation has its own pass over every key, so creates reach the modeler before any
			// other kind of operation in the map.
			lstphysicalIds = new ArrayList<String>();
			List<Object> lstRef = iPathsWithOperation.get(strOperationName);
			for (Object obj : lstRef) {
				lstphysicalIds.add(obj.toString());
			}

			if (strOperationName.contains("CREATE_OBJECT")) {
				iVPLMJOperationSyncModeler.operationSynchObjectCreate(context, lstphysicalIds, null, null);

			}
		}

		// 2 - clone
		Map<String, List<Object>> originalMap = (Map<String, List<Object>>) ((HashMap<String, List<Object>>) iPathsWithOperation)
				.clone();
		List<String> itemEdgesPhysicalids = null;
		// The live map is handed to the connection analysis, so keys are iterated from a shallow
		// copy. This keeps the loop independent of keys added to or removed from the live map,
		// while each list is still read from the live map. The cast at the clone requires the
		// argument to be a HashMap.
		iOperationName = originalMap.keySet();
		for (String strOperationName : iOperationName) {

			lstphysicalIds = new ArrayList<String>();
			List<Object> lstRef = iPathsWithOperation.get(strOperationName);
			for (Object obj : lstRef) {
				lstphysicalIds.add(obj.toString());
			}
			if (strOperationName.contains("CLONE_OBJECT")) {
				iVPLMJOperationSyncModeler.operationSynchObjectClone(context, lstphysicalIds, null, null);
				try {
					// The clone flag is present in the context only while connections are
					// analysed, not during the clone sync call itself. Custom-data failures are
					// wrapped in VPLMIntegException.
					context.setCustomData("IS_IN_CLONE_SYNC", "true");
				} catch (MatrixException e) {
					throw new VPLMIntegException(e);
				}
				// Items at or beyond SYNC_DEPTH are dropped before their connections are gathered.
				// For example, with SYNC_DEPTH 2 an item at depth 2 is dropped and one at depth 1
				// is kept.
				itemEdgesPhysicalids = getListofObjectToAnalyzeConnection(context, lstphysicalIds);
				analyzeConnections(context, itemEdgesPhysicalids, iPathsWithOperation);
				try {
					context.removeFromCustomData("IS_IN_CLONE_SYNC");
				} catch (MatrixException e) {
					throw new VPLMIntegException(e);
				}

			}
			if (strOperationName.contains("MOVE_TO_BSF_MINOR_OPERATION")) {
				iVPLMJOperationSyncModeler.operationSynchObjectMinorRevise(context, lstphysicalIds, null, null);
				context.setCustomData("IS_IN_REVISION_SYNC", "true");
				// Unlike the clone and revise branches, all ids are passed here without the
				// pre-filter, though getEdgeSet still skips nodes at the depth limit. Custom-data
				// failures in this branch propagate as MatrixException instead of being wrapped.
				analyzeConnections(context, lstphysicalIds, iPathsWithOperation);
				context.removeFromCustomData("IS_IN_REVISION_SYNC");
			}

			// 3 - revise
			if (strOperationName.contains("REVISE_OBJECT")) {
				// Here the revision flag is set before the revise sync call, so it is visible to
				// that call as well as to the connection analysis.
				context.setCustomData("IS_IN_REVISION_SYNC", "true");
				iVPLMJOperationSyncModeler.operationSynchObjectRevise(context, lstphysicalIds, null, null);
				itemEdgesPhysicalids = getListofObjectToAnalyzeConnection(context, lstphysicalIds);
				analyzeConnections(context, itemEdgesPhysicalids, iPathsWithOperation);
				context.removeFromCustomData("IS_IN_REVISION_SYNC");

			}

			// 4 - generic modify
			if (strOperationName.contains("MODIFY_OBJECT")) {
				iVPLMJOperationSyncModeler.operationSynchObjectGenericModifyObject(context, lstphysicalIds, null,
						null);
			}
		}

		// 5 - link add
		iOperationName = iPathsWithOperation.keySet();
		for (String strOperationName : iOperationName) {
			lstphysicalIds = new ArrayList<String>();

			List<Object> lstRef = iPathsWithOperation.get(strOperationName);
			for (Object obj : lstRef) {
				lstphysicalIds.add(obj.toString());
			}
			if (strOperationName.contains("ADD_REL")) {
				iVPLMJOperationSyncModeler.operationSynchNavRelAdd(context, lstphysicalIds, null, null);

			}
		}

		// 6 - link modify and replace
		for (String strOperationName : iOperationName) {
			lstphysicalIds = new ArrayList<String>();

			List<Object> lstRef = iPathsWithOperation.get(strOperationName);
			for (Object obj : lstRef) {
				lstphysicalIds.add(obj.toString());
			}

			if (strOperationName.contains("MODIFY_REL")) {
				iVPLMJOperationSyncModeler.operationSynchNavRelGenericModify(context, lstphysicalIds, null, null);
			}

			if (strOperationName.contains("REPLACE_REL")) {
				// An EBOM-kind connection maps to its own id. Any other maps to the comma-joined
				// physical ids of its filtered target relationships: A with targets B and C gives
				// A -> "B,C", and no targets give an empty string.
				Map<String, String> remainingRelIDPairs = new HashMap<String, String>();
				for (String s : lstphysicalIds) {
					NavBusCollabConnection iNavBusCollabConnection = (NavBusCollabConnection) MdNavBusCollabFactory
							.getINavBusCollabConnectionFromPhysicalID(context,
									new VPLMBusConnection(context, s).getBasicTypeName(), s);

					if (MdCollabDictionaryUtilities.isNavBusKindOf(context, iNavBusCollabConnection, "EBOM")) {
						remainingRelIDPairs.put(s, s);
					} else {
						List<String> remainingIDs = new ArrayList<String>();
						Set<INavBusCollabConnection> remainingRels = iNavBusCollabConnection.getFilteredTargetRels(context);
						for (INavBusCollabConnection rel : remainingRels) {
							remainingIDs.add(rel.getOxid().getPhysicalid());
						}
						remainingRelIDPairs.put(s, String.join(",", remainingIDs));
					}
				}
				iVPLMJOperationSyncModeler.operationSynchNavRelReplace(context, remainingRelIDPairs, null, null);
			}

			// link delete
			if (strOperationName.contains("DEL_REL")) {
				Map<String, List<String>> remainingRelationships = new HashMap<String, List<String>>();
				String remainingRelOperation = "DeleteOperation";
				List<String> remainingRelIDs = new ArrayList<String>();
				for (String s : lstphysicalIds) {
					// Ids whose relationship no longer exists are skipped, so only existing
					// relationships are sent for removal.
					if (MdStructuralCollaborationUtility.isRelatiohshipExist(context, s)) {
						remainingRelIDs.add(s);
						VPLMBusConnection vplmbusConnection = new VPLMBusConnection(context, s);
						INavBusCollabConnection iNavBusCollabConnection = MdNavBusCollabFactory
								.getINavBusCollabConnectionFromPhysicalID(context,
										vplmbusConnection.getBasicTypeName(), vplmbusConnection.getIdPhysical());

						if (MdCollabDictionaryUtilities.isNavBusKindOf(context, iNavBusCollabConnection,
								IRPCNaming.REL_VPM_INSTANCE)) {
							// For VPM instance connections, each target relationship is removed
							// from the PROCESS_CONNECTION_CONFIGURATION list in the live map,
							// matching entries by equals. That key must be present, since its list
							// is used without a null check.
							Set<INavBusCollabConnection> remainingRepEBOMSet = (Set<INavBusCollabConnection>) (Set) iNavBusCollabConnection
									.getTargetRels();
							if (null != remainingRepEBOMSet) {
								for (INavBusCollabConnection repEBOMSet : remainingRepEBOMSet) {
									iPathsWithOperation.get("PROCESS_CONNECTION_CONFIGURATION").remove(repEBOMSet);
								}
							}
						}
					}
				}
				// All existing ids go into one list under the single key DeleteOperation, and the
				// remove sync is skipped when that list is empty.
				remainingRelationships.put(remainingRelOperation, remainingRelIDs);
				if (!remainingRelIDs.isEmpty()) {
					iVPLMJOperationSyncModeler.operationSynchNavRelsRemove(context, remainingRelationships, null, null);
				}
			}
		}

		VPLMIntegTraceUtil.trace(context, "<< MdCollaborationStructureExecutor.executeOperations");
	}

	/**
	 * Analyse Connections.
	 *
	 * @param context
	 *            : The context
	 * @param itemPhysicalIdsList
	 *            : Physical ids of the items whose connections are analysed
	 * @param lstRevisionRef
	 *            : Paths, With Operations defined
	 * @throws VPLMIntegException
	 *             : Exception
	 */

	private Map<String, List<Object>> analyzeConnections(Context context, List<String> itemPhysicalIdsList,
			Map<String, List<Object>> lstRevisionRef) throws VPLMIntegException {

		// Gathers the one-level connections of the given items, then has the collaboration service
		// analyse them against the operation map. The same map instance is returned, and callers
		// here ignore the result. A failure to obtain the service is wrapped in
		// VPLMIntegException.
		Set<INavBusCollabConnection> iConnectionSet = getEdgeSet(context, itemPhysicalIdsList);
		IMdCollaborationServices iCollaborationService = null;
		try {
			iCollaborationService = MdNavBusCollabFactory.getCollaborationService();
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		iCollaborationService.analyzeConnections(context, iConnectionSet, lstRevisionRef);
		return lstRevisionRef;
	}

	/**
	 * getEdgeSet
	 * 
	 * @param context             : The context.
	 * @param itemPhysicalIdsList : Physical ids of the items whose one-level
	 *                            connections are collected.
	 * @return The connections found one level below the items that are within
	 *         the sync depth.
	 * @throws VPLMIntegException
	 */
	private Set<INavBusCollabConnection> getEdgeSet(Context context, List<String> itemPhysicalIdsList)
			throws VPLMIntegException {

		Set<INavBusCollabConnection> iConnectionSet = new HashSet<>();
		// SYNC_DEPTH must be numeric custom data. A value of -1 means no depth limit; otherwise,
		// nodes whose tree depth is at least the limit contribute no connections.
		int synchDepth = Integer.valueOf(context.getCustomData("SYNC_DEPTH"));
		INavBusCollabTree navBusCollabTree = MdNavBusCollabFactory.getNavBusCollabTree(context);

		for (String physicalId : itemPhysicalIdsList) {
			// Each id is looked up as a node of the collaboration tree held by the context, and
			// that node must be an INavBusCollabObject for the cast.
			INavBusCollabObject navBusCollabObject = (INavBusCollabObject) navBusCollabTree.getNodeById(physicalId);
			if ((synchDepth != -1 && navBusCollabObject.getdepthOfNode() >= synchDepth)) {
				continue;
			} else {

				List<INavBusConnection> iConnectionList = new ArrayList<>();

				try {
					Map<VPLMBusObject, Set<VPLMBusConnection>> relParent = MDCollabRelationshipSyncAdapter
							.getOneLevelExpansion(context,
									MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"),
									new VPLMBusObject(context, navBusCollabObject), true, true, null, null, null);

					// Every connection under every expanded object is converted to a collaboration
					// connection by physical id. The set drops duplicates found across several
					// items, as judged by the connections' equals.
					for (VPLMBusObject vplmBusObject : relParent.keySet()) {
						for (VPLMBusConnection vplmBusConnection : relParent.get(vplmBusObject)) {
							iConnectionList.add(MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context,
									vplmBusConnection.getBasicTypeName(), vplmBusConnection.getIdPhysical()));
						}
					}

				} catch (CommonWebException cwException) {
					throw new VPLMIntegException(cwException);
				}

				for (INavBusConnection iConnection : iConnectionList) {
					iConnectionSet.add((INavBusCollabConnection) iConnection);
				}
			}
		}
		return iConnectionSet;
	}

	private boolean getrelsTobeprocessedbelowCloneRev(Context iContext, String childITem) throws VPLMIntegException {
		boolean iTransfers_Analyze = true;

		int synchDepth = Integer.valueOf(iContext.getCustomData("SYNC_DEPTH"));

		// Applies the same depth rule as getEdgeSet, but resolves the object through the factory
		// from its basic type instead of from the tree. Returns true when depth is unlimited or
		// the node lies above the limit.
		VPLMBusObject vplmChildItem = new VPLMBusObject(iContext, childITem);
		NavBusCollabObject navBusChildITem = (NavBusCollabObject) MdNavBusCollabFactory
				.getINavBusCollabObjectFromPhysicalID(iContext, vplmChildItem.getBasicTypeName(), childITem);
		if (synchDepth != -1) {

			if (navBusChildITem.getdepthOfNode() >= synchDepth) {
				iTransfers_Analyze = false;
			}

		}
		return iTransfers_Analyze;
	}

	private List<String> getListofObjectToAnalyzeConnection(Context iContext, List<String> childITemList)
			throws VPLMIntegException {

		// Keeps the input order and drops items that fail the depth check; an empty input gives an
		// empty list.
		List<String> lstPathToBEProcessed = new ArrayList<>();
		for (String childITem : childITemList) {
			boolean toBeProcessed = getrelsTobeprocessedbelowCloneRev(iContext, childITem);
			if (toBeProcessed) {
				lstPathToBEProcessed.add(childITem);
			}

		}

		return lstPathToBEProcessed;
	}
}
