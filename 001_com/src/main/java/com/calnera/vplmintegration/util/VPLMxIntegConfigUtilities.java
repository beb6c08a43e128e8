package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.VPLMIntegGenericMatrixSynchronizer;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/*
 * Configuration utilities for VPLM integration: running MQL, composing error and report
 * messages, synchronising configuration entries, and building effectivity and
 * query expressions.
 */
public final class VPLMxIntegConfigUtilities
{
  /**
   * Static utility holder; it is never instantiated.
   */
  private VPLMxIntegConfigUtilities()
  {
  }

  /**
   * @param context
   *          the eMatrix <code>Context</code> object
   * @param sCommand
   *          MQL command to execute
   * @param sInputs
   *          list of string in order to replace $1 .... $n contained in the command by their content
   * @return string with output parameters, note that \n are removed
   * @throws MatrixException
   *           if the command fails
   */
  public static String runMQLCommand(Context context, String sCommand, String... sInputs) throws MatrixException
  {
    MQLCommand cMQL = new MQLCommand();
    // Execution of the command.
    if (!cMQL.executeCommand(context, sCommand, sInputs))
    {
      // The message is the generic MQL-failure text; the command's own error output is not
      // included.
      throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
    }

    // Removing the newlines joins multi-row output into one string. Callers that split on '%' rely
    // on this, and adjacent rows run together without a separator.
    return cMQL.getResult().replaceAll("\n", "");
  }

  /**
   * basic version to throw an exception on ending message could be the composition of printf strings.
   * @param key Message key in the MessageCatalog
   * @param context
   * @param infos Composition of the message
   * @throws MatrixException
   * @deprecated
   */
  @Deprecated
  public static void throwError(String key, Context context, String[] infos) throws MatrixException
  {
    String msg = new String("");// message to display

    // Without a context no catalog lookup is possible, so a fixed English message is used; this
    // method always throws.
    if (context != null)
    {
      msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", key, infos);
    }
    else
    {
      msg = "Initialization failed. Ensure that you have been granted a VPLM security context";
    }
    throw new MatrixException(msg);

  }

  /**
   * basic version to catch a message string associated to selection in the resource file of VPM Integr. Config.
   * Prefer to use getErrorMessage(Context context, NlsKey,String... )
   * @param key Message key in the MessageCatalog
   * @param context
   * @param infos Composition of the message
   * @return The Message String
   */
  public static String getErrorMessage(Context context, String key, String[] infos)
  {
    String msg = new String("");// message to display

    // Same lookup as throwError, but the message is returned instead of thrown.
    if (context != null)
    {
      msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", key, infos);
    }
    else
    {
      msg = "Initialization failed. Ensure that you have been granted a VPLM security context";
    }

    return msg;
  }

  /**
   * Basic version of <b>getErrorMessage</b> associated to selection in the generic resource file of VPM Integr. Config.
   * @param context
   * @param aKey The NlsKey
   * @param infos Composition of the message
   * @return The Message String
   */
  public static String getErrorMessage(Context context, VPLMIntegrationConstants.NlsKey aKey, String... infos)
  {
    String msg = "";// message to display
    // A null context is tested before a null key, so it always gives the fixed English text.
    if (context == null)
    {
      msg = "Initialization failed. Ensure that you have been granted a VPLM security context";
    }
    else if (aKey == null)
    {
      msg = "Undefined End-User Message.";
    }
    else
    {
      msg = SyncReporter.getMessage(context, aKey.getResourceFile(), aKey.getPropertyKey(), infos);

    }

    return msg;
  }

  /**
   * basic version to fill the synchronization result map with any info
   * Prefer to use fillSynchReport(Context context, Map report, NlsKey aKey, String... infos)
   * @param context
   * @param report The Synchronization report
   * @param sResource The resource file of the message
   * @param infoKey Message Key in the MessageCatalog
   * @param sinfo Composition of the message
   */
  public static void fillSynchReport(Context context, Map report, String sResource, String infoKey, String... sinfo)
  {
    String msg = SyncReporter.getMessage(context, sResource, infoKey, sinfo);

    SyncReporter.addMessageToReport(msg, report);
  }

  /**
   * basic version to fill the synchronization result map with any info in the generic VPM Integr. Config resource file.
   * @param context
   * @param report The Synchronization report
   * @param aKey Message Key in the MessageCatalog
   * @param sinfo Composition of the message
   */
  public static void fillSynchReport(Context context, Map report, VPLMIntegrationConstants.NlsKey aKey, String... sinfo)
  {
    String msg = SyncReporter.getMessage(context, aKey, sinfo);

    SyncReporter.addMessageToReport(msg, report);
  }

  /**
   * Initialize the synchronization between VPLM and matrix, the target matrix business object is prepared with its complete tree (<font color='orange'>or is
   * updated</font>) if not already made, the VPLM Reference that owns the target objects tree is retrieved, the Variability Space is retrieved or created if not
   * exist.
   * @param context
   * @param session current VPLM Session
   * @param sBusId the focused Matrix BO
   * @param mapObj MAtrix synchronisation map ==> synchroniserFactory
   * @param htSyncMap VPLM synchronization map ==> synchronizer
   * @param synchReporter the VPLM report for synchronization messages ==> synchronizer
   * @param Synchro_type the synchronization type; 1 checks that no published model or product line is above the product
   * @param cParamObject gives the mapping relationship of the BO type
   * @return a table with the "primary" VPM Reference of the BO Tree, and the "primary" VS
   * @throws MatrixException with end-user messages if any trouble
   */
  public static Map initSynchro(Context context, PLMCoreModelerSession session, String sBusId, Map mapObj, Map htSyncMap, SyncReporter synchReporter,
      int Synchro_type, VPLMIntegParamObject cParamObject) throws MatrixException
  {
    VPLMIntegTraceUtil.trace(context, "VPLMxIntegConfigUtilities.initSynchro");
    // This coherency check runs for every synchronization type, before the type-1 checks.
    checkProductPublicationCoherency(context, sBusId, "");
    /* ------- Check that current Type will not have a published model above in the ProductLine */
    if (Synchro_type == 1)
    {
      // Non-empty output means a product line above this product already has a published model.
      if (!(runMQLCommand(context, "print bus $1 select $2 dump;", sBusId,
          "relationship[Products].from.relationship[Model Specification].to.name").isEmpty()))
      {
        String sSelect = runMQLCommand(context, "print bus $1 select name dump;", sBusId);
        String tabErrors[] =
        { sSelect };

        throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.PublishedModelAboveProduct", tabErrors));

      }
      // The error message receives both the product name and the names of the published
      // product-line specifications found.
      String sSelectExpand = runMQLCommand(context, "print bus $1 select $2 dump",sBusId,"relationship[Products].from.relationship[Product Line Models].from.relationship[Product Line Specification].to.name"); 
      if (!sSelectExpand.isEmpty())
      {
        String sSelect = runMQLCommand(context, "print bus $1 select name dump;", sBusId);
        String tabErrors[] =
        { sSelect, sSelectExpand };
        throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.PublishedProdLineAboveProduct", tabErrors));
      }

    }
    /* ---------------------------------------------------------------------- */
    PLMxReferenceEntity cRoot = null;
    Map hmapKey = (Map) htSyncMap.get("StringHashMapKey");
    // Synchronization runs only for a BO not yet listed under "StringHashMapKey", so repeated
    // calls for the same BO reuse the existing tree.
    if (hmapKey == null || !hmapKey.containsKey(sBusId))
    { // Construction of the synchronized map !
      VPLMIntegGenericMatrixSynchronizer cIConfigSynchronizationIHM = new VPLMIntegGenericMatrixSynchronizer();
      cIConfigSynchronizationIHM.initialize(context, session, mapObj, htSyncMap, synchReporter);
      cIConfigSynchronizationIHM.synchronize(sBusId);

      VPLMIntegSyncHashMapEntry hmapEntry = MatrixUtil.getSyncHashMapEntryObjectFromTable(htSyncMap, sBusId);
        // Add the information about the Object !
        if (hmapEntry.getMapRelType() != null && !hmapEntry.getMapRelType().isEmpty())
        {
          // The count is stored as the string "1", not as an Integer.
          htSyncMap.put("prodSize", String.valueOf(1));
        }
    }
 // retrieve the "primary" root node
    VPLMIntegSyncHashMapEntry hmapEntry = null;
    // The lookup raises ClassCastException when the BO already holds a list of entries rather than
    // a single one, for example after a VS projection was appended further down. The catch then
    // walks that list.
    try
    {
      hmapEntry = MatrixUtil.getSyncHashMapEntryObjectFromTable(htSyncMap, sBusId);
      PLMxEntityDef cEntity = hmapEntry.getEntity();
      if (cEntity instanceof PLMxReferenceEntity)
      {
        cRoot = (PLMxReferenceEntity) cEntity;
      }
    }
    catch (ClassCastException ex)
    {
      List<VPLMIntegSyncHashMapEntry> listOfValues = MatrixUtil.getSyncHashMapEntryVectorFromTable(htSyncMap, sBusId);
      for (VPLMIntegSyncHashMapEntry aTableEntry : listOfValues)
      {
        // Projection entries hold the VS, not the root. When several entries qualify, the last one
        // in the list wins.
        if (!"VPLM Projection".equals(aTableEntry.getMapRelType()))
        {
          cRoot = (PLMxReferenceEntity) aTableEntry.getEntity();
        }
      }
    }

    // Fallback when the sync map gives no reference root: the root is loaded through the type's
    // mapping relationship, and only the first related id is used.
    if (cRoot == null)
    {
      BusinessObject cBo = new BusinessObject(sBusId);
      cBo.open(context);
      // get the target vplm reference of the BO
      List<String> listOfReference = VPLMxIntegrationUtilities.getRelatedBusIds(context, sBusId, cParamObject.getMappingRelation(context, cBo.getTypeName()),
          "from", null);
      if (listOfReference.isEmpty())
      { // Let's stop the work !
        throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
      }
      cRoot = VPMUtil.loadVPLMReference(context, session, new BusinessObject(listOfReference.get(0)));

      if (cRoot == null)
      {
        throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
      }
      cBo.close(context);

    }

// oCfgEnvironment represents the "primary" VS
    
    PLMxCfgEnvironment oCfgEnvironment = (PLMxCfgEnvironment) htSyncMap.get("cfgEnv");

    // A VS cached under "cfgEnv" is reused; otherwise an existing one is loaded, and a new one is
    // created only when none exists.
    if (oCfgEnvironment == null)
    {
      IConfigLoadingServices oExernalLoadingIHM = null;

      try
      {
        oExernalLoadingIHM = (IConfigLoadingServices) session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
      }
      catch (Exception e)
      {
        throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
      }
      if (oExernalLoadingIHM == null)
      {
        throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
      }
      // RetrieveProductLine variability space

      oCfgEnvironment = oExernalLoadingIHM.getConfigEnvironment(cRoot, session);
      // The new VS is named after the revision of the focused BO, not of the VPLM reference.
      if (oCfgEnvironment == null)
      {
        // get the product line or product revision
        BusinessObject cBo = new BusinessObject(sBusId);
        cBo.open(context);
        String sRevVersion = cBo.getRevision();
        cBo.close(context);
        // Create product line variability space
        oCfgEnvironment = createVS(cRoot, session, context, sRevVersion);

        htSyncMap.put("cfgEnv", oCfgEnvironment);

        // Add a table entry for the created VS
        VPLMIntegSyncHashMapEntry tableEntry = new VPLMIntegSyncHashMapEntry("VPLM Projection", oCfgEnvironment.getVS().getEntity(), false);
        // The report here is the synchronization map itself; the message receives the external ID
        // of the created VS.
        fillSynchReport(context, htSyncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.VSCreated", (String) oCfgEnvironment.getVS().getEntity()
            .getAttributes().get("PLM_ExternalID"));

        // The BO's single entry is replaced by a two-item list: the root entry at index 0 and the
        // VS projection at index 1. Later lookups of this BO therefore take the list path.
        List<VPLMIntegSyncHashMapEntry> listOfEntry = new ArrayList<VPLMIntegSyncHashMapEntry>(2);
        listOfEntry.add(0, hmapEntry);
        listOfEntry.add(1, tableEntry);
        MatrixUtil.processSyncHashMapEntryReplace(htSyncMap, listOfEntry, sBusId);
      }
    }

    // Fill the result table with the root node entity and the VS
    Hashtable<String, Object> newHashTable = new Hashtable<String, Object>(2);
    newHashTable.put("rootVPLMProduct", cRoot);
    newHashTable.put("cfgEnv", oCfgEnvironment);
    VPLMIntegTraceUtil.trace(context, "VPLMxIntegConfigUtilities.initSynchro");

    return newHashTable;
  }

  /**
   * Shortcut to throw end-user error messages at any C.I.
   * Message associated to selection in the generic resource file of VPM Integr. Config.
   * @param context
   * @param oldQry Lists of query strings to display, s at the end, list of Queries could be empty
   * @param oldEff Lists of effectivity strings to display, s at the end, list of effectivities could be empty
   * @param tabOldLink Lists of tab Error strings (build, prod) to display, s at the end, list of tab Errors could be empty
   * @param oldNamedEff Lists of Named Effectivity to display, s at the end, list of Named Eff could be empty
   * @throws MatrixException with the end-user message
   */
  public static void throwPointingException(Context context, List<String> oldQry, List<String> oldEff, List<String[]> tabOldLink, List<String> oldNamedEff)
      throws MatrixException
  {
    // Modifying the queries only
    if ((oldEff.isEmpty()) && (!oldQry.isEmpty()))
    {
      StringBuilder toDisplay2 = new StringBuilder();
      for (int i = 0; i < oldQry.size(); i++)
      {
        // Each item is prefixed with "<br>" so it shows on its own line in the HTML message.
        toDisplay2.append("<br>" + oldQry.get(i));
      }
      String[] key =
      { toDisplay2.toString() };

      throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.ModifyQrys", key));
    }
    // Modifying the effectivities only
    else if ((!oldEff.isEmpty()) && (oldQry.isEmpty()))
    {
      StringBuilder toDisplay1 = new StringBuilder();
      for (int i = 0; i < oldEff.size(); i++)
      {
        toDisplay1.append("<br>" + oldEff.get(i));
      }

      String[] key =
      { toDisplay1.toString() };

      throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.ModifyEffs", key));
    }
    // Modifying both the effectivities and the queries
    else if ((!oldEff.isEmpty()) && (!oldQry.isEmpty()))
    {
      StringBuilder toDisplay1 = new StringBuilder();
      StringBuilder toDisplay2 = new StringBuilder();
      for (int i = 0; i < oldQry.size(); i++)
      {
        toDisplay1.append("<br>" + oldQry.get(i));
      }
      for (int i = 0; i < oldEff.size(); i++)
      {
        toDisplay2.append("<br>" + oldEff.get(i));
      }
      // Queries fill the first message argument and effectivities the second, whatever the builder
      // names say.
      String key[] =
      { toDisplay1.toString(), toDisplay2.toString() };

      throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.ModifyQrysAndEffs", key));
    }
    // Modifying rules only
    else if (!tabOldLink.isEmpty())
    {
      // Only the first link is reported, even when several are listed.
      String sLinkedEntity = tabOldLink.get(0)[0]; // Entity pointed by the link
      String sDisplay = tabOldLink.get(0)[1]; // Selection representing the link.
      String key[] =
      { sDisplay };

      // The test is a case-sensitive substring match on "Build"; every other entity falls into the
      // product-revision message.
      if (sLinkedEntity.indexOf("Build") >= 0)
      {
        throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.ModifyBuildRules", key));
      }
      else
      {
        throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.ModifyProdRevRules", key));
      }
    }
    else if (!oldNamedEff.isEmpty())
    {
      StringBuilder toDisplay1 = new StringBuilder();
      for (int i = 0; i < oldNamedEff.size(); i++)
      {
        toDisplay1.append("<br>" + oldNamedEff.get(i));
      }
      String key[] =
      { toDisplay1.toString() };
      throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.ModifyNamedEffs", key));
    }
  }

  /**
   * Utility to add a synchronization entry to the hashMap for a business object
   * @param context
   * @param mapObj, the hashMap to fill
   * @param cBoActive, the bus synchronized
   * @param cObject the entry to add
   */
  public static void addResultHashEntry(Context context, Map mapObj, BusinessObject cBoActive, VPLMIntegSyncHashMapEntry cObject) throws MatrixException
  {
    // get the old entries associated to the BO

    List<VPLMIntegSyncHashMapEntry> listOfEntry = new ArrayList<VPLMIntegSyncHashMapEntry>();
    // A ClassCastException here means the BO holds at most one entry instead of a list. That entry
    // is wrapped together with the new one into a list.
    try
    {
      List<VPLMIntegSyncHashMapEntry> pastListOfEntry = MatrixUtil.getSyncHashMapEntryVectorFromTable(mapObj, cBoActive.getObjectId(context));
      listOfEntry.addAll(pastListOfEntry);
    }
    catch (ClassCastException ex)
    {
      VPLMIntegSyncHashMapEntry cObjectOld = MatrixUtil.getSyncHashMapEntryObjectFromTable(mapObj, cBoActive.getObjectId(context));
      // no old entry: the new one is simply stored

      if (cObjectOld == null)
      {
        MatrixUtil.processSyncHashMapEntry(mapObj, cBoActive.getObjectId(context), cObject);
        return;
      }
      listOfEntry.add(cObjectOld);
    }

    // add object to the list

    listOfEntry.add(cObject);
    // Entries are appended without a duplicate check, so adding the same entry twice stores it
    // twice.
    MatrixUtil.processSyncHashMapEntryReplace(mapObj, new ArrayList<VPLMIntegSyncHashMapEntry>(listOfEntry), cBoActive.getObjectId(context));

  }

  /**
   * Utility to create the Variability Space of the selected reference.
   * @param cEntity the VPM Reference
   * @param session the Current VPLM Session
   * @param context
   * @param sRevVersion the revision appended to the name of the variability space
   * @return the new created variability space
   * @throws MatrixException
   */
  public static PLMxCfgEnvironment createVS(PLMxReferenceEntity cEntity, PLMCoreModelerSession session, Context context, String sRevVersion)
      throws MatrixException
  {
    // get the configuration modeler
    IConfigOperations oExernalCreateIHM = null;

    try
    {
      oExernalCreateIHM = (IConfigOperations) session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
    }
    catch (Exception e)
    {
      throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
    }
    if (oExernalCreateIHM == null)
    {
      throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
    }

    Hashtable htRefInfos = new Hashtable();
    String sRefName = (String) cEntity.getAttributes().get("PLM_ExternalID");
    // Example: external ID "Prod1" and revision "A" give "Prod1_vs - A". A missing external ID is
    // concatenated as "null".
    htRefInfos.put("PLM_ExternalID", sRefName + "_vs" + " - " + sRevVersion);

    // create the VS
    PLMxCfgEnvironment oEnvironment = oExernalCreateIHM.createVariabilitySpace(session, cEntity, htRefInfos);
    // A null result from the modeler is turned into an end-user error rather than returned.
    if (oEnvironment == null)
    {
      throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));
    }

    return oEnvironment;
  }

  /**
   * utility hierarchical method creating the list of publishable types (the types derived from the given type).
   * @param context
   * @param sTypeIntermediate The root type name for the derivation analysis
   * @param listOfTypes The returned list could contained several times the same type (due to recursive analysis)
   * @throws MatrixException
   */
  public static void createPublishableTypeList(Context context, String sTypeIntermediate, List<String> listOfTypes) throws MatrixException
  {
    // The same delimiter is passed to dump and to the tokenizer; the two must stay equal for the
    // split to work.
    final String SINGLE_PST_DELIMITER = "%";

    // 1st step : retrieve the derivatives types of the entity type
    String sDerivatives = runMQLCommand(context, "print type $1 select $2 dump $3 terse;", sTypeIntermediate, "derivative", SINGLE_PST_DELIMITER);
    // list of values to parse
    StringTokenizer cParser = new StringTokenizer(sDerivatives, SINGLE_PST_DELIMITER);
    // add the type names of the derivative types in order to retrieve the derivative of derivatives types"!
    while (cParser.hasMoreElements())
    {
      String sDerivative = cParser.nextToken();
      if (!sDerivative.isEmpty())
      {
        // The root type itself is not added here; callers add it, as createStringQryExpression
        // does. Recursion ends at types with no derivative, and a type reachable by several paths
        // is listed once per path.
        listOfTypes.add(sDerivative);
        createPublishableTypeList(context, sDerivative, listOfTypes);
      }
    }
  }

  /**
   * Utility to create the effectivity for a variant depending on available expression map
   * @param context
   * @param session the current session
   * @param sBusEffId the BO id
   * @param mapQry the map of oldest declarations
   * @return the regenerated effectivity expression
   * @throws MatrixException
   */
  public static String createStringEffExpression(Context context, PLMCoreModelerSession session, String sBusEffId, Map mapQry) throws MatrixException
  {
    StringBuilder result = new StringBuilder();

    String sEffLeftExp = "";
    String sEnssRightExpId = "";
    String sToIds = "";

    // First we expand the "Left Expression" relationship
    sEnssRightExpId = runMQLCommand(context, "expand bus $1 relationship $2 dump $3 terse", sBusEffId, "Left Expression", "%");

    // Now we get the Id of the expression set
    if (sEnssRightExpId.length() >= 0)
    {
      // 37 is the character code of '%', the dump delimiter. The expand output has its newlines
      // removed by runMQLCommand, so this keeps only the text after the last '%' of the last row,
      // which is the id of the related expression set.
      sEnssRightExpId = sEnssRightExpId.substring(sEnssRightExpId.lastIndexOf(37) + 1);
    }
    else
    {
      throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
    }
    // An empty id means no expression set was found, which is reported as an MQL failure.
    if (sEnssRightExpId.isEmpty())
    {
      throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
    }
    // Then we retrieve the list of tokens to write
    sToIds = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", sEnssRightExpId, "relationship[Right Expression].id", "%");
    // Set the delimiter :
    final String _STELLAR_DELIM_ = "%";
    // and parsing it through StringTokenizer:
    StringTokenizer tokenizer = new StringTokenizer(sToIds, _STELLAR_DELIM_);

    Map<String, String> expression = null;
    Map<Integer, Map<String, String>> listOfExpression = new Hashtable<Integer, Map<String, String>>();
    /**
     * Parse all Right Expression connections of the expression set
     */
    while (tokenizer.hasMoreElements())
    {
      String sRelId = tokenizer.nextToken();
      expression = new Hashtable<String, String>();

      String sRelToBusInfos =
          runMQLCommand(context, "print connection $1 select $2 $3 $4 dump $5 terse;", sRelId, "attribute[Sequence Order]", "attribute[Token]", "to.id",
              _STELLAR_DELIM_);

      if (sRelToBusInfos.length() < 0)
      {
        throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
      }
      StringTokenizer relationshipParser = new StringTokenizer(sRelToBusInfos, _STELLAR_DELIM_);
      // The dump lists Sequence Order first, then Token when it is non-empty, then the connected
      // id.
      expression.put("order", relationshipParser.nextToken());
      // StringTokenizer skips empty fields, so an empty Token attribute yields no token at all.
      // Whatever comes second is then either the token or already the connected id, and only the
      // '.' test below tells them apart.
      String obsolete2014x = relationshipParser.nextToken();
      String sTmpResult="";
      // a value holding a '.' is the connected id: the token attribute was empty
      if (obsolete2014x.indexOf('.') >= 0)
      {
        expression.put("token", "");
        sTmpResult = obsolete2014x;
      }
      else
      {
        expression.put("token", obsolete2014x);
        sTmpResult = relationshipParser.nextToken();
      }
      // Try the connected bus are a feature list ==> get the connected feature list otherwise the feat!
      sRelToBusInfos = runMQLCommand(context, "print bus $1 select $2 dump;", sTmpResult, "relationship[Feature List To].to.id");
      // When the connected object leads on to a feature through Feature List To, that feature
      // becomes the operand; otherwise the connected object is used as is.
      if (!sRelToBusInfos.isEmpty())
      {
        expression.put("toID", sRelToBusInfos);
      }
      else
      {
    	  expression.put("toID", sTmpResult);
      }
      // Entries are keyed by their Sequence Order, so a later connection with the same order
      // replaces an earlier one. A non-numeric order makes parseInt throw NumberFormatException.
      listOfExpression.put(Integer.parseInt(expression.get("order")), expression);
    }
 // Create the string of expression

    expression = null;

    // Entries are visited by Sequence Order from 1 up to the number of stored entries. An order
    // above that count is never visited, and entries come out joined by single spaces with a
    // trailing space.
    for (int i = 1; i <= listOfExpression.size(); i++)
    {
      expression = listOfExpression.get(i);
      if (expression == null)
      {
        // This cell isn't filled
        continue;
      }

      String tmpResult = expression.get("toID");
      // An empty connected id makes the inclusion rule invalid; the message gets no arguments.
      if (tmpResult.isEmpty())
      {
        // The connected object is missing
        throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorSys.InvalidInclusionRule", null));
      }
      else
      {
        // An entry whose connected object is the expression set itself stands for an operator. Any
        // other entry is an operand that is resolved through createStringOperand.
        if (tmpResult.equals(sEnssRightExpId))
        {
          result.append(createStringOperator(expression));
          result.append(' ');
        }
        else
        {
          result.append(createStringOperand(context, session, tmpResult, mapQry));
          result.append(' ');
        } // END else operand
      }
    }
    return result.toString();
  }

  /**
   * Utility to create the string expression for a product instance.
   * @param session the VPLM session
   * @param context
   * @param sBusProdInstId the IMFProduct
   * @param mapQry the map of previous queries.
   * @return the expression
   * @throws MatrixException
   */
  public static String createStringQryExpression(Context context, PLMCoreModelerSession session, String sBusProdInstId, Map mapQry) throws MatrixException
  {
    StringBuilder result = new StringBuilder();

    // Retrieve publishable options types
    List<String> listOfTypes = new ArrayList<String>(5);
    listOfTypes.add("Configuration Feature");
    createPublishableTypeList(context, "Configuration Feature", listOfTypes);

    // *****************************************************************************
    // Find all the Options to which the product instance is bind.
    // *****************************************************************************
    String sOptionsIds = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", sBusProdInstId, "relationship[Selected Options].to.id", "%");

    // A product instance with no selected options yields an empty expression.
    if (sOptionsIds.length() < 1)
    {
      return result.toString();
    }
    // parse the vector

    StringTokenizer cTokenizer = new StringTokenizer(sOptionsIds, "%");// MQL delimiter (result of print command)
    boolean bFirst = true;

    while (cTokenizer.hasMoreElements())
    {
      // Retrieve the feature for the option (the option id)
      String sOptionId = cTokenizer.nextToken();
      // get the "to" object id of the relationship
      String sOptionInfos = runMQLCommand(context, "print bus $1 select $2 $3 dump $4 terse;", sOptionId, "relationship[Feature List To].to.id",
          "relationship[Feature List To].to.type", "%");
      StringTokenizer cTokenizerOld = new StringTokenizer(sOptionInfos, "%");
      // Both the id and the type are expected in the output; fewer fields make nextToken throw
      // NoSuchElementException.
      String sFeatId = cTokenizerOld.nextToken();// to.id
      String sFeatTyp = cTokenizerOld.nextToken();// totype

      if ((sFeatId.length() < 0) || (sFeatTyp.length() < 0))
      {
        throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
      }
      // Off publishable options managment
      if (listOfTypes.contains(sFeatTyp))

      {
        String sFreezed = runMQLCommand(context, "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4", sFeatId, "Feature List From",
            "%", "&&");
        // ============================================================================================
        // Only features without any "Feature List From" relationship are added to the expression
        // ============================================================================================
        if (sFreezed.length() > 0)
        {
        } // Do nothing
        else
        {
          // Operands are separated by "; ", with no separator before the first or after the last.
          if (!bFirst) // separate the operands
          {
            result.append("; ");
          }

          result.append(createStringOperand(context, session, sFeatId, mapQry));
          bFirst = false;
        }

      }
    }
    return result.toString();
  }// End string creation

  private static final boolean ENV_VAR_DUMP_RULE_ACTIVE = VPLMIntegrationEnvVariable.isDumpRuleActive(); 
}
