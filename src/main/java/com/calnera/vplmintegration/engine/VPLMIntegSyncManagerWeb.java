/*
 * Synchronizes one root object, or a list of objects, from the database into the VPLM core session
 * for a web request. initialize unpacks the JPO argument table and checks it, then opens or joins
 * a transaction and builds the collaboration session. execute then walks the collected objects and
 * hands each one to executePerBO, which drives the synchronizer and its series of commits.
 * finalizeSync later restores the sync execution variable. The instance's resultHash, the
 * collaboration session's result table and the reporter carry status and messages between these
 * calls, so initialize must run before execute.
 */
package com.calnera.vplmintegration.engine;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.MDCollabConfigurationUtilities;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.jsystem.util.Sys;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Vault;
import matrix.util.MatrixException;

class VPLMIntegSyncManagerWeb
  extends VPLMIntegSynchronizeEngineAdapterMatrix
{
  /**
   * Raw EMBEDDED argument: when it is null, finalizeSync sets the sync execution variable back to
   * true; any value, even an empty one, leaves it unchanged.
   */
  private String embedded = null;
  /**
   * Raw ODTMODE argument; odt_mode becomes true only for "true" in any letter case.
   */
  private String odtmode = null;
  /**
   * SYNC_DEPTH after setSynchArgs has normalized it; a missing or empty value or "ALL" is turned
   * into "-1".
   */
  private String syncDepth = null;
  /**
   * Cleared when SYNC_COMMIT is "false"; executePerBO then skips the final commit and leaves the
   * work in the open transaction.
   */
  protected boolean okToCommit = true;
  /**
   * Collaboration result tables keyed by root id, by the first list id, or by "" when there is
   * neither; filled only when initialize fails after the collaboration session was built.
   */
  protected final Map results = new Hashtable();
  /**
   * Schema name of the version policy; execute skips any object whose policy equals it.
   */
  private static final String POLICY_VERSION = PropertyUtil.getSchemaProperty("policy_Version");

  /**
   * The returned session is opened by initialize, which only traces a failed open and carries on.
   */
  protected static PLMCoreModelerSession getSession(Context context, String vplmContext)
    throws VPLMIntegException
  {
    return VPLMIntegSessionUtils.getSession(context, vplmContext);
  }

  /**
   * Unpacks the arguments, requires exactly one of ROOTID or IDLIST, fills objectsToSync and
   * builds the core session, parameters, utility modeler and collaboration session in that order.
   * On any failure it aborts a transaction it started itself, records the error and throws a
   * wrapped exception.
   */
  @Override
  public void initialize(Context context, String[] args)
    throws VPLMIntegException
  {
    VPLMIntegStatistic statistic = new VPLMIntegStatistic(
      "STEP 1: Initialize VPLMIntegSynchronizeEngineMatrix").beginEvent();
    VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineMatrix.initialize");
    super.initialize(context);
    String rootId = null;
    String vplmContext = null;
    List idList = null;
    // The user's default vault name is captured before the vault is switched to "vplm".
    Vault vault = context.getVault();
    if (null != vault) {
      this.userDefaultVault = vault.getName();
    }
    for (String arg : args)
    {
      VPLMIntegTraceUtil.trace(context, "Input Arg:" + arg);
    }
    try
    {
      context.resetVault("vplm");
      try
      {
        this.syncArgs = ((Hashtable)JPO.unpackArgs(args));
        if (this.syncArgs != null)
        {
          vplmContext = (String)this.syncArgs.get("vplmContext");
          rootId = (String)this.syncArgs.get("ROOTID");
          int i = 1;
          boolean detailedReport = Boolean.parseBoolean((String)this.syncArgs.get("DETAILED_REPORT"));
          // setSynchArgs must run before the reporter is built, because it sets odt_mode, which
          // the reporter constructor receives.
          setSynchArgs(context);
          idList = (List)this.syncArgs.get("IDLIST");
          this.reporter = new VPLMIntegrationReporter(detailedReport, this.odt_mode);
          // Example: ROOTID "A" with no IDLIST passes; passing both or neither throws. Both
          // messages contain "ROOTID", so the outer handler keeps them instead of swapping in the
          // generic text.
          if ((rootId == null) && (null == idList)) {
            throw new VPLMIntegException("Neither ROOTID nor IDLIST needs to be passed in the arguments");
          }
          if ((rootId != null) && (null != idList)) {
            throw new VPLMIntegException("Both ROOTID and IDLIST passed in the arguments");
          }
          String syncCommit = (String)this.syncArgs.get("SYNC_COMMIT");
          // Only the literal "false", in any case, turns off the final commit; any other value, or
          // no value, keeps it on.
          if ((null != syncCommit) && (syncCommit.equalsIgnoreCase("false"))) {
            this.okToCommit = false;
          }
          VPLMIntegTraceUtil.trace(context, "starting a new update transaction...");
          // A caller's active transaction is joined as it is; only a transaction started here sets
          // myTrans, which gates the final commit and the aborts on the error paths.
          if (!context.isTransactionActive())
          {
            context.start(true);
            this.myTrans = true;
          }
          try
          {
            // A failed context reset is only printed, and initialization goes on with the current
            // context.
            context.resetContext(context.getUser(), context.getPassword(), "vplm");
          }
          catch (Exception resetException)
          {
            resetException.printStackTrace();
          }
          VPLMIntegTraceUtil.trace(context, 
            "current transaction status:" + 
            context.isTransactionActive() + "   " + 
            context.getTransactionType());
        }
        else
        {
          // With a null table neither id is read, so objectsToSync stays empty and execute has no
          // object to process.
          VPLMIntegTraceUtil.trace(context, "ERROR: packed ArgTable is null!");
        }
      }
      catch (VPLMIntegException argumentException)
      {
        // the argument checks above: reported below as argument errors
        throw argumentException;
      }
      catch (Exception unpackException)
      {
        // arguments not usable as a packed table: the first one is taken as the root id
        rootId = args[0];
      }
      // Cleared so that a repeated initialize on the same instance does not keep objects from an
      // earlier run.
      this.objectsToSync.clear();
      if (null != rootId)
      {
        VPLMBusObject rootObject = new VPLMBusObject(context, rootId);
        this.objectsToSync.add(rootObject);
      }
      else if (idList != null)
      {
        // Entries are added in IDLIST order; an id absent from the returned map adds null, which
        // execute reports as an InputNull error for that entry.
        Map objectsByIds = VPLMBusObject.getObjectsByIds(context, idList);
        for (String id : (List<String>) idList) {
          ((List) this.objectsToSync).add(objectsByIds.get(id));
        }
      }
      // vplmContext is still null here when the argument table could not be unpacked.
      this.session = getSession(context, vplmContext);
      try
      {
        this.session.openSession();
      }
      catch (Exception openException)
      {
        VPLMIntegTraceUtil.trace(context, "WARNING: Could not Open Session");
      }
      VPLMIntegSynchronizeEngine.setSyncSource(context, "ENT");
      this.paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
      // The utility modeler is looked up by class name through the core session, so the session
      // must exist first.
      this.utilityModeler = 
        ((PLMxIntegUtilityModeler)(Object)this.session.getModeler(
        "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler"));
      // The collaboration session receives the session, parameters, modeler, reporter and
      // this.resultHash built in the steps above.
      this.collabSession = VPLMIntegCollaborationSession.getInstance(context, this.session, this.paramObject, 
        this.utilityModeler, this.reporter, null, this.resultHash);
      // execute empties this list at the start of each run.
      this.collabSession.getResultHash().put("IDS_TO_TRANSFER_CONTROL", new ArrayList());
      // The change-object prerequisite check runs only when the PUEECOSync environment value
      // parses as true.
      if (Boolean.valueOf(Sys.getEnvEx("PUEECOSync")).booleanValue()) {
        checkPrerequestiteForChangeObjectSync(context, this.syncArgs);
      }
    }
    catch (Exception exception)
    {
      // Only a transaction this engine started is aborted; a caller's transaction is left for the
      // caller.
      try
      {
        if ((this.myTrans) && (context.isTransactionActive())) {
          context.abort();
        }
      }
      catch (MatrixException abortException)
      {
        throw new VPLMIntegException(abortException);
      }
      // Example: ROOTID "A" gives key "A"; IDLIST ["B","C"] gives "B"; neither gives "".
      String resultKey = "";
      if (null != rootId) {
        resultKey = rootId;
      } else if ((idList != null) && (!idList.isEmpty())) {
        resultKey = (String)idList.get(0);
      }
      String message = exception.getMessage();
      // The original message is kept only when it mentions ROOTID; any other failure is reported
      // with the localized initialize error.
      if ((message == null) || (message.indexOf("ROOTID") < 0))
      {
        VPLMIntegrationReporter reporter = this.reporter;
        message = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", 
          "emxVPLMSynchro.Error.Initialize", new Object[0]);
      }
      this.reporter.incrNumReqFailed();
      // In ODT mode the failure is counted but is not written to the report or to resultHash.
      if (!this.odt_mode)
      {
        this.reporter.addMessageToReportError(context, message);
        this.resultHash.put("OPERATION_STATUS", "false");
        this.resultHash.put("ERROR_MESSAGE", exception.getMessage());
        this.reporter.addMessageToReportError(context, exception);
        if (this.collabSession != null) {
          this.resultHash.putAll(this.collabSession.getResultHash());
        }
      }
      // results gets an entry only when the collaboration session was built before the failure.
      if (this.collabSession != null) {
        this.results.put(resultKey, this.collabSession.getResultHash());
      }
      throw new VPLMIntegException(context, exception, "emxVPLMSynchroStringResource", 
        "emxVPLMSynchro.Error.Initialize", new Object[0]);
    }
    // Pairs with finalizeSync, which sets the variable back to true unless the call is embedded.
    VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(context, false);
    VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngineMatrix.initialize");
    statistic.endEvent();
  }

  /**
   * Normalizes the depth, reads EMBEDDED and ODTMODE, and adds the post-sync control status and
   * the navigation relation flag to syncArgs, which the synchronizers receive later.
   */
  protected void setSynchArgs(Context context)
    throws VPLMIntegException
  {
    super.initialize(context);
    this.syncDepth = ((String)this.syncArgs.get("SYNC_DEPTH"));
    // Example: SYNC_DEPTH "ALL", "" or absent becomes "-1", while "3" stays "3"; the value is
    // written back so synchronizers see the normalized form.
    if ((null == this.syncDepth) || (this.syncDepth.equalsIgnoreCase("")) || 
      (this.syncDepth.equalsIgnoreCase("ALL"))) {
      this.syncDepth = "-1";
    }
    this.syncArgs.put("SYNC_DEPTH", this.syncDepth);
    this.embedded = ((String)this.syncArgs.get("EMBEDDED"));
    this.odtmode = ((String)this.syncArgs.get("ODTMODE"));
    // An absent ODTMODE leaves odt_mode unchanged and adds no ODTMODE key to resultHash.
    if (this.odtmode != null)
    {
      this.resultHash.put("ODTMODE", this.odtmode);
      this.odt_mode = "true".equalsIgnoreCase(this.odtmode);
    }
    // Reassigned because the call returns the table to use from here on.
    this.syncArgs = setPostSyncControlStatus(this.syncArgs);
    this.syncArgs.put("CALL_NEW_ARCHI_NAV_REL_SYNC", Boolean.TRUE);
  }

  /**
   * Resets the sync execution variable only for calls that did not pass EMBEDDED.
   */
  @Override
  public void finalizeSync(Context context)
    throws VPLMIntegException
  {
    super.finalizeSync(context);
    if (null == this.embedded) {
      VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(context, true);
    }
  }

  /**
   * Synchronizes each collected object in its own try block, so one failure is recorded and the
   * loop moves on. Returns the reporter's detailed message report rather than resultHash.
   */
  @Override
  public Map execute(Context context)
    throws VPLMIntegException
  {
    this.collabSession.getReporter().incrNumRequests();
    VPLMIntegStatistic statistic = 
      new VPLMIntegStatistic("VPLMIntegSynchronizeEngineMatrix.execute").beginEvent();
    VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineMatrix.execute");
    // The cloud check runs before the loop, so the whole request fails and no object is attempted.
    if (VPLMxIntegrationUtilities.isCLOUDEnv(context))
    {
      VPLMIntegrationReporter reporter = this.reporter;
      String message = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", 
        "emxVPLMSynchro.Error.SyncBlockOnCloudEnvironement", new Object[0]);
      throw new VPLMIntegException(message);
    }
    ((List)this.collabSession.getResultHash().get("IDS_TO_TRANSFER_CONTROL")).clear();
    // Each object is reported under its own id, and its policy and synchronizer are its own.
    for (VPLMBusObject busObject : this.objectsToSync)
    {
      try
      {
        // After an earlier object committed or aborted a transaction owned here, a new one is
        // started for the next object; a caller's transaction is never restarted.
        if ((!context.isTransactionActive()) && (this.myTrans)) {
          try
          {
            context.start(true);
            this.myTrans = true;
            context.setApplication("VPLM");
          }
          catch (Exception startException)
          {
            startException.printStackTrace();
            throw new VPLMIntegException(startException);
          }
        }
        if (null == busObject)
        {
          VPLMIntegrationReporter reporter = this.reporter;
          String message = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", 
            "emxVPLMSynchro.Error.InputNull", new Object[] {
            busObject });
          throw new VPLMIntegException(message);
        }
        // Ties report messages to this object; it is cleared only after a successful
        // synchronization.
        this.reporter.setCurrentRootID(busObject.getIdForADK());
        // Library structures are refused only when the library/catalog block variable is set, and
        // they count as a failed request.
        if ((VPLMIntegrationEnvVariable.isSyncBlockForLibCat(this.collabSession.getContext())) && 
          (VPLMIntegSynchronizerObject.StructureTypes.getStructureType(this.collabSession.getContext(), 
          this.collabSession.getParamObject(), busObject)
          .equals(VPLMIntegSynchronizerObject.StructureTypes.LIBRARY)))
        {
          VPLMIntegrationReporter reporter = this.reporter;
          String message = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", 
            "emxVPLMSynchro.Error.TypeNotSupportedForCollaboration", 
            new Object[] { busObject.getBasicTypeName() });
          this.reporter.incrNumReqFailed();
          throw new VPLMIntegException(message);
        }
        // Objects under the version policy are skipped without an error or a report entry.
        if (!busObject.getSelectableValue("policy").equals(POLICY_VERSION))
        {
          IVPLMIntegSynchronizer synchronizer = getSynchronizer(context, 
            busObject);
          executePerBO(this.collabSession, synchronizer, busObject);
          this.reporter.clearCurrentRootID();
        }
      }
      catch (Exception exception)
      {
        // A failing object aborts an owned transaction and marks the failure in the collaboration
        // result table; the loop then continues with the next object.
        VPLMIntegTraceUtil.trace(context, 
          "VPLMIntegSynchronizeEngineMatrix.execute: ERROR: Aborting transaction!");
        if (exception != null) {
          exception.printStackTrace();
        }
        try
        {
          if ((this.myTrans) && (context.isTransactionActive())) {
            context.abort();
          }
        }
        catch (Exception abortException)
        {
          throw new VPLMIntegException(abortException);
        }
        this.collabSession.getResultHash().put("OPERATION_STATUS", "false");
        this.collabSession.getResultHash().put("ERROR_MESSAGE", exception.getMessage());
        this.collabSession.getReporter().addMessageToReportError(context, exception);
      }
      finally
      {
        // The per-object caches are dropped after success or failure alike, so the next object
        // starts without them.
        this.collabSession.getResultHash().remove("VPLM_SYNC_OBJ_CACHE");
        this.collabSession.getResultHash().remove("MATRIX_SYNC_OBJ_CACHE");
        this.collabSession.getResultHash().remove("StringHashMapKey");
        this.collabSession.getResultHash().remove("StringHashMapKey");
        this.collabSession.getResultHash().remove("COMMIT_REPORT");
        this.collabSession.getResultHash().remove("PROCESSESSED_WEB_NAV_RELS");
      }
    }
    VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizeEngineMatrix.execute");
    statistic.endEvent();
    return this.collabSession.getReporter().getDetailedMessageReport(context);
  }

  /**
   * Steps run in order: synchronize, flush the core session, optional publish and replace
   * handling, mapping relations, configuration update, models to attach, effectivity update,
   * models to detach, control transfer and commit. The core session is reopened after each flush
   * before more modeler work is done.
   */
  protected void executePerBO(VPLMIntegCollaborationSession session, IVPLMIntegSynchronizer synchronizer, VPLMBusObject busObject)
    throws Exception
  {
    // The synchronizer gets the normalized syncArgs before it synchronizes the object.
    VPLMIntegStatistic statistic = new VPLMIntegStatistic("STEP 2: Synchronize").beginEvent();
    synchronizer.initialize(session, this.syncArgs);
    synchronizer.synchronize(busObject);
    statistic.endEvent();
    statistic = new VPLMIntegStatistic("STEP 3: Flush PLM Core Session").beginEvent();
    VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), 
      session.getCoreModelerSession(), session.getResultHash());
    statistic.endEvent();
    // Reopened because the flush leaves the core session unusable for further modeler work.
    session.getCoreModelerSession().openSession();
    // Publishing runs only when the synchronizer left navigation relation data in the result
    // table.
    Map navRelsInfo = (Map)this.collabSession.getResultHash().get("NAV_RELS_INFO_FOR_PUBLISH");
    if (null != navRelsInfo)
    {
      publishRemainingNavRels(session, navRelsInfo);
      statistic = new VPLMIntegStatistic("STEP R-1: Replace Handling").beginEvent();
      VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), 
        session.getCoreModelerSession(), this.collabSession.getResultHash());
      statistic.endEvent();
      session.getCoreModelerSession().openSession();
    }
    boolean physicalReplaceActive = VPLMIntegrationEnvVariable.isPhysicalReplaceActive(session.getContext());
    boolean ebomReplaceVarActive = VPLMIntegrationEnvVariable.isEBOMReplaceVarActive(session.getContext());
    if (physicalReplaceActive)
    {
      replaceReferenceOperations(session.getContext());
      navRelIdsToRemove(session);
      statistic = new VPLMIntegStatistic("STEP R-1: Commit Session").beginEvent();
      // With the EBOM replace variable set, the commit runs as super user; otherwise the normal
      // commit path is used.
      if (ebomReplaceVarActive) {
        VPLMxIntegrationUtilities.commitSessionAsSuperUser(session.getContext(), 
          session.getCoreModelerSession());
      } else {
        VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), 
          session.getCoreModelerSession(), session.getResultHash());
      }
      statistic.endEvent();
      session.getCoreModelerSession().openSession();
      // User facts collected during the replace step feed the reconciliation services, and those
      // changes are committed the same way.
      List userFacts = (List)session.getResultHash().get("LIST_OF_USER_FACTS");
      handleReconciliationServices(session.getContext(), userFacts);
      statistic = new VPLMIntegStatistic("STEP R-2: User Facts Handling").beginEvent();
      if (ebomReplaceVarActive) {
        VPLMxIntegrationUtilities.commitSessionAsSuperUser(session.getContext(), 
          session.getCoreModelerSession());
      } else {
        VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), 
          session.getCoreModelerSession(), session.getResultHash());
      }
      statistic.endEvent();
    }
    statistic = new VPLMIntegStatistic("STEP 4: Create mapping relations").beginEvent();
    // Opens the engine's own session field rather than the session held by the parameter.
    this.session.openSession();
    VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs(session
      .getContext(), session.getResultHash());
    statistic.endEvent();
    MDCollabConfigurationUtilities.processUpdateOfConfiguration(session
      .getContext(), (Hashtable)session.getResultHash(), 
      session.getReporter());
    // Models to attach/detach, worked out on a copy of the result table that then replaces it.
    Hashtable modelInfoToAttach = new Hashtable(this.collabSession.getResultHash());
    MDCollabConfigurationUtilities.manageModelInformation(session, modelInfoToAttach);
    // Clearing before putAll drops any keys that manageModelInformation removed from the copy.
    this.collabSession.getResultHash().clear();
    this.collabSession.getResultHash().putAll(modelInfoToAttach);
    // Attach, effectivity update and detach run in this order, with a commit after attach and
    // after the effectivity update.
    MDCollabConfigurationUtilities.processModelsToAttach(session, this.collabSession.getResultHash());
    VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), 
      session.getCoreModelerSession(), this.collabSession.getResultHash());
    MDCollabConfigurationUtilities.processUpdateOfEffectivity(this.collabSession, this.collabSession.getResultHash());
    VPLMxIntegrationUtilities.manageCommitSession(session.getContext(), 
      session.getCoreModelerSession(), this.collabSession.getResultHash());
    MDCollabConfigurationUtilities.processModelsToDetach(session, this.collabSession.getResultHash());
    transferControl(session);
    // The final commit happens only when committing is allowed and the transaction was started
    // here; otherwise the work stays open for the caller.
    if ((this.okToCommit) && (this.myTrans))
    {
      VPLMIntegTraceUtil.trace(session.getContext(), "INFO: Commiting transaction!");
      statistic = new VPLMIntegStatistic("Step 5: Commit");
      statistic.beginEvent();
      this.collabSession.getContext().commit();
      statistic.endEvent();
    }
    VPLMIntegrationReporter reporter = this.reporter;
    String catiaResultMessage = VPLMIntegrationReporter.getCatiaResultMessage(session.getContext(), 
      this.reporter, this.collabSession.getResultHash());
    // Success is written to this.resultHash, while the failure path in execute writes to the
    // collaboration result table instead.
    this.resultHash.put("RESULT_MESSAGE", catiaResultMessage);
    this.resultHash.put("OPERATION_STATUS", "true");
    // Outside ODT mode, the whole collaboration result table and the reporter object are merged
    // into resultHash.
    if (!this.odt_mode)
    {
      this.resultHash.putAll(this.collabSession.getResultHash());
      this.resultHash.put("REPORTER", this.reporter);
    }
  }
}
