package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegRelationshipSyncAdapterItf;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegNavRelSyncItf;
import com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerFactory;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Implementation of {@link VPLMIntegRelationshipSyncAdapterItf} extending {@link VPLMIntegRelationshipSyncAdapter}
 */
public class VPLMIntegRelationshipSyncAdapterVPLM extends VPLMIntegRelationshipSyncAdapter implements VPLMIntegRelationshipSyncAdapterItf
{
	/**
	 * If true, the EBOM is synchronized in resolved mode
	 */
	protected boolean isResolvedEBOM = false;
	
	public VPLMIntegRelationshipSyncAdapterVPLM(boolean anEBOMMixteSynchronizeValue)
	{
		// The constructor argument sets whether the EBOM is synchronized in resolved mode.
		isResolvedEBOM = anEBOMMixteSynchronizeValue;
	}
	
	@Override
	public Map synchronize(Context context, PLMCoreModelerSession plmSession, PLMxIntegUtilityModeler utilityModeler,
			SyncReporter reporter, BusinessObject sourceBo,
			BusinessObject targetBo, PLMxReferenceEntity modelerRefEntity, Map<BusinessObject, String> mapObjectIds, Map otherValues)
			throws MatrixException {
		return null;
	}

	@Override
	public void deleteInstances(Context context, PLMCoreModelerSession plmSession, PLMxIntegUtilityModeler utilityModeler,
			SyncReporter reporter, BusinessObject parentBo,
			List<String> businessObjIds, Map reportMap) throws MatrixException {
        for (String objId : businessObjIds) {
            Relationship relToDelete = new Relationship(objId);
            relToDelete.open(context);
            	
            // Relationships for which isLocalObjectInENG returns true are kept and not counted as
            // deleted.
            if(!isLocalObjectInENG(context,parentBo,relToDelete)){
            	// The report reads the "to" object while the relationship still exists, before it
            	// is removed.
            	SyncReporter.addMessageToReport(context, reportMap, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", SyncReporter.getBOTNRString(relToDelete.getTo()));
            	
            	relToDelete.remove(context);
            	reporter.incrNumDeleted();
            }
        }
	}

	@Override
    public Map synchronize(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject paramObj, SyncReporter reporter,
    		PLMxIntegUtilityModeler utilityModeler, BusinessObject parentPBO, BusinessObject childPBO,
            List<Relationship> parentChildRels, List<Map.Entry<Integer, List<Relationship>>> childRelsInstances, BusinessObject parentTBO, BusinessObject childTBO, 
    		PLMxReferenceEntity parentRefEntity, PLMxReferenceEntity childRefEntity, Map<String, List<String>> mapParent_ENORels, int nOccurence, 
    		Map<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>> allENGOccRelInstMap, Map otherValues) throws MatrixException {
       VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.synchronize");
        // Always returned empty, so callers get a non-null map.
        Hashtable returnValues = new Hashtable();
        
        List<String> vErelInstList = null;
        // Existing ENO relationships are looked up by the child TBO id, and only when both TBOs
        // are present. Otherwise the publish path is taken.
        if ((childTBO != null) && (parentTBO != null)) {
        	vErelInstList = mapParent_ENORels.get(childTBO.getObjectId());
        }
        
        // If the child already has ENO relationships they are reconciled. If not, every instance
        // is published fresh.
        if (null != vErelInstList && !vErelInstList.isEmpty()) {
        	 synchronize(context, plmSession, paramObj, reporter, parentPBO, childPBO, parentChildRels, childRelsInstances, parentTBO, childTBO, vErelInstList, otherValues);
        }
        else {
        	publish(context, plmSession, paramObj, reporter, parentPBO, childPBO, parentChildRels, childRelsInstances, parentTBO, childTBO, otherValues);
        }
        
        VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.synchronize");
        return returnValues;
	}

    /**
     * Method receiving the notification to publish the navigation relationships and instances connections which
	 * are inside the list of Navigation relationships passed
     */
    private void publish(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject paramObj, SyncReporter reporter, BusinessObject parentPBO,
            BusinessObject childPBO, List<Relationship> parentChildRels, List<Map.Entry<Integer, List<Relationship>>> childRelsInstances, BusinessObject parentTBO, BusinessObject childTBO,  Map otherValues) throws MatrixException {  
    	String webNavRelName = null;
    	 
		//Get root instance of master instance
		if (null != parentChildRels && !parentChildRels.isEmpty()) {
			// The root instance is always published with occurrence count 1.
			int occurCount = 1;
			webNavRelName = parentChildRels.get(0).getTypeName();
	    	publish(context, plmSession, paramObj, reporter, parentPBO, childPBO, parentChildRels, occurCount, parentTBO, childTBO, webNavRelName, otherValues);
	    }
		
		if (null != childRelsInstances && !childRelsInstances.isEmpty()) {
			for (Map.Entry<Integer, List<Relationship>> entry : childRelsInstances) {
				int occurCount = entry.getKey();
				List<Relationship> childInstRels = entry.getValue();
				// The first relationship's type picks the synchronizer for every later entry. It
				// is read from the child instances only when there are no root relationships.
				if(webNavRelName == null) {
					webNavRelName = childInstRels.get(0).getTypeName();
				}
				publish(context, plmSession, paramObj, reporter, parentPBO, childPBO, childInstRels, occurCount, parentTBO, childTBO, webNavRelName, otherValues);
			}
		}
	}
    
    /**
     * Method receiving the notification to publish the navigation relationships and instances connections which
	 * are inside the list of Navigation relationships passed
     */
    private void publish(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject paramObj, SyncReporter reporter, BusinessObject parentPBO, BusinessObject childPBO,
    		List<Relationship> childInstRels, int aOccCount, BusinessObject parentTBO, BusinessObject childTBO, String webNavRelName, Map otherValues) throws MatrixException {
    	    	
    	VPLMIntegNavRelSynchronizerFactory navRelSyncFactory = new VPLMIntegNavRelSynchronizerFactory();
    	// The resolved-EBOM flag is passed on so the chosen synchronizer matches this adapter's
    	// mode.
    	navRelSyncFactory.setResolvedEBOM(isResolvedEBOM);
    	
    	// false selects the single-instance synchronizer for publishing.
    	navRelSyncFactory.getNavRelSynchronizer(context, paramObj, webNavRelName, parentPBO, false).publish(
    			context, plmSession, paramObj, reporter, 
    			parentPBO, childPBO, childInstRels, aOccCount, parentTBO, childTBO, otherValues);
	}
    
    /**
     * Method receiving the notification to synchronize the Navigation instances connection which
	 * are inside the list of Navigation relationships passed
     */
    private void synchronize(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject paramObj,  SyncReporter reporter, BusinessObject parentPBO,
            BusinessObject childPBO, List<Relationship> parentChildRels, List<Map.Entry<Integer, List<Relationship>>> childRelsInstances, BusinessObject parentTBO, BusinessObject childTBO, 
    		List<String> vErelInstList, Map otherValues) throws MatrixException {
       	
    	//HashMap to keep the Group Relationship and respective Occurence count
    	Map<List<Relationship>, Integer> mapRelIds_occCountList = new HashMap<List<Relationship>, Integer>();
    	//HashMap to keep the group relationship and the navigation relationships connected under it which are not visible in the BOM
    	HashMap<Relationship, List<Relationship>> connectedNavRels = new HashMap<Relationship, List<Relationship>>();
		
		String webNavRelName = null;
		String alreadyInst_RelName = null;
		
		//Get root instance of master instance
		if (null != parentChildRels && !parentChildRels.isEmpty()) {
			int occurCount = 1;			
			webNavRelName = parentChildRels.get(0).getTypeName();
			// If there is no mapping relation for this type, analyzeNavigationRelationships
			// records nothing and only the leftover root relationships are handled.
			alreadyInst_RelName = paramObj.getRelMappingRelation(context, webNavRelName,false);
			analyzeNavigationRelationships(context, plmSession, paramObj, alreadyInst_RelName, reporter, parentPBO, childPBO, parentChildRels, occurCount, mapRelIds_occCountList, connectedNavRels, 
					parentTBO, vErelInstList, otherValues);
	    }
		
		if (null != childRelsInstances && !childRelsInstances.isEmpty()) {
			  for (Map.Entry<Integer, List<Relationship>> entry : childRelsInstances) {
	                int occurCount =entry.getKey();	                
	                List<Relationship> childInstRels = entry.getValue();
	                if(webNavRelName == null) {
	                	webNavRelName = childInstRels.get(0).getTypeName();
	                	alreadyInst_RelName = paramObj.getRelMappingRelation(context, webNavRelName,false);
	                }
	                analyzeNavigationRelationships(context, plmSession, paramObj, alreadyInst_RelName, reporter, parentPBO, childPBO, childInstRels, occurCount, mapRelIds_occCountList, connectedNavRels, 
	    					parentTBO, vErelInstList, otherValues);
	           }
		}
		
		// List to hold all webNavRels to remove in the end
		List<Relationship> rootWebNavRelsToDelete = processWebNavRelInstsToDisconnect(context, alreadyInst_RelName, connectedNavRels,otherValues); 
		
		// vErelInstList has been shrunk by analyzeNavigationRelationships, so only ids with no
		// matched connection remain here.
		if (!vErelInstList.isEmpty())
		{
			//Remaining root relationships visible to VPM are removed as well
			for (String vERelId : vErelInstList) 
			{
				Relationship rootInstRel = new Relationship(vERelId);
				rootInstRel.open(context);
				// Only leftover root relationships visible to VPM are removed.
				if(MatrixUtil.isMatrixNavigationRelVPMVisible(context, rootInstRel)){
					rootWebNavRelsToDelete.add(rootInstRel);
				}
			}
		}
					
		//Synchronize the connected navigation instances one by one for group by relationships
		if (!mapRelIds_occCountList.isEmpty() && !rootWebNavRelsToDelete.isEmpty()) {
			// Must run before the removal below: it takes root relationships off the front of
			// rootWebNavRelsToDelete and instance relationships out of the lists in
			// mapRelIds_occCountList, so a root relationship reused as a group is not deleted and
			// a paired instance is not published again.
			synchronizeInstancesForRemap(context, plmSession, paramObj, reporter, parentPBO, childPBO, mapRelIds_occCountList, rootWebNavRelsToDelete, otherValues);
		}
		
		//Delete the navigation relationships as which are part of removal
		if (!rootWebNavRelsToDelete.isEmpty()) {
			removeRelationships(context, reporter, rootWebNavRelsToDelete, otherValues);
		}
		
		// Publish the Navigation instances which are newly inserted
		Iterator it = mapRelIds_occCountList.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry<List<Relationship>, Integer> entry = (Map.Entry<List<Relationship>, Integer>)it.next();
		    List<Relationship> rels = entry.getKey();
		    // Lists emptied by the remap step have nothing left to publish.
		    if (!rels.isEmpty()) {
		    	publishInstanceRels(context, plmSession, paramObj, reporter, parentPBO, childPBO, parentTBO, childTBO, rels, entry.getValue(), otherValues);
		    }
		}	
	}
    
    /**
     * Method receiving the notification to identify the list of connected navigation relationships for relationship connected based on occurrence count
     */
	private void analyzeNavigationRelationships(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject paramObj,
			String alreadyInst_RelName, SyncReporter reporter, BusinessObject parentPBO, BusinessObject childPBO, List<Relationship> childInstRels, int aOccCount,
			Map<List<Relationship>, Integer> mapRelIds_occCountList, Map<Relationship, List<Relationship>> connectedNavRels, BusinessObject parentTBO, List<String> vErelInstList, 
			Map otherValues) throws MatrixException {
		//List to keep the Group Relationship whose count needs to be synchronized for distinct occurrence count
		List<Relationship> diffOccCountRels = new ArrayList<Relationship>();	
        // Map to keep the group relationship and connected MatrixNavigationRelationship information
        Map<Relationship, List<Relationship>> connectedInstanceRels = new HashMap<Relationship, List<Relationship>>();
        // Declared outside the loop, so once a parent connection is found it stays set for the
        // many-to-one check below.
        Relationship alreadyInstRel = null;
		
		// Map to temporarily store the navigation relationship which has already been processed
		Map<String, Relationship> relBObjMap = new HashMap<String, Relationship>();
		if (null != alreadyInst_RelName && !alreadyInst_RelName.isEmpty()) {
			for (Relationship web_rel_To : childInstRels) 
			{
				boolean foundParent = false;
				List<String> conn_Instances_list = VPLMxIntegrationUtilities.getRelatedRelIds(context, alreadyInst_RelName, web_rel_To.toString(), "to");
				if (!conn_Instances_list.isEmpty()) {					
					for (String relId : conn_Instances_list) {
						Relationship candidateRel = relBObjMap.get(relId);
						if(null == candidateRel){
							candidateRel = new Relationship (relId);
							candidateRel.open(context);		
						}
						
						// Keep the connection coming from the parent
						if(candidateRel.getFrom().getObjectId().equals(parentTBO.getObjectId())){
							alreadyInstRel = candidateRel;
							foundParent = true;
							relBObjMap.put(relId,alreadyInstRel);
							break;
						}						
					}
					
					if(foundParent){
						//Check if the navigation relationship is visible in the BOM
						boolean isVPMVisible = VPMUtil.isVPLMNavigationRelVisibleInBOM(context, web_rel_To);
						// Relationships not visible in the BOM are collected to be disconnected
						// later. Visible ones are synchronized against their group.
						if(!isVPMVisible){
							List<Relationship> navInstances = connectedNavRels.get(alreadyInstRel);
	                		if (null == navInstances) {
	                			navInstances = new ArrayList<Relationship>();
	                			connectedNavRels.put(alreadyInstRel, navInstances);
							}
	                		navInstances.add(web_rel_To);
						}
						else{
							List<Relationship> connectedInstRels = connectedInstanceRels.get(alreadyInstRel);
			        		if (null == connectedInstRels) {
			        			connectedInstRels = new ArrayList<Relationship>();
			        			connectedInstanceRels.put(alreadyInstRel, connectedInstRels);
							}
					        	
			        		connectedInstRels.add(web_rel_To);
						}
						
						// Remove the entries against which connections have already been stored
						vErelInstList.removeAll(conn_Instances_list);
					}
					else{
						diffOccCountRels.add(web_rel_To);
					}
				}
				else if (conn_Instances_list.isEmpty()) { 
					diffOccCountRels.add(web_rel_To);
				}
			}
		
			
			//Identify the List of navigation relationships with same Occurrence
			if (!diffOccCountRels.isEmpty()) {
				// The type of the first unmatched relationship decides. Only when a parent group
				// is known are the unmatched relationships folded into it. Otherwise the list is
				// kept with its occurrence count for remapping or publishing.
				if (isManyToOneSync(context, paramObj, parentPBO, diffOccCountRels.get(0)) && null != alreadyInstRel)
				{
					List<Relationship> navInstances = connectedInstanceRels.get(alreadyInstRel);
            		if (null == navInstances) {
            			navInstances = new ArrayList<Relationship>();
            			connectedInstanceRels.put(alreadyInstRel, navInstances);
					}
            		navInstances.addAll(diffOccCountRels);
				}
				else{
					// The list object itself is the key, and later steps change its contents.
					mapRelIds_occCountList.put(diffOccCountRels, aOccCount);
				}
			}	
			
			// Synchronize the navigation relationships where the remaped connection information are available
			if (!connectedInstanceRels.isEmpty()) {
				synchronizeConnectedInstances(context, plmSession, paramObj, reporter, parentPBO, childPBO, connectedInstanceRels, aOccCount, otherValues);
			}	
		}	
	}
		
	/*
     * Maps the new instance relationships onto the root relationships being removed and synchronizes them
     */
    private void synchronizeInstancesForRemap(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject paramObj, SyncReporter reporter, BusinessObject parentPBO, BusinessObject childPBO,
    		Map<List<Relationship>, Integer> mapRelIds_occCountList, List<Relationship> rootWebNavRelsToDelete, Map otherValues) throws MatrixException {    	
    	Map<Relationship, List<Relationship>> mapRelIds_OccCountList = new HashMap<Relationship, List<Relationship>>();
    	int iCount=0;
    	boolean isManyToOne = false;
    	
    	Iterator it = mapRelIds_occCountList.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry<List<Relationship>, Integer> entry = (Map.Entry<List<Relationship>, Integer>)it.next();
		    List<Relationship> connectedInstRels = entry.getKey();
		    Integer occCount = entry.getValue();
   
		    // Many-to-one is decided once, from the first relationship of the first entry, and
		    // applies to every entry.
		    if(iCount == 0){
		    	isManyToOne = isManyToOneSync (context, paramObj, parentPBO, connectedInstRels.get(0));
		    	iCount = 1;
		    }

		    if(!isManyToOne){
		    	// One-to-one pairing in list order until either list runs out; both lists shrink.
		    	// With 3 instance relationships and 2 root relationships, the first two are paired
		    	// and the third stays in its list to be published later.
		    	while (true){ 
		    		if(connectedInstRels.isEmpty())
		    			break;
		    		
				    Relationship connectedInstRel = connectedInstRels.get(0);
				    List<Relationship> navInstances = new ArrayList<Relationship>();
					// Put the Instance relationship to consider as single as by default it is synchronized based on the Occurrence count
					navInstances.add(connectedInstRel);
					mapRelIds_OccCountList.put(rootWebNavRelsToDelete.get(0), navInstances);
					
					connectedInstRels.remove(0);
					rootWebNavRelsToDelete.remove(0);
					
					if(rootWebNavRelsToDelete.isEmpty()) {
			    		break;
					}	
		    	}
		    }
		    else {
		    	// Copied because the original list is cleared next. The map still holds that list,
		    	// which leaves it empty so it is skipped at publish time.
		    	List<Relationship> connectedInstRelsArr = new ArrayList<Relationship>();
		    	connectedInstRelsArr.addAll(connectedInstRels);
				mapRelIds_OccCountList.put(rootWebNavRelsToDelete.get(0), connectedInstRelsArr);
				rootWebNavRelsToDelete.remove(0);
				connectedInstRels.clear();
		    }
		    
			// Called once per entry with that entry's own occurrence count. The map is then
			// cleared so groups do not carry over.
			synchronizeConnectedInstances(context, plmSession, paramObj, reporter, parentPBO, childPBO, mapRelIds_OccCountList, occCount, otherValues);
			mapRelIds_OccCountList.clear();
			
			// When no root relationship is left, the remaining entries keep their instance
			// relationships and are published by the caller.
			if(rootWebNavRelsToDelete.isEmpty()) {
	    		break;
			}
		}
    }

	private boolean isManyToOneSync(Context context, VPLMIntegParamObject paramObj, BusinessObject parentPBO, Relationship connectedInstRel) throws MatrixException {
		boolean manyToOne = false;
	    
		// With a configuration context and an unresolved EBOM, the result is always false.
		boolean hasConfiguration = VPLMIntegSynchronizerObject.hasConfigurationContext(context,parentPBO);
		
		// Resolved EBOM, or no configuration context: check the relation mapping
	    if (this.isResolvedEBOM || !hasConfiguration) {
	    	String sSyncRelName = connectedInstRel.getTypeName();
	    	manyToOne = isManyToOneSync(context, paramObj, sSyncRelName);          	
		}	
		return manyToOne;
	}
	
	/*
     * Publishes the given navigation instance relationships
     */
	private void publishInstanceRels(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject paramObj, SyncReporter reporter, 
			BusinessObject parentPBO, BusinessObject childPBO, BusinessObject parentTBO, BusinessObject childTBO, List<Relationship> connectedNavRels, int aOccCount, Map otherValues) throws MatrixException{   		    	
    	String sSyncRelName = connectedNavRels.get(0).getTypeName();
    	VPLMIntegNavRelSynchronizerFactory navRelSyncFactory = new VPLMIntegNavRelSynchronizerFactory();
    	navRelSyncFactory.setResolvedEBOM(isResolvedEBOM);
    	navRelSyncFactory.getNavRelSynchronizer(context, paramObj, sSyncRelName, parentPBO, false).publish(
    			context, plmSession, paramObj, reporter, 
    			parentPBO, childPBO, connectedNavRels, aOccCount, parentTBO, childTBO, otherValues);
	}
	
	/**
	 * Method to identify the Navigation relationships to be deleted between Web navigation relationships and navigation instances relationship mapping  
	 * 
	 * @param context The context of the user
	 * @param alreadyInst_RelName The name of the relationship which maps the navigation relationship with navigation instances
	 * @param connectedNavRels Group relationships with the navigation instance relationships connected to them
	 * @return List of navigation relationships which are not in use	
	 * @throws MatrixException if operation fails
	 */
	private static List<Relationship> processWebNavRelInstsToDisconnect(Context context, String alreadyInst_RelName,
			Map<Relationship, List<Relationship>> connectedNavRels, Map otherValues) throws MatrixException {	
		/* List of navigation relationships to be removed whilst synchronization  */
    	List<Relationship> rootWebNavRelsToDelete = new ArrayList<Relationship>();
    	
		//Disconnect each navigation instance from its group relationship
		for (Map.Entry<Relationship, List<Relationship>> entry : connectedNavRels.entrySet()) {
			Relationship grpRel = entry.getKey();
			List<Relationship> navInstRels = entry.getValue();
			 for (Relationship navInstRel : navInstRels) {
				 disconnect(context, grpRel, navInstRel, alreadyInst_RelName, otherValues);
			 }
		}

		for (Map.Entry<Relationship, List<Relationship>> entry : connectedNavRels.entrySet()) {
			Relationship grpRel = entry.getKey();
			//Remove the instance for group of navigation relationship if already instance connections are not available
			List<String> conn_Instances_list = VPLMxIntegrationUtilities.getRelatedRelIds(context, alreadyInst_RelName, grpRel.toString(), "from");
			// A group relationship is returned for deletion only when nothing is still connected
			// to it on the "from" side through the mapping relationship.
			if(conn_Instances_list.isEmpty()) {
				rootWebNavRelsToDelete.add(grpRel);
			}
		}
		return rootWebNavRelsToDelete;
	}
    
    /**
     * Updates the quantity of each group relationship and synchronizes its navigation instance relationships
     */
    private void synchronizeConnectedInstances(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject paramObj,SyncReporter reporter, BusinessObject parentPBO, BusinessObject childPBO,
    		Map<Relationship, List<Relationship>> connectedNavRels, int occCount, Map otherValues) throws MatrixException {    	
    	int qtyValue = 0;
    	for (Map.Entry<Relationship, List<Relationship>> entry : connectedNavRels.entrySet()) {
			Relationship grpRel = entry.getKey();
			Attribute occCountAtt = grpRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);
			String occCountInt = occCountAtt.getValue();
			// The stored quantity is parsed as a double and truncated, so "3.0" gives 3. A
			// non-numeric value throws NumberFormatException.
			qtyValue = Double.valueOf(occCountInt).intValue();
			
			List<Relationship> navInstRels = entry.getValue();
			int iCount = navInstRels.size();
			
			// The expected quantity is the instance count times the occurrence count. For example,
			// 2 instance relationships with occCount 3 give 6.
			if((qtyValue == iCount *occCount)) {
				//Quantity on the group relationship already matches
			}
			else {				
				int newQty = iCount*occCount;
				occCountAtt.setValue(String.valueOf(newQty));
				AttributeList attrList = new AttributeList();
				attrList.addElement(occCountAtt);
				grpRel.setAttributeValues(context, attrList);
				BusinessObject childObj =  grpRel.getTo();
				SyncReporter.addMessageToReport(context, otherValues, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1QtyUpdate", SyncReporter.getBOTNRString(childObj),String.valueOf(newQty));
				grpRel.update(context);
			}
			
			boolean isManyInstRel = false;
			// More than one instance relationship in a group selects the many-instance
			// synchronizer.
			if(null != navInstRels && !navInstRels.isEmpty() && navInstRels.size() > 1) {
				isManyInstRel = true;
			}
			
			// The first instance relationship's type picks the synchronizer for the whole group.
			Relationship relInst = navInstRels.get(0);
			String webNavRelName = relInst.getTypeName();
			
			VPLMIntegNavRelSynchronizerFactory navRelSyncFactory = new VPLMIntegNavRelSynchronizerFactory();
			navRelSyncFactory.setResolvedEBOM(isResolvedEBOM);
			VPLMIntegNavRelSyncItf navRelSyncItf = navRelSyncFactory.getNavRelSynchronizer(context, paramObj, webNavRelName, parentPBO, isManyInstRel);
			
			// A single-entry map keeps each synchronizer call limited to one group.
			Map<Relationship, List<Relationship>> intObj = new HashMap<Relationship, List<Relationship>>();
			intObj.put(grpRel, navInstRels);
			
			navRelSyncItf.synchronize(context, plmSession, paramObj, reporter, intObj, childPBO, otherValues);
		}        	
    }
}
