/*
 * Walks a collaboration structure level by level from a root object. It decides which objects and
 * connections go to the other side and returns the map of analyzed items.
 * analyzeCollaborationStructure analyzes the root, then repeatedly calls analyzeAllChildrens,
 * which analyzes one level of objects and calls fetchOneLevelChildrendsWithVisibleConnections on
 * each object to pick the next level and add connections to a shared collect set. That set, the
 * visited-object set and the analyzed-item map are shared and mutated across all three methods, so
 * the connection analyzer runs only after traversal ends. When SYNC_AND_TRANSFER is set, traversal
 * stops at the SYNC_DEPTH level, and transfer-control data from analyzeTC is merged into the
 * result.
 */
package com.lanvebex.i3dxcollaboration.analyzer;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegChangeUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Does the top-level analyze of a collaboration structure. <br>
 * 
 * <h2>Hierarchy</h2>
 * analyzeCollaborationStructure()<br>
 * |- analyzeAllChildrens()<br>
 * |  |- MdCollaborationAnalyzerFactory.getObjectAnalyzerService().analyzeObjects()<br>
 * |  |- fetchOneLevelChildrendsWithVisibleConnections()<br>
 * |  |- ...<br>
 * |- MdCollaborationAnalyzerFactory.getConnectionAnalyzerService().analyzeConnections
 * <p>
 */
public class MdCollaborationStructureAnalyzer {

  /**
   * @param context : Enovia Context
   * @param oRoot : INavBusCollabObject Collaboration Root Object
   * @param oListObjTotoOidMap : Map<String, List<Object>> Map of processed
   *          objects
   * @param oParamObject : MDCollabParamObject
   * @param oListBSFToNavBusMap
   * @return
   * @throws VPLMIntegException
   */
  public Map<String, List<Object>> analyzeCollaborationStructure(Context context, INavBusCollabObject oRoot, Map<String, List<Object>> oListObjTotoOidMap, MDCollabParamObject oParamObject, Map<String, List<VPLMBusEntity>> oListBSFToNavBusMap) throws VPLMIntegException {
    // Holds the map returned by the object analyzer; the connection analyzer's result later
    // replaces it, and transfer-control entries are merged into it.
    Map<String, List<Object>> oListVisitedObjToidMap = null;

    VPLMIntegTraceUtil.trace(context, ">> MdCollaborationStructureAnalyzer.analyzeCollaborationStructure");

    MdNavBusCollabFactory.getNavBusCollabTree(context);
    MdCollaborationObjectAnalyzer oObjAnalyzer = MdCollaborationAnalyzerFactory.getObjectAnalyzerService();
    MdCollaborationConnectionAnalyzer oConAnalyzer = MdCollaborationAnalyzerFactory.getConnectionAnalyzerService();
    // Each list is created only when absent, so lists passed in by the caller keep their entries.
    if (!oListObjTotoOidMap.containsKey("ListOfAnalyzedObjects")) {
      oListObjTotoOidMap.put("ListOfAnalyzedObjects", new ArrayList<Object>());
    }
    if (!oListObjTotoOidMap.containsKey("ListOfAnalyzedConnections")) {
      oListObjTotoOidMap.put("ListOfAnalyzedConnections", new ArrayList<Object>());
    }
    // Visited set shared with analyzeAllChildrens across levels, so each level drops objects seen
    // at an earlier level; oChildMap is still empty when copied in below, so this set starts
    // empty.
    Set<INavBusCollabObject> oParentMap = new HashSet<INavBusCollabObject>();
    // Holds only the root, which is the first batch given to the object analyzer.
    Set<INavBusCollabObject> oChildMap = new HashSet<INavBusCollabObject>();

    // Connections to be requested for transfer
    Set<INavBusCollabConnection> oSetConnectionsToCollect = new HashSet<INavBusCollabConnection>();

    oParentMap.addAll(oChildMap);
    oChildMap.add(oRoot);
    
    // SYNC_DEPTH must be a decimal integer, since a null or non-numeric value throws
    // NumberFormatException here. Depth counting starts at 1, so a value below 1 never matches and
    // the walk runs until no children remain.
    int iSyncTillDepth = Integer.valueOf(context.getCustomData("SYNC_DEPTH"));
    String sTransferControl = context.getCustomData("SYNC_AND_TRANSFER");
    // Boolean.valueOf is true only for "true" in any letter case; a missing value leaves transfer
    // off, and then no depth limit applies at all.
    boolean transferData = Boolean.valueOf(sTransferControl);

    // List Objects
    oListVisitedObjToidMap = oObjAnalyzer.analyzeObjects(context, oChildMap, oListObjTotoOidMap, oParamObject, oListBSFToNavBusMap);

    // Root visibility
    if (oRoot.getBSFMinorRevision().isVisibleToOtherSide()) {
      // Fetch Root's next children
      // * fetchOneLevelChildrendsWithVisibleConnections() modifies
      // oSetConnectionsToCollect
      Set<INavBusCollabObject> oNextSingletonRoot = fetchOneLevelChildrendsWithVisibleConnections(context, oRoot.getBSFMinorRevision(),
          oListVisitedObjToidMap, oParamObject, oSetConnectionsToCollect, oListBSFToNavBusMap, 0);

      // Connections collected above the deepest level
      Set<INavBusCollabConnection> oKeptConnections = new HashSet<INavBusCollabConnection>();
      // Depth of the level whose connections were just collected, the root being depth 0. Example
      // with transfer on and SYNC_DEPTH 2: after the root fetch the depth is 1, so those
      // connections go to oKeptConnections; the loop's first pass collects depth-2 connections,
      // raises the depth to 2, empties the next level and drops only the new connections without
      // target relationships.
      int aTargetDepth = 1;
      // All connections collected so far
      Set<INavBusCollabConnection> oConnectionsForDepthsToConnectionsMap = new HashSet<INavBusCollabConnection>();
      if (transferData) {
        oConnectionsForDepthsToConnectionsMap.addAll(oSetConnectionsToCollect);
        // With SYNC_DEPTH 1 the traversal ends right after the root's children, so every collected
        // connection whose getTargetRels is null is removed; none are protected because nothing
        // has been kept yet.
        if (aTargetDepth == iSyncTillDepth) {
          oNextSingletonRoot.clear(); // stop traverse
          // * Must now remove "one-side" connections
          for (INavBusCollabConnection aShouldBeRemoved : oConnectionsForDepthsToConnectionsMap) {
            if (aShouldBeRemoved.getTargetRels() == null) {
              // Removing from oSetConnectionsToCollect while iterating the separate set
              // oConnectionsForDepthsToConnectionsMap avoids a ConcurrentModificationException.
              oSetConnectionsToCollect.remove(aShouldBeRemoved);
            }
          }
        } else {
          // Connections collected above the deepest level are remembered so that the later depth
          // cut-off does not remove them.
          oKeptConnections.addAll(oSetConnectionsToCollect);
        }
      }

      // Fetch next children below root
      while (null != oNextSingletonRoot && !oNextSingletonRoot.isEmpty()) {
        // Iteratively fetch next children below
        // * analyzeAllChildrens() modifies oSetConnectionsToCollect, again ..
        oNextSingletonRoot = analyzeAllChildrens(context, oNextSingletonRoot, oSetConnectionsToCollect, oListVisitedObjToidMap, oParamObject, oParentMap, oListBSFToNavBusMap, aTargetDepth);
        // The loop ends when a level yields no new children or, with transfer on, when the level
        // count reaches SYNC_DEPTH and the next level is cleared.
        if (transferData) {
          oConnectionsForDepthsToConnectionsMap.addAll(oSetConnectionsToCollect);
          aTargetDepth++;

          // aTargetDepth == iSyncTillDepth means it is the deepest recursion level.
          if (aTargetDepth == iSyncTillDepth) {
            // Clearing the returned set ends the while loop; analyzeAllChildrens has already
            // copied these objects into the visited set.
            oNextSingletonRoot.clear();
            // * Must now remove "one-side" connections not collected at an upper level
            for (INavBusCollabConnection aShouldBeRemoved : oConnectionsForDepthsToConnectionsMap) {
              // Only connections without target relationships that were first collected at this
              // deepest level are dropped; those in oKeptConnections, collected at upper levels,
              // stay.
              if (aShouldBeRemoved.getTargetRels() == null && !oKeptConnections.contains(aShouldBeRemoved)) {
                oSetConnectionsToCollect.remove(aShouldBeRemoved);
              }
            }
          } else {
            // The snapshot includes everything collected so far, because oSetConnectionsToCollect
            // accumulates across all levels.
            oKeptConnections.addAll(oSetConnectionsToCollect);
          }
        }
      }

      // Runs once over the connections gathered at every level, so connection analysis sees the
      // final, depth-trimmed set.
      oListVisitedObjToidMap = oConAnalyzer.analyzeConnections(context, oSetConnectionsToCollect, oParamObject, oListVisitedObjToidMap, oListBSFToNavBusMap);
    }

    // Transfer Control and Baseline
    if (transferData) {
      MdCollaborationTransferControlanalyzer oTcAnalyzer = new MdCollaborationTransferControlanalyzer();
      Map<String, MdTransferControlBaseline> oTransferControlBaseLineMap = new HashMap<String, MdTransferControlBaseline>();
      // putAll replaces any list already stored under the same key in the result map rather than
      // appending to it.
      Map<String, List<Object>> oTempObjToAndOIdMap = oTcAnalyzer.analyzeTC(context, oRoot);
      if (!oTempObjToAndOIdMap.isEmpty())
        oListVisitedObjToidMap.putAll(oTempObjToAndOIdMap);
    }

    VPLMIntegTraceUtil.trace(context, "<< MdCollaborationStructureAnalyzer.analyzeCollaborationStructure");
    // Without a visible root, this is just the object analyzer's result for the root plus any
    // transfer-control entries.
    return oListVisitedObjToidMap;
  }

  /**
   * This method analyzes one level of children, and pushes their connections to collect according to
   * visibility rule set.
   * 
   * @param context : Enovia Context
   * @param oSetChildren : Set of NavBus Object children
   * @param oSetConnectionsToCollect : Map of Connection to be Collected that
   *          were populate above.
   * @param oListObjTotoOidMap : List of processed objects
   * @param oListBSFToNavBusMap
   * @return Set<INavBusCollabObject> of next level Children.
   * @throws VPLMIntegException
   */
  private Set<INavBusCollabObject> analyzeAllChildrens(Context context, Set<INavBusCollabObject> oSetChildren, Set<INavBusCollabConnection> oSetConnectionsToCollect,
      Map<String, List<Object>> oListObjTotoOidMap, MDCollabParamObject oParamObject, Set<INavBusCollabObject> oChildMap, Map<String, List<VPLMBusEntity>> oListBSFToNavBusMap,
      final int parentDepth) throws VPLMIntegException {

    VPLMIntegTraceUtil.trace(context, ">> MdCollaborationStructureAnalyzer.analyzeAllChildrens");
    // Analyzes the whole level in one object-analyzer call first, then fetches each object's
    // children using the map that call returns.
    Set<INavBusCollabObject> oSetNextChildren = new HashSet<INavBusCollabObject>();
    MdCollaborationObjectAnalyzer oObjAnalyzer = MdCollaborationAnalyzerFactory.getObjectAnalyzerService();
    Set<INavBusCollabObject> oSetTempChildren;
    // Analyze objects
    Map<String, List<Object>> oListVisitedObjToidMap = oObjAnalyzer.analyzeObjects(context, oSetChildren, oListObjTotoOidMap, oParamObject, oListBSFToNavBusMap);

    for (INavBusCollabObject aChild : oSetChildren) {
      // Fetching children is made from the minor revision
      oSetTempChildren = fetchOneLevelChildrendsWithVisibleConnections(context, aChild.getBSFMinorRevision(), oListVisitedObjToidMap, oParamObject, oSetConnectionsToCollect,
          oListBSFToNavBusMap, parentDepth);

      // Already processed children are not put below
      oSetTempChildren.removeAll(oChildMap);
      // The HashSet union removes duplicates when two objects in this level share a child.
      oSetNextChildren.addAll(oSetTempChildren);

      // The minor revision is the node that was traversed, so it is what gets marked visited and
      // skipped by later levels.
      oChildMap.add(aChild.getBSFMinorRevision());
    }

    // Marking the next level visited now keeps a later level from queuing the same objects again,
    // even if the caller clears the returned set.
    oChildMap.addAll(oSetNextChildren);

    VPLMIntegTraceUtil.trace(context, "<< MdCollaborationStructureAnalyzer.analyzeAllChildrens");
    return oSetNextChildren;
  }

  /**
   * This method will populate Traverse Connection Set when required, and gather next level Children as well.
   * 
   * @param context : Enovia Context
   * @param aParent : Current node object to traverse
   * @param oListObjTotoOidMap : List of processed objects
   * @param oParamObject : MDCollabParamObject
   * @param oSetConnectionsToCollect : Used to return Collected Connection
   * @param oListBSFToNavBusMap
   * @return Set<INavBusCollabObject> of next level Children.
   * @throws VPLMIntegException
   */
  private Set<INavBusCollabObject> fetchOneLevelChildrendsWithVisibleConnections(Context context, INavBusCollabObject aParent, Map<String, List<Object>> oListObjTotoOidMap,
      MDCollabParamObject oParamObject, Set<INavBusCollabConnection> oSetConnectionsToCollect, Map<String, List<VPLMBusEntity>> oListBSFToNavBusMap,
      int parentDepth) throws VPLMIntegException {

    VPLMIntegTraceUtil.trace(context, ">> MdCollaborationStructureAnalyzer.fetchOneLevelChildrendsWithVisibleConnections");
    // Holds the objects to traverse at the next level; connections to send are added to the
    // caller's oSetConnectionsToCollect instead of being returned.
    Set<INavBusCollabObject> oSetNextChildren = new HashSet<INavBusCollabObject>();

    boolean isDesignMgt = aParent.isDesignedControlled();
    try {
      // Children are listed from this node, which starts as the parent and may be replaced by one
      // of its target nodes below.
      INavBusCollabObject oObjectNode = aParent;

      // With a null application type the parent itself is traversed.
      String sApplicationType = MDCollabSynchronizerObject.getApplicationTypeForObject(oParamObject, new VPLMBusObject(context, aParent));   
      // Traverse from the target node with the same revision sequence when there is one
      if (null != sApplicationType) { 
        // For WEB objects under design control, and for other application types when not design
        // controlled, traversal switches to the first target node whose revision sequence matches
        // the parent's, compared ignoring case; if none matches, the parent is kept.
        if (sApplicationType.equalsIgnoreCase("WEB")) {
          if (isDesignMgt) {
            List<?> oListObjects = aParent.getTargetNodes();
            if (null != oListObjects) {                
              for (Object aCollabObj : oListObjects) {
                INavBusCollabObject oNavBusNext = (INavBusCollabObject) aCollabObj;
                // Example: a parent with revision sequence "A" and target nodes with "B" and "a"
                // moves traversal to the "a" node; the break means any later match is ignored.
                if (aParent.getRevisionSequenceNumber().equalsIgnoreCase(oNavBusNext.getRevisionSequenceNumber())) {
                  oObjectNode = oNavBusNext; // (2/2)
                  break;
                }
              }
            }
          }
        } else {
          if (!isDesignMgt) {
            List<?> oListObjects = aParent.getTargetNodes();
            if (null != oListObjects) {
              for (Object aCollabObj : oListObjects) {
                INavBusCollabObject oNavBusNext = (INavBusCollabObject) aCollabObj;
                if (aParent.getRevisionSequenceNumber().equalsIgnoreCase(oNavBusNext.getRevisionSequenceNumber())) {
                  oObjectNode = oNavBusNext; // (2/2)
                  break;
                }
              }
            }
          }
        }
      }
      if (oObjectNode != null) {
        List<?> oListChildrens = oObjectNode.listChildren();        
        // Each child connection goes through the skip rules in order, and the first rule that
        // applies ends its handling with continue.
        for (Object oConnectionNode : oListChildrens) {
          // Skip Collaboration on Only Design Release if Preference for the same is set
          if (VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(context))
            if (((INavBusCollabConnection) oConnectionNode).isConnectionBelowReleaseCouple()) {
              // When the release preference is on, connections below a release couple are dropped
              // without being recorded as analyzed.
              continue;
            }

          // Change Controlled Objects/Relationships
          // Skip change controlled relationship created under CA
          if(oListBSFToNavBusMap != null && !oListBSFToNavBusMap.isEmpty()) {
		  	// Membership is tested with a freshly built VPLMBusConnection, so a match depends on
		  	// that class's equals.
		  	List<VPLMBusEntity> relationshipCreatedUnderCA = oListBSFToNavBusMap.get("relationshipCreatedUnderCA");
			  if(relationshipCreatedUnderCA != null && relationshipCreatedUnderCA.contains(new VPLMBusConnection(context, (INavBusConnection)oConnectionNode))) {
              // Skipped connections are still recorded as analyzed; this needs a
              // ListOfAnalyzedConnections list in the map, otherwise a NullPointerException is
              // thrown.
              oListObjTotoOidMap.get("ListOfAnalyzedConnections").add((INavBusCollabConnection) oConnectionNode);
			  	  VPLMIntegTraceUtil.trace(context, "MdCollaborationStructureAnalyzer.fetchOneLevelChildrendsWithVisibleConnections: Change Controlled relationship " + oConnectionNode.toString() + " skipped during sync");
              continue;
            }
		    }    	
          // Skip CA relationship
          boolean bConnectionChangeControlled = VPLMIntegChangeUtil.isChangeControl(context, new VPLMBusConnection(context, (INavBusConnection)oConnectionNode));
          Set<INavBusCollabConnection> oSetConnections = ((INavBusCollabConnection) oConnectionNode).getTargetRels();
          // A change-controlled connection is skipped only when it has no target relationships;
          // one that has them continues to the filters below.
          if (bConnectionChangeControlled && (null == oSetConnections || oSetConnections.isEmpty())) {
            oListObjTotoOidMap.get("ListOfAnalyzedConnections").add((INavBusCollabConnection) oConnectionNode);
            VPLMIntegTraceUtil.trace(context, "MdCollaborationStructureAnalyzer.fetchOneLevelChildrendsWithVisibleConnections: Change Controlled relationship " + oConnectionNode.toString() + " skipped during sync");
            continue;
          }

          // Check for filter
          INavBusCollabObject oTargetNode = (INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo();
          
          // Targets rejected by type or discipline are skipped entirely, and
          // isObjTypeToBeCollaborated reports them.
          if (isObjTypeToBeCollaborated(context, oParamObject, oTargetNode)) {
            if (((INavBusCollabConnection) oConnectionNode).isVisibleToOtherSide()) {
              // Change Controlled Objects/Relationships
              VPLMBusObject oPartrev = new VPLMBusObject(context, (INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo());
              // Structure connected to CA 
              if (VPLMIntegChangeUtil.isChangeControl(context, oPartrev)) {
                // A change-controlled target stops the descent: its children are never queued, and
                // the connection is collected only if the target already has target nodes.
                List<?> oListObject = ((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo()).getTargetNodes();
                if (null != oListObject && !oListObject.isEmpty()) {
                   oSetConnectionsToCollect.add((INavBusCollabConnection) oConnectionNode); // (1/2)
                }
                // The request count and the report message are added for every change-controlled
                // target, whether or not its connection was collected.
                MdNavBusCollabFactory.getReporter(context).incrNumRequests(); 
  
                MdNavBusCollabFactory.getReporter(context).addMessageToReport(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.RootChangeControlMessage",
                    new Object[] {oPartrev});
              } else {
                // A visible target is queued one level below the parent and its connection is
                // collected. An invisible target is queued without collecting its connection,
                // unless it is a Part with no target nodes, which the downward walk below handles.
                if (((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo()).isVisibleToOtherSide()) {
                  // Normal Case
                  oSetNextChildren.add((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo());
                  ((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo()).setdepthOfNode(parentDepth + 1);
                   oSetConnectionsToCollect.add((INavBusCollabConnection) oConnectionNode); // (1/2)
                } else {
                  // Children below not visible
                  // Virtual Parts case or NonVirtual Parts case
                  // The type is hardcoded to Part
                  if (!((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo()).getOxid().getType().equalsIgnoreCase(DomainConstants.TYPE_PART)) {
                    // VPM part case
                    oSetNextChildren.add((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo());
                  } else if (null != ((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo()).getTargetNodes()) {
                    // NON virtual Part linked to
                    // model part, from traverse BackWards
                    oSetNextChildren.add((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo());
                    ((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo()).setdepthOfNode(parentDepth + 1);
                  } else {
                    // Traverse Backwards Case
                    Set<INavBusCollabObject> oTempSetNextChildren = new HashSet<INavBusCollabObject>();
                    // Part with no target nodes: a breadth-first walk goes down through invisible
                    // targets until it reaches visible ones. Example with parentDepth 1, an
                    // invisible Part P, its invisible child X and X's visible child Y: the first
                    // pass queues X and the second finds Y. X is then queued as a next child with
                    // depth 1, Y gets depth 2, and only the X→Y connection is collected, not P→X.
                    oTempSetNextChildren.add((INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode).getTo());
                    // Level by level search for visible descendants
                    while (!oTempSetNextChildren.isEmpty()) {
                      // Prepare
                      Set<INavBusCollabObject> oTempSetNextChildren1 = new HashSet<INavBusCollabObject>();
                      // Iterate
                      for (INavBusCollabObject oNavBusNext : oTempSetNextChildren) {
                        // Each pass expands only the invisible targets found by the previous pass;
                        // the walk ends when a pass finds no invisible targets.
                        List<?> oLisChildrens1 = oNavBusNext.listChildren();
                        for (Object oConnectionNode1 : oLisChildrens1) {
                          INavBusCollabObject oTargetNode1 = (INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode1).getTo();
                          INavBusCollabObject oSourceNode = (INavBusCollabObject) ((INavBusCollabConnection) oConnectionNode1).getFrom();
                          if (oTargetNode1.isVisibleToOtherSide()) {
                            // The source of the connection to the visible target is queued, not
                            // the original Part, and it gets parentDepth however many levels down
                            // it was found.
                            oSetNextChildren.add(oSourceNode);
                            oSourceNode.setdepthOfNode(parentDepth);
                            oTargetNode1.setdepthOfNode(parentDepth + 1);
                            oSetConnectionsToCollect.add((INavBusCollabConnection) oConnectionNode1); // (1/2)
                          } else {
                            oTempSetNextChildren1.add(oTargetNode1);
                          }
                        }
                      }
                      // The set for the next pass is swapped in, so nodes already expanded are not
                      // expanded again by the next pass.
                      oTempSetNextChildren.clear();
                      oTempSetNextChildren.addAll(oTempSetNextChildren1);
                    }
                  }
                }
              }
            } else {
              // A connection that is not visible to the other side is still collected when it has
              // target relationships, but its target is never queued.
              if (null != ((INavBusCollabConnection) oConnectionNode).getTargetRels()) {
                oSetConnectionsToCollect.add((INavBusCollabConnection) oConnectionNode); // (1/2)
              }
            }
          }
        }
      }

    } catch (CommonWebException e) {
      // Wraps the platform exception so that callers handle only VPLMIntegException.
      throw new VPLMIntegException(e);
    }

    VPLMIntegTraceUtil.trace(context, "<< MdCollaborationStructureAnalyzer.fetchOneLevelChildrendsWithVisibleConnections");
    return oSetNextChildren;
  }

  /**
   * Checks if an Object type is to be analyzed
   * 
   * @param context : Enovia Context
   * @param oParamObject : MDCollabParamObject
   * @param oObjRev : Current node object to Map
   * @return boolean
   * @throws VPLMIntegException
   */
  private boolean isObjTypeToBeCollaborated(Context context, MDCollabParamObject oParamObject, INavBusCollabObject oObjRev) throws VPLMIntegException {
    // Objects pass by default. They are rejected only by the configured type filter or, when no
    // filter is configured, by the CAT_Distiller_Ref discipline.
    boolean ret = true;

    // Object type filter
    Map<String, String> oMapTypeNotBeingSynchro = oParamObject.getTypeMapNotSynchronized();
    if (!(oMapTypeNotBeingSynchro == null || oMapTypeNotBeingSynchro.isEmpty())) {
      // Type, discipline and custom discipline from the attribute info are all handed to the
      // parameter object, which makes the decision.
      String sObjectType = (String) oObjRev.getAttributeInfo().get("type");
      String sObjectDiscipline = (String) oObjRev.getAttributeInfo().get(IRPCNaming.ATTRIB_PLMENTITY_V_DISCIPLINE);
      String sObjectCustoDiscipline = (String) oObjRev.getAttributeInfo().get(IRPCNaming.ATTRIB_PLMENTITY_V_CUSTO_DISCIPLINE);

      if (!oParamObject.isTypeSynchronized(context, sObjectType, sObjectDiscipline, sObjectCustoDiscipline)) {
        ret = false;
      }
    } else {
      String sObjectDiscipline = (String) oObjRev.getAttributeInfo().get(IRPCNaming.ATTRIB_PLMENTITY_V_DISCIPLINE);
      // Compared ignoring case; a null discipline passes.
      if ("CAT_Distiller_Ref".equalsIgnoreCase(sObjectDiscipline)) {
        ret = false;
      }
    }

    if (!ret) {
      boolean isDesignMgt = oObjRev.isDesignedControlled();
      // Each rejected object counts as processed and gets a report message whose key depends on
      // whether the object is design controlled.
      MdNavBusCollabFactory.getReporter(context).incrNumProcessed();

      MdNavBusCollabFactory.getReporter(context).addMessageToReport(context, null, "emxVPLMSynchroStringResource",
          isDesignMgt ? "emxVPLMSynchro.Success.ProductTypeNotBOMVisible" : "emxVPLMSynchro.Success.PartNotVPMVisible", new Object[] {oObjRev});
    }

    return ret;
  }

}
