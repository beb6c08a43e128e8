/*
 * Walks the structure below a root collaboration object level by level, down to a depth read from
 * the context, collecting child objects and the connections to them. The collected objects and
 * connections are then filtered by sync source, visibility to the other side and design control to
 * decide which need control transferred. analyzeTC drives the walk and the filtering, and calls
 * getRepInstanceforTC to add representation instance connections. The context must carry
 * SYNC_DEPTH, and SYNC_AND_TRANSFER must parse as true for anything to be returned. The result map
 * holds at most one key, "TRANSFER_CONTROL", whose list has the object set first and the
 * connection set second, each only when non-empty.
 */
package com.lanvebex.i3dxcollaboration.analyzer;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.relationship.MDCollabRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MDCollabSessionUtils;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This Class contain methods to analyze Transfer control to collaboration
 * objects.
 *
 */
public class MdCollaborationTransferControlanalyzer {

	/**
	 * This method will traverse on sub tree starting from givenobject and add
	 * any object for which we have to transfer control
	 *
	 * @param context
	 *            - Passing context to provide session information
	 * @param rootObject
	 *            - Passing root object
	 *
	 * @return list of objects and/or connections in Map
	 * @throws VPLMIntegException
	 */
	public Map<String, List<Object>> analyzeTC(Context context, INavBusCollabObject rootObject)
			throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> MdCollaborationTransferControlanalyzer.analyzeTC");

		// Read as Boolean.valueOf later: only "true", ignoring case, enables the filtering phase;
		// a missing or other value yields an empty result map.
		String javaProp = context.getCustomData("SYNC_AND_TRANSFER");
		Set<INavBusCollabObject> setObjectForEachLevelObject = new HashSet<>();
		Set<INavBusCollabConnection> setConnecForEachLevelObject = new HashSet<>();
		List<Object> groupList = new ArrayList<>();

		Map<String, List<Object>> validatedConnectionSet = new HashMap<String, List<Object>>();

		// Level is set as 0 by default ie current level.
		int level = 0;
		// Integer.valueOf throws NumberFormatException when SYNC_DEPTH is absent or not numeric,
		// so callers must set it before calling.
		int syncDepth = Integer.valueOf(context.getCustomData("SYNC_DEPTH"));
		List<INavBusObject> currentLevelObjects = new ArrayList<INavBusObject>();
		List<INavBusConnection> nextLevelConnections = new ArrayList<INavBusConnection>();
		List<INavBusObject> objectsToSync = new ArrayList<INavBusObject>();
		INavBusCollabTree navBusCollabtree = MdNavBusCollabFactory.createNavBusCollabTree(context, rootObject, false);
		// Example: SYNC_DEPTH 3 gives targetLevel 2, so the loop expands levels 0 and 1 and the
		// boundary step handles level 2. SYNC_DEPTH 1 gives 0, so the loop never runs and only the
		// root reaches the boundary step. SYNC_DEPTH 0 gives -1, which level never equals, so the
		// walk continues until a level has no objects.
		int targetLevel = syncDepth - 1;
		INavBusObject objProcessed = null;

		// Add root assembly
		currentLevelObjects.add(rootObject);
		// The root is included so it also goes through the object filtering below, not only its
		// descendants.
		objectsToSync.add(rootObject);
		try {
			// Stops at the target level or when the previous level produced no child objects.
			while (currentLevelObjects != null && targetLevel != level && !currentLevelObjects.isEmpty()) {

				List<INavBusObject> nextLevelObjects = new ArrayList<INavBusObject>();
				Iterator<?> itrCurLevObj = currentLevelObjects.iterator();
				while (itrCurLevObj.hasNext()) {
					objProcessed = (INavBusObject) itrCurLevObj.next();
					List<INavBusConnection> allObjConnections = objProcessed.listChildren();
					for (INavBusConnection currentConnection : allObjConnections) {

						INavBusCollabConnection collabConnec = MdNavBusCollabFactory.createNavBusCollabConnection(context, currentConnection);
						// The from side of a child connection is the object being expanded,
						// wrapped as a collaboration object so its collaboration flags can be
						// queried.
						INavBusCollabObject fromObject = MdNavBusCollabFactory.createNavBusCollabObject(context,currentConnection.getFrom());

						// When collaboration on release is skipped, a released parent contributes
						// neither its children nor its connections.
						if (VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(context)&& fromObject.isReleasedCouple())
							continue;
						// Children of the parent's target nodes are queued as connections only,
						// never as objects, and only when the connection has no target
						// relationships and the child is hidden from the other side.
						if (null != fromObject.getTargetNodes()) {
							for (INavBusCollabObject reparentingObject : fromObject.getTargetNodes()) {
								List<INavBusConnection> reparentingObjectConnections = reparentingObject.listChildren();
								for (INavBusConnection repaConnect : reparentingObjectConnections) {
									INavBusCollabConnection collabRepaConnec = MdNavBusCollabFactory.createNavBusCollabConnection(context, repaConnect);
									INavBusCollabObject repaToObject = MdNavBusCollabFactory.createNavBusCollabObject(context,collabRepaConnec.getTo());
									if (null == collabRepaConnec.getTargetRels() && !repaToObject.isVisibleToOtherSide()) 
										nextLevelConnections.add(collabRepaConnec);
									
								}
							}
						}
						//Add to to the list of objects for next level
						INavBusCollabObject collabToObject = MdNavBusCollabFactory.createNavBusCollabObject(context,currentConnection.getTo());
						if (targetLevel != level) {
							nextLevelObjects.add(collabToObject);
							nextLevelConnections.add(collabConnec);
						}
						// Part parents whose link is BOM-local, and VPM reference parents below
						// whose link is local in VPLM, take back the child and connection just
						// queued; List.remove drops only the first equal entry.
						if (MdCollabDictionaryUtilities.isNavBusKindOf(context, fromObject, DomainConstants.TYPE_PART)
								&& MdCollaborationObjectAnalyzer.isBOMLocalObject(context, fromObject,collabConnec)) {
							nextLevelObjects.remove(collabToObject);
							nextLevelConnections.remove(collabConnec);
						}
						if (MdCollabDictionaryUtilities.isNavBusKindOf(context, fromObject, IRPCNaming.TYPE_VPMREFERENCE)
								&& MdCollaborationObjectAnalyzer.isLocalObjectInVPLM(context, fromObject,collabConnec)) {
							nextLevelObjects.remove(collabToObject);
							nextLevelConnections.remove(collabConnec);
						}
						// Drop hidden incoming connections of a hidden child that has more than one parent.
						Set<INavBusConnection> setOfEdge = navBusCollabtree.incomingEdgesOf(collabToObject);
						int parentCount = 1;
						// Only hidden connections are pruned. With several parents, every hidden
						// incoming connection of the child is removed; with exactly one parent,
						// the child stops being expanded but its connection stays queued.
						if (!collabConnec.isVisibleToOtherSide()) {
							if (setOfEdge.size() > 1) {
								for (INavBusConnection incomingConnec : setOfEdge) {
									INavBusCollabConnection collabInComingConnec = MdNavBusCollabFactory.createNavBusCollabConnection(context, incomingConnec);
									if (!collabInComingConnec.isVisibleToOtherSide()) {
										nextLevelConnections.remove(collabInComingConnec);
									}
								}
								if (parentCount == setOfEdge.size()) {
									nextLevelObjects.remove(collabToObject);
								}
								continue;
							} else if (setOfEdge.size() == 1) {
								nextLevelObjects.remove(collabToObject);
							}
						}
					}
				}
				// The next level replaces the current one, and objectsToSync accumulates every
				// level, so an object reached through two parents can appear more than once.
				level = level + 1;
				currentLevelObjects.clear();
				currentLevelObjects.addAll(nextLevelObjects);
				objectsToSync.addAll(currentLevelObjects);
			}

			// Objects at the target level are not expanded further, but for those with target
			// nodes, connections that already carry target relationships are still queued.
			if (currentLevelObjects != null && targetLevel == level) {
				for (INavBusObject currentObj : currentLevelObjects) {
					INavBusCollabObject collabObj = MdNavBusCollabFactory.createNavBusCollabObject(context, currentObj);
					if (collabObj.getTargetNodes() != null) {
						List<INavBusConnection> allObjConnections = collabObj.listChildren();
						if (null != allObjConnections) {
							for (INavBusConnection currentConnection : allObjConnections) {
								
								INavBusCollabConnection collabConnec = MdNavBusCollabFactory.createNavBusCollabConnection(context, currentConnection);
								if (null != collabConnec.getTargetRels())
									nextLevelConnections.add(collabConnec);
								
							}
						}
					}
				}
			}

			// Both filtering passes and the groups in the result depend on SYNC_AND_TRANSFER being
			// true.
			if (objectsToSync != null && Boolean.valueOf(javaProp)) {
				VPLMBusObject obj = null;
				for (INavBusObject navBusObject : objectsToSync) {

					try {
						// An object that cannot be wrapped is reported and skipped, so one bad
						// object does not stop the rest.
						obj = new VPLMBusObject(context, navBusObject);
					} catch (CommonWebException e) {
						e.printStackTrace();
						continue;
					}
					INavBusCollabObject collabObj = MdNavBusCollabFactory.createNavBusCollabObject(context, navBusObject);
					boolean is3dPart = false;
					String objUsage = obj.getAttributeValue(IRPCNaming.ATTRIB_PLMENTITY_V_USAGE);
					// The 3DPart usage is checked here because representation instances are
					// gathered only for objects of other usages.
					if ("3DPart".equalsIgnoreCase(objUsage)) {
						is3dPart = true;
					}
						
					String objSyncSource = null;
					// The application type of the object ("WEB" or "VPLM") is compared below with
					// the sync source of the session.
					objSyncSource = MDCollabSynchronizerObject.getApplicationTypeForObject(
							MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters",
									"vplm"),
							obj);
					if (VPLMIntegrationEnvVariable.isRepInstanceHandlingActive(context)&& !is3dPart) {
						List<INavBusCollabConnection> repConnection = getRepInstanceforTC(context, collabObj);
						if (repConnection != null && !repConnection.isEmpty()) {
							setConnecForEachLevelObject.addAll(repConnection);
						}

					}
					// A visible object qualifies when the sync source is enterprise, its type is
					// WEB and it is not design controlled, or when the sync source is WIP, its
					// type is VPLM and it is design controlled.
					if (collabObj.isVisibleToOtherSide()) {
						if (MDCollabSessionUtils.isSyncSourceEnterprise(context)
								&& "WEB".equals(objSyncSource)
								&& !collabObj.isDesignedControlled()) {
							setObjectForEachLevelObject.add(collabObj);

						} else if (MDCollabSessionUtils.isSyncSourceWIP(context)
								&& "VPLM".equals(objSyncSource)
								&& collabObj.isDesignedControlled()) {
							setObjectForEachLevelObject.add(collabObj);
						}
					}
				}
				// Adding objects first fixes the group order; if no object qualifies, the
				// connection set becomes the first group.
				if (!setObjectForEachLevelObject.isEmpty()) {
					groupList.add(setObjectForEachLevelObject);
				}
				// The application type for a connection is taken from its from object, and the
				// first matching branch below decides inclusion.
				for (INavBusConnection navBusCollabConnection : nextLevelConnections) {
					VPLMBusObject VPLMBusObject = new VPLMBusObject(context, navBusCollabConnection.getFrom());
					MDCollabParamObject mdCollabParam = MDCollabParamObject.getInstance(context,"VPLMInteg-SynchParameters","vplm");
					String objSyncSource = null;
					objSyncSource = MDCollabSynchronizerObject.getApplicationTypeForObject(mdCollabParam,VPLMBusObject);
					INavBusCollabConnection collabConnectionToSync = MdNavBusCollabFactory.createNavBusCollabConnection(context, navBusCollabConnection);
					INavBusCollabObject collabObj = MdNavBusCollabFactory.createNavBusCollabObject(context, collabConnectionToSync.getTo());
					INavBusCollabObject frObj = MdNavBusCollabFactory.createNavBusCollabObject(context,collabConnectionToSync.getFrom());
					if (collabConnectionToSync.isVisibleToOtherSide()) {
						// The enterprise-and-WEB case also requires the parent object to be
						// visible, unlike the WIP-and-VPLM case after it.
						if (MDCollabSessionUtils.isSyncSourceEnterprise(context)&& "WEB".equals(objSyncSource)&& !collabConnectionToSync.isDesignedControlled() && frObj.isVisibleToOtherSide()) {
							setConnecForEachLevelObject.add(collabConnectionToSync);
						} else if (MDCollabSessionUtils.isSyncSourceWIP(context)&& "VPLM".equals(objSyncSource)&& collabConnectionToSync.isDesignedControlled()) {
							setConnecForEachLevelObject.add(collabConnectionToSync);
						} else if (MDCollabSessionUtils.isSyncSourceEnterprise(context)&& "VPLM".equals(objSyncSource)&& !collabConnectionToSync.isDesignedControlled()) {
							if (!collabObj.isVisibleToOtherSide()) {
								setConnecForEachLevelObject.add(collabConnectionToSync);
							}
						} else if ("WIP".equals(context.getCustomData("SYNC_SOURCE")) && "VPLM".equals(objSyncSource) && collabConnectionToSync.isDesignedControlled()) {
							if (!collabObj.isVisibleToOtherSide() && frObj.isVisibleToOtherSide()) {
								if (!MDCollabRelationshipSyncAdapter
										.getOneLevelExpansion(context, mdCollabParam,
												new VPLMBusObject(context, collabObj), true, true,
												null, null, null).isEmpty()) {
									setConnecForEachLevelObject.add(collabConnectionToSync);
								}

								if (VPLMIntegrationEnvVariable.isRepInstanceHandlingActive(context)) {
									List<INavBusCollabConnection> repToBeSyncList = getRepInstanceforTC(context,collabObj);
									if (repToBeSyncList != null && !repToBeSyncList.isEmpty()) {
										setConnecForEachLevelObject.addAll(repToBeSyncList);
									}
								}
							}
						} else if ("ENT".equals(context.getCustomData("SYNC_SOURCE")) && "VPLM".equals(objSyncSource) && !collabConnectionToSync.isDesignedControlled() && !collabObj.isVisibleToOtherSide()) {
							setConnecForEachLevelObject.add(collabConnectionToSync);
						}
					}
				}
				if (!setConnecForEachLevelObject.isEmpty()) {
					groupList.add(setConnecForEachLevelObject);
				}
			}
		} catch (CommonWebException commonException) {
			// The exit trace is not written on this path, since the exception leaves the method
			// first.
			throw new VPLMIntegException(commonException);
		}
		VPLMIntegTraceUtil.trace(context, "<< MdCollaborationTransferControlanalyzer.analyzeTC");
		// When nothing qualified, the returned map is empty instead of holding an empty list.
		if (!groupList.isEmpty()) {
			validatedConnectionSet.put("TRANSFER_CONTROL", groupList);
		}
		return validatedConnectionSet;

	}

	/**
	 * This method will look at the given object and its target nodes and
	 * find the list of RepInstance valid to transfer control
	 *
	 * @param context
	 *            - Passing context to provide session information
	 * @param transferControlObject
	 *            - Passing Source object
	 * @return list of RepInstance connections
	 * @throws VPLMIntegException
	 */
	public List<INavBusCollabConnection> getRepInstanceforTC(Context context, INavBusCollabObject transferControlObject) throws VPLMIntegException {
		// The returned list is never null; it stays empty when neither sync-source branch applies.
		List<INavBusCollabConnection> repsToBeSyncList = new ArrayList<INavBusCollabConnection>();
		// For a WIP source, a design controlled object contributes its own representation children
		// unless its usage is 3DPart.
		if (MDCollabSessionUtils.isSyncSourceWIP(context) && transferControlObject.isDesignedControlled()) {
			try {
				boolean is3DPart = false;
				VPLMBusObject obj = new VPLMBusObject(context, transferControlObject);
				String objUsage = obj.getAttributeValue(IRPCNaming.ATTRIB_PLMENTITY_V_USAGE);

				if ("3DPart".equalsIgnoreCase(objUsage)) {
					is3DPart = true;
				}
				if (!is3DPart) {
					List<INavBusCollabConnection> repList = transferControlObject.getListRepChildren();
					if (repList != null) {
						repsToBeSyncList.addAll(repList);
					}
				}
			} catch (CommonWebException commonException) {
				// A failure is only printed, and whatever was collected before it is still
				// returned.
				commonException.printStackTrace();
			}
		} else if ("ENT".equals(context.getCustomData("SYNC_SOURCE")) && !transferControlObject.isDesignedControlled()) {

			List<INavBusCollabObject> target = transferControlObject.getTargetNodes();
			if (target != null) {
				for (INavBusCollabObject object : target) {
					try {
						List<INavBusConnection> allChildernConnections = object.listChildren();
						for (INavBusConnection currentcon : allChildernConnections) {
							INavBusCollabConnection connec = MdNavBusCollabFactory.createNavBusCollabConnection(context, currentcon);
							INavBusCollabObject childObj = MdNavBusCollabFactory.createNavBusCollabObject(context,connec.getTo());
							// Representation children are taken only from children hidden from the
							// other side.
							if (!childObj.isVisibleToOtherSide()) {
								List<INavBusCollabConnection> mineRepList = childObj.getListRepChildren();
								if (mineRepList != null)
									repsToBeSyncList.addAll(mineRepList);
							}
						}
						// The target node's own representation connections are added only when
						// they are not design controlled.
						List<INavBusCollabConnection> repList = object.getListRepChildren();
						if (repList != null) {
							for (INavBusCollabConnection repConnection : repList) {
								if (!repConnection.isDesignedControlled()) {
									repsToBeSyncList.add(repConnection);
								}
							}
						}
					} catch (CommonWebException commonException) {
						// A failure on one target node skips the rest of that node but the loop
						// continues with the next one.
						commonException.printStackTrace();
					}
				}

			}

		}
		return repsToBeSyncList;

	}
}
