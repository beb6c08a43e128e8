/*
 * Runs VPM-side (WIP) collaboration for one or more root objects, in three steps: initialize, then
 * execute, then finalizeSync. initialize unpacks the JPO arguments and checks them, then builds
 * the list of roots. It also starts an update transaction if none is active and builds the
 * collaboration session that shares resultHash. execute picks a synchronizer for each root and
 * hands it to executePerBO. executePerBO initializes and runs that synchronizer, saves the modeler
 * session, updates connection and configuration data, transfers control, and finally commits or
 * aborts the transaction. The methods share inherited state (syncArgs, resultHash, collabSession,
 * reporter, myTrans, objectsToSync) plus okToCommit, so execute must not run before initialize has
 * filled them.
 */
package com.calnera.vplmintegration.engine;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.MDCollabConfigurationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.jsystem.util.Sys;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MDCollabSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxInstallationUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

class VPLMIntegSyncManagerVPM
        extends VPLMIntegSynchronizeEngineAdapterVPLM
{

    /**
     * Written only when initialize fails, keyed by the root id of the failed run, with the run's
     * resultHash as the value.
     */
    private Map results = new Hashtable();
    /**
     * Cleared by SYNC_COMMIT=false or by any failure in executePerBO, and never set back to true.
     * Once one root fails, executePerBO commits no later root in this engine.
     */
    private boolean okToCommit = true;

    /**
     * Value of the ODTMODE argument, if passed.
     */
	private String odtmode = null;

    /**
     * This method initializes the necessary parameters required
     * for running actual collaboration.
     *
     * @param context Context
     * @param args String[]
     * @throws VPLMIntegException
     */
    @Override
    public void initialize(Context context, String[] args)
            throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineVPLM_Direct.initialize");
        String oneRootId = null;
        List listofIds = null;
        try {
            super.initialize(context);
            // The core modeler session comes from the context and is opened before anything uses
            // it. The collaboration session built below takes this same session.
            this.session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
            this.session.openSession();


            VPLMIntegSynchronizeEngine.setSyncSource(context, "WIP");

            VPLMIntegTraceUtil.trace(context, "current transaction status at init:" + context.isTransactionActive() + "   " + context.getTransactionType());
            // A null or empty argument array is rejected before unpacking; the catch below reports
            // it as an initialization failure.
            if (args == null || args.length <= 0)
                throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.InputNull", new Object[]
                        {});

            // The packed JPO argument array is turned back into the Hashtable that every later
            // step reads its options from.
            this.syncArgs = (Hashtable) JPO.unpackArgs(args);

            if (this.syncArgs != null) {
                // Boolean.parseBoolean yields true only for "true" in any case, so a missing
                // DETAILED_REPORT gives a plain report.
                boolean messageMode = Boolean.parseBoolean((String) syncArgs.get("DETAILED_REPORT"));

            	this.odtmode = (String)  syncArgs.get("ODTMODE");
                // ODTMODE is copied into resultHash as given and also parsed; any value other than
                // "true" in any case sets odt_mode to false.
                if (this.odtmode != null) {
                	resultHash.put("ODTMODE", this.odtmode);
                	this.odt_mode = (Boolean.valueOf(this.odtmode)).booleanValue();
                }
                
                // Should we only have ROOTID or IDLIST here ?
                oneRootId = (String) this.syncArgs.get("ROOTID");

                
                // The reporter is replaced only after the arguments are unpacked. A failure before
                // this line is reported through whatever reporter the superclass set up.
                this.reporter = new VPLMIntegrationReporter(messageMode, this.odt_mode);
                listofIds = (List) this.syncArgs.get("IDLIST");

                // Exactly one of ROOTID and IDLIST must be present. Neither, or both, ends
                // initialization with an error.
                if (oneRootId == null && listofIds == null)
                    throw new VPLMIntegException("Neither ROOTID nor IDLIST needs to be passed in the arguments");

                if (oneRootId != null && listofIds != null)
                    throw new VPLMIntegException("Both ROOTID and IDLIST passed in the arguments");


                VPLMIntegTraceUtil.trace(context, "IDLIST:" + this.objectsToSync);

                String role = (String) syncArgs.get("ROLE");
                // A role is applied only when it has more than one character, so an empty or
                // one-character ROLE leaves the context role unchanged.
                if (null != role && role.length() > 1)
                    context.resetRole(role);

                String callDepth = (String) syncArgs.get("SYNC_DEPTH");
                // SYNC_DEPTH must be present: a missing value makes this call throw, and the catch
                // turns that into an initialization failure. An empty string or "ALL" in any case
                // is stored back as "-1".
                if (callDepth.equalsIgnoreCase("") || callDepth.equalsIgnoreCase("ALL")) {
                    callDepth = "-1";
                }
                syncArgs.put("SYNC_DEPTH", callDepth);

                // Cleared so that a second initialize on the same engine does not keep roots from
                // an earlier call.
                this.objectsToSync.clear();

                if (oneRootId != null) {
                    VPLMBusObject busObject = new VPLMBusObject(context, oneRootId);
                    this.objectsToSync.add(busObject);
                } else if (listofIds != null) {
                    // All IDLIST ids are fetched in one call and then added in list order. An id
                    // with no entry in the returned map adds a null, which execute later reports
                    // as InputObjectNotFound.
                    Map map = VPLMBusObject.getObjectsByIds(context, listofIds);
                    for (Object listofId : listofIds) {
                        ((List) this.objectsToSync).add(map.get((String) listofId));
                    }
                }
                VPLMIntegTraceUtil.trace(context, "IDLIST:" + this.objectsToSync);

                /*
                 * To activate the pre-collaboration checks for objects like documents
                 * Please set PUEECOSync to true
                 */
                if (Boolean.valueOf(Sys.getEnvEx("PUEECOSync"))) {
                    // Only runs when the PUEECOSync environment value parses as true; otherwise no
                    // pre-collaboration checks are made.
                    this.checkPrerequesiteBeforeChangeObjectSynch(context, this.objectsToSync);
                }

                String commitTrans = (String) syncArgs.get("SYNC_COMMIT");
                // Only the value "false", in any case, turns commits off. A missing or other value
                // keeps okToCommit true.
                if (commitTrans != null && commitTrans.equalsIgnoreCase("false"))
                    this.okToCommit = false;
                VPLMIntegTraceUtil.trace(context, "starting a new update transaction...");


                // A transaction is started only if none is active. myTrans records that this
                // engine owns it, and only then do execute and executePerBO restart or commit it.
                if (!context.isTransactionActive()) {
                    context.start(true);
                    this.myTrans = true;
                }
                MDCollabSessionUtils.setContextApplicationToVPM(context);
                VPLMIntegTraceUtil.trace(context, "current transaction status:" + context.isTransactionActive() + "   " + context.getTransactionType());


                this.syncArgs = VPLMIntegSynchronizeEngineAdapterVPLM.setPostSyncControlStatus(this.syncArgs);

                // Every synchronizer that this engine initializes gets syncArgs as its inputArgs,
                // so this flag reaches them all.
                this.syncArgs.put("CALL_NEW_ARCHI_NAV_REL_SYNC", Boolean.TRUE);

                this.paramObject =
                        VPLMIntegParamObject.getInstance(context,
                                                         "VPLMInteg-SynchParameters",
                                                         "vplm");
                final String PLMxIntegForCoreModelerClass =
                        "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler";
                this.utilityModeler =
                        (PLMxIntegUtilityModeler) this.session.getModeler(PLMxIntegForCoreModelerClass);
                // resultHash is handed to the session, and execute later merges the session's
                // result map back into it.
                this.collabSession =
                        VPLMIntegCollaborationSession.getInstance(context,
                                                                  this.session,
                                                                  this.paramObject,
                                                                  this.utilityModeler,
                                                                  this.reporter,
                                                                  null, resultHash);

                // One list object is shared for the whole run. execute empties it before each
                // root, and executePerBO puts the same reference into this.resultHash.
                this.collabSession.getResultHash().put("IDS_TO_TRANSFER_CONTROL", new ArrayList<VPLMBusObject>());

                this.syncArgs = setTransferControlFalseIfItIsCLOUD(context, syncArgs, resultHash);

            }
        } catch (Exception ex) {
            // The reporter's current root is set to the empty string before bitBucketId is
            // possibly replaced by ROOTID. The results entry for an IDLIST run is therefore keyed
            // by "".
            String bitBucketId = "";
            
            getReporter().setCurrentRootID(bitBucketId);

            if (oneRootId != null) {
                bitBucketId = oneRootId;
            } else if ((listofIds != null) && (!listofIds.isEmpty())) {
            }
            String msg = ex.getMessage();
            if (msg == null || msg.indexOf("ROOTID") < 0) {
                msg = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.Initialize",
                                                         new Object[]
                        {});
            }
            // The failure is counted, added to the report and marked in resultHash with
            // OPERATION_STATUS "false" and the exception message. It is then thrown again,
            // wrapped.
            this.reporter.incrNumReqFailed();
            this.reporter.addMessageToReportError(context, ex);
            resultHash.put("OPERATION_STATUS", new String("false"));
            resultHash.put("ERROR_MESSAGE", ex.getMessage());
            // collabSession is null if the failure happened before it was built, and then there is
            // nothing to merge.
            if(collabSession != null) {
            	resultHash.putAll(collabSession.getResultHash());
                         
            }
            results.put(bitBucketId,resultHash);
            throw new VPLMIntegException(ex);
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineVPLM_Direct.initialize");
    }

    /**
     * This method executes the run to synchronize all
     * the root objects that are passed in.
     *
     * @param context Context
     * @throws VPLMIntegException
     * @return resultHashtoTCL Map
     */
    @Override
    public Map execute(Context context)
            throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineVPLM_Direct.execute");

        String localMessage = "";
        // The run stops at once if the ENG application is not installed, before any root is
        // touched.
        if (!VPLMxInstallationUtilities.isENGInstalled(context)) {
            localMessage = this.reporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.EngAppNotInstall",
                                                    new Object[]
                    {});
            throw new VPLMIntegException(localMessage);
        }
        
        String vplmContext = (String) syncArgs.get("vplmContext");

        // The root list is empty only when IDLIST was an empty list. The default VPM reference
        // synchronizer then runs once with a null root, under the report root id "ResolvedEBOM".
        if (this.objectsToSync.isEmpty()) {
            replaceSession(context, vplmContext);
           
                // Open a Core Modeler Session
                try {
                    // A session that fails to open is only traced; the run goes on and any error
                    // surfaces inside the synchronizer.
                    this.session.openSession();
                } catch (Exception exSession) {
                    VPLMIntegTraceUtil.trace(context, "WARNING: Could not Open Session");
                }
            try {
                Class defaultSyncClass = Class.forName("com.calnera.vplmintegration.VPLMIntegVPMReferenceSynchronizer");
                IVPLMIntegSynchronizer defaultSynchronizer = (IVPLMIntegSynchronizer)defaultSyncClass.newInstance();
            
                this.reporter.setCurrentRootID("ResolvedEBOM");
                executePerBO(this.collabSession, null, defaultSynchronizer);      
                this.reporter.clearCurrentRootID();
            } catch (Exception ex) {
                // Failures raised during synchronization are passed on with their cause. Only a
                // failure to load the default synchronizer surfaces as InputObjectNotFound.
                if (ex instanceof VPLMIntegException)
                    throw (VPLMIntegException) ex;
                // Unchecked failures that are not reflective are wrapped with their cause.
                // ClassNotFoundException, InstantiationException and IllegalAccessException fall
                // through to the message below.
                if (!(ex instanceof ReflectiveOperationException))
                    throw new VPLMIntegException(ex);
                String message = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource",                		
                   "emxVPLMSynchro.Failed.InputObjectNotFound", new Object[]{});                
                throw new VPLMIntegException(message);                
            }
        } else {            
            for (VPLMBusObject oneBusObject : this.objectsToSync) {
                // Emptied per root so that control transfer after one root never acts on ids
                // gathered for a previous one.
                List vec=(List)this.collabSession.getResultHash().get("IDS_TO_TRANSFER_CONTROL");
                vec.clear();
                // Start a transaction for every give root
                try {
                    // A commit in executePerBO ends the owned transaction, so a new one is started
                    // before each following root. A transaction this engine does not own is never
                    // started here.
                    if (this.myTrans && (!context.isTransactionActive()))
                        context.start(true);
                    VPLMIntegTraceUtil.trace(context, "current transaction status at execute entry:" + context.isTransactionActive() + "   " + context.getTransactionType());
                } catch (MatrixException ex) {
                    throw new VPLMIntegException(ex);
                }

                if (oneBusObject != null)
                    this.reporter.setCurrentRootID(oneBusObject.getIdForADK());

                // Catalog structures are rejected when sync is blocked for libraries/catalogs
                if (oneBusObject != null && VPLMIntegrationEnvVariable.isSyncBlockForLibCat(this.collabSession.getContext()) &&
                    (VPLMIntegSynchronizerObject.StructureTypes.getStructureType(this.collabSession.getContext(),
                                                                                   this.collabSession.getParamObject(),
                                                                                   oneBusObject)).equals(VPLMIntegSynchronizerObject.StructureTypes.CATALOG )) {
                    this.reporter.incrNumReqFailed();
                    String localMessages =
                        this.reporter.getMessage(context, "emxVPLMSynchroStringResource",
                                                 "emxVPLMSynchro.Error.TypeNotSupportedForCollaboration",
                                                 new Object[]
                            { oneBusObject.getBasicTypeName() });
                    throw new VPLMIntegException(localMessages);
                } else {
                    if (oneBusObject != null) {
                        IVPLMIntegSynchronizer synchronizer = null;                    	                    	
                        synchronizer = getSynchronizer(context, oneBusObject);                        

                        executePerBO(this.collabSession, oneBusObject, synchronizer);
                        this.reporter.clearCurrentRootID();                    
                    } else {
                        String message = this.reporter.getMessage(context, "emxVPLMSynchroStringResource",
                                                 "emxVPLMSynchro.Failed.InputObjectNotFound", new Object[]{});
                        throw new VPLMIntegException(message);
                    }
                }
            }
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineVPLM_Direct.execute");
        // The session's results are merged into resultHash, while the return value is the
        // reporter's detailed message report, not the merged map.
        resultHash.putAll(this.collabSession.getResultHash());
        return this.collabSession.getReporter().getDetailedMessageReport(context);
    }

    /**
     * This method executes the actual synchronization for each of
     * the root object that is passed to it.
     *
     * @param collabSession VPLMIntegCollaborationSession
     * @param vplmBusObject VPLMBusObject
     * @param synchronizer IVPLMIntegSynchronizer
     * @exception VPLMIntegException
     */
    private void executePerBO(VPLMIntegCollaborationSession collabSession,
                              VPLMBusObject vplmBusObject,
                              IVPLMIntegSynchronizer synchronizer) throws VPLMIntegException
    {

        // The request is counted before any work starts, so a root that fails still counts as a
        // request.
        collabSession.getReporter().incrNumRequests();

        try {
            // The sync-execution variable is set to false for the duration of the sync and back to
            // true only on the success path; on failure it stays false.
            VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(collabSession.getContext(), false);
            this.resultHash.put("IDS_TO_TRANSFER_CONTROL", collabSession.getResultHash().get("IDS_TO_TRANSFER_CONTROL"));
            // initialize must come first because synchronizers read collabSession and inputArgs in
            // synchronize. The boolean that synchronize returns is not used here.
            synchronizer.initialize(collabSession, this.syncArgs);
            synchronizer.synchronize(vplmBusObject);

            //Update Matrix Tables
            try {
                VPLMxIntegrationUtilities.manageCommitSession(collabSession.getContext(),
                                                              collabSession.getCoreModelerSession());
            } catch (MatrixException e) {
                throw new VPLMIntegException(e);
            }

            // create or update a synchronization info bean from the hashtable
            VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs(collabSession.getContext(),
                                                                              collabSession.getResultHash());

            //Update Configuration context as this is just after the commit
            MDCollabConfigurationUtilities.processUpdateOfConfiguration(collabSession.getContext(),
                                                                         (Hashtable) collabSession.getResultHash(),
                                                                         collabSession.getReporter());

            //Following method should be called after committing session
            transferControl(collabSession);

            VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(collabSession.getContext(), true);
        } catch (Exception ex) {
            this.okToCommit = false;
            // When ON_CHANGE_CONTROL is "true", the failure goes to the caller as is. It is not
            // reported, and the transaction is not aborted here, though okToCommit is already
            // false.
            String isSynchOnConfEvent = collabSession.getContext().getCustomData("ON_CHANGE_CONTROL");
            if (isSynchOnConfEvent != null && Boolean.parseBoolean(isSynchOnConfEvent)) {
                VPLMIntegTraceUtil.trace(collabSession.getContext(),
                                         "Sync on change control activation: exception occured during collaboration " +
                                         ex.getMessage());
                throw ex;
            }

            // Otherwise the failure is recorded in the session results and the current transaction
            // is aborted. The method then continues, so the commit step below is skipped because
            // okToCommit is now false.
            collabSession.getReporter().incrNumReqFailed();
            collabSession.getReporter().addMessageToReportError(collabSession.getContext(), ex);
            collabSession.getResultHash().put("OPERATION_STATUS", new String("false"));
            collabSession.getResultHash().put("ERROR_MESSAGE", ex.getMessage());
            try {
                VPLMIntegTraceUtil.trace(this.collabSession.getContext(),
                                         "before abort current transaction..." +
                                         collabSession.getContext().isTransactionActive() + "   " +
                                         collabSession.getContext().getTransactionType());
                collabSession.getContext().abort();
                VPLMIntegTraceUtil.trace(this.collabSession.getContext(),
                                         "after abort current transaction..." +
                                         collabSession.getContext().isTransactionActive() + "   " +
                                         collabSession.getContext().getTransactionType());
            } catch (MatrixException ex1) {
                throw new VPLMIntegException(ex1);
            }
        }

        // A commit happens only when this engine owns the transaction and nothing failed in this
        // root or any earlier one.
        if (this.myTrans && this.okToCommit) {
            try {

                boolean isContextAborted =
                    VPLMxIntegrationUtilities.isTransactionAborting(collabSession.getContext());
                VPLMIntegTraceUtil.trace(collabSession.getContext(),
                                         "before commit current transaction..." +
                                         collabSession.getContext().isTransactionActive() + "   " +
                                         collabSession.getContext().getTransactionType() + "   " +
                                         isContextAborted);
                // A transaction already marked as aborting is aborted rather than committed, and
                // it is reported as a failure with status "false".
                if (isContextAborted) {
                    collabSession.getResultHash().put("OPERATION_STATUS",
                                                      Boolean.FALSE.toString());
                    collabSession.getContext().abort();
                    throw new VPLMIntegException("Unknown Kernel Error");
                } else {
                    collabSession.getContext().commit();
                    // Client tasks are cleared only after a successful commit.
                    collabSession.getContext().clearClientTasks();
                }
                VPLMIntegTraceUtil.trace(collabSession.getContext(),
                                         "commited current transaction..." +
                                         collabSession.getContext().isTransactionActive() + "   " +
                                         collabSession.getContext().getTransactionType());
                this.resultHash.put("OPERATION_STATUS",
                                    new String("true"));     
            } catch (MatrixException mtxe) {
            	throw new VPLMIntegException(mtxe);
            }
        } else {
            // When the transaction belongs to the caller, nothing is committed here. Status "true"
            // is still set if no failure occurred, and the caller decides whether to commit.
            if (this.okToCommit == true) {
                this.resultHash.put("OPERATION_STATUS",
                                    new String("true"));
            }
        }
       
        
        //Remove the extra part specifications for the ids to disconnect.
        List merged = (List)(resultHash.get("FROM_TO_IDS_TO_DISCONNECT"));
        // The removal runs after both the success and the recorded-failure paths. It uses the list
        // under FROM_TO_IDS_TO_DISCONNECT in resultHash, whatever that holds after this root.
        VPLMIntegSynchronizeEngineAdapterVPLM.removeExtraPartSpecs(collabSession.getContext(), merged);                  
    }

    /**
     * This method performs the clean up at the end of the
     * synchronization.
     *
     * @param context Context
     * @throws VPLMIntegException
     */
    @Override
    public void finalizeSync(Context context)
            throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineVPLM_Direct.finalizeSync");
        // The superclass cleanup runs first; the lines after it only trace the transaction state
        // that is left.
        super.finalizeSync(context);


        try {
            VPLMIntegTraceUtil.trace(context,
                                     "current transaction status at finalize exit:" +
                                     context.isTransactionActive() + "   " +
                                     context.getTransactionType());
        } catch (MatrixException mtxe) {
            // Reading the transaction state can throw MatrixException, which is wrapped so that
            // finalizeSync only throws VPLMIntegException.
            throw new VPLMIntegException(mtxe);
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineVPLM_Direct.finalizeSync");
    }

}
