/*
 * Runs a synchronization for one root business object and returns a result map for the caller.
 * initialize unpacks the argument table, builds the core modeler session and the collaboration
 * session, and fills the inherited fields that execute and executePerBO then use. For each object,
 * executePerBO runs the synchronizer and commits the session several times. Along the way it
 * optionally handles replace operations, records and reconciles user facts, creates mapping
 * relations, processes models, effectivity and control transfer, and commits the transaction.
 * Steps pass data to each other through keys of the collaboration session's result hash; calls
 * must go initialize, then execute, then finalizeSync.
 */
package com.calnera.vplmintegration.engine;

import com.lanvebex.i3dx.changelog.ChangeLogService;
import com.lanvebex.i3dx.changelog.Scope;
import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.i3dx.reconciliation.ReconciliationServices;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncFactory;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncInterface;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.MDCollabConfigurationUtilities;
import com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerFactory;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.jsystem.util.Sys;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.SynchronizeHistory;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.factory.VPLMSyncFactories;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;
import com.calnera.vplmintegrationitf.util.VPLMIntegCollaborationReporter;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

/**
 * VPLM Synchronize Manager adapater.<br>
 * This InProcess JPO is the adapter to VPLM Integration for Synchronization in VPM Repository.<br>
 * 
 */
class VPLMIntegSynchronizeEngineMatrix extends VPLMIntegSynchronizeEngineAdapterMatrix
{

	/**
	 * Determines whether the EMBEDDED mode is active or not.
	 */
	private String	embedded			= null;
	/**
	 * ODT Mode Active or not
	 */
	private String	odtmode				= null;

	/**
	 * Defines the depth of synchronization.
	 */
	private String	syncDepth			= null;
	
	/**
	 * Together with myTrans, this gates the final transaction commit in executePerBO; nothing in
	 * this class sets it to false.
	 */
	protected boolean okToCommit  = true;
	
    /**
     * Resolved once when the class loads; execute skips the synchronizer entirely for a root
     * object whose policy equals this value.
     */
    private static final String POLICY_VERSION              = PropertyUtil.getSchemaProperty("policy_Version");

    /**
     * Protected static hook that only delegates, so initialize obtains its core session through
     * one overridable point.
     */
    protected static PLMCoreModelerSession getSession (final Context context, final String vplmContext) throws VPLMIntegException
    {
        return VPLMIntegSessionUtils.getSession(context, vplmContext);
    }
	/**
	 * Initialize. This method shall be called first. <br>
	 * @see VPLMIntegSynchronizeEngineAdapterMatrix#initialize
	 * 
	 * @param context the ENOVIA <code>Context</code> object
	 * @param args directly args table from user interface.
	 * @throws VPLMIntegException
	 */
	@Override
	public void initialize(final Context context, String[] args) throws VPLMIntegException
	{
		// Each step is bracketed by a statistic whose beginEvent and endEvent calls time it;
		// initialize only reaches endEvent when no exception escapes.
		VPLMIntegStatistic currentStatistic = new VPLMIntegStatistic("STEP 1: Initialize VPLMIntegSynchronizeEngineMatrix");
		currentStatistic.beginEvent();

		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineMatrix.initialize");
		
		// The parent is initialized before the argument table is read; setSynchArgs calls
		// super.initialize again with the same context.
		super.initialize(context);
		String vplmContext = null;
        String matrixUUID = null;
        // Every raw argument is traced before unpacking, so the trace shows the input even when
        // unpacking fails.
        for (String value : args)
		{
        	VPLMIntegTraceUtil.trace(context, "Input Arg:" + value);
		}
        try
        {
        try
        {
            // syncArgs is the inherited argument table shared with setSynchArgs, the synchronizer
            // and the prerequisite check.
            syncArgs = (Hashtable) JPO.unpackArgs(args);
            if (syncArgs != null)
            {
                vplmContext = (String) syncArgs.get("vplmContext");
                // ROOTID supplies the id of the root object; when unpacking throws, the catch
                // below uses args[0] instead and vplmContext stays null.
                matrixUUID = (String) syncArgs.get("ROOTID");
                // Must run after syncArgs is assigned because it reads and rewrites that table; it
                // also sets odt_mode, which the reporter creation just below depends on.
                setSynchArgs(context);
                if (VPLMIntegrationReporter.isNewReportActive)
                {
                	// The collaboration reporter exists only when the new report flag is on; every
                	// later use of reporter.collabReporter is guarded by the same flag.
                	reporter.collabReporter = new VPLMIntegCollaborationReporter(true, odt_mode);                	 
                }
            }
            else
            {
            	// Only traced: matrixUUID stays null and the bus object below is built from a null
            	// id.
            	VPLMIntegTraceUtil.trace(context, "ERROR: packed ArgTable is null!");
            }
        }
        catch (Exception e)
        {
            // Arguments are not packed: the first one is the root id
            matrixUUID = args[0];
        }

        // initialize queues exactly one object; execute iterates this inherited list.
        VPLMBusObject objectToSync = new VPLMBusObject(context, matrixUUID);
        objectsToSync.add(objectToSync);

        // Create PLM Core Session
        session = getSession(context, vplmContext);
        // A failure to open the session is only traced, and the modeler is still requested from
        // the same session afterwards.
        try
        {
            session.openSession();
        }
        catch (Exception e)
        {
        	VPLMIntegTraceUtil.trace(context, "WARNING: Could not Open Session");
        }

        // Marks the synchronization source as ENT before any synchronizer runs.
        VPLMIntegSynchronizeEngine.setSyncSource(context, "ENT");
        
        // Create Parameter Object
        paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
        // The utility modeler is taken from the core session and handed to the collaboration
        // session below.
        utilityModeler = (PLMxIntegUtilityModeler) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
        

        // Create Collaboration Session
        collabSession = VPLMIntegCollaborationSession.getInstance(context,
                                                                      session, 
                                                                      paramObject,
                                                                      utilityModeler,
                                                                      reporter, 
                                                                      null,
                                                                      resultHash);
        // Seeds an empty list under IDS_TO_TRANSFER_CONTROL; execute clears this same list at the
        // start of each run rather than replacing it.
        collabSession.getResultHash().put("IDS_TO_TRANSFER_CONTROL", new ArrayList<String>());
        // Boolean.valueOf is true only for the text true in any letter case; an unset or other
        // value skips the prerequisite check.
        if(Boolean.valueOf(Sys.getEnvEx("PUEECOSync")))
        {
        	// This check throws when its rules fail, which lands in the catch below and aborts
        	// initialization.
        	checkPrerequestiteForChangeObjectSync(context, syncArgs);
        }
        }
		catch (Exception ex)
		{
			/*
			 Add the error message to the Report and Fill all resultHash
			 Field useful to convert the report in the JPO
			 emxVPLMIntegCollaboration:synchronize() and contained in finally section
		  	*/ 
		  	try 
		  	{
				// The transaction is aborted only when this engine owns it (myTrans) and it is
				// still active.
				if (myTrans)
				{
					if (context.isTransactionActive())
					{
						context.abort();
					}
				}
		    }
		    catch (MatrixException e)
		    {
		    	// A failure while aborting is wrapped and thrown in place of the original
		    	// exception, so the error fields below are not written.
		    	throw new VPLMIntegException(e);
		    }
		  	// In ODT mode the error is not written to resultHash or the reporter; it is only
		  	// rethrown.
		  	if (!odt_mode) 
		    {
			  //add error message in resultHash and filled reporter
			  resultHash.put("OPERATION_STATUS", "false");
			  resultHash.put("ERROR_MESSAGE", ex.getMessage());
			  reporter.addMessageToReportError(context, ex);
		        // collabSession can still be null when the failure happened before it was built,
		        // hence the check before merging its entries.
		        if (collabSession != null)
		        {
		        	resultHash.putAll(collabSession.getResultHash());
		        }
		    }
		  	// Every failure path of initialization ends by throwing, wrapped in
		  	// VPLMIntegException.
		  	throw new VPLMIntegException(ex);
		}
	    	
		// Reached only on success; finalizeSync sets the same variable back to true unless the run
		// is embedded.
		VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(context, false);
		
		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineMatrix.initialize");
		currentStatistic.endEvent();
	}

	/**
	 * Recovers the arguments sent to the <code>emxVPLMIntegSynchronizeEngine</code>
	 * JPO and initializes the global variables.
	 * 
	 * @param context the eMatrix <code>Context</code> object
	 * @throws VPLMIntegException
	 */
	protected void setSynchArgs(final Context context) throws VPLMIntegException
	{
		// setSynchArgs re-runs the parent initialization, so it can also be called on its own, but
		// it needs syncArgs already set.
		super.initialize(context);

		// Synchronization depth level: -1 for all levels
		syncDepth = (String) syncArgs.get("SYNC_DEPTH");
		// Normalizes the depth: null, an empty string or ALL in any case become -1, meaning all
		// levels; a value such as 2 is kept as is and written back for the synchronizer.
		if (null == syncDepth || syncDepth.equalsIgnoreCase("") || syncDepth.equalsIgnoreCase("ALL"))
		{
			syncDepth = "-1";
		}
		syncArgs.put("SYNC_DEPTH", syncDepth);

		// Only tested for null in finalizeSync, so any present value, even false, counts as
		// embedded.
		embedded = (String) syncArgs.get("EMBEDDED");
		// Store the ODT mode in the results table
		odtmode = (String) syncArgs.get("ODTMODE");
		// odt_mode changes only when ODTMODE is present; otherwise it keeps its prior value, and
		// it becomes true only for the text true in any case.
		if (odtmode != null)
		{
			resultHash.put("ODTMODE", odtmode);
			odt_mode = "true".equalsIgnoreCase(odtmode);
		}

		// Sync status output.
		syncArgs = setPostSyncControlStatus(syncArgs);
		
		// For ISF synchronization call the new Architecture
		syncArgs.put("CALL_NEW_ARCHI_NAV_REL_SYNC", Boolean.TRUE);
	}
	
	
	/**
	 * Finalizes the synchronization operation. This may be useful to remove VPM
	 * context, free data or other thing.
	 * 
	 * @see VPLMIntegSynchronizeEngineAdapterMatrix#finalizeSync
	 * 
	 *
	 *@param context
	 *           the Matrix <code>Context</code> object
	 * @throws VPLMIntegException
	 */
	@Override
	public void finalizeSync(final Context context) throws VPLMIntegException
	{
		// Parent finalization runs first; the environment variable is then set only for
		// non-embedded runs.
		super.finalizeSync(context);

		// Set this execution variable only if we are not in embedded execution
		if (embedded == null)
		{
			VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(context, true);
		}
	}

	/**
	 * Execute synchronization operation computes from services.
	 * 
	 * @see VPLMIntegSynchronizeEngineAdapterMatrix#execute(Context)
	 * 
	 * @param context the eMatrix <code>Context</code> object
	 * @return the synchronization report
	 * @throws VPLMIntegException
	 */
	@Override
	public Map execute(Context context) throws VPLMIntegException
	{
		// The whole execution is timed by one statistic whose endEvent runs after the loop.
		VPLMIntegStatistic currentStatistic = new VPLMIntegStatistic("VPLMIntegSynchronizeEngineMatrix.execute");
		currentStatistic.beginEvent();

		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineMatrix.execute");
		// On a cloud environment synchronization is refused with a localized message before any
		// work or transaction step.
		if(VPLMxIntegrationUtilities.isCLOUDEnv(context)){
			final String advice = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",
	          		"emxVPLMSynchro.Error.SyncBlockOnCloudEnvironement", new Object[0]);			
			throw new VPLMIntegException(advice);
		}
		// The list is cleared in place, so ids gathered by an earlier run do not carry over while
		// the reference in the result hash stays the same.
		List collectedListsIds = (List) collabSession.getResultHash().get("IDS_TO_TRANSFER_CONTROL");
		if(null != collectedListsIds) 
		{
			collectedListsIds.clear();
		}
        // The policy check, the synchronizer choice and the reporter root id all use this first
        // queued object, while the structure type and executePerBO use the loop variable.
        VPLMBusObject matrixObjectToSync = objectsToSync.get(0);
		
        // STEP 2: Run synchronization process
        for (VPLMBusObject objectToSync : objectsToSync)
        {
        	// Per-object try: a failure aborts the owned transaction and is recorded, and the loop
        	// then moves on to the next object.
        	try
        	{
	            // A null entry raises a localized InputNull error, which the catch below records
	            // like any other failure.
	            if (objectToSync == null)
	            {
	                final String advice = VPLMIntegrationReporter.getMessage(context,
	                                                                                "emxVPLMSynchroStringResource",
	                                                                                "emxVPLMSynchro.Error.InputNull",
	                                                                                new Object[]
	                                                                                {
	                                                                                    objectToSync
	                                                                                });

	                throw new VPLMIntegException(advice);
	            }
				// Objects whose policy equals POLICY_VERSION are skipped with no error and no
				// result entries, though the finally block still runs.
				if (!matrixObjectToSync.getSelectableValue("policy").equals(POLICY_VERSION))
				{
	            // The synchronizer instance for this synchronization
		            IVPLMIntegSynchronizer synchronizer = getSynchronizer(context, matrixObjectToSync);
	
		            if (VPLMIntegrationReporter.isNewReportActive)
		            {
		            	 // Sets the current root for the new report and clears it after
		            	 // executePerBO; when executePerBO throws, the clear below is not reached.
		            	 reporter.collabReporter.setCurrentRootID(matrixObjectToSync.getIdForADK());
		            }
		            
		            // Only an object of structure type FTR, with the new report active, switches
		            // the reporter to setLogicalStr before synchronization.
		            if ((VPLMIntegSynchronizerObject.StructureTypes.getStructureType(collabSession.getContext(),
		                                                                                            collabSession.getParamObject(),
		                                                                                            objectToSync)
		                    .equals(VPLMIntegSynchronizerObject.StructureTypes.FTR)) 
		               && (VPLMIntegrationReporter.isNewReportActive))
		            	{
		            		collabSession.getReporter().collabReporter.setLogicalStr();
		            	}
		            // The collaboration session, not the core session, is passed; executePerBO
		            // calls it session, as opposed to this.session.
		            executePerBO(collabSession, synchronizer,objectToSync);
		            if (VPLMIntegrationReporter.isNewReportActive){
		            	reporter.collabReporter.clearCurrentRootID();
		            }                                                                   
            }
        	}
            catch (Exception ex)
            {
            	// The abort below undoes this object's uncommitted work, and the loop keeps going.
            	VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizeEngineMatrix.execute: ERROR: Aborting transaction!");

            	// The stack trace goes to standard error in addition to the report entry added
            	// below.
            	ex.printStackTrace();
            	
            	// abort the transaction but continue the sync work
                try
                {
					// Same ownership rule as in initialize: abort only an active transaction that
					// this engine started.
					if (myTrans)
					{
						if (context.isTransactionActive())
						{
							context.abort();
						}
					}
                }
                catch (Exception e)
                {
                	// A failure during abort escapes the loop, so any remaining objects are not
                	// processed.
                	throw new VPLMIntegException(e);
                }
                
                //add error message in resultHash and filled reporter
                collabSession.getResultHash().put("OPERATION_STATUS", "false");
                collabSession.getResultHash().put("ERROR_MESSAGE", ex.getMessage());
	            // The error text and OPERATION_STATUS false stay in the collaboration hash, which
	            // is merged into resultHash at the end of execute.
	            collabSession.getReporter().addMessageToReportError(context, ex);
            }
            // Free session content inside the loop
            finally
            {
            	// Per-object caches are dropped on success and failure alike, so the next object
            	// does not reuse entries built for this one.
            	collabSession.getResultHash().remove("VPLM_SYNC_OBJ_CACHE");
            	collabSession.getResultHash().remove("MATRIX_SYNC_OBJ_CACHE");
            	collabSession.getResultHash().remove("StringHashMapKey");
            	collabSession.getResultHash().remove("StringHashMapKey");
            	collabSession.getResultHash().remove("COMMIT_REPORT");
            	collabSession.getResultHash().remove("PROCESSESSED_WEB_NAV_RELS");
            }
        }
        // The closing trace is emitted before the reports are converted below.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizeEngineMatrix.execute");

        currentStatistic.endEvent();
        // The detailed report is converted into resultHash first, then error messages; the final
        // putAll lets collaboration-hash entries overwrite same-named keys in resultHash.
        VPLMIntegrationReporter.convertDetailedReport(context, resultHash);
        reporter.convertErrorMessages(context);        
        resultHash.putAll(collabSession.getResultHash());
		return resultHash;
	}

	

	/**
	 * Runs all steps for one object; its session parameter is the collaboration session, while
	 * this.session is the core modeler session used for reopening. Any exception goes to execute's
	 * catch, which aborts the owned transaction.
	 */
	protected void executePerBO(VPLMIntegCollaborationSession session, IVPLMIntegSynchronizer synchronizer, VPLMBusObject objectToSync)
	throws Exception
	{
		VPLMIntegStatistic currentStatistic = null;
		currentStatistic = new VPLMIntegStatistic("STEP 2: Synchronize");
		currentStatistic.beginEvent();

		// initialize must come before synchronize because it hands the synchronizer the normalized
		// syncArgs.
		synchronizer.initialize(session, syncArgs);
		synchronizer.synchronize(objectToSync);

		currentStatistic.endEvent();

		// STEP3: Commit work to the PLM Core session after synchronization.
		currentStatistic = new VPLMIntegStatistic("STEP 3: Flush PLM Core Session");
		currentStatistic.beginEvent();
		// manageCommitSession gets the result hash, and the core session is reopened right after
		// so later steps can work on it.
		VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), session.getCoreModelerSession(), session.getResultHash());
		currentStatistic.endEvent();
		session.getCoreModelerSession().openSession();
		
		// Support of enhanced navigation for ISF
		Map publishMap = (Map)collabSession.getResultHash().get("NAV_RELS_INFO_FOR_PUBLISH");
		// The key is present only when the synchronizer left navigation relations to publish,
		// which are published and committed here.
		if(null != publishMap)
		{
			publishRemainingNavRels(session,publishMap);
			// STEPR: Commit work to the PLM Core session after publishing the remaining nav rels.
			currentStatistic = new VPLMIntegStatistic("STEP R-1: Replace Handling");
			currentStatistic.beginEvent();
			VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), session.getCoreModelerSession(), collabSession.getResultHash());
			currentStatistic.endEvent();
		}
		
		// Both flags are read once; the EBOM flag only chooses the commit call within the physical
		// replace branch.
		boolean isPhysicalReplaceActive = VPLMIntegrationEnvVariable.isPhysicalReplaceActive(session.getContext());
		boolean isEBOMReplaceVarActive = VPLMIntegrationEnvVariable.isEBOMReplaceVarActive(session.getContext());
		if(isPhysicalReplaceActive) {
			// STEPR: handle replace operations and remove the obsolete nav rels
			replaceReferenceOperations(session.getContext());
			navRelIdsToRemove(session);
			
			// STEPR: Commit work to the PLM Core session after Replace rel.
			currentStatistic = new VPLMIntegStatistic("STEP R-1: Commit Session");
			currentStatistic.beginEvent();
			// With the EBOM flag, commitSessionAsSuperUser is used and the result hash is not
			// passed; otherwise the same manageCommitSession call as elsewhere is made.
			if(isEBOMReplaceVarActive)	
				VPLMxIntegrationUtilities.commitSessionAsSuperUser(session.getContext(), session.getCoreModelerSession());
			else
				VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), session.getCoreModelerSession(), session.getResultHash());
			currentStatistic.endEvent();
			// Reopened after the commit so the reconciliation step and later steps can use the
			// core session.
			session.getCoreModelerSession().openSession();
			
			//STEPR: UserFact handling
			List<Userfact> userFacts = (List<Userfact>)session.getResultHash().get("LIST_OF_USER_FACTS");
			// The list read here is the one replaceReferenceOperations stored; a null list makes
			// the handler do nothing.
			handleReconciliationServices(session.getContext(), userFacts);

			// STEPR: Commit work to the PLM Core session after User Facts handling.
			currentStatistic = new VPLMIntegStatistic("STEP R-2: User Facts Handling");
			currentStatistic.beginEvent();
			if(isEBOMReplaceVarActive)	
				VPLMxIntegrationUtilities.commitSessionAsSuperUser(session.getContext(), session.getCoreModelerSession());
			else
				VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), session.getCoreModelerSession(), session.getResultHash());	
			currentStatistic.endEvent();
			
		}
		currentStatistic = new VPLMIntegStatistic("STEP 4: Create mapping relations");
		currentStatistic.beginEvent();
	    // Reopens the core modeler field before mapping relations are created from the result
	    // hash.
	    this.session.openSession();
        VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs(session.getContext(), session.getResultHash());
		currentStatistic.endEvent();
		
		//Start Execution of New Configuration Considerations
		if (VPLMIntegrationEnvVariable.isNewSyncConfig(session.getContext()))
		{
			// Runs only under the new sync configuration flag, and requires the result hash to be
			// a Hashtable because of the cast.
			MDCollabConfigurationUtilities.processUpdateOfConfiguration(session.getContext(), session.getCoreModelerSession(),
					(Hashtable) session.getResultHash(),session.getReporter());
		}
		//Hastable to keep information of models to attach/detach.
		Hashtable modelInfoToAttach = new Hashtable(collabSession.getResultHash());
		// The helper works on a Hashtable copy, which then replaces the hash's contents in place;
		// Hashtable rejects null keys and values, so copying a null entry throws.
		MDCollabConfigurationUtilities.manageModelInformation(session, modelInfoToAttach);
		collabSession.getResultHash().clear();
		collabSession.getResultHash().putAll(modelInfoToAttach);
		
		// Models are attached, committed, their effectivity updated and committed again, and only
		// then detached, each step reading the same result hash.
		MDCollabConfigurationUtilities.processModelsToAttach(session, collabSession.getResultHash());
		VPLMxIntegrationUtilities.manageCommitSession(session.getContext(),session.getCoreModelerSession(),collabSession.getResultHash());
		
		MDCollabConfigurationUtilities.processUpdateOfEffectivity(collabSession,collabSession.getResultHash());
		
		VPLMxIntegrationUtilities.manageCommitSession(session.getContext(),session.getCoreModelerSession(),collabSession.getResultHash());
		
		MDCollabConfigurationUtilities.processModelsToDetach(session, collabSession.getResultHash());
		
		//End Execution of New Configuration Considerations

		
		transferControl(session);
		
		// The transaction commits only when this engine owns it and okToCommit holds; otherwise
		// the caller remains responsible for committing.
		if(okToCommit && myTrans){
			VPLMIntegTraceUtil.trace(session.getContext(), "INFO: Commiting transaction!");
			currentStatistic = new VPLMIntegStatistic("Step 5: Commit");
			currentStatistic.beginEvent();
			collabSession.getContext().commit();
			currentStatistic.endEvent();
		}

		// The result message is built from the reporter and the collaboration hash after all steps
		// have written to it.
		final String advice = VPLMIntegrationReporter.getCatiaResultMessage(session.getContext(), reporter, collabSession.getResultHash());

		// notify client about result
		resultHash.put("RESULT_MESSAGE", advice);
		// OPERATION_STATUS true is written before the putAll below, so a same-named entry already
		// in the collaboration hash takes its place.
		resultHash.put("OPERATION_STATUS", "true");

		// add entire entry from collabSession resultHash
		resultHash.putAll(collabSession.getResultHash());
		// The reporter object itself goes into the result so the caller can convert the report.
		resultHash.put("REPORTER", reporter);

	}
	
	
	/**
	 * Handle User Facts available in the List (session.getResultHash().get("LIST_OF_USER_FACTS")).
	 * 
	 * 
	 * @param context
	 * @param userFacts
	 */
	protected static void handleReconciliationServices(final Context context, final List<Userfact> userFacts) throws VPLMIntegException{
		// Logs the user facts to get a Scope, then reconciles that scope; the service is created
		// even when there is nothing to log.
		final ChangeLogService service = new ChangeLogService();
		// A null list skips logging and reconciliation, while an empty list is still logged and
		// reconciled.
		if(null != userFacts)
		{
			try {
				final Scope scope = service.logUserfacts(context, userFacts);
				final ReconciliationServices reconciliationService = new ReconciliationServices();
				reconciliationService.reconcile(context, scope); 
			} catch (MatrixException e) {
				throw new VPLMIntegException(e);
			} catch (IOException e) {
				throw new VPLMIntegException(e);
			}
		}
	}
	
	
	
	/**
	 * To remove a reference as SuperUser (QUANTITY Switched).
	 * 
	 * @param context
	 * @throws VPLMIntegException
	 */
	protected void replaceReferenceOperations(final Context context) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineMatrix.replaceReferenceWithQuantityChange");
		try {
			VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
		
		// Each key is a connection to replace; its value pairs the replacing connection with a
		// reference entity and an instance quantity.
		Map<VPLMBusConnection,Map.Entry<VPLMBusConnection,Map.Entry<PLMxReferenceEntity,Integer>>>  childToParentRelByReplaceOperation = (Map<VPLMBusConnection,Map.Entry<VPLMBusConnection,Map.Entry<PLMxReferenceEntity,Integer>>>)collabSession.getResultHash().get("REPLACE_OP_FOR_SUPERUSER");
		List<Userfact> userFacts = (List<Userfact>)collabSession.getResultHash().get("LIST_OF_USER_FACTS");
		// A missing list is replaced by a new one so user facts can be appended; it is stored back
		// under LIST_OF_USER_FACTS for each replace entry.
		if(null ==  userFacts) {
			userFacts = new ArrayList<Userfact>();
			
		}		
		// Nothing to replace: only the exit trace is written and no user facts are stored.
		if(null == childToParentRelByReplaceOperation || childToParentRelByReplaceOperation.isEmpty())
		{
			VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineMatrix.replaceReferenceWithQuantityChange");
			return;
		}

		Set<VPLMBusConnection> replaceRelation = childToParentRelByReplaceOperation.keySet();
		// Instance handlers for all replaced connections are resolved in one batch and looked up
		// per entry below.
		Map <VPLMBusConnection, PLMxRefInstanceEntity> boConToInstModel =  VPLMBusConnection.getHandlersForVPM(context, session, replaceRelation);
		for(Map.Entry<VPLMBusConnection,Map.Entry<VPLMBusConnection,Map.Entry<PLMxReferenceEntity,Integer>>>   replaceMapEntry : childToParentRelByReplaceOperation.entrySet()) {
			VPLMBusConnection currntRepAtdlaceObjectCon = replaceMapEntry.getKey();
			Map.Entry<VPLMBusConnection,Map.Entry<PLMxReferenceEntity,Integer>>  nextRepAtdlaceObjectCon = replaceMapEntry.getValue() ;
			VPLMBusConnection nextRepAtdlaceObjectEntity = nextRepAtdlaceObjectCon.getKey();			
			int instanceQuantity = nextRepAtdlaceObjectCon.getValue().getValue();
			PLMxReferenceEntity nextRepAtmatrixChild = nextRepAtdlaceObjectCon.getValue().getKey();			
			PLMxRefInstanceEntity logicalInstance = boConToInstModel.get(currntRepAtdlaceObjectCon);
			PLMxIntegUtilityModeler modeler = null;
			
	        try 
	        {        	
	        	VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegSynchronizeEngineMatrix.replaceReferenceUsingSuperUserContext", "PLMCoreModelerSession.getModeler", new Object[] {"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler"});
	        	// The utility modeler is fetched once per entry; any failure becomes a fixed error
	        	// message.
	        	modeler = (PLMxIntegUtilityModeler) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
	        	VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegSynchronizeEngineMatrix.replaceReferenceUsingSuperUserContext", "PLMCoreModelerSession.getModeler", new Object[] {modeler});
	        } 
	        catch (Exception e) 
	        {
	        	throw new VPLMIntegException("ERROR: Failed to initialize the utility modeler");
	        }
	 
	        // The backside of the replaced connection, as a VPM reference, becomes the physical
	        // child when extra instances are published.
	        PLMxReferenceEntity physicalProductChild = currntRepAtdlaceObjectCon.getBacksideObject().getHandlerForVPM(session);
			
			//Create UserFact
	        try {
	        // The duplicated instance and the logical instance of the replaced connection are
	        // recorded together as user facts for later reconciliation.
	        PLMxIntegUtilityModeler.addUserFactsToListForReconciliation(logicalInstance,
	                                                                    modeler.duplicateInstance(collabSession,currntRepAtdlaceObjectCon,
					                                    	   nextRepAtdlaceObjectCon.getKey(),
					                                    	   nextRepAtdlaceObjectCon.getValue().getKey(),null,true,true),
	                                                                    userFacts);
	        } catch (MatrixException e) {
	        	throw new VPLMIntegException(e);
	        }
	        collabSession.getResultHash().put("LIST_OF_USER_FACTS", userFacts);
			// The duplicate covers one instance, and any remainder is published; for example,
			// quantity 3 leaves 2, which are published with quantity 2.
			if(instanceQuantity > 1) {
		        Map<VPLMBusConnection, Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject, Integer>>> publishInputMap = new HashMap<VPLMBusConnection, Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject, Integer>>>();
		    	VPLMBusObject matrixPhysicalChild = new  VPLMBusObject(collabSession.getContext(),physicalProductChild,0);
		    	VPLMBusObject matrixNextRefInstChild = new  VPLMBusObject(collabSession.getContext(),nextRepAtmatrixChild,0);
	
		    	instanceQuantity  = instanceQuantity - 1;
		    	
		    	Map.Entry<VPLMBusObject,Integer> first = new AbstractMap.SimpleEntry<VPLMBusObject, Integer>(matrixNextRefInstChild, instanceQuantity );
		    	Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>> second = new AbstractMap.SimpleEntry<VPLMBusObject, Map.Entry<VPLMBusObject,Integer>>(matrixPhysicalChild, first);
				// The map holds a single entry keyed by the replacing connection, so publish takes
				// the navigation synchronizer type from it.
				publishInputMap.put(nextRepAtdlaceObjectEntity, second);
		       	// Publishes under the replacing connection's backside object with no child, level
		       	// 1 and no error map; the synchronizer receives current level 2.
		       	publish(collabSession, nextRepAtdlaceObjectEntity.getBacksideObject(), null, publishInputMap, 1, null, 1);
			}
		}
		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineMatrix.replaceReferenceWithQuantityChange");
	}
	
	/**
	 * Deletes the navigation relations listed under MAPPED_BO_NAVRELIDS_TO_REMOVE below the parent
	 * stored under MAPPED_PARENT_BO, using the relationship adapter for the parent's structure
	 * type; an absent or empty set does nothing.
	 */
	protected void navRelIdsToRemove(final VPLMIntegCollaborationSession session) throws VPLMIntegException{
		VPLMIntegTraceUtil.trace(session.getContext(), ">> VPLMIntegSynchronizeEngineMatrix.navRelIdsToRemoveUsingSuperUserContext");
		Set<String> navRelToRemove=(Set<String>) collabSession.getResultHash().get("MAPPED_BO_NAVRELIDS_TO_REMOVE");
		if(null !=  navRelToRemove && navRelToRemove.isEmpty() == false) {		
						VPLMBusObject matrixParentObject = (VPLMBusObject) collabSession.getResultHash().get("MAPPED_PARENT_BO");
						VPLMIntegRelationshipSyncFactory relationshipFactory = new VPLMIntegRelationshipSyncFactory();
						try {
							VPLMIntegParamObject.getInstance(session.getContext(), "VPLMInteg-SynchParameters", "vplm");
						} catch (MatrixException e) {
							throw new VPLMIntegException(e);
						}
		                // The adapter is picked from the structure type of the mapped parent
		                // object.
		                VPLMIntegRelationshipSyncInterface motherhubRelSync = relationshipFactory.getRelationshipSyncAdapter(VPLMIntegSynchronizerObject.StructureTypes.getStructureType(session.getContext(),session.getParamObject(),matrixParentObject));
		                PLMxIntegUtilityModeler modeler = null;
		
		                try
		                {
		                    VPLMIntegTraceUtil.traceMethodCall(session.getContext(), "VPLMIntegSynchronizeEngineMatrix.navRelIdsToRemoveUsingSuperUserContext", "PLMCoreModelerSession.getModeler", new Object[] {"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler"});
		                    // The modeler comes from the core modeler field this.session, not from
		                    // the collaboration session parameter.
		                    modeler = (PLMxIntegUtilityModeler) this.session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		                    VPLMIntegTraceUtil.traceMethodReturn(session.getContext(), "VPLMIntegSynchronizeEngineMatrix.navRelIdsToRemoveUsingSuperUserContext", "PLMCoreModelerSession.getModeler", new Object[] {modeler});
		                }
		                catch (Exception e)
		                {
		                    throw new VPLMIntegException("ERROR: Failed to initialize the utility modeler");
		                }
		                // The instances to delete are given as the set of relation ids under the
		                // mapped parent.
		                motherhubRelSync.deleteInstances(session, matrixParentObject, navRelToRemove);
			}
			VPLMIntegTraceUtil.trace(session.getContext(), "<< VPLMIntegSynchronizeEngineMatrix.navRelIdsToRemoveUsingSuperUserContext");  
	}
		
	
	
	/**
	 * Check if the input object is a Matrix one (false) or a VPM one (true).
	 *
	 * @param session
	 * @param matrixBO
	 * @param vpmBC
	 *
	 * @return
	 * @throws VPLMIntegException
	 */
    protected static boolean isLocalObjectInVPLM (final VPLMIntegCollaborationSession session,
                                                  final VPLMBusObject                 matrixBO,
                                                  final VPLMBusConnection             vpmBC)
            throws VPLMIntegException
    {
        // With neither object supplied, the answer is false without any lookup.
        if (null == matrixBO && null == vpmBC)
        {
            return false;
        }
        boolean synchFromR421Model = false;
        // True only when the business object is not VPM-controlled and the connection is;
        // otherwise false.
        if(!MdCollabVPMUtil.isVPMControlledObject(session.getContext(), matrixBO) && MdCollabVPMUtil.isVPMControlledConnection(session.getContext(), MDCollabParamObject.getInstance(session.getContext(), "VPLMInteg-SynchParameters", "vplm"), vpmBC))
        {
            synchFromR421Model =  true;
        }
        return synchFromR421Model;
    }

    /**
     * Picks a navigation synchronizer from the basic type name of the first connection key and
     * delegates publishing to it, passing currentLevel plus one.
     */
    static Map publish( VPLMIntegCollaborationSession  session
			                      , VPLMBusObject                  parent
			                      , VPLMBusObject                   child
			                      , Map<VPLMBusConnection, Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject, Integer>>> previousConnection
			                      , int                             level
			                      , Map<String, String>             errorMap
			                      , int                             currentLevel) throws VPLMIntegException {

    	VPLMBusConnection  parentBc= null;
		// HashMap key order is unspecified, so with several keys the chosen type is arbitrary; the
		// callers in this class pass exactly one entry.
		Iterator itr = previousConnection.keySet().iterator();
		// Only the first connection determines the nav rel synchronizer type
		if(itr.hasNext())
		{
			parentBc = (VPLMBusConnection)itr.next();
		}
		// An empty connection map gives an empty type name to the factory.
		String navRelSynchType = parentBc == null ? "" : parentBc.getBasicTypeName();
		VPLMIntegNavRelSynchronizerFactory factory = new VPLMIntegNavRelSynchronizerFactory();
		return factory.getNavRelSynchronizer(session.getContext(),
		                                     session.getParamObject(),
		                                     navRelSynchType,
		                                     parent,
		                                     false)
		              .publish(session, parent, child, previousConnection, level, errorMap, currentLevel + 1);
	}

    /**
     * Set the Sync And Transfer Control.
     *
     * @param arg
     * @return
     */
    static Map setPostSyncControlStatus (final Map arg)
    {
        // Post Synchro Status in WS
        if ("give".equalsIgnoreCase((String) arg.get("SYNC_AND_TRANSFER")))
        {
            // Only give, in any letter case, maps to WIP; reserve, take, any other value or a
            // missing key map to ENT; the same map is changed and returned.
            arg.put("POST_SYNC_CONTROL_WITH", "WIP");
        }
        else  //case reserve & take
        {
            arg.put("POST_SYNC_CONTROL_WITH", "ENT");
        }

        return arg;
    }
    /**
     * Publishes the navigation relationships remaining after synchronization.
     * 
     * @param session
     * @param replaceInApsBOs
     * @throws VPLMIntegException
     */
	protected void publishRemainingNavRels(VPLMIntegCollaborationSession session,Map<VPLMBusConnection,Map<String,Object>> replaceInApsBOs) throws VPLMIntegException
	{
		// Reused as a one-element set so each iteration loads only its own child reference and
		// then clears it.
		Set<String> doNotPublish = new HashSet<String>();
		// Records foreside children already published, so a child reached by several relations is
		// published once.
		List<VPLMBusObject> parentProcessed = new ArrayList<VPLMBusObject>();
		if(null != replaceInApsBOs && (replaceInApsBOs.isEmpty()==false)) 
		{
			for(Map.Entry<VPLMBusConnection,Map<String,Object>> entry:replaceInApsBOs.entrySet()) 
			{
				// Looked up by key, so this is the same map as the entry's value.
				Map<String,Object> navInfo  = replaceInApsBOs.get(entry.getKey());
				VPLMBusObject matrixParentObject = (VPLMBusObject)navInfo.get("MATRIX_PARENT_BO");
				String vpmChild = (String)navInfo.get("MAPPED_CHILDREF");
				VPLMBusConnection enterpriseNavRel = (VPLMBusConnection)navInfo.get("MATRIX_NAV_RELS_TO_SYNC");
				
				// Unboxed to int, so a missing INSTANCE_QUANTITY entry throws
				// NullPointerException.
				int instanceQuantity = (Integer)navInfo.get("INSTANCE_QUANTITY");
				PLMxReferenceEntity vpmParent = (PLMxReferenceEntity)navInfo.get("MAPPED_PARENT_REF");
				doNotPublish.add(vpmChild);				
				// Loads the child reference through the core modeler field this.session.
				Map<String,PLMxReferenceEntity> refs = VPMUtil.loadVPLMEntities(this.session,doNotPublish);		
		    	PLMxReferenceEntity  vpmChildEntity = refs.get(vpmChild);
		    	doNotPublish.clear();						
				VPLMBusObject matrixChild = enterpriseNavRel.getForesideObject();
				// Publish only once per child object
				if(!(parentProcessed.contains(matrixChild)))
				{						
					Map<VPLMBusConnection, Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject, Integer>>> previousConnection = new HashMap<VPLMBusConnection, Map.Entry<VPLMBusObject,Map.Entry<VPLMBusObject, Integer>>>();
					// The mapped parent reference is wrapped as the physical object and the loaded
					// child as the next reference instance.
					VPLMBusObject matrixPhysicalChild = new  VPLMBusObject(session.getContext(),vpmParent,0);
					VPLMBusObject matrixNextRefInstChild = new  VPLMBusObject(session.getContext(),vpmChildEntity,0);
					
					// One instance already exists, so the remainder is published; for example,
					// quantity 4 publishes 3.
					int subInstQuantity = instanceQuantity - 1;
					
					Map.Entry<VPLMBusObject,Integer> first = new AbstractMap.SimpleEntry<VPLMBusObject, Integer>(matrixNextRefInstChild, subInstQuantity );
					Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>> second = new AbstractMap.SimpleEntry<VPLMBusObject, Map.Entry<VPLMBusObject,Integer>>(matrixPhysicalChild, first);
					previousConnection.put(enterpriseNavRel, second);
			       	// Publishes under the enterprise parent with no child, level 1 and no error
			       	// map.
			       	publish(session, matrixParentObject, null, previousConnection, 1, null, 1);
				}
				// Added whether or not publishing happened, so later entries for the same child
				// are skipped.
				parentProcessed.add(matrixChild);
			}
		}		
	}
	
	/**
	 * In case of ECA Collaboration synchronization, check if the synchronized object have no other prerequisite object that is not sync
	 * @param context the Matrix Context Object
	 * @param syncArgs the synchronization arguments
	 * @throws Exception if ECA Collaboration is disabled or some PRE-REQUISITE objects are not synchronized
	 */
	protected void checkPrerequestiteForChangeObjectSync(Context context, Map syncArgs) throws Exception
	{
		// The attribute is compared to True ignoring case, so true and TRUE also pass.
		final String ECA_COLLAB_VALUE_TRUE = "True";
		final String prerequisiteTypePattern = PropertyUtil.getSchemaProperty("relationship_Prerequisite");
		Set<VPLMBusConnection> outgoingConnectionToPUEECO = new HashSet<VPLMBusConnection>();
		Set<VPLMBusObject> outgoingObjectPrereq = new HashSet<VPLMBusObject>();
		String rootID = (String)syncArgs.get("ROOTID");
		// The root is rebuilt from ROOTID in the argument table rather than taken from
		// objectsToSync.
		VPLMBusObject objectToSync = new VPLMBusObject(context,rootID);
		// Check type of objectToSync
		if((objectToSync).matchWithTypes(PropertyUtil.getSchemaProperty("type_PUEECO")))
		{
			// For a PUEECO object an attribute value other than True stops the run; objects of
			// other types pass without checks.
			String attECACollab = objectToSync.getAttributeValue("ECA Collaboration");
			if(!attECACollab.equalsIgnoreCase(ECA_COLLAB_VALUE_TRUE))
			{
				throw new Exception("ECA Collaboration variable have been set to FALSE: synchronization is not allow");
			}
				// Prerequisite relations are followed outward, and their foreside objects become
				// the prerequisites to check.
				outgoingConnectionToPUEECO =  objectToSync.getOutgoingConnections(prerequisiteTypePattern, null);
				for (VPLMBusConnection outgoingCnx : outgoingConnectionToPUEECO)
				{
					outgoingObjectPrereq.add(outgoingCnx.getForesideObject());
				}
				if(null != outgoingObjectPrereq && !outgoingObjectPrereq.isEmpty())
				{
				 // Each prerequisite not controlled by VPM must have no pending change since its last synchronization
				 for(VPLMBusObject prereqObject : outgoingObjectPrereq)
				 {
					 // Only prerequisites not controlled by VPM are checked for pending changes.
					 if(!MdCollabVPMUtil.isVPMControlledObject(context, prereqObject))
					 {
						 List resultObjectCreated = new ArrayList();
						try
						{
							// The last synchronization time of the prerequisite bounds the change
							// extraction that follows.
							Date mappingDate = SynchronizeHistory.getSynchronizationTimestamp(context,
							                                                                           prereqObject,
							                                                                           false);
							// Task 1 : extract all creations from Matrix
							context.setApplication("VPLM");
							// The application is set to VPLM only for the mapping and extraction
							// calls; the finally block resets it to null even on failure.
							IVPLMSyncMappingUtility mappingUtility = VPLMSyncFactories.getMappingUtility(
							                                                                             context,
							                                                                             IVPLMSyncMappingUtility.Realm.MATRIX,
							                                                                             IVPLMSyncMappingUtility.Realm.VPLM);
							
						    // Extracts change events for the prerequisite since its
						    // synchronization timestamp; any returned entry means it changed.
						    resultObjectCreated = VPLMSyncFactories.getIVPLMSyncChangeEventsReader(IVPLMSyncMappingUtility.Realm.MATRIX)
						                                          .extract(context,
						                                                     null,										      
						                                                     mappingUtility,
						                                                     prereqObject.getIdForADK(),
						                                                     mappingDate);
						}
						catch (Exception e)
						{
							// Any failure during extraction is rethrown wrapped, after the
							// application is reset.
							throw new Exception(e);
						}
						finally
						{
							context.setApplication(null);
						}

						// A single extracted change on any unsynchronized prerequisite blocks the
						// whole synchronization.
						if(!resultObjectCreated.isEmpty())
						{
							// Throw fatal error
							throw new Exception("The synchronization of the change object is not allowed, please check your prerequisites");
						}
					 }
				 }
			
		 }
			}
	}
}
