/*
 * Runs the follow-up steps of a synchronization against state shared through the collaboration
 * session's result hash: it transfers control of references and all their minor revisions and
 * commits as the user or as super user, replaces instances by duplicating them, and records user
 * facts for reconciliation. It also republishes leftover quantities through the nav rel
 * synchronizer, deletes mapped nav rels and checks change-object prerequisites. Keys such as
 * IDS_TO_TRANSFER_CONTROL, REPLACE_OP_FOR_SUPERUSER, LIST_OF_USER_FACTS and
 * MAPPED_BO_NAVRELIDS_TO_REMOVE must already be in that hash. The fields session, paramObject,
 * collabSession and phantomVPMRefsToProcessForTransferControl are not declared here and come from
 * VPLMIntegSynchronizeEngine.
 */
package com.calnera.vplmintegration.engine;

import com.lanvebex.i3dx.changelog.ChangeLogService;
import com.lanvebex.i3dx.changelog.Scope;
import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.i3dx.reconciliation.ReconciliationServices;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncFactory;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncInterface;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerFactory;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.SynchronizeHistory;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.factory.VPLMSyncFactories;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Abstract adapter over VPLMIntegSynchronizeEngine whose methods both read and write the shared
 * result hash, so a call can feed entries that a later step reads.
 */
abstract class VPLMIntegSynchronizeEngineAdapterMatrix extends VPLMIntegSynchronizeEngine {

	protected void transferControl(VPLMIntegCollaborationSession collabSession) throws VPLMIntegException {
		
		VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> VPLMIntegSynchronizeEngineAdapterMatrix.transferControl");		
		// The list is read from the hash of the inherited collabSession field, not the parameter;
		// a null or empty list skips the whole method, including the commit.
		List<PLMxReferenceEntity> idsToTransferControl = (List<PLMxReferenceEntity>) this.collabSession.getResultHash().get("IDS_TO_TRANSFER_CONTROL");
		
		if( null!= idsToTransferControl && !idsToTransferControl.isEmpty()) {
			// Starts true and can only turn false, so a single reference or phantom reference
			// without attribute modify access switches the final commit to super user.
			boolean isUserAssignedRequiredRoles = true;
			// A fresh list for each call; the check below reads it after every round of
			// doProcessVPLMControlTransfer calls, so anything added to it during this call is
			// access-checked.
			phantomVPMRefsToProcessForTransferControl = new ArrayList<PLMxReferenceEntity>();
			
			
			for (PLMxReferenceEntity refToTransferControl : idsToTransferControl) {
				
				VPLMBusObject objTransferControl = new VPLMBusObject(collabSession.getContext(),refToTransferControl,0);
				// Control is moved on every minor revision of the reference, not only on the
				// listed one.
				Set<VPLMBusObject> relatedObjectsTransfer = VPLMIntegRevisionUtil.getAllMinorRevisions(collabSession.getContext(), objTransferControl, true);	
				// Handlers are fetched in one batch for all revisions and then looked up per
				// revision in the loop below.
				Map<VPLMBusObject,PLMxReferenceEntity> handlerMap = VPLMBusObject.getHandlersForVPM(collabSession.getContext(),collabSession.getCoreModelerSession(),relatedObjectsTransfer);
				
				for (VPLMBusObject vplmBusObject : relatedObjectsTransfer) {
					PLMxReferenceEntity vplmRef = handlerMap.get(vplmBusObject);
					doProcessVPLMControlTransfer(collabSession.getContext(), vplmRef, null, this.collabSession.getResultHash(), true);
				}				
				if(!VPLMxIntegrationUtilities.hasAttrModifyAccess(collabSession.getContext(), refToTransferControl))
					isUserAssignedRequiredRoles = false;
				
				// The phantom list is not cleared between outer iterations, so earlier entries are
				// checked again; the scan stops at the first failure and is skipped once the flag
				// is already false.
				if(phantomVPMRefsToProcessForTransferControl != null
						&& !phantomVPMRefsToProcessForTransferControl.isEmpty()
						&& isUserAssignedRequiredRoles) {			
					for (PLMxReferenceEntity refObj : phantomVPMRefsToProcessForTransferControl) {
						if(!VPLMxIntegrationUtilities.hasAttrModifyAccess(collabSession.getContext(), refObj)) {
							isUserAssignedRequiredRoles = false;
							break;
						}
					}
				}			
			}
			// endEvent is only reached when the commit succeeds; a wrapped MatrixException leaves
			// the event open.
			VPLMIntegStatistic statTransferVPLMControl = new VPLMIntegStatistic("Transfer VPLM Control").beginEvent();
			try {
				if(isUserAssignedRequiredRoles) {			
					VPLMxIntegrationUtilities.manageCommitSession(collabSession.getContext(), collabSession.getCoreModelerSession(), collabSession.getResultHash());
				} else {
					VPLMxIntegrationUtilities.commitSessionAsSuperUser(collabSession.getContext(), collabSession.getCoreModelerSession(), collabSession.getResultHash());
				}
			} catch (MatrixException e) {
				throw new VPLMIntegException(e);
			}
			statTransferVPLMControl.endEvent();
		}
		VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< VPLMIntegSynchronizeEngineAdapterMatrix.transferControl");
	}
	
	/**
	 * Logs the user facts to the change log, which yields a Scope, then reconciles that scope; a
	 * null list does nothing, while an empty list is still logged and reconciled. MatrixException
	 * and IOException are both rethrown wrapped in VPLMIntegException.
	 */
	protected static void handleReconciliationServices(Context context, List<Userfact> listOfUserFacts) throws VPLMIntegException {

		ChangeLogService changeLogService = new ChangeLogService();
		if(null != listOfUserFacts){
			try {
				Scope  scope = changeLogService.logUserfacts(context, listOfUserFacts);			
				new ReconciliationServices().reconcile(context, scope);
				

			} catch (MatrixException exception) {
				throw new VPLMIntegException(exception);
			} catch (IOException exception) {
				throw new VPLMIntegException(exception);
			}

		}

	}
	
	protected void replaceReferenceOperations(Context context) throws VPLMIntegException{
		
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineMatrix.replaceReferenceWithQuantityChange");
		
		try {
			VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
		// Each key is an old connection; its value pairs a web nav rel with an entry of child
		// reference and quantity. For example, conn → (webRel, (childRef, 3)) means one instance
		// of childRef replaces conn here and 2 more are published later.
		Map<VPLMBusConnection,Map.Entry<VPLMBusConnection,Map.Entry<PLMxReferenceEntity,Integer>>> replaceMap = (Map<VPLMBusConnection,Map.Entry<VPLMBusConnection,Map.Entry<PLMxReferenceEntity,Integer>>>) collabSession.getResultHash().get("REPLACE_OP_FOR_SUPERUSER");
		List<Userfact> listOfUserFacts =  null ;
		String mappingRelForMxWebConnection;
		PLMxIntegUtilityModeler utilityModeler = null;
		
		// Reuses a fact list already in the hash, so facts from earlier calls build up, and
		// creates one only when none is stored.
		listOfUserFacts = (List<Userfact>) collabSession.getResultHash().get("LIST_OF_USER_FACTS");
		
		if(null == listOfUserFacts){
			listOfUserFacts = new ArrayList<Userfact>();
		}
		if(null !=  replaceMap && !replaceMap.isEmpty()){
			// Loads the VPM instance handler for every old connection in one call; the loop looks
			// each one up as oldInstance.
			Map<VPLMBusConnection, PLMxRefInstanceEntity> handlersForVPM = VPLMBusConnection.getHandlersForVPM(context, session, replaceMap.keySet());
			for(Map.Entry<VPLMBusConnection,Map.Entry<VPLMBusConnection,Map.Entry<PLMxReferenceEntity,Integer>>> entry : replaceMap.entrySet()){
				VPLMBusConnection busConnection= entry.getKey();
				Map.Entry<VPLMBusConnection,Map.Entry<PLMxReferenceEntity,Integer>> replaceValue =entry.getValue();
				VPLMBusConnection webNavRels = replaceValue.getKey();
				// The quantity is unboxed from the inner entry and drives the extra publish below.
				int quanity = replaceValue.getValue().getValue();
				// Stays empty unless unconfigured-BOM mode is on and the backside entity is not
				// visible in the BOM; only then are dependent web nav rels collected.
				Set<VPLMBusConnection> webConnectionsForConnectionModes = new HashSet<VPLMBusConnection>();
				if(VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(collabSession.getContext()))
				{

					boolean isVPMCtrldProduct = MdCollabVPMUtil.isVPMEntityVisibleInBOM(busConnection.getBacksideEntity());
					if(!isVPMCtrldProduct){

						webConnectionsForConnectionModes = VPMUtil.getDepedentWebNavRels(context, paramObject, busConnection, webNavRels);
					}
				}
				
				PLMxReferenceEntity childRef = replaceValue.getValue().getKey();
				
				PLMxRefInstanceEntity oldInstance = handlersForVPM.get(busConnection);
				try {
					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegSynchronizeEngineMatrix.replaceReferenceUsingSuperUserContext", "PLMCoreModelerSession.getModeler" ,new Object[]{"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler"});
					// The modeler is requested again on each entry; any failure becomes a
					// message-only VPLMIntegException and the cause is dropped.
					utilityModeler =(PLMxIntegUtilityModeler) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegSynchronizeEngineMatrix.replaceReferenceUsingSuperUserContext", "PLMCoreModelerSession.getModeler" ,new Object[]{utilityModeler});
				}catch (Exception e) {
					throw new VPLMIntegException("ERROR: Failed to initialize the utility modeler");
				}
				
				// The web child is the backside object of the old connection; it becomes the
				// parent object of any extra quantity published below.
				PLMxReferenceEntity webChild = busConnection.getBacksideObject().getHandlerForVPM(session);
				PLMxRefInstanceEntity newInstance = null;
				try {
					// Creates the replacement instance from the old connection, web nav rel and
					// child reference; a MatrixException is rethrown wrapped.
					newInstance = utilityModeler.duplicateInstance(collabSession, busConnection,webNavRels, childRef, null,true,true);
				} catch (MatrixException e) {
					throw new VPLMIntegException(e);
				}
				// Records old-to-new facts and stores the list back on every entry, so the hash
				// holds the latest list even if a later entry throws.
				PLMxIntegUtilityModeler.addUserFactsToListForReconciliation(oldInstance, newInstance, listOfUserFacts);
				collabSession.getResultHash().put("LIST_OF_USER_FACTS", listOfUserFacts);
				
				// The relationship mapped to the web nav rel's basic type is attached to each
				// registered connection info.
				mappingRelForMxWebConnection = collabSession.getParamObject().getRelMappingRelation(collabSession.getContext(),webNavRels.getBasicTypeName(),true);
				
				if(null != webConnectionsForConnectionModes){
					// Each dependent web nav rel is registered against a connection built on the
					// new instance, so later steps can relate it to the replacement.
					for(VPLMBusConnection connectionMode : webConnectionsForConnectionModes){
						VPLMIntegSynchronizationCnxInfo connectionInfo = new VPLMIntegSynchronizationCnxInfo(new VPLMBusConnection(context, newInstance, 0), mappingRelForMxWebConnection);
						VPLMIntegSynchronizationCnxInfo.registerNewSynchronizationCnxInfos(collabSession.getResultHash(), connectionMode, connectionInfo);
					}
				}
				
				// Quantity 1 ends here; for quantity 3 the child map holds (webChild, (childRef,
				// 2)) keyed by the web nav rel and is published from that rel's backside object.
				if(quanity > 1){
					
					Map<VPLMBusConnection,Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>> replaceMapForChildren = new HashMap<VPLMBusConnection,Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>>();
					VPLMBusObject parentBO = new VPLMBusObject(collabSession.getContext(),webChild,0);
					VPLMBusObject childBO = new VPLMBusObject(collabSession.getContext(),childRef,0);
					quanity = quanity-1;
					Map.Entry<VPLMBusObject,Integer> qauntityChild = new AbstractMap.SimpleEntry<VPLMBusObject,Integer>(childBO, quanity);
					Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>  qauntityParent = new AbstractMap.SimpleEntry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>(parentBO, qauntityChild);
					replaceMapForChildren.put(webNavRels, qauntityParent);
					
					VPLMIntegSyncManagerWeb.publish(collabSession, webNavRels.getBacksideObject(), null, replaceMapForChildren, 1,null, 1);
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineMatrix.replaceReferenceWithQuantityChange");
	} 

	protected void navRelIdsToRemove(VPLMIntegCollaborationSession collabSession) throws VPLMIntegException{
		
		VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> VPLMIntegSynchronizeEngineMatrix.navRelIdsToRemoveUsingSuperUserContext");
		// A null or empty id set makes the method only trace entry and exit.
		Set<String> navRelIds = (Set<String>)this.collabSession.getResultHash().get("MAPPED_BO_NAVRELIDS_TO_REMOVE");
		
		if( null!= navRelIds && !navRelIds.isEmpty()){
			VPLMBusObject vplmBusParentObject = (VPLMBusObject)this.collabSession.getResultHash().get("MAPPED_PARENT_BO");
			VPLMIntegRelationshipSyncFactory factory = new VPLMIntegRelationshipSyncFactory();
			try {
				VPLMIntegParamObject.getInstance(collabSession.getContext(), "VPLMInteg-SynchParameters", "vplm");
			} catch (MatrixException e) {
				throw new VPLMIntegException(e);
			}
			// The relationship sync adapter is chosen from the structure type of the mapped parent
			// object stored under MAPPED_PARENT_BO.
			VPLMIntegRelationshipSyncInterface relSyncInterface = factory.getRelationshipSyncAdapter(VPLMIntegSynchronizerObject.StructureTypes.getStructureType( collabSession.getContext(),collabSession.getParamObject(),vplmBusParentObject));
			
			PLMxIntegUtilityModeler utilityModeler = null;
			try {
				VPLMIntegTraceUtil.traceMethodCall(collabSession.getContext(), "VPLMIntegSynchronizeEngineMatrix.navRelIdsToRemoveUsingSuperUserContext", "PLMCoreModelerSession.getModeler" ,new Object[]{"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler"});
				utilityModeler =(PLMxIntegUtilityModeler) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
				VPLMIntegTraceUtil.traceMethodReturn(collabSession.getContext(), "VPLMIntegSynchronizeEngineMatrix.navRelIdsToRemoveUsingSuperUserContext", "PLMCoreModelerSession.getModeler" ,new Object[]{utilityModeler});				
			}catch (Exception e) {
				throw new VPLMIntegException("ERROR: Failed to initialize the utility modeler");
			}
			// Deletion is delegated to the adapter with the parent and the full id set in one
			// call.
			relSyncInterface.deleteInstances(collabSession, vplmBusParentObject, navRelIds);
		}
		
		VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< VPLMIntegSynchronizeEngineMatrix.navRelIdsToRemoveUsingSuperUserContext");
	}


	
	/**
	 * True only when the object is not VPM-controlled and the connection is VPM-controlled under
	 * the VPLMInteg-SynchParameters settings; both arguments null short-circuits to false.
	 */
	protected static boolean isLocalObjectInVPLM(VPLMIntegCollaborationSession collabSession, VPLMBusObject vplmBusObject, VPLMBusConnection connection) throws VPLMIntegException{
		if(vplmBusObject==null && connection==null){
			return false;
		}
		boolean isTrue = false;
		if(!MdCollabVPMUtil.isVPMControlledObject(collabSession.getContext(),vplmBusObject) && MdCollabVPMUtil.isVPMControlledConnection(collabSession.getContext(),MDCollabParamObject.getInstance(collabSession.getContext(), "VPLMInteg-SynchParameters", "vplm"), connection)){
			isTrue = true;
		}
		return isTrue;
	}
	

	 /**
	  * Chooses a nav rel synchronizer from the basic type of the first key the map's iterator
	  * returns, or from an empty type name when the map has no keys, and forwards all arguments
	  * with proc raised by one (1 becomes 2).
	  */
	 static Map publish(VPLMIntegCollaborationSession collabSession , VPLMBusObject originatorBus, VPLMBusObject child,Map<VPLMBusConnection,Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>> replaceMap, int len,Map<String, String> siteDataSuperSet,int proc) throws VPLMIntegException {
		String connectionType = null;
		VPLMBusConnection connection = null;
		Set<VPLMBusConnection> bkNavRelSet = replaceMap.keySet();
		Iterator<VPLMBusConnection> iteratorNavRelSet = bkNavRelSet.iterator();
		if(iteratorNavRelSet.hasNext()) {
			connection = iteratorNavRelSet.next();
		}
		connectionType = connection == null ? "" : connection.getBasicTypeName();
		VPLMIntegNavRelSynchronizerFactory navRelSynchronizerFactory = new VPLMIntegNavRelSynchronizerFactory();
		return navRelSynchronizerFactory.getNavRelSynchronizer(collabSession.getContext(), collabSession.getParamObject(), connectionType,originatorBus,false)
				.publish(collabSession, originatorBus, child, replaceMap, len,siteDataSuperSet,proc+1);
	}

	/**
	 * "give" in SYNC_AND_TRANSFER, in any case, sets POST_SYNC_CONTROL_WITH to WIP; any other
	 * value, including a missing one, sets ENT. The same map is changed and returned.
	 */
	static Map setPostSyncControlStatus(Map status){
		if("give".equalsIgnoreCase((String) status.get("SYNC_AND_TRANSFER"))) {
			status.put("POST_SYNC_CONTROL_WITH", "WIP");
		}else {
			status.put("POST_SYNC_CONTROL_WITH", "ENT");
		}
		
		
		
		return status ;
	}
	
	/**
	 * Republishes, for previously visited nav rels, the quantity left after one instance was
	 * handled, using the parent, mapped child, nav rel and quantity stored per entry.
	 */
	protected void publishRemainingNavRels(VPLMIntegCollaborationSession collabSession, Map<VPLMBusConnection, Map<String, Object>> previousNavRels)
			throws VPLMIntegException {
		
		Map<VPLMBusConnection, Map<String, Object>> visitedPreviousNavRels = previousNavRels;
		Set<String> childId = new HashSet<>();
		String oldToNewChild = null;
		VPLMBusObject oldParent = null;
		VPLMBusConnection previousNavRel = null;
		PLMxReferenceEntity newParent = null;
		int qty = 0;
		List<VPLMBusObject> processedObject = new ArrayList<VPLMBusObject>();
		if(null != visitedPreviousNavRels && !visitedPreviousNavRels.isEmpty()) {
			for (Map.Entry<VPLMBusConnection, Map<String, Object>> entry : visitedPreviousNavRels.entrySet()){
				VPLMBusConnection instance = entry.getKey();
				Map<String, Object> lastPublishedChildRef = visitedPreviousNavRels.get(instance); 
				oldParent = (VPLMBusObject) lastPublishedChildRef.get("MATRIX_PARENT_BO");
				oldToNewChild = (String) lastPublishedChildRef.get("MAPPED_CHILDREF");
				previousNavRel = (VPLMBusConnection) lastPublishedChildRef.get("MATRIX_NAV_RELS_TO_SYNC");
				qty = (int) lastPublishedChildRef.get("INSTANCE_QUANTITY");
				newParent = (PLMxReferenceEntity) lastPublishedChildRef.get("MAPPED_PARENT_REF");
				// The one-element id set is loaded and then cleared, so each entry resolves only
				// its own mapped child reference.
				childId.add(oldToNewChild);
				Map<String,PLMxReferenceEntity> handlerForVPM = VPMUtil.loadVPLMEntities(session, childId);
				PLMxReferenceEntity mappedChildRef = handlerForVPM.get(oldToNewChild);
				childId.clear();
				VPLMBusObject backside = previousNavRel.getForesideObject();
				// processedObject is a list keyed by the foreside object of the stored nav rel;
				// only the first entry for a given foreside object publishes, and later ones are
				// skipped.
				if(!processedObject.contains(backside)) {
					Map<VPLMBusConnection,Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>> replaceMapForChildren = new HashMap<VPLMBusConnection,Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>>();
					VPLMBusObject parentBO = new VPLMBusObject(collabSession.getContext(),newParent,0);
					VPLMBusObject childBO = new VPLMBusObject(collabSession.getContext(),mappedChildRef,0);
					// The published count is the stored quantity minus one; INSTANCE_QUANTITY 4
					// publishes 3 under the mapped parent reference.
					Map.Entry<VPLMBusObject,Integer> qauntityChild = new AbstractMap.SimpleEntry<VPLMBusObject,Integer>(childBO,  qty - 1);
					Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>  qauntityParent = new AbstractMap.SimpleEntry<VPLMBusObject,Map.Entry<VPLMBusObject,Integer>>(parentBO, qauntityChild);
					replaceMapForChildren.put(previousNavRel, qauntityParent);
					
					// Publishing starts from the old parent object recorded under
					// MATRIX_PARENT_BO, not from the new parent reference.
					VPLMIntegSyncManagerWeb.publish(collabSession, oldParent, null, replaceMapForChildren, 1,null, 1);
				}
				processedObject.add(backside);
			}
			
		}
	}
	  /**
	   * Only roots whose type matches type_PUEECO are checked; any other root type returns without
	   * work.
	   */
	  protected void checkPrerequestiteForChangeObjectSync(Context context , Map resultHash) throws Exception {
	    String relPrerequisite = PropertyUtil.getSchemaProperty("relationship_Prerequisite");
	    Set<VPLMBusConnection> listPrerequisiteECO = new HashSet<>();
	    VPLMBusObject rootBO = new VPLMBusObject(context, (String) resultHash.get("ROOTID"));
	    if(rootBO.matchWithTypes(PropertyUtil.getSchemaProperty("type_PUEECO"))) {
	    	// The ECA Collaboration attribute must equal True, ignoring case; any other value
	    	// stops synchronization with an exception.
	    	if(!rootBO.getAttributeValue("ECA Collaboration").equalsIgnoreCase("True")) {
	    		throw new Exception("ECA Collaboration variable have been set to FALSE: synchronization is not allow");	    		
	    	} else {
	    	    // The foreside objects of outgoing Prerequisite connections are collected into a
	    	    // set, so an ECO linked twice is checked once.
	    	    listPrerequisiteECO = rootBO.getOutgoingConnections(relPrerequisite, null);
	        
	    	    Set<VPLMBusObject> ecosToBeChecked = new HashSet<>();
	    	    for (VPLMBusConnection vplmBusConnection : listPrerequisiteECO) {
	    	      ecosToBeChecked.add(vplmBusConnection.getForesideObject());
	    	    }
	        
	    	    if(null != ecosToBeChecked && !ecosToBeChecked.isEmpty()) {
	    	      for (VPLMBusObject ecoToBeChecked : ecosToBeChecked) {
	    	        // VPM-controlled prerequisites are skipped; the others must have no change
	    	        // events since their last synchronization timestamp.
	    	        if (!MdCollabVPMUtil.isVPMControlledObject(context, ecoToBeChecked)) {
	    	          List<Userfact> listPrerequisiteEcoToBeChecked = new ArrayList<>();
	    	          try {
	    	            Date date = SynchronizeHistory.getSynchronizationTimestamp(context, ecoToBeChecked, false);
	    	            // The application is switched to VPLM only for the extraction and reset to
	    	            // null in the finally block, even when extraction fails.
	    	            context.setApplication("VPLM");
	    	            IVPLMSyncMappingUtility mappingUtility = VPLMSyncFactories.getMappingUtility(context, IVPLMSyncMappingUtility.Realm.MATRIX, IVPLMSyncMappingUtility.Realm.VPLM);
	    	            listPrerequisiteEcoToBeChecked = VPLMSyncFactories.getIVPLMSyncChangeEventsReader(IVPLMSyncMappingUtility.Realm.MATRIX)
	    	                    .extract(context, null, mappingUtility, ecoToBeChecked.getIdForADK(), date);
	    	          } catch (Exception e) {
	    	              throw new Exception(e);
	    	          }finally {
	    	            context.setApplication(null);
	    	          }
	    	          // Any extracted change event on a prerequisite means it changed after its
	    	          // last synchronization, and the whole check fails.
	    	          if (!listPrerequisiteEcoToBeChecked.isEmpty()) throw new Exception("The synchronization of the change object is not allowed, please check your prerequisites"); 
	    	        }
	    	      }            
	    	    }
	    	}
	    }	    
	  }
	
}
