/*
 * Runs an API-driven synchronization from the WIP source for either one root object or a list of
 * object ids, and collects one result map per object. initialize unpacks the packed arguments into
 * syncArgs, fills objectsToSync, starts a transaction if none is active and builds the shared
 * collaboration session. execute then, for each prepared object, swaps in the session named by the
 * "vplmContext" argument and calls executePerBO. With no prepared objects, it instead runs one
 * reference synchronizer, loaded by class name, on a null object. executePerBO synchronizes, runs
 * the configuration and model steps with session commits between them, then commits or aborts its
 * own transaction and stores the object's result. initialize must run first because it fills
 * syncArgs, objectsToSync and collabSession.
 */
package com.calnera.vplmintegration.engine;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.MDCollabConfigurationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MDCollabSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.VPLMIntegCollaborationReporter;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

class VPLMIntegSynchronizeEngineVPLM_API extends VPLMIntegSynchronizeEngineVPLM {
  
  /**
   * Per-object result maps returned by execute, keyed by object id. The key is "" for the fallback
   * run, and on an initialization failure it is the root id or first listed id. It is shared by
   * every object of one run.
   */
  private Map results = new Hashtable();
  /**
   * Cleared when SYNC_COMMIT is "false" or when an object fails with a MatrixException, and never
   * set back to true in this class. After one failure, later objects are neither committed nor
   * marked OPERATION_STATUS "true".
   */
  private boolean okToCommit = true;
  /**
   * Static, so it is shared by all instances. Each initialize overwrites it with the raw ODTMODE
   * argument, which is null when that argument is absent.
   */
  public static String odtmode = null;

  /**
   * Reads the packed synchronization arguments and prepares the objects to synchronize.
   * 
   * @param iContext
   * @param args
   * @throws VPLMIntegException
   */
  public void initialize(matrix.db.Context iContext, String[] args) throws VPLMIntegException {
    VPLMIntegTraceUtil.trace(iContext, ">> VPLMIntegSyncManagerWIP_API.initialize");
    String rootId = null;
    List idList = null;
    try {
      super.initialize(iContext);
      // The modeler session comes from the context and is opened before any argument is read.
      session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(iContext);
      session.openSession();
      
      VPLMIntegSynchronizeEngine.setSyncSource(iContext, "WIP");
      
      VPLMIntegTraceUtil.trace(iContext,"current transaction status at init:"+iContext.isTransactionActive()+"("+iContext.getTransactionType()+")");
      
      // Null or empty args are rejected before unpacking; the catch below turns this into a
      // reported failure.
      if (args == null || args.length <= 0) {
        throw new VPLMIntegException(iContext, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.InputNull", new Object[] {});
      }
      
      // Reverses JPO packing; the packed object must be a Hashtable.
      syncArgs = (Hashtable) JPO.unpackArgs(args);
      
      if (syncArgs != null) {
        rootId = (String) syncArgs.get("ROOTID");
        // Only "true" in any case gives true; a missing value gives false.
        boolean withAdditionalReport = Boolean.parseBoolean((String) syncArgs.get("DETAILED_REPORT"));
        
        odtmode = (String) syncArgs.get("ODTMODE");
        
        // odt_mode changes only when ODTMODE is given: "TRUE" sets it true, while "yes" sets it
        // false.
        if (odtmode != null) {
          resultHash.put("ODTMODE", odtmode);
          odt_mode = "true".equalsIgnoreCase(odtmode);
        }	
				if (VPLMIntegrationReporter.isNewReportActive)
					reporter.collabReporter = new VPLMIntegCollaborationReporter(withAdditionalReport, odt_mode);
				idList = (List) syncArgs.get("IDLIST");
				// Exactly one of ROOTID and IDLIST must be supplied.
				if (rootId == null && idList == null) {
					throw new VPLMIntegException("Neither ROOTID nor IDLIST needs to be passed in the arguments");
				} else if (rootId != null && idList != null) {
					throw new VPLMIntegException("Both ROOTID and IDLIST passed in the arguments");
				}
				String depth = (String) syncArgs.get("SYNC_DEPTH");
				String configMode = (String) syncArgs.get("SYNC_XML_REF");
				if (configMode == null) {
					configMode = "";
				}
				// An empty depth or "ALL" becomes "-1"; any other value, such as "2", is kept as
				// is. Both normalized values are written back for the synchronizer.
				if ((depth.equalsIgnoreCase("")) || (depth.equalsIgnoreCase("ALL"))) {
					depth = "-1";
				}
				syncArgs.put("SYNC_DEPTH", depth);
				syncArgs.put("SYNC_XML_REF", configMode);
				// Cleared so that a second initialize does not add to objects from an earlier
				// call.
				objectsToSync.clear();
				if (rootId != null) {
					VPLMBusObject inputObject = new VPLMBusObject(iContext, rootId);
					objectsToSync.add(inputObject);
				} else if (idList != null) {
					// All objects are fetched in one call, then added in IDLIST order rather than
					// the map's order.
					Map objectMap = VPLMBusObject.getObjectsByIds(iContext, idList);
					for(String id : (List<String>) idList) {
            ((List) objectsToSync).add(objectMap.get(id));
          }
        }
        VPLMIntegTraceUtil.trace(iContext, "IDLIST:" + objectsToSync);

        // Only the literal "false", in any case, disables commit; a missing or other value keeps
        // it on.
        String commitMode = (String) syncArgs.get("SYNC_COMMIT");
        if (commitMode != null && commitMode.equalsIgnoreCase("false"))
          okToCommit = false;

        VPLMIntegTraceUtil.trace(iContext, "starting a new update transaction...");

        // A transaction is started only when none is active. myTrans records that this engine owns
        // it, so executePerBO commits or restarts only its own transaction.
        if(!iContext.isTransactionActive()){
        	iContext.start(true);
        	myTrans = true;
        }
        
        MDCollabSessionUtils.setContextApplicationToVPM(iContext);
        
        VPLMIntegTraceUtil.trace(iContext,"current transaction status:"+iContext.isTransactionActive()+"   "+iContext.getTransactionType());

        // Reassigned because the adapter returns the map to use from now on.
        syncArgs = VPLMIntegSynchronizeEngineAdapterVPLM.setPostSyncControlStatus(syncArgs); 

        syncArgs.put("CALL_NEW_ARCHI_NAV_REL_SYNC", Boolean.TRUE);

        paramObject = VPLMIntegParamObject.getInstance(iContext, "VPLMInteg-SynchParameters", "vplm");
        utilityModeler = (PLMxIntegUtilityModeler) (Object) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");

        collabSession = VPLMIntegCollaborationSession.getInstance(iContext, session, paramObject, utilityModeler, reporter, null, resultHash);
        // The list starts empty here and execute clears it before each object.
        collabSession.getResultHash().put("IDS_TO_TRANSFER_CONTROL", new ArrayList());
      }
    } catch (Exception authEx) {
      // Picks the result key: the root id, else the first listed id, else "".
      String strRootId = "";

      if (rootId != null)
        strRootId = rootId;
      else if (idList != null && !idList.isEmpty())
        strRootId = (String) idList.get(0);

      String msg = authEx.getMessage();

      // Argument errors that mention ROOTID are reported as the exception itself; any other
      // failure gets the generic initialize message. In both cases the raw message is added after
      // the failure count.
      if (msg != null && msg.indexOf("ROOTID") >= 0)
        this.reporter.addMessageToReportError(iContext, authEx);
      else
        this.reporter.addMessageToReportError(iContext, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.Initialize", new Object[] {});

      this.reporter.incrNumReqFailed();
      this.reporter.addMessageToReportError(iContext, msg);

      resultHash.put("OPERATION_STATUS", "false");
      resultHash.put("ERROR_MESSAGE", authEx.getMessage());

      // The collaboration result hash is nested under the key only if the session was already
      // built.
      if (collabSession != null) 
        resultHash.put(strRootId, collabSession.getResultHash());
      
      // The failure entry is stored in results before rethrowing.
      results.put(strRootId, resultHash);
      throw new VPLMIntegException(authEx);
    }
    VPLMIntegTraceUtil.trace(iContext, "<< VPLMIntegSynchronizeEngineVPLM_Direct.initialize");
  }

  /**
   * Method to clean up synchronization
   * 
   * @param context
   * @throws VPLMIntegException
   */
  public void finalizeSync(Context context) throws VPLMIntegException {
	  VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineVPLM_Direct.finalizeSync");
	  // Cleanup is done by the parent engine.
	  super.finalizeSync(context);
	  VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineVPLM_Direct.finalizeSync");
  }
  
  /**
   * Synchronizes each prepared object and returns the results per object id.
   * 
   * @param context
   * @throws VPLMIntegException
   */
  @SuppressWarnings("deprecation")
  public Map execute(Context context) throws VPLMIntegException {
    VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineVPLM_Direct.execute");
    VPLMBusObject busObject = null;

    // No prepared objects: fall back to the reference synchronizer
    if (objectsToSync.isEmpty()) {
      // Open a session
      String vplmContext = (String) syncArgs.get("vplmContext");

      // The session is swapped for the one tied to vplmContext. A failure to open it is only
      // traced, and synchronization still goes on.
      replaceSession(context, vplmContext);

      try {
        session.openSession();
      } catch (Exception ex) {
        VPLMIntegTraceUtil.trace(context, "WARNING: Could not Open Session");
      }
      IVPLMIntegSynchronizer synchronizer = null;
      try {
        // The synchronizer is loaded by name and given a null object, so its result is stored
        // under "".
        synchronizer = (IVPLMIntegSynchronizer) Class.forName("com.calnera.vplmintegration.VPLMIntegVPMReferenceSynchronizer").newInstance();
        executePerBO(collabSession, null, synchronizer);
      } catch (Exception e) {
        // VPLMIntegException is passed through unchanged, and other non-reflective errors are
        // wrapped. A reflective failure, such as a missing class or a failed instantiation, is
        // reported with the input-object-not-found message.
        if (e instanceof VPLMIntegException)
          throw (VPLMIntegException) e;
        if (!(e instanceof ReflectiveOperationException))
          throw new VPLMIntegException(e);
        String sInputObjectNotFound = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InputObjectNotFound", new Object[] {});
        throw new VPLMIntegException(sInputObjectNotFound);
      }
    } else {
      for (Iterator itr = objectsToSync.iterator(); itr.hasNext();) {
        busObject = (VPLMBusObject) itr.next();
        try {
          VPLMIntegTraceUtil.trace(context, "current transaction status at execute entry:"
              + context.isTransactionActive() + "   " + context.getTransactionType());

          // Restarts this engine's own transaction when the previous object's commit or abort has
          // ended it.
          if (myTrans && !context.isTransactionActive())
            context.start(true);
        } catch (MatrixException ex) {
          throw new VPLMIntegException(ex);
        }
        ((List) collabSession.getResultHash().get("IDS_TO_TRANSFER_CONTROL")).clear();

        // Open a session
        String vplmContext = (String) syncArgs.get("vplmContext");
        // The session is replaced for every object, so each synchronization starts from a session
        // tied to vplmContext.
        replaceSession(context, vplmContext);

        try {
          session.openSession();
        } catch (Exception ex) {
          VPLMIntegTraceUtil.trace(context, "WARNING: Could not Open Session");
        }

        // The synchronizer is chosen per object, so one run can mix object types.
        IVPLMIntegSynchronizer synchronizer = getSynchronizer(context, busObject);
        executePerBO(collabSession, busObject, synchronizer);
      }
    }
    VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSyncManagerWIP_API.execute");
    return results;
  }

  /**
   * Synchronizes one object, then commits or aborts the transaction and stores its result.
   * 
   * @param colSession
   * @param busObject
   * @param synchronizer
   */
  private void executePerBO(VPLMIntegCollaborationSession colSession, VPLMBusObject busObject, IVPLMIntegSynchronizer synchronizer) throws VPLMIntegException {
    Context context = colSession.getContext();
    // The request is counted before any work, so failures below are counted against it.
    reporter.incrNumRequests();
    try {
    	  // The execution flag is false during the run and is set to true only after every step
    	  // succeeds; on a MatrixException it stays false.
    	  VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(context, false);
        // In execute both sessions are the same object, so this copies the list reference onto
        // itself.
        colSession.getResultHash().put("IDS_TO_TRANSFER_CONTROL", collabSession.getResultHash().get("IDS_TO_TRANSFER_CONTROL"));
        synchronizer.initialize(colSession, syncArgs);
        synchronizer.synchronize(busObject);
        VPLMxIntegrationUtilities.manageCommitSession(colSession.getContext(), colSession.getCoreModelerSession());
        VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs(colSession.getContext(), resultHash); 
        //Manage new sync config (effectivity & configuration)
        if(VPLMIntegrationEnvVariable.isNewSyncConfig(colSession.getContext())) 
           MDCollabConfigurationUtilities.processUpdateOfConfiguration(colSession.getContext(), colSession.getCoreModelerSession(), (Hashtable)colSession.getResultHash(),colSession.getReporter());
        
        // manageModelInformation works on a copy whose entries then replace those of results, so
        // the object returned by execute stays the same.
        Hashtable resultsCopy = new Hashtable(results);
        MDCollabConfigurationUtilities.manageModelInformation(colSession, resultsCopy);
        results.clear();
        results.putAll(resultsCopy);
        MDCollabConfigurationUtilities.processModelsToAttach(colSession, results);
        // The session is committed after each of the attach, effectivity and detach steps, so each
        // step sees the previous one's changes.
        VPLMxIntegrationUtilities.manageCommitSession(colSession.getContext(), colSession.getCoreModelerSession(), results);
        MDCollabConfigurationUtilities.processUpdateOfEffectivity(colSession, results);
        VPLMxIntegrationUtilities.manageCommitSession(colSession.getContext(), colSession.getCoreModelerSession(), results);
        MDCollabConfigurationUtilities.processModelsToDetach(colSession, results);
        VPLMxIntegrationUtilities.manageCommitSession(colSession.getContext(), colSession.getCoreModelerSession(), results);
        transferControl(colSession);
        VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(context, true);
      
    } catch (MatrixException vplmEx) {
      okToCommit = false;
      resultHash.put("OPERATION_STATUS", "false");
      resultHash.put("ERROR_MESSAGE", vplmEx.getMessage());

      reporter.incrNumReqFailed();
      reporter.addMessageToReportError(colSession.getContext(), vplmEx);

      try {
        VPLMIntegTraceUtil.trace(colSession.getContext(), "before abort current transaction..."
            + colSession.getContext().isTransactionActive() + "   " + colSession.getContext().getTransactionType());
        // The transaction is aborted at once; an error during the abort is wrapped and thrown.
        colSession.getContext().abort();
        VPLMIntegTraceUtil.trace(colSession.getContext(), "after abort current transaction..."
            + colSession.getContext().isTransactionActive() + "   " + colSession.getContext().getTransactionType());
      } catch (MatrixException ex) {
        throw new VPLMIntegException(ex);
      }
    }

    // Commits only when this engine owns the transaction and nothing has failed. If the kernel
    // reports the transaction as aborting, it is aborted and an error is thrown instead.
    if (myTrans && okToCommit) {
      try {
        boolean abort = VPLMxIntegrationUtilities.isTransactionAborting(colSession.getContext());
        VPLMIntegTraceUtil.trace(colSession.getContext(), "before commit current transaction..."
            + colSession.getContext().isTransactionActive() + "   " + colSession.getContext().getTransactionType());
        if (abort) {
          colSession.getContext().abort();
          throw new VPLMIntegException("Unknown Kernel Error");
        }

        colSession.getContext().commit();
        // Client tasks queued during the transaction are cleared once it is committed.
        colSession.getContext().clearClientTasks();

        VPLMIntegTraceUtil.trace(colSession.getContext(), "commited current transaction..." + colSession.getContext().isTransactionActive() + "   "
            + colSession.getContext().getTransactionType());
        resultHash.put("OPERATION_STATUS", "true");
      } catch (MatrixException ex) {
        throw new VPLMIntegException(ex);
      }
    } else if (okToCommit) {
      resultHash.put("OPERATION_STATUS", "true");
    }



    // The detailed report and error messages are converted before the per-object result map is
    // built from them.
    VPLMIntegrationReporter.convertDetailedReport(colSession.getContext(), resultHash);
    reporter.convertErrorMessages(colSession.getContext());

    colSession.getReporter();
    String boId = (busObject != null) ? busObject.getIdForADK() : "";
    Map hmtemp = VPLMIntegrationReporter.getAPICallResultMap(colSession.getContext(), reporter, resultHash,boId);

    // A repeated object id replaces its earlier entry.
    results.put(boId, hmtemp);
    List listFromToIds = (List)resultHash.get("FROM_TO_IDS_TO_DISCONNECT");
    // The part-spec links listed under FROM_TO_IDS_TO_DISCONNECT in resultHash are passed on for
    // removal.
    VPLMIntegSynchronizeEngineAdapterVPLM.removeExtraPartSpecs(colSession.getContext(), listFromToIds);
  }

  /**
   * Replaces the current session with the one for the given VPLM context.
   * 
   * @param context
   * @param vplmContext
   * @throws VPLMIntegException
   */
  protected void replaceSession(Context context, String vplmContext) throws VPLMIntegException {
    // The field is replaced, so every later call in this engine uses the session looked up for
    // vplmContext.
    session = VPLMIntegSessionUtils.getSession(context, vplmContext);
  }
}
