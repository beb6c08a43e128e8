/*
 * Transfers control of VPM references listed by the synchronization run, then commits the modeler
 * session with the user's context, or as super user when any touched reference lacks modify
 * access. transferControl reads its references from the session wrapper's result hash and passes
 * each non-XCAD one to processVPLMControlTransfer. That method expands the reference to all its
 * minor revisions and hands each to doProcessVPLMControlTransfer. Shared state is inherited:
 * collabSession, session, resultHash and the phantomVPMRefsToProcessForTransferControl list.
 * Static helpers remove orphaned Part Specification links, set the post-sync control flag, and get
 * the modeler session, while an instance check blocks change synchronization on unsynchronized
 * prerequisites.
 */
package com.calnera.vplmintegration.engine;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MDCollabSessionUtils;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.SynchronizeHistory;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMSyncMappingUtility;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.factory.VPLMSyncFactories;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

abstract class VPLMIntegSynchronizeEngineAdapterVPLM extends VPLMIntegSynchronizeEngine {
   
   protected void transferControl(
      VPLMIntegCollaborationSession _sessionWrapper) throws VPLMIntegException {
      final Context context = _sessionWrapper.getContext();
      final PLMCoreModelerSession session = _sessionWrapper.getCoreModelerSession();
     
      
      // Holds at most one physical id at a time, so each reference is loaded alone; it is cleared
      // right after the load so the next pass starts empty.
      final Set<String> idsSet = new HashSet<String>();
      @SuppressWarnings("unchecked")
      final List<PLMxReferenceEntity> refsToTransferC = 
         (List<PLMxReferenceEntity>) _sessionWrapper.getResultHash().get("IDS_TO_TRANSFER_CONTROL");
      
      
      // With no key or an empty list, nothing is transferred and no commit is made.
      if (null == refsToTransferC || refsToTransferC.isEmpty()) {
         return;
      }

      // Starts true and only ever turns false; one reference or phantom without modify access is
      // enough to commit the whole session as super user.
      boolean doCommitWithUserContext = true;

      // Reset on each call; the list is then read after every transfer to check phantom access.
      phantomVPMRefsToProcessForTransferControl = new ArrayList<PLMxReferenceEntity>();

      for (final PLMxReferenceEntity refToTransferControl : refsToTransferC) {
         PLMxReferenceEntity ref = null;
         
         final String refPhysicalId = refToTransferControl.getPLMIdentifier();
         // Reload the reference entity before building the VPLMBusObject.
         
         idsSet.add(refPhysicalId);
         // The result map is keyed by the same physical id, so the lookup returns the freshly
         // loaded entity for this reference.
         ref = VPMUtil.loadVPLMEntities(session, idsSet).get(refPhysicalId);
         idsSet.clear();
         final VPLMBusObject busVpmReference = new VPLMBusObject(context,ref,false);
         
         // References carrying the XCADExtension interface are only reported and skipped, so they
         // never reach the transfer or the access checks.
         if(busVpmReference.getInterfaces().contains("XCADExtension")){
        	 
        	 // XCAD references are only reported, not transferred
        	 Object externalIdObj = ref.getAttributes().get("PLM_ExternalID");
        	 
        	 // When PLM_ExternalID is missing or not a String, a warning is traced and the report
        	 // message carries an empty id.
        	 String extId ="";
        	 if (externalIdObj instanceof String) {
        		extId = (String)externalIdObj;
        	 } else {
        		 VPLMIntegTraceUtil.trace(null, "WARNING: problem getting PLM_ExternalID (NULL?)");
        	 }
             // Uses the inherited collabSession reporter and resultHash field, not the wrapper's
             // result hash.
             collabSession.getReporter().addMessageToReport(
                     _sessionWrapper.getContext(),
                     resultHash,
                     "emxVPLMSynchroStringResource",
                     "emxVPLMSynchro.Success.ReferenceXCADTransferredToMatrix",
                     new Object[] {
        	        extId
                     });
             
          continue;
         }else{
        
        	 try{
        		 // If processing the reloaded entity throws, the entity taken from the result hash
        		 // is processed instead; an exception from that second call propagates out of this
        		 // method.
        		 processVPLMControlTransfer(context, ref, null);
        	 } catch(Exception ex){
        		 processVPLMControlTransfer(context, refToTransferControl, null);
        	 }
        	 
        	 // Access is checked on the reloaded entity, after the transfer call.
        	 if (!VPLMxIntegrationUtilities.hasAttrModifyAccess(context, ref)) {
        		 doCommitWithUserContext = false;
        	 }
        	 
        	 // Phantom references also need edit rights to commit with the user context
        	 if (phantomVPMRefsToProcessForTransferControl != null && !phantomVPMRefsToProcessForTransferControl.isEmpty()
        			 && doCommitWithUserContext) {
        		 // The phantom list is not cleared between references, so entries from earlier
        		 // references are checked again; the loop is skipped once the flag is already
        		 // false.
        		 for (final PLMxReferenceEntity phantomRef : phantomVPMRefsToProcessForTransferControl) {
	                	 if (!VPLMxIntegrationUtilities.hasAttrModifyAccess(context, phantomRef)) {
	                		 doCommitWithUserContext = false;
	                		 break;
	                	 }
        		 }
        	 }
         }
      }

      // Times only the commit, not the transfer loop above it.
      VPLMIntegStatistic lStats = new VPLMIntegStatistic("Transfer VPLM Control").beginEvent();
      try {
        if (doCommitWithUserContext) {
          VPLMxIntegrationUtilities.manageCommitSession(context,session,_sessionWrapper.getResultHash());
        }
        else{
      	  // Missing edit rights: commit in super user context
            VPLMxIntegrationUtilities.commitSessionAsSuperUser(context,session,_sessionWrapper.getResultHash());
        }
      } catch (MatrixException e) {
        // Wraps the MatrixException; endEvent is then not reached for this statistic.
        throw new VPLMIntegException(e);
      }
      lStats.endEvent();
   }   
   
	/**
	 * busMaster is passed through unchanged to every revision; transferControl always passes null.
	 */
	protected void processVPLMControlTransfer(Context context,
			PLMxReferenceEntity vpmRefForControlTransferProcessing,
			VPLMBusObject busMaster) throws VPLMIntegException {
		final VPLMBusObject busVpmReference = new VPLMBusObject(context, vpmRefForControlTransferProcessing, false);
		// All minor revisions of the reference are processed, not only the one passed in.
		final Set<VPLMBusObject> allRevisions =
	      VPLMIntegRevisionUtil.getAllMinorRevisions(context, busVpmReference, true);
	    
	    
	    // Uses the core modeler session of collabSession, not a session derived from the given
	    // context.
	    final Map<VPLMBusObject, PLMxReferenceEntity> mapRevisionsToRepresentations =
        VPLMBusObject.getHandlersForVPM(context,  collabSession.getCoreModelerSession(), allRevisions);
	      
	    for (final VPLMBusObject busRev :  allRevisions) {
	    	// A revision with no entry in the map yields null, which is passed on unchanged.
	    	final PLMxReferenceEntity vplmRepForRevToTransfer = mapRevisionsToRepresentations.get(busRev);
	      
		    doProcessVPLMControlTransfer(context, vplmRepForRevToTransfer, busMaster, collabSession.getResultHash(), false);
	    }
   }
  
   
   /**
    * Remove all Part Specification relationships with 
    * no more master representation.
    * @param context
    * @param _pairToRemoveList
    * @throws VPLMIntegException
    */
   protected static void removeExtraPartSpecs(final Context context,
                                              final List<Map.Entry<VPLMBusObject, VPLMBusObject>> _pairToRemoveList) throws VPLMIntegException {
      // Records whether this method opened the transaction, so it commits or aborts only its own
      // transaction and leaves a caller's transaction to the caller.
      boolean aTxStartDone = false;
      try {
         // A null or empty list starts no transaction and changes nothing.
         if (null != _pairToRemoveList && !_pairToRemoveList.isEmpty()) {
            
            // Start a transaction if none is active
            try {
               if ( ! context.isTransactionActive() ) {
               	context.start( true ); 
               	aTxStartDone = true;
               }
               // The sync execution flag is cleared during removal and set back to true in the
               // finally block.
               VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(context, false);
            } catch (final Exception _exc) {
               // A start failure is only traced; removal still runs, possibly without a
               // transaction of its own.
               VPLMIntegTraceUtil.trace(context, "ERROR: Could not start transaction!");
               _exc.printStackTrace();
            }

            // Removal runs as super user; the finally block pops the context back even when
            // removal throws.
            MDCollabSessionUtils.pushContextSuperUser(context);
            
            try {

                // Remove the Part Specification link of each CAD document / master pair
                for (final Map.Entry<VPLMBusObject, VPLMBusObject> cadToMasterPartSpecLink : _pairToRemoveList) {
                  final VPLMBusObject busCADDoc = cadToMasterPartSpecLink.getKey();
                  final VPLMBusObject busMaster = cadToMasterPartSpecLink.getValue();
                   // Do not check rights, we are superuser

                  if (busCADDoc.exists() && busMaster.exists()){
                     busCADDoc.removeOutgoingRelatedEntity(DomainConstants.RELATIONSHIP_PART_SPECIFICATION, busMaster);
                  }  
               }

            } finally {
               // Always pop session
               MDCollabSessionUtils.popContext(context);
               VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(context, true);
            }
            // Reached only when removal did not throw.
            if (aTxStartDone)
            	context.commit();
         }
      } catch (final MatrixException _exc) {
         // An abort failure is traced and the original MatrixException is still rethrown.
         if (aTxStartDone) {
            try {
               if (context.isTransactionActive()) {
                  context.abort();
               }
            } catch (final MatrixException _abortExc) {
               VPLMIntegTraceUtil.trace(context, "ERROR: Could not abort transaction!");
            }
         }
         throw new VPLMIntegException(_exc);
      }
   }
   
   protected static Map setPostSyncControlStatus(Map resultMap){
	   // Example: "Give" or "GIVE" gives ENT; "take", a missing key or null gives WIP. The given
	   // map is changed in place and returned.
	   if ("give".equalsIgnoreCase((String) resultMap.get("SYNC_AND_TRANSFER"))) {
		   resultMap.put("POST_SYNC_CONTROL_WITH", "ENT");
	   } else{
		   resultMap.put("POST_SYNC_CONTROL_WITH", "WIP");
	   }
	   return resultMap;
   }
   
   protected void checkPrerequesiteBeforeChangeObjectSynch(Context iContext, List<VPLMBusObject> changeObjectsAndRoutsList) throws Exception{
   
	   final String relPreReq = PropertyUtil.getSchemaProperty("relationship_Prerequisite" );
	   // Only the first object of the list is checked; the rest are ignored.
	   if (changeObjectsAndRoutsList.isEmpty())
		   return;
	   VPLMBusObject changeBusObject = changeObjectsAndRoutsList.get(0);
	   Set<VPLMBusObject> prereqRelatedChangesBusObjects = new HashSet<VPLMBusObject>();
	   // The set removes duplicate prerequisite changes reached through several connections.
	   for (Iterator<VPLMBusConnection> itrPreReqRelatedChange = changeBusObject.getOutgoingConnections(relPreReq, null).iterator(); itrPreReqRelatedChange.hasNext();) {
		   VPLMBusConnection preReqRelatedChange = itrPreReqRelatedChange.next();
		   prereqRelatedChangesBusObjects.add(preReqRelatedChange.getForesideObject());
	   }
	   if (!prereqRelatedChangesBusObjects.isEmpty()){
		   for( Iterator<VPLMBusObject> itrPrereqRelatedChange = prereqRelatedChangesBusObjects.iterator(); itrPrereqRelatedChange.hasNext();){
			   VPLMBusObject prereqRelatedChange = itrPrereqRelatedChange.next();
			   // Prerequisites not controlled by VPM are not checked and never block
			   // synchronization.
			   if (MdCollabVPMUtil.isVPMControlledObject(iContext, prereqRelatedChange)){
				   boolean isNotSynchronized = true;
				   try {
					   List l_listChanges = new ArrayList();
					   String           sProtocol = "VPLMInteg-SynchParameters";
					   String           sApplication = "vplm";
					   Date lastSyncOfRelatedChange = null;
					   // The last synchronization time of the prerequisite is the lower bound for
					   // the change events read below.
					   lastSyncOfRelatedChange = SynchronizeHistory.getSynchronizationTimestamp(iContext, prereqRelatedChange, false);
					      
					   VPLMIntegParamObject protocol =
					      VPLMIntegParamObject.getInstance(iContext, sProtocol,  sApplication);
					      
					   // Uses the inherited session field, so that field must be set before this
					   // check runs.
					   PLMxIntegUtilityModeler utilityModeler = 
						   (PLMxIntegUtilityModeler) (Object) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
					   // Maps from the Matrix realm to the VPLM realm with the
					   // VPLMInteg-SynchParameters protocol of the vplm application.
					   VPLMSyncMappingUtility m_mappingUtility = new VPLMSyncMappingUtility(
							   IVPLMSyncMappingUtility.Realm.MATRIX,
							   IVPLMSyncMappingUtility.Realm.VPLM,
							   protocol,
									   utilityModeler
					   );
					      
					      // Get list of changes since the last synchronization
					      l_listChanges = VPLMSyncFactories.getIVPLMSyncChangeEventsReader(IVPLMSyncMappingUtility.Realm.VPLM)
					                                    .extract(iContext,
					                                                                        session,
					                                                                        m_mappingUtility,
					                                                                        prereqRelatedChange.getIdForADK(),
					                                                                        lastSyncOfRelatedChange);
					      
					      // Any change event since the last synchronization counts the
					      // prerequisite as not synchronized; for example, a prerequisite edited
					      // after its last sync returns a non-empty list and blocks the change.
					      isNotSynchronized = !l_listChanges.isEmpty();
					} catch (Exception e) {
						// Any failure while reading the history or the change events is wrapped
						// and also blocks synchronization.
						throw new VPLMIntegException(e);
					}
				   // Thrown outside the try block, so this message reaches the caller without
				   // being wrapped again.
				   if (isNotSynchronized)
					   
					   throw new VPLMIntegException("The synchronization of the Change Object is not allowed, please check your prerequisites.");
			   }
		   }
	   }
   }
   
   /**
    * Get session from context.
    * 
    * @param _context Matrix connection context used to find session.
    * @return A session to use the core modeler.
    * @throws VPLMIntegException Exception thrown if the modeler session cannot be established. 
    */
   protected static PLMCoreModelerSession getSession(Context _context) throws VPLMIntegException {
     VPLMIntegTraceUtil.trace(_context, ">> VPLMIntegSynchronizeEngineVPLM.getSession");
      PLMCoreModelerSession session = null;
      try {
         // A modeler failure is wrapped into a VPLMIntegException, so callers only handle that
         // type.
         session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(_context);
      }
      catch (PLMxModelerException _ex) {
         throw new VPLMIntegException(_ex);
      }
      VPLMIntegTraceUtil.trace(_context, "<< VPLMIntegSynchronizeEngineVPLM.getSession");
      return session;
   }
   
   
   /**
    * Replaces the current session with the one registered under the given name
    * in VPLMIntegSessionUtils.
    * 
    * @param context A user context used to retrieve the PLC session.
    * @param sessionName The name of the session to be retrieved
    * @throws VPLMIntegException
    */
   protected void replaceSession(Context context, String sessionName) throws VPLMIntegException {

	   // Retrieve the existing session
	   session = VPLMIntegSessionUtils.getSession(context, sessionName);
	    
   }
}
