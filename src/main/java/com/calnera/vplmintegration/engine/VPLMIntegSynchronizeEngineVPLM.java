/*
 * Runs one synchronization request against the VPM modeler session, driven by arguments packed by
 * a JPO caller. initialize unpacks those arguments into syncArgs, opens the modeler session and
 * builds the shared collaboration session. execute then calls executePerBO once per requested root
 * object, or once with a null root and a reflectively loaded reference synchronizer when no IDs
 * were given. executePerBO runs the synchronizer and a chain of post-steps, each followed by a
 * modeler commit, then commits or aborts the database transaction according to okToCommit and
 * myTrans. initialize must run before execute, because collabSession, syncArgs and the transfer
 * list are only set up there; finalizeSync delegates to the parent and traces.
 */
package com.calnera.vplmintegration.engine;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.MDCollabConfigurationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.jsystem.util.Sys;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MDCollabSessionUtils;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.SynchronizeHistory;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMSyncMappingUtility;
import com.calnera.vplmintegration.util.VPLMxInstallationUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.factory.VPLMSyncFactories;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;
import com.calnera.vplmintegrationitf.util.VPLMIntegCollaborationReporter;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

class VPLMIntegSynchronizeEngineVPLM extends VPLMIntegSynchronizeEngineAdapterVPLM
{
    /**
     * Set to false by a SYNC_COMMIT argument of "false" or by any failed root, and never set back
     * to true, so once a root fails no later root in the same instance is committed or marked
     * successful here.
     */
    private boolean okToCommit  = true; // flag to commit the transaction
    private Map     results     = new Hashtable();

    /**
     * Raw ODTMODE argument; it is kept so it can be copied into the result hash as given.
     */
    private String  odtmode     = null;

    /**
     * Prepares the engine from JPO-packed arguments; any failure is counted in the reporter,
     * recorded in resultHash as OPERATION_STATUS "false" with its message, and rethrown wrapped in
     * VPLMIntegException.
     */
    @Override
    public void initialize(Context context, String arguments[])
            throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineVPLM_Direct.initialize");

        try
        {
            // Init Reporter
            VPLMIntegrationReporter.setIsNewReportActive(context);

            super.initialize(context);

            // Initialize VPM Session
            session = PLMCoreModelerSession
                    .getPLMCoreModelerSessionFromContext(context);
            // The session must be open before checkPrerequesiteBeforeChangeObjectSynch and the
            // getModeler call below, both of which use this field.
            session.openSession();

            VPLMIntegSynchronizeEngine.setSyncSource(context, "WIP");

            VPLMIntegTraceUtil.trace(context, "current transaction status at init:" + context.isTransactionActive() + "   " + context.getTransactionType());

            // Checking for valid Input Arguments
            if ( arguments == null || arguments.length <= 0 )
                throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Error.InputNull", new Object[0]);

            // Convert String to Hash Object for Processing
            syncArgs = (Hashtable) JPO.unpackArgs(arguments);

            // detect if user asked for a detailed report with parts
            final boolean detailedReport = Boolean
                    .parseBoolean((String) syncArgs.get("DETAILED_REPORT"));

            odtmode = (String) syncArgs.get("ODTMODE");
            // odt_mode is only changed when ODTMODE is supplied; Boolean.parseBoolean makes "TRUE"
            // or "true" give true and anything else false.
            if ( odtmode != null )
            {
                resultHash.put("ODTMODE", odtmode);

                odt_mode = Boolean.parseBoolean(odtmode);
            }

            // The collaboration reporter is built after odt_mode is settled so it receives the
            // final value.
            if ( VPLMIntegrationReporter.isNewReportActive )
            {
                reporter.collabReporter = new VPLMIntegCollaborationReporter(
                        detailedReport, odt_mode);
            }

            // If syncArgs is null, collabSession and the other session objects stay unset.
            if ( syncArgs != null )
            {
                objectsToSync.clear();
                // IDLIST must be present: addAll of a null collection throws NullPointerException,
                // which the catch reports as an initialization failure.
                objectsToSync.addAll((List) syncArgs.get("IDLIST"));

                VPLMIntegTraceUtil.trace(context, "IDLIST:" + objectsToSync);

                String role = (String) syncArgs.get("ROLE");
                // Only a role longer than one character resets the context role; empty and
                // one-character values are ignored.
                if ( ( role != null ) && ( role.length() > 1 ) )
                {
                    context.resetRole(role);
                }

                // The prerequisite check runs only when the PUEECOSync environment value parses as
                // true, and it looks only at the first object of the list.
                if ( Boolean.valueOf(Sys.getEnvEx("PUEECOSync")) )
                    checkPrerequesiteBeforeChangeObjectSynch(context,
                            objectsToSync);

                String mainCommit = (String) syncArgs.get("SYNC_COMMIT");
                // Only the literal "false", in any case, disables the commit; a missing or any
                // other value leaves okToCommit true.
                if ( mainCommit != null && Boolean.FALSE.toString()
                        .equalsIgnoreCase(mainCommit) )
                    okToCommit = false;

                String syncXmlRef = (String) syncArgs.get("SYNC_XML_REF");
                // A missing SYNC_XML_REF is stored back as an empty string so later readers of
                // syncArgs get a non-null value.
                if ( syncXmlRef == null )
                    syncXmlRef = "";

                syncArgs.put("SYNC_XML_REF", syncXmlRef);

                MDCollabSessionUtils.setContextApplicationToVPM(context);

                VPLMIntegTraceUtil.trace(context, "current transaction status:" + context.isTransactionActive() + "   " + context.getTransactionType());   
                
                // The returned map replaces syncArgs, so later puts go to whatever map
                // setPostSyncControlStatus returns.
                syncArgs = VPLMIntegSynchronizeEngineAdapterVPLM
                        .setPostSyncControlStatus(syncArgs);
                syncArgs.put(
                        "CALL_NEW_ARCHI_NAV_REL_SYNC",
                        Boolean.TRUE);

                paramObject = VPLMIntegParamObject.getInstance(context,
                        "VPLMInteg-SynchParameters", "vplm");

                utilityModeler = (PLMxIntegUtilityModeler) (Object) session.getModeler(
                        "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");

                // The collaboration session is given resultHash and the reporter here, and every
                // later step reads context, modeler session and results through it.
                collabSession = VPLMIntegCollaborationSession.getInstance(context,
                        session, paramObject, utilityModeler, reporter, null,
                        resultHash);
                syncArgs = setTransferControlFalseIfItIsCLOUD(context, syncArgs,
                        resultHash);
                // A fresh empty list under IDS_TO_TRANSFER_CONTROL; execute clears it before each
                // root and executePerBO shares the same list object with resultHash.
                collabSession.getResultHash()
                        .put("IDS_TO_TRANSFER_CONTROL",
                                new ArrayList<>());
            }
        }
        catch (Exception e)
        {
            // Add the exception to reporter reported error list
            reporter.incrNumReqFailed();
            reporter.addMessageToReportError(context, e);

            // If exception caught then initialize result hash with error status and message
            resultHash.put("OPERATION_STATUS", "false");
            resultHash.put("ERROR_MESSAGE", e.getMessage());

            // collabSession is null when the failure came before its creation, in which case only
            // the error status and message are returned.
            if ( collabSession != null )
                resultHash.putAll(collabSession.getResultHash());

            // Convert to vplm integ exception
            throw new VPLMIntegException(e);
        }
        // Method ends here
        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineVPLM_Direct.initialize");
    }

    /**
     * Fails at once when the ENG application is not installed; otherwise synchronizes either all
     * resolved engineering BOMs (empty ID list) or each listed root in order, then returns
     * resultHash merged with the collaboration results.
     */
    @Override
    public Map execute(Context context) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineVPLM_Direct.execute");

        if ( !VPLMxInstallationUtilities.isENGInstalled(context) )
        {
            String msg = VPLMIntegrationReporter.getMessage(context,
                    "emxVPLMSynchroStringResource",
                    "emxVPLMSynchro.Error.EngAppNotInstall", new Object[0]);

            // add the error in report
            reporter.addMessageToReportError(context, msg);

            // The error is added to the report before throwing so it appears there even though
            // execution stops.
            throw new VPLMIntegException(msg);
        }

        if ( objectsToSync.isEmpty() )
        {
            try
            {
                // ENGINEERING REFERENCE SYNCHRONIZER MAPPING
                IVPLMIntegSynchronizer refSynchronizer = (IVPLMIntegSynchronizer) Class
                        .forName(
                                "com.calnera.vplmintegration.VPLMIntegVPMReferenceSynchronizer")
                        .newInstance();

                // For UI: if we didn't provide a list of objects, this means that we want
                // to get all Resolved Engineering BOMs
                if ( VPLMIntegrationReporter.isNewReportActive )
                {
                    reporter.collabReporter
                            .setCurrentRootID("ResolvedEBOM");
                }

                // A null root tells the reference synchronizer to work without a given starting
                // object.
                executePerBO(collabSession, null, refSynchronizer);

                if ( VPLMIntegrationReporter.isNewReportActive )
                {
                    reporter.collabReporter.clearCurrentRootID();
                }
            }
            catch (Exception e)
            {
                if ( e instanceof VPLMIntegException )
                    throw (VPLMIntegException) e;
                if ( !( e instanceof ReflectiveOperationException ) )
                    throw new VPLMIntegException(e);

                // Input object not found
                String msg = VPLMIntegrationReporter.getMessage(context,
                        "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Failed.InputObjectNotFound", new Object[0]);
                
                // executePerBO handles most synchronization errors itself. What else reaches here
                // is passed on above with its cause; only a class loading failure is reported as
                // "input object not found".
                throw new VPLMIntegException(msg);
            }
        }
        else
        {
            // Loop on each object specified
            for (final VPLMBusObject rootObj : objectsToSync)
            {
                ((List) collabSession.getResultHash()
                        .get("IDS_TO_TRANSFER_CONTROL"))
                                .clear();

                try
                {
                    // A transaction is started only when this engine owns transactions and none is
                    // already active, so a caller's open transaction is reused.
                    if ( myTrans && !context.isTransactionActive() )
                    {
                        context.start(true);
                    }

                    VPLMIntegTraceUtil.trace(context, "current transaction status at execute entry:" + context.isTransactionActive() + "   " + context.getTransactionType());
                }
                catch (MatrixException m)
                {
                    throw new VPLMIntegException(m);
                }

                // A null entry stops the whole loop with an exception; roots processed before it
                // keep whatever executePerBO already committed.
                if ( rootObj != null )
                {
                    // get the synchronizer
                    final IVPLMIntegSynchronizer synchronizer = getSynchronizer(context, rootObj);

                    if ( VPLMIntegrationReporter.isNewReportActive )
                    {
                        reporter.collabReporter
                                .setCurrentRootID(rootObj.getIdForADK());
                    }

                    // Synchronize
                    executePerBO(collabSession, rootObj, synchronizer);

                    if ( VPLMIntegrationReporter.isNewReportActive )
                    {
                        reporter.collabReporter.clearCurrentRootID();
                    }
                }
                else
                {
                    // Input object not found
                    String msg = VPLMIntegrationReporter.getMessage(context,
                            "emxVPLMSynchroStringResource",
                            "emxVPLMSynchro.Failed.InputObjectNotFound", new Object[0]);

                    throw new VPLMIntegException(msg);
                }
            }
        }

        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineVPLM_Direct.execute");

        // Values from the collaboration result hash overwrite entries of the same key in
        // resultHash, so an OPERATION_STATUS "false" recorded there after a failure wins over a
        // "true" set in executePerBO.
        resultHash.putAll(collabSession.getResultHash());

        return resultHash;
    }

    /**
     * Synchronizes one root, isolating its errors: exceptions from the synchronization steps are
     * recorded and the transaction is aborted rather than rethrown, so execute continues with the
     * next root; only failures of abort, commit or the aborting-transaction check escape.
     */
    private void executePerBO(final VPLMIntegCollaborationSession collabSession,
            final VPLMBusObject rootObj, final IVPLMIntegSynchronizer synchronizer)
                    throws VPLMIntegException
    {
        collabSession.getReporter().incrNumRequests();

        try
        {
            // Set Exec ENV VARIABLE to prevent State transition during synch process
            VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(
                    collabSession.getContext(), false);

            // The list object itself is shared, so later additions by the synchronizer are visible
            // in resultHash too.
            resultHash.put("IDS_TO_TRANSFER_CONTROL",
                    collabSession.getResultHash()
                            .get("IDS_TO_TRANSFER_CONTROL"));

            // Initialisation
            synchronizer.initialize(collabSession, syncArgs);

            // Synchronisation
            synchronizer.synchronize(rootObj);

            // Commit the modeler session
            VPLMxIntegrationUtilities.manageCommitSession(
                    collabSession.getContext(),
                    collabSession.getCoreModelerSession());

            // Save Synchronization connections into PLM DB
            VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs(
                    collabSession.getContext(), collabSession.getResultHash());

            // process configuration information
            if ( VPLMIntegrationEnvVariable.isNewSyncConfig(collabSession.getContext()) )
            {
                // Runs only when the new synchronization configuration is active for this context.
                MDCollabConfigurationUtilities.processUpdateOfConfiguration(
                        collabSession.getContext(),
                        collabSession.getCoreModelerSession(),
                        (Hashtable) collabSession.getResultHash(),
                        collabSession.getReporter());
            }

            // Manage model information on a copy of the result hash
            Hashtable tmpHashtable = new Hashtable<>(collabSession.getResultHash());
            // The model step works on a copy, and its content is then copied back into the live
            // map so the collaboration session keeps the same map object that other code holds.
            MDCollabConfigurationUtilities.manageModelInformation(collabSession, tmpHashtable);
            collabSession.getResultHash().clear();
            collabSession.getResultHash().putAll(tmpHashtable);

            // Attach models, then save
            MDCollabConfigurationUtilities.processModelsToAttach(collabSession,
                    collabSession.getResultHash());
            // The modeler session is committed after each post-step so the next step sees the
            // saved models, effectivity and detachments.
            VPLMxIntegrationUtilities.manageCommitSession(
                    collabSession.getContext(),
                    collabSession.getCoreModelerSession(),
                    collabSession.getResultHash());

            // We manage the update of effectivity if we have to do that
            MDCollabConfigurationUtilities.processUpdateOfEffectivity(collabSession,
                    collabSession.getResultHash());

            VPLMxIntegrationUtilities.manageCommitSession(
                    collabSession.getContext(),
                    collabSession.getCoreModelerSession(),
                    collabSession.getResultHash());

            // Process Models TO Detach
            MDCollabConfigurationUtilities.processModelsToDetach(collabSession,
                    collabSession.getResultHash());

            VPLMxIntegrationUtilities.manageCommitSession(
                    collabSession.getContext(),
                    collabSession.getCoreModelerSession(),
                    collabSession.getResultHash());

            // Transfer Control for Collaborative Object
            transferControl(collabSession);

            // Set Exec ENV VARIABLE to enable State transition after synch process
            VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(
                    collabSession.getContext(), true);
        }
        catch (Exception ex)
        {
            // Exception occurred in VPM Java Integration Layer, Set the result hash to error
            // We are not stopping the whole process from this level so that case the exception can be made error isolatable
            okToCommit = false;

            // The failure is recorded in the collaboration result hash, which execute merges into
            // resultHash at the end.
            collabSession.getReporter().incrNumReqFailed();
            collabSession.getReporter().addMessageToReportError(
                    collabSession.getContext(), ex);
            collabSession.getResultHash().put("OPERATION_STATUS", "false");
            collabSession.getResultHash().put("ERROR_MESSAGE", ex.getMessage());

            try
            {
                // Abort current transaction
                VPLMIntegTraceUtil.trace(collabSession.getContext(), "before abort current transaction..." + collabSession.getContext().isTransactionActive() + "   " + collabSession.getContext().getTransactionType());
                
                // Aborting discards the partial work of this root; a MatrixException from the
                // abort itself is the one error here that ends the whole run.
                collabSession.getContext().abort();
                
                VPLMIntegTraceUtil.trace(collabSession.getContext(), "after abort current transaction..." + collabSession.getContext().isTransactionActive() + "   " + collabSession.getContext().getTransactionType());
            }
            catch (MatrixException e)
            {
                throw new VPLMIntegException(e);
            }
        }

        // Commit VPM Transaction
        if ( myTrans && okToCommit )
        {
            try
            {
                final boolean abort = VPLMxIntegrationUtilities
                        .isTransactionAborting(collabSession.getContext());

                VPLMIntegTraceUtil.trace(collabSession.getContext(), "before commit current transaction..." + collabSession.getContext().isTransactionActive() + "   " + collabSession.getContext().getTransactionType() + "   " + abort);
                // A transaction already marked as aborting cannot be committed; it is aborted and
                // a VPLMIntegException is thrown, which is not caught by the MatrixException
                // handler and so leaves executePerBO.
                if ( abort )
                {
                    collabSession.getResultHash().put(
                            "OPERATION_STATUS",
                            Boolean.FALSE.toString());

                    // Abort that still open transaction and throw Exception to end current collab session wth error status
                    collabSession.getContext().abort();
                    throw new VPLMIntegException("Unknown Kernel Error");
                }

                // Commit
                collabSession.getContext().commit();

                // Erase all client tasks
                collabSession.getContext().clearClientTasks();

                VPLMIntegTraceUtil.trace(collabSession.getContext(), "commited current transaction..." + collabSession.getContext().isTransactionActive() + "   " + collabSession.getContext().getTransactionType());
                
                // Set the result status if every thing was fine until now
                resultHash.put("OPERATION_STATUS",
                        Boolean.TRUE.toString());
            }
            catch (MatrixException m)
            {
                throw new VPLMIntegException(m);
            }
        }
        else if ( okToCommit )
        {
            // Set the result status if every thing was fine until now
            resultHash.put("OPERATION_STATUS",
                    Boolean.TRUE.toString());
        }

        // Extra part specifications are removed on every path that reaches here, including after a
        // failed and aborted synchronization.
        final List idsListToDisconnect = (List) resultHash
                .get("FROM_TO_IDS_TO_DISCONNECT");

        VPLMIntegSynchronizeEngineAdapterVPLM
                .removeExtraPartSpecs(collabSession.getContext(), idsListToDisconnect);
    }

    /**
     * Lets the parent finish the run first; the MatrixException caught here comes from the
     * transaction status queries used for tracing.
     */
    @Override
    public void finalizeSync(Context context) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineVPLM_Direct.finalizeSync");

        super.finalizeSync(context);

        try
        {
            VPLMIntegTraceUtil.trace(context, "current transaction status at finalize exit:" + context.isTransactionActive() + "   " + context.getTransactionType());
            
            VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineVPLM_Direct.finalizeSync");
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * Returns the session attached to the context without opening it, unlike initialize, which
     * calls openSession on the session it obtains.
     */
    protected static PLMCoreModelerSession getSession(Context context)
            throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineVPLM.getSession");

        PLMCoreModelerSession session = null;

        // initialize PLM session
        try
        {
            session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(
                    context);
        }
        catch (PLMxModelerException e)
        {
            throw (new VPLMIntegException(e));
        }

        VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineVPLM.getSession");

        // return the session
        return session;
    }

    // Refuses the synchronization if a VPM controlled prerequisite still has change events since its last synchronization
    protected void checkPrerequesiteBeforeChangeObjectSynch(Context context,
            List<VPLMBusObject> rootObj_list) throws Exception
    {
        // Resolves the prerequisite relationship name from the schema properties, as the
        // outgoing-connection lookup below needs it.
        String prereqRel = PropertyUtil.getSchemaProperty("relationship_Prerequisite");

        if ( rootObj_list.isEmpty() )
            return;

        // Only the first object of the list is examined; the others are never checked for
        // prerequisites.
        VPLMBusObject input = rootObj_list.get(0);

        Set<VPLMBusObject> children = new HashSet<VPLMBusObject>();
        // Each outgoing prerequisite connection contributes its foreside object; collecting them
        // in a set skips a child reached by several connections, as far as the objects' equality
        // allows.
        for (VPLMBusConnection con : (Set<VPLMBusConnection>) (Set) input.getOutgoingConnections(prereqRel, null))
        {
            children.add(con.getForesideObject());
        }

        for (VPLMBusObject child : children)
        {
            // Children not controlled by VPM are skipped without reading any events.
            if ( MdCollabVPMUtil.isVPMControlledObject(context, child) )
            {
                List events = new ArrayList<>();
                Date lastSyncDate = null;
                try
                {
                    // The last synchronization time of the child is the lower bound for the change
                    // events read below.
                    lastSyncDate = SynchronizeHistory
                            .getSynchronizationTimestamp(context, child, false);

                    // Parameter object, utility modeler and mapping utility are rebuilt for each
                    // controlled child, and they rely on the session opened in initialize.
                    VPLMIntegParamObject paramObject = VPLMIntegParamObject
                            .getInstance(context, "VPLMInteg-SynchParameters", "vplm");

                    PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) (Object) session
                            .getModeler(
                                    "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");

                    VPLMSyncMappingUtility mappingUtility = new VPLMSyncMappingUtility(
                            IVPLMSyncMappingUtility.Realm.MATRIX,
                            IVPLMSyncMappingUtility.Realm.VPLM, paramObject,
                            utilityModeler);

                    // Reads the child's change events from the VPLM realm since lastSyncDate; any
                    // failure while reading is wrapped and stops the check.
                    events = VPLMSyncFactories
                            .getIVPLMSyncChangeEventsReader(
                                    IVPLMSyncMappingUtility.Realm.VPLM)
                            .extract(context, session, mappingUtility,
                                    child.getIdForADK(), lastSyncDate);
                }
                catch (Exception e)
                {
                    throw new VPLMIntegException(e);
                }

                // The first child with at least one event ends the check with an exception, so
                // children after it are not examined.
                if ( !events.isEmpty() )
                {
                    throw new VPLMIntegException(
                            "The synchronization of the Change Object is not allowed, please check your prerequisites.");
                }
            }
        }
    }
}
