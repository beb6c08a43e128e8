package com.lanvebex.vplmintegration.synchro.navigation;

import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.MDCollabIntegrationUtilities;
import com.calnera.vplmintegration.util.MDCollabMatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegChangeUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.factory.ECCSyncAbstractionFactory;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Synchronizes any structure navigation based on a relationship (passed as parameter)
 */

class VPLMIntegStructureNavigatorAdapterNavRel extends VPLMIntegStructureNavigatorAdapter {

	/**
	 * The second argument becomes the navigation relation name held by the superclass.
	 */
	VPLMIntegStructureNavigatorAdapterNavRel(VPLMBusObject rootBusObject, String navigationRelName) {
		super(rootBusObject, navigationRelName);		
	}
	
	@Override
	public Hashtable synchronizeStructure(VPLMIntegCollaborationSession collabSession, Map inputArguments) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(collabSession.getContext(), "VPLMIntegStructureNavigatorAdapter.synchronizeStructure");

		m_inputArgs = inputArguments;

		if (m_inputArgs!=null){

			String syncDepth = (String) m_inputArgs.get("SYNC_DEPTH");

			// A missing SYNC_DEPTH means -1, which navigates all levels. A value that is not a
			// number makes Integer.parseInt throw NumberFormatException.
			m_syncDepth = Integer.parseInt((syncDepth!=null)? syncDepth:"-1");
			// Control is transferred only for "give", in any letter case. A missing value means no
			// transfer.
			m_toTransferControl = "give".equalsIgnoreCase((String)this.m_inputArgs.get("SYNC_AND_TRANSFER"));

			String engCatalogPublishFlag = (String)m_inputArgs.get("PUBLISH_CATALOG");
			if (engCatalogPublishFlag != null)
			{
				// When PUBLISH_CATALOG is absent, the current flag value is left as it is.
				bEnableEngineeringCatalogPublish = engCatalogPublishFlag.equalsIgnoreCase("true");
			}				

			// change controlled synchronization information
			HashMap  mapCOInfo = (HashMap)m_inputArgs.get("ON_CHANGE_CONTROL");
			// This fills m_SyncOnCCinfos, so it must run before the check below hands that map to
			// the session.
			buildCCInfos(collabSession.getContext(),mapCOInfo);
		}

		m_collabSession = collabSession;

		// Only a non-empty map is set on the session. Otherwise the session keeps whatever
		// change-control info it already had.
		if (m_SyncOnCCinfos !=null && !m_SyncOnCCinfos.isEmpty())
		{
			m_collabSession.setM_syncOnCCinfos(m_SyncOnCCinfos);
		}

		Map  rootPartSyncInfos = new HashMap();
		boolean bSyncRevision = true;

		// Previous revisions are skipped only for a configured Part root, and only when either
		// environment option is on.
		if ((VPLMIntegrationEnvVariable.isEnvirPUEECOSync(collabSession.getContext()) || VPLMIntegrationEnvVariable.isSyncOfConfPartPreviousRevisionsDisabled(collabSession.getContext())) && rootBusObj.matchWithTypes(DomainConstants.TYPE_PART) && ECCSyncAbstractionFactory.getECCSyncAbstraction().isConfigured(collabSession.getContext(), rootBusObj)) {
			bSyncRevision = false;
		} 

		if (bSyncRevision) {
			// Synchronize previous revisions of the root object
			HashMap argsToPassToAdapter = new HashMap(0);
			synchronizePreviousRevisions(collabSession, rootBusObj, null, argsToPassToAdapter);	
		}
		
		// The root is synchronized after its previous revisions. The returned map holds the
		// starting parts, each with a latest-revision flag. rootPartSyncInfos is filled as an
		// output.
		Map startingPartInfos = syncObject(collabSession,rootBusObj,null, null,null,null,rootPartSyncInfos);

		Boolean isRootPartPhantom = (Boolean)rootPartSyncInfos.get("PHANTOM_OBJECT");
		VPLMBusObject emxObj = (VPLMBusObject)rootPartSyncInfos.get("MAPPED_BUSINESS_OBJECT");
		
		Boolean bChangeControl = (Boolean)rootPartSyncInfos.get("CHANGE_CONTROLLED_OBJECT");
		
		boolean bMustTraverse = true;
		// A change-controlled root is counted as processed, but nothing below it is navigated or
		// synchronized.
		if (bChangeControl != null && bChangeControl)
    	{
			collabSession.getResultHash().put("ROOT_PART_CHANGE_CONTROLLED", "TRUE");				

			collabSession.getReporter().setVarValue("ROOT_PART_CHANGE_CONTROLLED", "TRUE");			
			collabSession.getReporter().incrNumProcessed();
			bMustTraverse = false;
    	}

		if (bMustTraverse)
		{
			// A phantom root is never navigated. A report message is added only when it also has
			// no mapped object.
			if(isRootPartPhantom != null && isRootPartPhantom) {
				//If root part is phantom and has no mapped object
				//than add notification message in Reporter
				if(emxObj==null){
					VPLMIntegStructureNavigatorAdapter.addPhantomRootPartMsgToReporter(collabSession, startingPartInfos);
				}
			} else {
				// Navigation relations are synchronized after each starting part, not once at the
				// end.
				Iterator<Map.Entry<VPLMBusObject, Boolean>> startingPartInfoEntry=startingPartInfos.entrySet().iterator();


				while (startingPartInfoEntry.hasNext()){
					Map.Entry<VPLMBusObject, Boolean> pair =startingPartInfoEntry.next();
					VPLMBusObject emxStartingPartObj = pair.getKey();
					Boolean isLatestRevision = pair.getValue();
					// Build structure beneath the starting part
					navigateStructureAndSynchronize(collabSession, emxStartingPartObj, isLatestRevision, m_syncDepth);
					// Handle creation, modification and de linking of navigation relations
					synchronizeNavigationRelations(collabSession,false);
					// A null flag counts as the latest revision. Only an explicit false triggers
					// the model-info synchronization.
					if (isLatestRevision!=null && !isLatestRevision)
					{
						if (MDCollabSynchronizerObject.isPartConfigured(collabSession.getContext(), emxStartingPartObj))
						{
							//For previous starting part, sync model info
							synchronzeModelInfoForRootPart(collabSession, emxStartingPartObj);		
						}	
					}
				}
			}

			// Leaves collected for all starting parts are synchronized once, after all navigation
			// is done.
			if (!m_leafChildrenMap.isEmpty())
				synchronizeStructureBelowLeafChildren(collabSession, m_leafChildrenMap, false);

			//if m_toTransferControl than add structure objects to resultHash
			if (m_toTransferControl)
				addObjsToTransferControlToResultHash(collabSession);
			
			if(isNonV6DesignExists) {
				collabSession.getReporter().addMessageToReport(collabSession.getContext(), collabSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Notify.Success.NonV6Design", new Object[]{});
			}
		}

		VPLMIntegTraceUtil.trace(collabSession.getContext(), "VPLMIntegStructureNavigatorAdapter.synchronizeStructure");
		// This always returns null.
		return null;
	}	
	
	/**
	 * Synchronizes the structure below the given object level by level along its
	 * navigation relation, down to the given depth (-1 for all levels).
	 * @param collabSession Handle to the current session
	 * @param emxPartObj business object to start from
	 * @param visibleInStructure flag passed on to the synchronization of the children
	 * @param syncDepth number of levels to synchronize, -1 for all levels
	 * @throws VPLMIntegException 
	 */
			
	@Override
	protected void navigateStructureAndSynchronize(VPLMIntegCollaborationSession collabSession, VPLMBusObject emxPartObj, Boolean visibleInStructure, int syncDepth) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> VPLMIntegStructureNavigatorAdapterNavRel.navigateStructureAndSynchronize");	

		// A depth of 0, or a session without a parameter object, synchronizes nothing. The exit
		// trace is written only inside this branch.
		if (syncDepth != 0 && collabSession.getParamObject() != null) {			
			// Fetch from the registry the relationship pattern that this business object
			// shall be a part of
			String strAllowedRelPattern = null;
			try {
				strAllowedRelPattern = collabSession.getParamObject().getNavigationRelation(collabSession.getContext(), emxPartObj.getBasicTypeName());
			} catch (MatrixException e) {
				throw new VPLMIntegException(e);
			}
			// Types with no navigation relation in the registry are not expanded at all.
			if (null != strAllowedRelPattern) {
				// Fetch the child objects of the current business object that are to be
				// synchronized (parameter list)
				Map emxPartMap = null;				
				String strChildTypeFilter = MDCollabIntegrationUtilities.getChildrenTypeFilter(emxPartObj);				
				String strCxnBasedWhereClause = VPLMxIntegrationUtilities.getstructureTypebasedcnxWhereclause(collabSession.getContext(), collabSession.getParamObject(), emxPartObj);
				
				Map emxPartChildMap = emxPartObj.getOutgoingRelatedObjects(strAllowedRelPattern, strCxnBasedWhereClause, strChildTypeFilter, null);				
				
				if (false == emxPartChildMap.isEmpty()) {	
					emxPartMap = synchronizeAllChildren(collabSession, emxPartObj, visibleInStructure, emxPartChildMap);
				} 
				else {					
					// A non-phantom object without children is kept as a leaf, for
					// synchronizeStructureBelowLeafChildren.
					if(!isPhantomObject(emxPartObj)){		
						addToLeafChildrenMap(emxPartObj);
					}
				}
				// The first level was synchronized above. Each pass of the loop below synchronizes
				// the children of the previous level's map.
				Map emxPartPrevMap = emxPartMap;
				boolean isInfiniteLevels = false;
				if (-1 == syncDepth) {
					isInfiniteLevels = true;
				}

				int level = 1;
				while (null != emxPartPrevMap && !emxPartPrevMap.isEmpty()) {
					
					// With this option on, once the depth is reached only phantom objects go on to
					// the next level. For example, with syncDepth 2 the first pass runs at level
					// 1, and the second pass, at level 2, keeps only phantoms.
					if (!isInfiniteLevels && level>=syncDepth && VPLMIntegrationEnvVariable.isSyncBelowPhantomAtDepthLevelReachedActivated(collabSession.getContext())){						
						Map<VPLMBusObject, Boolean >mapPhantom = new HashMap<VPLMBusObject, Boolean >();
						Iterator<Map.Entry<VPLMBusObject, Boolean>> emxPartPrevMapIter = emxPartPrevMap.entrySet().iterator();
						while(emxPartPrevMapIter.hasNext()) {
							Map.Entry<VPLMBusObject, Boolean> emxPartPrevMapEntry = emxPartPrevMapIter.next();
							VPLMBusObject tempObj = emxPartPrevMapEntry.getKey();
							if(MDCollabSynchronizerObject.isPhantomInVPLM(tempObj)) {							
								mapPhantom.put(emxPartPrevMapEntry.getKey(), emxPartPrevMapEntry.getValue()); 							
							}
						}
						emxPartPrevMap = mapPhantom;
					} else if (!isInfiniteLevels && level>=syncDepth) {
						// Without the option, nothing goes on below the depth reached.
						break;
					}
					
					// The level is raised before its children are synchronized, so the leaf test
					// below compares the level being synchronized.
					level++;
					Map childMap;
					Map nextLevelMap = new HashMap();
					Iterator<Map.Entry<VPLMBusObject, Boolean>> emxPartPrevMapIter = emxPartPrevMap.entrySet().iterator();
					while(emxPartPrevMapIter.hasNext()) {
						Map.Entry<VPLMBusObject, Boolean> ent = emxPartPrevMapIter.next();
						VPLMBusObject tempObj = ent.getKey();
						VPLMBusObject tempDec = MDCollabMatrixUtil.getConnectedDECObject(collabSession.getContext(), tempObj);
						// CAD models and objects with a connected DEC are not expanded. They only
						// trigger the NonV6Design message at the end.
						if (tempObj.matchWithTypes(DomainConstants.TYPE_CAD_MODEL) || null !=tempDec) {
							isNonV6DesignExists = true;
						}
						else {
							Boolean isAltTempObject = ent.getValue();
							// Fetch from the registry the relationship pattern that this business object
							// shall be a part of
							try {
								strAllowedRelPattern = collabSession.getParamObject().getNavigationRelation(collabSession.getContext(), tempObj.getBasicTypeName());
							} catch (MatrixException e) {
								throw new VPLMIntegException(e);
							}
							// Fetch the child objects of the current business object that are to be
							// synchronized (parameter list)
							strChildTypeFilter = MDCollabIntegrationUtilities.getChildrenTypeFilter(tempObj);
							strCxnBasedWhereClause = VPLMxIntegrationUtilities.getstructureTypebasedcnxWhereclause(collabSession.getContext(), collabSession.getParamObject(), tempObj);							
							Map emxPartNextLevelChildMap = tempObj.getOutgoingRelatedObjects(strAllowedRelPattern, strCxnBasedWhereClause, strChildTypeFilter, null);

							if (false == emxPartNextLevelChildMap.isEmpty()) {
								childMap = synchronizeAllChildren(collabSession, tempObj, isAltTempObject, emxPartNextLevelChildMap);
								nextLevelMap.putAll(childMap);
							} else {
								// Leaves are recorded only above the depth limit. For example,
								// with syncDepth 3 a childless object found at level 2 is
								// recorded, but one found at level 3 is not.
								if (isInfiniteLevels || (!isInfiniteLevels && level<syncDepth)){									
									if(!isPhantomObject(tempObj)) {										
										addToLeafChildrenMap(tempObj);
									}
								}
							}
						}
					} // end while

					// nextLevelMap is never null. The loop ends when a level yields no
					// synchronized children.
					emxPartPrevMap = (null == nextLevelMap?null:nextLevelMap);
				} // end while - loop to navigate till leaf nodes in the hierarchy
			}
			VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< VPLMIntegStructureNavigatorAdapterNavRel.navigateStructureAndSynchronize");
		}
	}
	
	/**
	 * This function is to sync the children of the input object.
	 * @param collabSession Handle to the current session
	 * @param emxParentObj Business object whose children are synchronized
	 * @param isAltParentObject flag used to filter the connections and passed on to the child synchronization
	 * @param emxChildMap Child objects of the business object with their connections
	 * @return map of the synchronized children to navigate at the next level
	 * @throws VPLMIntegException 
	 */		
	private Map<VPLMBusObject, Boolean> synchronizeAllChildren(VPLMIntegCollaborationSession collabSession, VPLMBusObject emxParentObj,  boolean isAltParentObject, Map<VPLMBusObject, Set<VPLMBusConnection>> emxChildMap) throws VPLMIntegException {
		HashMap  emxToPLMContentsHMap = new HashMap();
		updateExpandedObjectInfo(collabSession, emxParentObj);

		for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> strContentMap : emxChildMap.entrySet()){

			VPLMBusObject emxChildObj = strContentMap.getKey();
			// Only children contained in the set returned for all siblings go through the phantom
			// and mapped-object checks below.
			Set<VPLMBusObject>  emxChildrenSet = VPLMIntegChangeUtil.getChangeControlStatusFromList(collabSession.getContext(), emxChildMap.keySet());
			if(emxChildrenSet.contains(emxChildObj))
			{
				boolean isParentPartPhantom = MDCollabSynchronizerObject.isPhantomInVPLM(emxParentObj);
				boolean isChildPartPhantom = MDCollabSynchronizerObject.isPhantomInVPLM(emxChildObj);
				// Phantom information is updated before the skip decision, so it is recorded even
				// for a child that is then skipped.
				if(isChildPartPhantom || isParentPartPhantom){
					for(VPLMBusConnection emxCxn : (Set<VPLMBusConnection>) VPLMBusCollections.getConnectionFilteredSet(collabSession.getContext(), (Collection) strContentMap.getValue(), VPLMIntegStructureNavigatorAdapter.getVisibleConnectionFilter(isAltParentObject)))
					{
						updatePhantomInformation(emxParentObj, isParentPartPhantom, emxChildObj, isChildPartPhantom, emxCxn, isAltParentObject);
					}
				}

				// Look for the mapped object, also through the minor revisions of the child
				VPLMBusObject emxMappedObj = MDCollabIntegrationUtilities.getMappedObjectBO(collabSession.getContext(), emxChildObj);
				// If there is no direct mapping, the first minor revision that has an ingoing
				// mapping relation supplies the mapped object.
				if (emxMappedObj == null)
				{
					String strMappingRel = null;
					try {
						strMappingRel = VPLMIntegParamObject.getInstance(collabSession.getContext(), "VPLMInteg-SynchParameters", "vplm").getMappingRelation(collabSession.getContext(), emxChildObj.getBasicTypeName());
					} catch (MatrixException e) {
						throw new VPLMIntegException(e);
					}
					Iterator minorRevIter = VPLMIntegRevisionUtil.getAllMinorRevisions(collabSession.getContext(), emxChildObj, true).iterator();
					while(minorRevIter.hasNext()){
						Set mappedObjSet = ((VPLMBusObject)minorRevIter.next()).getIngoingRelatedObjects(strMappingRel, null, null, null).keySet();
						if(!mappedObjSet.isEmpty()){
							emxMappedObj = (VPLMBusObject)mappedObjSet.iterator().next();
							break;
						}
					}
				}

				// A skipped child is reported and left out of the returned map, so nothing below
				// it is navigated.
				if (emxParentObj == null || emxMappedObj == null || VPLMIntegChangeUtil.isChangeControl(collabSession.getContext(), emxParentObj))
				{
					VPLMIntegTraceUtil.trace(collabSession.getContext(), "VPLMIntegStructureNavigatorAdapterNavRel.synchronizeAllChildren: Change Controlled obj "+emxChildObj.toString()+" skipped during sync");
					collabSession.getReporter().addMessageToReport(collabSession.getContext(), collabSession.getResultHash(), "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.ChangeControlledObjectNotSync", new Object[]{emxChildObj});
					continue;
				}
			}

			// Objects created under change control are skipped silently, without a report message.
			if (m_SyncOnCCinfos !=null && !m_SyncOnCCinfos.isEmpty()){
				List changeControlNewEntityList = (List)m_SyncOnCCinfos.get("entityCreatedUnderCA");
				if (null != changeControlNewEntityList &&
						changeControlNewEntityList.contains(emxChildObj)){
					// object created under change controlled -no navigation; 
					VPLMIntegTraceUtil.trace(collabSession.getContext(), "VPLMIntegStructureNavigatorAdapterNavRel.synchronizeAllChildren: Change Controlled obj "+emxChildObj.toString()+" skipped during sync");
					continue;
				}
			}


			// With streamline active, a child Part whose policy is classified Development aborts
			// the whole synchronization.
			if(VPLMIntegrationEnvVariable.isBGTPStreamlineActivate(collabSession.getContext()) && emxChildObj.matchWithTypes(DomainConstants.TYPE_PART)){
				String emxParentPolicy = emxChildObj.getSelectableValue("policy");
				String emxParentClassification;
				try {
					emxParentClassification = PropertyUtil.getAdminProperty(collabSession.getContext(), "Policy", emxParentPolicy, "PolicyClassification");
					if(emxParentClassification.equalsIgnoreCase("Development")) {
						throw new VPLMIntegException(collabSession.getContext(),
								null,
								"emxVPLMSynchroStringResource",
								"emxVPLMSynchro.Error.SchemaUpdateRequired",
								new Object[]{});		
					}
				} catch (Exception e) {
					// This also catches the exception thrown just above, so callers receive it
					// nested in another VPLMIntegException.
					throw new VPLMIntegException(e);
				}

			}

			// Each visible connection is synchronized separately, so a child linked twice is
			// synchronized twice. In putAll, a later key replaces an earlier one.
			for(VPLMBusConnection emxCxn : (Set<VPLMBusConnection>) VPLMBusCollections.getConnectionFilteredSet(collabSession.getContext(), (Collection) strContentMap.getValue(), VPLMIntegStructureNavigatorAdapter.getVisibleConnectionFilter(isAltParentObject)))
			{
				// Relationships created under change control are skipped one by one. Other links
				// to the same child are still synchronized.
				if (m_SyncOnCCinfos !=null && !m_SyncOnCCinfos.isEmpty()){
					List changeControlNewRelList = (List)m_SyncOnCCinfos.get("relationshipCreatedUnderCA");
					if (null != changeControlNewRelList &&
							changeControlNewRelList.contains(emxCxn)){
						// relationship created under change controlled -no synchronization
						VPLMIntegTraceUtil.trace(collabSession.getContext(), "VPLMIntegStructureNavigatorAdapterNavRel.synchronizeAllChildren: Change Controlled relationship "+emxCxn.toString()+" skipped during sync");
						continue;
					}
				}
				Map emxChildSyncMap = synchronizeChild(collabSession, emxParentObj, isAltParentObject, emxChildObj, null, emxCxn);
				if (null != emxChildSyncMap) {
					emxToPLMContentsHMap.putAll(emxChildSyncMap);
				}
			}
		} 
		
		//Add object to leaf children map which are not present in Expanded VPM Cxn with m_collabSession.getParamObject()
		
		if(!isPhantomObject(emxParentObj))
		{	
			// A non-phantom parent for which isAParent is false is kept as a leaf.
			if(!isAParent(emxParentObj)){
				addToLeafChildrenMap(emxParentObj);
			}
		}
		else{		
			//In case of phantoms, depending on the "change" present on it's parent, it may not have a child with respect to the m_collabSession.getParamObject() input
			//In this case it's child with respect to VPMInstance Rel may not exist and those child should be added to leaf children map 
			Map phantomInstancesMap = emxParentObj.getIngoingRelatedObjects(IRPCNaming.REL_VPM_INSTANCE, null, IRPCNaming.TYPE_VPMREFERENCE, null);
			// These are the VPMReference objects linked to the phantom by ingoing VPM instances.
			// Non-phantom ones without visible children become leaves.
			Set<VPLMBusObject> geomObjChild=phantomInstancesMap.keySet();
			Iterator geomObjChildIter = geomObjChild.iterator();
			while(geomObjChildIter.hasNext()){
				VPLMBusObject vpmRef= (VPLMBusObject)(geomObjChildIter).next();
				if(!isPhantomObject(vpmRef)){
					if(hasNoVisibleChildren(vpmRef)){
						addToLeafChildrenMap(vpmRef);
					}
				}
			}			
		}
		
		// The map is never null. An empty map ends the navigation loop.
		return emxToPLMContentsHMap;		
	}
		
	/**
	 * This function builds the cc infos map
	 * @param context current context
	 * @param ccInfos comma separated ids of the change controlled objects and relationships
	 * @throws VPLMIntegException 
	 */
	private void buildCCInfos(Context context, HashMap<String,String> ccInfos) throws VPLMIntegException 
	{
		// Null or empty input leaves m_SyncOnCCinfos without any keys.
		if(null==ccInfos || ccInfos.isEmpty())
			return;
		List m_SyncOnCO_createdEntity = new ArrayList();
		List m_SyncOnCO_createdRelationship = new ArrayList();
		List m_SyncOnCO_deletedMappedRelationship = new ArrayList();

		// entityCreatedUnderCA
		String id = ccInfos.get("entityCreatedUnderCA");	
		if(id != null)
		{
			// Ids are comma-separated and not trimmed, so "a, b" gives the ids "a" and " b".
			String[] strIds = id.split(",");
			for (int i = 0; i < strIds.length; i++) {
				VPLMBusObject emxMappedObj = new VPLMBusObject(context,strIds[i]);
				m_SyncOnCO_createdEntity.add(emxMappedObj);

			}
		}
		// The key is always set, with an empty list when the id string is absent, so later lookups
		// find a list.
		m_SyncOnCCinfos.put("entityCreatedUnderCA", m_SyncOnCO_createdEntity);

		// relationshipCreatedUnderCA
		id = ccInfos.get("relationshipCreatedUnderCA");
		if(id != null)
		{
			String[] strIdsR = id.split(",");
			for (int i = 0; i < strIdsR.length; i++) {
				VPLMBusConnection emxMappedObj = new VPLMBusConnection(context,strIdsR[i]);    		
				m_SyncOnCO_createdRelationship.add(emxMappedObj);

			}
		}
		m_SyncOnCCinfos.put("relationshipCreatedUnderCA",m_SyncOnCO_createdRelationship);

		// mappedRelationshipDeletedUnderCA
		id = ccInfos.get("mappedRelationshipDeletedUnderCA");
		if(id != null) 
		{
			String[] strIdsDM = id.split(",");
			for (int i = 0; i < strIdsDM.length; i++) {
				VPLMBusConnection emxMappedRel = new VPLMBusConnection(context,strIdsDM[i]);
				m_SyncOnCO_deletedMappedRelationship.add(emxMappedRel);

			}
		}
		m_SyncOnCCinfos.put("mappedRelationshipDeletedUnderCA",m_SyncOnCO_deletedMappedRelationship);
	}	
	
}
