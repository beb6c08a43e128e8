/*
 * Picks out relationships to propose for deletion ("DEL_REL") in a sync analysis. analyze starts
 * from the input connections and, depending on the sync depth, adds either all edges of the tree
 * or, during revision or clone sync, the connections found by
 * getDependantSideConnectionsToAnalyze. It then drops connections already analyzed, connections
 * below NIB (or below a release couple when that option is on), change controlled ones deleted
 * under a change action, and representation instances. Each remaining connection falls into a case
 * chosen by whether it has target relationships, the application type of its source object and its
 * design control and visibility flags. Matches are recorded through the inherited
 * addAnalyzerResultToMap into the shared analyzerResult map, which is returned.
 */
package com.lanvebex.i3dxcollaboration.analyzer.connections;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.relationship.MDCollabRelationshipSyncAdapter;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class MdCollabDeleteRelOpIdentifierHandler extends MdConnectionOpIdentifierHandlerBase {

	@Override
	public boolean checkPreReq(Set<INavBusCollabConnection> inpConnections) throws VPLMIntegException {
		
		return super.checkPreReq(inpConnections);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Map<String,List<Object>> analyze(Context ctx, Set<INavBusCollabConnection> inpConnections,
			Map<String, List<Object>> analyzerResult, Map<String, List<VPLMBusEntity>> analyzerMismatchResult)
			throws VPLMIntegException {
		
		// Works on a copy, so the connections added below never change the caller's set; the
		// HashSet keeps a connection that is both an input and a tree edge only once.
		Set<INavBusCollabConnection> lConnectionstoProcess=new HashSet<>();
		lConnectionstoProcess.addAll(inpConnections);

		INavBusCollabTree collabTree = MdNavBusCollabFactory.getNavBusCollabTree(ctx);

        // SYNC_DEPTH must be set, because Integer.valueOf(null) throws NumberFormatException;
        // SYNC_AND_TRANSFER may be missing, since Boolean.valueOf(null) gives false.
        int syncDepth=Integer.valueOf(ctx.getCustomData("SYNC_DEPTH"));
        boolean bSyncAndTransfer=Boolean.valueOf(ctx.getCustomData("SYNC_AND_TRANSFER"));

        // For example, depth 1 with sync and transfer on, or depth 0, keeps only the input
        // connections, while depth 1 with sync and transfer off, depth 3 or depth -1 widens the
        // set.
        if (syncDepth == -1
                || syncDepth > 1
                || (syncDepth == 1 && !bSyncAndTransfer)) {
            // The connections of the whole tree are analyzed too,
            // except for a depth of 1 in sync and transfer mode.
            Map lAllConnections = collabTree.getAllEdges();
            // On revision or clone sync only the connections of the dependent side are added.
            if (null == ctx.getCustomData("IS_IN_REVISION_SYNC")
                    && null == ctx.getCustomData("IS_IN_CLONE_SYNC")) {
                // getAllEdges returns a raw Map; only its values (the connections) are added, and
                // a null map adds nothing.
                if (lAllConnections != null)
                    lConnectionstoProcess.addAll(lAllConnections.values());
            } else {
                Set<INavBusCollabConnection> dependentSideConnections = getDependantSideConnectionsToAnalyze(ctx, collabTree);
                lConnectionstoProcess.addAll(dependentSideConnections);
            }
        }

        
        // Loaded once and reused for every connection to find the application type of its source
        // object.
        MDCollabParamObject paramObject = MDCollabParamObject.getInstance(ctx,"VPLMInteg-SynchParameters","vplm");

        
        for (INavBusCollabConnection connection : lConnectionstoProcess) {
        	// The "ListOfAnalyzedConnections" entry is read without a null check, so
        	// analyzerResult must already hold that list before this handler runs.
        	if ((VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(ctx))
                    ? (analyzerResult.get("ListOfAnalyzedConnections").contains(connection) || connection.isConnectionBelowNIB() || connection.isConnectionBelowReleaseCouple())
                    : (analyzerResult.get("ListOfAnalyzedConnections").contains(connection) || connection.isConnectionBelowNIB())) {
        		continue;
        	}
        	
        	// Change controlled relationships deleted under a change action are skipped.
            if (analyzerMismatchResult != null && !analyzerMismatchResult.isEmpty()) {

                // Only this key of the mismatch map is used; the connection is wrapped as a
                // VPLMBusConnection so it can be compared with the listed entities.
                List<VPLMBusEntity> controlledRelList = analyzerMismatchResult.get("mappedRelationshipDeletedUnderCA");
                try {
                    if ((controlledRelList != null) && (controlledRelList.contains((new com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection(ctx, connection))))) {
                        VPLMIntegTraceUtil.trace(ctx, "MdCollabDeleteRelOpIdentifierHandler.analyze: Change Controlled relationship " + connection.toString() + " skipped during sync");
                        continue;
                    }
                } catch (CommonWebException cwe) {
                    // A CommonWebException from building the wrapper is rethrown as
                    // VPLMIntegException, so analysis stops instead of silently keeping the
                    // connection.
                    throw new VPLMIntegException(cwe);
                }
            }
        	
        	
            // Representation instances are skipped.
        	if (MdCollabDictionaryUtilities.isNavBusKindOf(ctx, connection,IRPCNaming.RELATIONSHIP_VPM_REP_INSTANCE))
        		continue;
        	
        	// Collaboration objects for both ends; their target nodes and visibility decide the
        	// cases below.
        	INavBusCollabObject toTarget=MdNavBusCollabFactory.createNavBusCollabObject(ctx, connection.getTo());
        	INavBusObject from=connection.getFrom();
        	INavBusCollabObject fromTarget=MdNavBusCollabFactory.createNavBusCollabObject(ctx, from);
        	
        	VPLMBusObject sourceObject = null;
            try {
				sourceObject = new com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject(ctx, from);
			} catch (CommonWebException e) {
				e.printStackTrace();
				throw new VPLMIntegException(e);
			}
            // The result is compared with "VPLM" and "WEB" below; any other value, or null,
            // matches only the branches that do not test the application.
            String application = MDCollabSynchronizerObject.getApplicationTypeForObject(paramObject, sourceObject);
        	
        	// A null and an empty set of target relationships both take the no-target branch
        	// further down.
        	if(null!=connection.getTargetRels() && !connection.getTargetRels().isEmpty()) {
                if ("VPLM".equals(application))
                {
                	if(!connection.isDesignedControlled()){
                		// Deletion is proposed when the target side has fewer instances than the source multiplicity of a parent
                		for(INavBusCollabObject parent: connection.getNonPhantomParentMultiplierInfo().keySet()){
                			// The target count is the same for every parent. For example, 1 target
                			// relationship and a parent with multiplicity 3 give 1 < 3, so DEL_REL
                			// is recorded for this connection once per such parent.
                			int instanceOnTarget=connection.getTargetRels().size();
                			int instanceOnSource=connection.getNonPhantomParentMultiplierInfo().get(parent);
                			if(instanceOnTarget<instanceOnSource ) {
                				// Only a null list of target nodes blocks the record; an empty
                				// list still lets it through.
                				if(toTarget.getTargetNodes()!=null)
                					analyzerResult=addAnalyzerResultToMap(ctx,connection,analyzerResult,"DEL_REL");
                			}
                		}
                    }
                    else {
                    	// This branch applies only when the source parent is hidden from the other
                    	// side and the child is visible.
                    	if(connection.isDesignedControlled() && !fromTarget.isVisibleToOtherSide() && toTarget.isVisibleToOtherSide() ) {
                    		// With no non phantom parent multiplicity there is no count to compare
                    		// against, so each target relationship is judged on its own.
                    		if(connection.getNonPhantomParentMultiplierInfo().isEmpty()) {
                    			for(INavBusCollabConnection conn : connection.getTargetRels()) {
                        			// The from end of a target relationship is cast to
                        			// INavBusCollabObject, so it must be a collaboration object.
                        			INavBusCollabObject fromOnTargetSide=(INavBusCollabObject) conn.getFrom();
                        			/*
                        			 * If the source instance is part of a revision or clone structure, the connection is
                        			 * deleted when it has target nodes.
                        			 */
                        			if(isStructurePartOfRevClone(ctx, fromOnTargetSide)) {
                        				// Inside a revision or clone structure, the relationship
                        				// is recorded once if its parent has any target nodes, and
                        				// the per-node checks below are skipped.
                        				if(null != fromOnTargetSide.getTargetNodes())
                        					analyzerResult=addAnalyzerResultToMap(ctx,conn,analyzerResult,"DEL_REL");
                        				continue;
                        			}

                        			List<INavBusCollabObject> fromOnTargetSideConn = fromOnTargetSide.getTargetNodes();
                        			if(null == fromOnTargetSideConn)
                        				continue;
                        			for(INavBusCollabObject targetOfFromOnSource : fromOnTargetSideConn) {
                        				// Revision roots (no previous revision) during revision
                        				// sync and objects with no derivedFrom during clone sync
                        				// keep the relationship; every other target node records
                        				// it, so one relationship can be recorded more than once.
                        				if(targetOfFromOnSource.getPrevRevisionBO() == null && null!= ctx.getCustomData("IS_IN_REVISION_SYNC")) { // revision root during revision sync
                        					continue;
                        				}
                        				else if(targetOfFromOnSource.getDerivedFrom() == null && null!= ctx.getCustomData("IS_IN_CLONE_SYNC"))
                        					continue;

                        				analyzerResult=addAnalyzerResultToMap(ctx,conn,analyzerResult,"DEL_REL");
                        			}
                        		}
                    		}else {
                    			/*
                    			 * Target relationships above the source multiplicity of each non phantom parent are deleted.
                    			 * */
                    			 for(INavBusCollabObject nonphantom:connection.getNonPhantomParentMultiplierInfo().keySet()){
                    				 // Candidates start as all target relationships; those whose
                    				 // parent does not map to this non phantom parent are removed
                    				 // in the next loop.
                    				 Set<INavBusCollabConnection> targetRelSect=connection.getTargetRels();
                    				 Set<INavBusCollabConnection> deletionCandidate=new HashSet<INavBusCollabConnection>();
                    				 deletionCandidate.addAll(targetRelSect);
                    				 
                    				 for(INavBusCollabConnection conn : targetRelSect) {
                    					 INavBusCollabObject fromOnTargetSide=(INavBusCollabObject) conn.getFrom();
                    					 if(null == fromOnTargetSide.getTargetNodes() || !fromOnTargetSide.getTargetNodes().contains(nonphantom)) {
                    						 deletionCandidate.remove(conn);
                    					 }
                    				 }
                    				 // For example, 3 candidates against a multiplicity of 1 gives
                    				 // a delta of 2, so two candidates are recorded for deletion.
                    				 if(deletionCandidate.size()>connection.getNonPhantomParentMultiplierInfo().get(nonphantom)) {
                    					 int deltaCollectionSize = deletionCandidate.size()-connection.getNonPhantomParentMultiplierInfo().get(nonphantom);
                    					 for(int i=0;i<deltaCollectionSize;i++) {
                    						 // Which candidates are taken follows HashSet
                    						 // iteration order, so the choice among equal
                    						 // candidates is not fixed.
                    						 INavBusCollabConnection deletedSourceConn = deletionCandidate.iterator().next();
                    						 deletionCandidate.remove(deletedSourceConn);
                    						 analyzerResult=addAnalyzerResultToMap(ctx,deletedSourceConn,analyzerResult,"DEL_REL");
                    						 // The deleted connection is also removed from the set
                    						 // taken from getTargetRels for this parent.
                    						 targetRelSect.remove(deletedSourceConn);
                    					 }
                    				 }
                    			 }
                    		}
                    	}
                    }
                }   
        	}
        	else {
        		/* 
        		 * No target relationship: deletion depends on the application type and on the target nodes of the child.
        		 * */
        		if (toTarget.getTargetNodes()==null) {
             	   // With no target nodes on the child, deletion happens only for a WEB source
             	   // whose connection and child are both visible and whose source parent is design
             	   // controlled.
             	   if (application!=null &&  "WEB".equals(application))
             	   {
             		   if(connection.isVisibleToOtherSide() && toTarget.isVisibleToOtherSide()){
                  			if(fromTarget.isDesignedControlled())
                  				analyzerResult=addAnalyzerResultToMap(ctx,connection,analyzerResult,"DEL_REL");
         					}
             	   }
        		}
        		else if (connection.isVisibleToOtherSide())
               	  {	
               		 // && binds tighter than ||, so this reads as (WEB and either end design
               		 // controlled) or (VPLM and the connection not design controlled).
               		 if ( (application!=null &&  "WEB".equals(application) ) && (connection.isDesignedControlled() || fromTarget.isDesignedControlled()) ||
               			  (application!=null &&  "VPLM".equals(application) ) && !(connection.isDesignedControlled()) ) {   			
               			 
               			 analyzerResult=addAnalyzerResultToMap(ctx,connection,analyzerResult,"DEL_REL");
               		 }
        		 }
        	 }
        }
        // The same map the caller passed in, now holding any DEL_REL entries added above.
        return analyzerResult;
	}
	
	/**
     * Lists the connections found by expanding level by level under the first target node of each tree root.
     * An object with the same design control state as the root is expanded further,
     * otherwise the expansion goes on under its first target node, if any.
     */
    private Set<INavBusCollabConnection> getDependantSideConnectionsToAnalyze(Context ctx, INavBusCollabTree collabTree) throws VPLMIntegException {
    	// Collects connections across all roots; the set keeps each one once even when several
    	// roots reach it.
    	Set<INavBusCollabConnection> lConnectionsToProcess=new HashSet<>();
    	
    	for(INavBusCollabObject iRoot : collabTree.getTreeRoots())
    	{
    		// Roots with no counterpart on the other side give nothing to explore.
    		if(null==iRoot.getTargetNodes() || iRoot.getTargetNodes().isEmpty())
    			continue;
    		
    		try {
    			/* Explore under the Target Node of iRoot.*/
    			List<INavBusCollabObject> iListToProcess=new ArrayList<>();
    			// Only the first target node is explored, even when a root has several.
    			iListToProcess.add(iRoot.getTargetNodes().get(0));
    			// Objects reached are compared with this flag to decide whether expansion stays on
    			// the same side.
    			boolean requiredDesignControlState=iRoot.isDesignedControlled();
    			
    			while(!iListToProcess.isEmpty()) 
    			{
    				// Holds the next level; when a level adds nothing the while loop ends.
    				List<INavBusCollabObject> iProcessed=new ArrayList<>();
	                for (INavBusCollabObject navObj : iListToProcess) 
	                {
	                	// Expands one level from the current node with the sync parameters, giving
	                	// each child object with the connections that reach it.
	                	Map<VPLMBusObject, Set<VPLMBusConnection>> expandToApply = MDCollabRelationshipSyncAdapter.getOneLevelExpansion(ctx,MDCollabParamObject.getInstance(ctx,"VPLMInteg-SynchParameters","vplm"),new com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject(ctx, navObj), true, true, null, null, null);
	                	for (VPLMBusObject v : expandToApply.keySet()) {
                            // We need the relation ID, not only the related object
                            for (VPLMBusConnection rel : expandToApply.get(v)) {
                                // Each connection is looked up again by basic type and physical
                                // id, so the returned set holds collaboration connections rather
                                // than the expansion's own objects.
                                INavBusCollabConnection icollabConn = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(ctx, rel.getBasicTypeName(), rel.getIdPhysical());
                                lConnectionsToProcess.add(icollabConn);
                            }

                            INavBusCollabObject iTarget = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(ctx, v.getBasicTypeName(), v.getIdPhysical());

	                		/* If the Object present on the other side has the same Design/Manuf characteristic as iRoot
	                		 * it is expanded further.
	                		 */
	                		if(iTarget.isDesignedControlled()==requiredDesignControlState) {
	                			// A child with the same design control state as the root is
	                			// expanded itself at the next level.
	                			iProcessed.add(iTarget);
	                			continue;
	                		}
	                		
	                		/* Objects without target nodes are not expanded.
	                		 * */
	                		if(null==iTarget.getTargetNodes() || iTarget.getTargetNodes().isEmpty())
	                			continue;
	                		
	                		/* Otherwise the expansion goes on under the target node of iTarget.
                    		 * */
	                		iProcessed.add(iTarget.getTargetNodes().get(0));
	                	}
	                    
	                }
	                // Moves down one level; the loop depends on the expansion running out of new
	                // objects.
	                iListToProcess=iProcessed;
    			}
    		}catch (CommonWebException e) {
    			// Expansion failures are rethrown as VPLMIntegException, which stops the whole
    			// collection.
    			throw new VPLMIntegException(e);
    		}
    	}
    	
    	return lConnectionsToProcess;
    }

}
