package com.calnera.vplmintegration.util;

import com.calnera.vplmintegration.VPLMIntegGBOMSynchronizer;
import com.calnera.vplmintegration.VPLMIntegGenericMatrixSynchronizer;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants.NlsKey;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.lanvebex.vplm.config.entities.PLMxCfgContextEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgInclusionRuleEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgNamedEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgOptionEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgQueryEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationValueEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgVariabilitySpaceEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.config.utilities.PLMxCfgComputeExpressionPersistenceData.CfgVariableEntities;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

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
   * The entries of the sync map's "StringHashMapKey" table: its values are single entries or lists
   * of entries (initSynchro keeps a root and its VS projection in a list).
   */
  private static List<VPLMIntegSyncHashMapEntry> getSyncEntries(Map stringHashMap)
  {
    List<VPLMIntegSyncHashMapEntry> entries = new ArrayList<VPLMIntegSyncHashMapEntry>();
    for (Object value : stringHashMap.values())
    {
      if (value instanceof List)
        entries.addAll((List<VPLMIntegSyncHashMapEntry>) value);
      else
        entries.add((VPLMIntegSyncHashMapEntry) value);
    }
    return entries;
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
    // A ClassCastException here means the BO holds one entry instead of a list. That entry is
    // wrapped together with the new one into a list.
    try
    {
      List<VPLMIntegSyncHashMapEntry> pastListOfEntry = MatrixUtil.getSyncHashMapEntryVectorFromTable(mapObj, cBoActive.getObjectId(context));
      // no old entry: the new one is simply stored
      if (pastListOfEntry == null)
      {
        MatrixUtil.processSyncHashMapEntry(mapObj, cBoActive.getObjectId(context), cObject);
        return;
      }
      listOfEntry.addAll(pastListOfEntry);
    }
    catch (ClassCastException ex)
    {
      VPLMIntegSyncHashMapEntry cObjectOld = MatrixUtil.getSyncHashMapEntryObjectFromTable(mapObj, cBoActive.getObjectId(context));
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
      // '%' is the dump delimiter. The expand output has its newlines
      // removed by runMQLCommand, so this keeps only the text after the last '%' of the last row,
      // which is the id of the related expression set.
      sEnssRightExpId = sEnssRightExpId.substring(sEnssRightExpId.lastIndexOf('%') + 1);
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
    final String delimiter = "%";
    // and parsing it through StringTokenizer:
    StringTokenizer tokenizer = new StringTokenizer(sToIds, delimiter);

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
              delimiter);

      if (sRelToBusInfos.length() < 0)
      {
        throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
      }
      StringTokenizer relationshipParser = new StringTokenizer(sRelToBusInfos, delimiter);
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


	/**
	 * Creates the expression context mapping used to create a configuration rule.
	 * @param pContext
	 * @param pSession
	 * @param pEnvironment
	 * @param ipSyncObjectList
	 * @param pEffectiveOnly Selects the error raised when a port has no configuration key:
	 *				 True for the effectivity message, false for the query message.
	 * @return A key/value map which maps the diversity variable identified by its configuration key to the
	 *			CfgVariable object (which contains the corresponding port).
	 */
	public static Map<String, CfgVariableEntities> createExpressionContextMapping(	Context				pContext,
			PLMCoreModelerSession		pSession,
			PLMxCfgEnvironment			pEnvironment,
			Map<String,Object>			ipSyncObjectList,
			boolean pEffectiveOnly
	) throws MatrixException {
		Map<String,CfgVariableEntities> expressionContextMapping = new Hashtable<String,CfgVariableEntities>();
		String vsIdentifier = pEnvironment.getVS().getPLMIdentifier();

		// We load the corresponding references and cache them.
		PLMxReferenceEntity configRef = null;

		IConfigLoadingServices modeler = null;
		try {
			modeler = (IConfigLoadingServices) pSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e2) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (modeler == null) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)); 
		}
		PLMxRefInstanceEntity[] optionPLMReferences = modeler.getOptionUsages(pEnvironment, pSession);
		PLMxRefInstanceEntity[] specPLMReferences = modeler.getSpecificationUsages(pEnvironment, pSession);
		PLMxRefInstanceEntity[] serialPLMReferences = modeler.getSerialUsages(pEnvironment, pSession);
		// The map is keyed by usage PLM identifier, so the same usage returned by several queries
		// is kept once, with the last one put winning.
		Map<String,PLMxRefInstanceEntity> existingPLMRefUsages = new Hashtable<String,PLMxRefInstanceEntity>();
		if (optionPLMReferences != null) {
			for (int i=0; i<optionPLMReferences.length; i++) {
				existingPLMRefUsages.put(optionPLMReferences[i].getPLMIdentifier(), optionPLMReferences[i]);
			}
		}
		if (specPLMReferences != null) {
			for (int i=0; i<specPLMReferences.length; i++) {
				existingPLMRefUsages.put(specPLMReferences[i].getPLMIdentifier(), specPLMReferences[i]);
			}
		}
		if (serialPLMReferences != null) {
			for (int i=0; i<serialPLMReferences.length; i++) {
				existingPLMRefUsages.put(serialPLMReferences[i].getPLMIdentifier(), serialPLMReferences[i]);
			}
		}
		// add the usages newly added to complete the rule
		@SuppressWarnings("unchecked")
		Map<String,VPLMIntegSyncHashMapEntry> stringHashMap = (Map<String,VPLMIntegSyncHashMapEntry>) ipSyncObjectList.get("StringHashMapKey");
		// This fails if the sync map has no "StringHashMapKey" entry.
		List<VPLMIntegSyncHashMapEntry> syncEntries = getSyncEntries(stringHashMap);
		for (VPLMIntegSyncHashMapEntry aEntry : syncEntries) {
			PLMxEntityDef aPLMComp = aEntry.getEntity();
			if (aPLMComp instanceof PLMxRefInstanceEntity) {
				PLMxRefInstanceEntity pRef = (PLMxRefInstanceEntity)aPLMComp;
				// Only usages owned by the environment's VS are taken from the sync list. They
				// replace a loaded usage that has the same PLM identifier.
				if (pRef.getOwnerPLMIdentifier().equals(vsIdentifier)) {
					existingPLMRefUsages.put(pRef.getPLMIdentifier(), pRef);
				}
			}
		}
		for (PLMxRefInstanceEntity pRef : existingPLMRefUsages.values()) {
			String refId = pRef.getRefPLMIdentifier();
			configRef = null;
			//Cache check
			boolean	cached = false;
			// Values of the sync map may be a single entry or a List of entries. A match inside a
			// List does not stop this outer scan, so a later match in another value replaces
			// configRef.
			for (Object anObj : stringHashMap.values()) {
				boolean	mustExit = false;
				boolean	found = false;
				List<VPLMIntegSyncHashMapEntry> entryList = null;
				if (anObj instanceof VPLMIntegSyncHashMapEntry) {
					entryList = new ArrayList<VPLMIntegSyncHashMapEntry>();
					entryList.add((VPLMIntegSyncHashMapEntry) anObj);
					mustExit = true;
				} else if (anObj instanceof List) {
					entryList = (List<VPLMIntegSyncHashMapEntry>)anObj;
				}

				if (entryList != null) {
					for (VPLMIntegSyncHashMapEntry aEntry : entryList) {
						PLMxEntityDef aPLMComp = aEntry.getEntity();
						if (aPLMComp instanceof PLMxReferenceEntity) {
							PLMxReferenceEntity aConfigRef = (PLMxReferenceEntity)aPLMComp;
							if (aConfigRef.getPLMIdentifier().equals(refId)) {
								configRef = aConfigRef;
								cached = true;
								found = true;
								break;
							}
						}
					}
					// A single entry ends the search only when it matches.
					if (mustExit && found) {
						break;
					}
				}
			}
			boolean loaded = false;
			if (!cached) {
				// We have to load the reference.
				configRef = modeler.loadConfigRefWithProtectedAttributes(refId, pSession);
				loaded = true;
			}
			// A reference that is neither in the sync list nor loadable by the modeler aborts the
			// whole mapping.
			if (configRef == null) {
				// KO
				throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
			}
			if (!cached && !loaded) {
				// KO
				throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
			} else {
				// OK, we have the reference.
				// We will now load the associated ports
				boolean portsFound = false;
				PLMxReferenceEntity finalRefData = configRef; 
				PLMxReferenceEntity fullRef = modeler.getPortsOnConfigRef(finalRefData, pSession);
				// A null result skips the port loop, and the mapping for this reference comes only
				// from the sync-list ports or the reference itself.
				if (fullRef != null) {
					PLMxPortEntity[] ports = fullRef.getPorts();
					if (ports != null) {
						portsFound = true;
						for (int i = 0; i < ports.length; i++) {
							// Reload the port to read its attributes.
							PLMxPortEntity port = VPMUtil.loadVPLMPortFromPLMID(pContext, pSession, ports[i].getPLMIdentifier());
							// BigInteger reads the key bytes as big-endian two's complement, so
							// {0x01, 0x00} gives "256" and {(byte)0xFF} gives "-1". This decimal
							// string is the key of the returned map.
							byte[] key = (byte[]) port.getAttributes().get("V_CfgKey");
							expressionContextMapping.put(new BigInteger(key).toString(), 
									new CfgVariableEntities(true, port, fullRef, pRef));
						}
					}
				}
				// Ports already in the sync list and owned by this reference are added after the
				// loaded ones. When a port has the same configuration key, it replaces the loaded
				// port's mapping.
				for (VPLMIntegSyncHashMapEntry aEntry : syncEntries) {
					if (!(aEntry.getEntity() instanceof  PLMxPortEntity)) {
						continue;
					}
					PLMxPortEntity pPort = (PLMxPortEntity) aEntry.getEntity();
					Object ownerRef = pPort.getOwner();
					// Each port in the sync list resets portsFound, so after this loop the flag
					// reflects only the last port examined. It keeps the value from the loaded
					// ports only when the sync list holds no port.
					if (!ownerRef.equals(refId)) {
						portsFound = false;
					} else {
						portsFound = true;
						byte[] key = (byte[]) pPort.getAttributes().get("V_CfgKey");
						// A port in the sync list must carry a configuration key. The message
						// depends on pEffectiveOnly: effectivity when true, query when false.
						if (key == null) {
							if (pEffectiveOnly) {
								throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorUsr.DiversityOnlyForEff", null));
							} else {
								throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorUsr.DiversityOnlyForQry", null));
							}
						}
						expressionContextMapping.put(new BigInteger(key).toString(), 
								new CfgVariableEntities(true, pPort, fullRef, pRef));

					}
				}
				// When portsFound is false, the reference's own V_CfgKey stands in for the
				// variable. It is stored with the false flag and a null port.
				if (!portsFound && fullRef != null) {
					byte[] key = (byte[]) fullRef.getAttributes().get("V_CfgKey");
					expressionContextMapping.put(new BigInteger(key).toString(), 
							new CfgVariableEntities(false, null, fullRef, pRef));

				}
			}
		}
		return expressionContextMapping;
	}
	
	/**
	 * Creates the evolution serial for the given business object.
	 * @param pContext
	 * @param pSession
	 * @param iEvolution
	 * @param loadVPMexternalID
	 * @param ipSyncObjectList
	 * @param projectionInstanceRole
	 * @return the created serial
	 * @throws MatrixException
	 */
	public	static		PLMxCfgSerialEntity		createEvolutionSerial(	Context					pContext,
			PLMCoreModelerSession	pSession,
			BusinessObject			iEvolution,
			String					loadVPMexternalID,
			Map<String,Object>		ipSyncObjectList,
			String					projectionInstanceRole
	) throws MatrixException {
		IConfigOperations modeler = null;
		try {
			modeler = (IConfigOperations) pSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e2) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (modeler == null) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)); 
		}
		// We have to create an evolution serial.
		Hashtable serialAttributes = new Hashtable();
		// We put the external ID.
		serialAttributes.put("PLM_ExternalID", loadVPMexternalID);
		// We fill the VPDM "description" from the evolution's description.
		serialAttributes.put("V_description", iEvolution.getDescription(pContext));
		// We put the serial's range.
		IConfigOperations.CfgSerialValue low = new IConfigOperations.CfgSerialValue(1);
		IConfigOperations.CfgSerialValue high = new IConfigOperations.CfgSerialValue(1);
		// The serial range runs from 1 to positive infinity.
		high.setPosInf();
		PLMxCfgSerialEntity serial = modeler.createSerial(	pSession, low, high, serialAttributes);
		if (serial == null) {
			throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorSys.SynchSerialFailed", null)); 
		} else {
			VPLMIntegSyncHashMapEntry syncEntryComp = new VPLMIntegSyncHashMapEntry("VPLM Projection", serial.getEntity(),
					"VPLMInteg-ProjectionRole", projectionInstanceRole);
			// The serial is recorded against the evolution with the projection role, so later
			// steps can find it in the sync list.
			addResultHashEntry(pContext, ipSyncObjectList, iEvolution, syncEntryComp);
		}
		return serial;
	}

	/**
	 * Creates the evolution inclusion rule for the given business object.
	 * @param pContext
	 * @param pSession
	 * @param iEvolution
	 * @param loadVPMexternalID
	 * @param ipSyncObjectList
	 * @param environment
	 * @param ruleDescription
	 * @param ruleExpression
	 * @return the created inclusion rule
	 * @throws MatrixException
	 */
	public	static		PLMxCfgInclusionRuleEntity		createEvolutionRule(	Context				pContext,
			PLMCoreModelerSession	pSession,
			BusinessObject			iEvolution,
			String					loadVPMexternalID,
			Map<String,Object>		ipSyncObjectList,
			PLMxCfgEnvironment		environment,
			String					ruleDescription,
			String					ruleExpression
	) throws MatrixException {
		IConfigOperations modeler = null;
		try {
			modeler = (IConfigOperations) pSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e2) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (modeler == null) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)); 
		}
		Hashtable ruleAttributes = new Hashtable();
		// We put the external ID.
		ruleAttributes.put("PLM_ExternalID", loadVPMexternalID);
		// We put the rule's description and expression.
		PLMxCfgInclusionRuleEntity rule = modeler.createInclusionRule(	pSession, environment, ruleAttributes,
				createExpressionContextMapping(pContext, pSession, environment, ipSyncObjectList, true),
				ruleDescription,ruleExpression);
		if (rule == null) {
			// KO
			throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorSys.SynchRuleFailed", null)); 
		} else {
			// The rule is registered in the sync list under the evolution's object id before the
			// report line is added.
			MatrixUtil.processSyncHashMapEntry(ipSyncObjectList, iEvolution.getObjectId(), new VPLMIntegSyncHashMapEntry("VPLM Projection", rule.getEntity(), false));
			fillSynchReport(pContext, ipSyncObjectList, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.RuleCreated", (String) rule.getEntity().getAttributes().get("PLM_ExternalID"));
		}
		return rule;
	}
	
	/**
	 * Creates a rule context expression of the form:
	 * 
	 * optionName[revisionNumber]
	 *
	 * @param pContext the ENOVIA <code>Context</code> for the operation.
	 * @param optionId Id of the context option
	 * @param configOptionRevisionId Id of the object whose revision number is used. 
	 * @return A String containing the expression.
	 * @throws MatrixException 
	 */
	public static String createRuleContextExpression(Context pContext, String optionId,
			String configOptionRevisionId) throws MatrixException {
		BusinessObject option = new BusinessObject(optionId);
		option.open(pContext);
		BusinessObject configOptionRevision = new BusinessObject(configOptionRevisionId);
		configOptionRevision.open(pContext);
		String revisionIdentifier = VPLMxIntegrationUtilities.getRevisionNumber(pContext, configOptionRevision);
		// For an option named "Engine" and a revision number "2", this gives "Engine[2]".
		return option.getName() + "[" + revisionIdentifier + "]";
	}
	
	/**
	 * Creates a rule constraint expression.
	 * 
	 * @param description Contains a map which keys are path components to the variable. The value of the 
	 * 		map is a List of Strings, each appended in brackets after the key.
	 * 		Entries are joined with " & ".
	 * @return A String containing the expression.
	 */
	private static String createRuleConstraintExpression(Map<String, List<String>> description)
	{
		/* Transforms the map into an expression using a very simple format:
		 * <path>[<selected content value>]
		 */
		StringBuilder expression = new StringBuilder();
		// For {"A/B" -> ["x", "y"], "C" -> ["z"]} this gives "A/B[x][y] & C[z]". The order follows
		// the map's iteration order.
		for (Map.Entry<String,List<String>> contentPathData : description.entrySet())
		{
			// The separator goes only between entries, so an empty map gives "". A key with an
			// empty value list is written alone.
			if (expression.length() != 0)
			{
				expression.append(" & ");
			}
			expression.append(contentPathData.getKey());
			// Add the values.
			for (String value : contentPathData.getValue())
			{
				expression
					.append('[')
					.append(value)
					.append(']');
			}
		}
		return expression.toString();
	
	}

	/**
	 * Copies attributes from a VPLM reference to VPLM configuration reference.
	 * @param pContext
	 * @param pSession
	 * @param pVPLMParamObject
	 * @param iCloneFrom
	 * @param iCloneTo
	 * @param iCfgRefEntity If no configuration reference is provided (null), it will 
	 *			be loaded from iCloneTo.
	 * @param pSynchronize <code>true</code> to check the attributes with the synchronization rules,
	 *			<code>false</code> to check them as VS content.
	 * @return <code>true</code> if attributes had to be updated.
	 * @throws MatrixException If one error occurred during the copy or the update.
	 */
	public static boolean copyAttributestoVPLMConfigRef(Context pContext,
			PLMCoreModelerSession pSession,
			VPLMIntegParamObject pVPLMParamObject, 
			BusinessObject iCloneFrom,
			BusinessObject iCloneTo,
			PLMxReferenceEntity iCfgRefEntity, 
			boolean pSynchronize) throws MatrixException {
		PLMxReferenceEntity targetRef;
		boolean modified = false;

		Hashtable<String,Object> attributesToUpdate = new Hashtable<String,Object>();

		// pSynchronize selects the comparison rules. Both branches fill attributesToUpdate with
		// only the attributes that differ.
		if (pSynchronize) {
			checkAttributesToModify(pContext, pVPLMParamObject, iCloneFrom,
					iCloneTo, attributesToUpdate);
		} else {
			checkAttributesToModifyForVSContent(pContext, iCloneFrom, iCloneTo, attributesToUpdate);
		}
		// When nothing differs, no reference is loaded and nothing is written, and false is
		// returned.
		if (!attributesToUpdate.isEmpty()) {
			modified = true;
			if (iCfgRefEntity == null) {
				PLMxReferenceEntity finalRefData = VPMUtil.loadVPLMReference(pContext, pSession, iCloneTo); 
				targetRef = finalRefData;
			} else {
				targetRef = iCfgRefEntity;
			}
			// These calls only change the in-memory entity. A failure on any attribute aborts
			// before updatePublicAttributes, so none of the changes are persisted.
			for (Map.Entry<String, Object> anAttribute : attributesToUpdate
					.entrySet()) {
				try {
					targetRef.updateAttribute(anAttribute.getKey(),
					anAttribute.getValue());
				} catch (PLMxModelerException e1) {
					throw new MatrixException(getErrorMessage(
							pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
				}
			}
			// Physical update of the attributes
			try {
				ILifeCycleOperations modeler = (ILifeCycleOperations) pSession
						.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
				// This call writes the in-memory attribute changes to the database.
				modeler.updatePublicAttributes(targetRef);
			} catch (Exception e) {
				throw new MatrixException(getErrorMessage(pContext,
						VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
			}
		}
		return modified;
	}

	/**
	 * Copies attributes from a VPLM option to VPLM configuration option.
	 * @param pContext
	 * @param pSession
	 * @param iCloneFrom
	 * @param iCloneTo
	 * @param iCfgOptionEntity If no configuration option is provided (null), it will 
	 *			be loaded from the port being cloned.
	 * @return <code>true</code> if attributes had to be updated.
	 * @throws MatrixException If one error occurred during the copy or the update.
	 */
	public static boolean copyAttributestoVPLMConfigOption(Context pContext,
			PLMCoreModelerSession pSession,
			BusinessObject iCloneFrom,
			BusinessObject iCloneTo,
			PLMxCfgOptionEntity iCfgOptionEntity) throws MatrixException {
		PLMxCfgOptionEntity optionData;
		boolean modified = false;
		Hashtable<String,Object> attributesToUpdate = new Hashtable<String,Object>();

		checkAttributesToModifyForVSContent(pContext, iCloneFrom, iCloneTo, attributesToUpdate);

		// The port is loaded only when something has to change and no option entity was passed in.
		if (!attributesToUpdate.isEmpty()) {
			modified = true;
			if (iCfgOptionEntity == null) {
				PLMxPortEntity finalPortData = VPMUtil.loadVPLMPort(pContext, pSession, iCloneTo);
				// The loaded port is wrapped as an option entity so its attributes can be updated
				// the same way.
				optionData = new PLMxCfgOptionEntity(finalPortData);
			} else {
				optionData = iCfgOptionEntity;
			}

			for (Map.Entry<String, Object> anAttribute : attributesToUpdate.entrySet()) {
				try {
					optionData.getEntity().updateAttribute(anAttribute.getKey(),
							attributesToUpdate.get(anAttribute.getKey()));
				} catch (PLMxModelerException e1) {
					throw new MatrixException(getErrorMessage(
							pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
				}
			}

			// Physical update of the attributes
			try {
				ILifeCycleOperations modeler = (ILifeCycleOperations) pSession
						.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
				modeler.updatePublicAttributes(optionData.getEntity());
			} catch (Exception e) {
				throw new MatrixException(getErrorMessage(pContext,
						VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
			}
		}

		return modified;
	}
	
	/**
	 * Copies attributes from a VPLM spec value to VPLM configuration spec value.
	 * @param pContext
	 * @param pSession
	 * @param iCloneFrom
	 * @param iCloneTo
	 * @param iCfgSpecEntity If no configuration spec value is provided (null), it will 
	 *			be loaded from the port being cloned.
	 * @return <code>true</code> if attributes had to be updated.
	 * @throws MatrixException If one error occurred during the copy or the update.
	 */
	public static boolean copyAttributestoVPLMConfigSpecValue(Context pContext,
			PLMCoreModelerSession pSession,
			BusinessObject iCloneFrom,
			BusinessObject iCloneTo,
			PLMxCfgSpecificationValueEntity iCfgSpecEntity) throws MatrixException {
		PLMxCfgSpecificationValueEntity specValueData;
		boolean modified = false;

		Hashtable<String,Object> attributesToUpdate = new Hashtable<String,Object>();

		checkAttributesToModifyForVSContent(pContext, iCloneFrom, iCloneTo, attributesToUpdate);

		if (!attributesToUpdate.isEmpty()) {
			modified = true;
			if (iCfgSpecEntity == null) {
				PLMxPortEntity finalPortData = VPMUtil.loadVPLMPort(pContext, pSession, iCloneTo);
				// The loaded port is wrapped as a specification value entity so its attributes can
				// be updated the same way.
				specValueData = new PLMxCfgSpecificationValueEntity(finalPortData);
			} else {
				specValueData = iCfgSpecEntity;
			}

			for (Map.Entry<String, Object> anAttribute : attributesToUpdate
					.entrySet()) {
				try {
					specValueData.getEntity().updateAttribute(anAttribute.getKey(),
					anAttribute.getValue());
				} catch (PLMxModelerException e1) {
					throw new MatrixException(getErrorMessage(
							pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
				}
			}

			// Physical update of the attributes
			try {
				ILifeCycleOperations modeler = (ILifeCycleOperations) pSession
						.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
				modeler.updatePublicAttributes(specValueData.getEntity());
			} catch (Exception e) {
				throw new MatrixException(getErrorMessage(pContext,
						VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
			}
		}
		return modified;
	}
	
	
	/**
	 * Removes an existing VPDM effectivity from VPM
	 * 
	 * @param pContext
	 * @param pSession
	 * @param extendedEffectivityConnId
	 * @param installationEntity
	 * @throws MatrixException 
	 */
	public static void removeVPMEffectivity(Context pContext,
			PLMCoreModelerSession pSession, String extendedEffectivityConnId,
			PLMxRefInstanceEntity installationEntity) throws MatrixException {
		
		// The connection is loaded before the modeler is fetched. A missing connection fails with
		// the load-connection error.
		PLMxConnectionEntity connEntity = VPMUtil.loadVPLMConnection(pContext, pSession, extendedEffectivityConnId);
		if (connEntity == null) {
			throw new MatrixException(getErrorMessage(pContext,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
		}
		
		// We get the configuration modeler.
		IConfigOperations modeler = null;
		try {
			modeler = (IConfigOperations) pSession
					.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e2) {
			throw new MatrixException(getErrorMessage(pContext,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (modeler == null) {
			throw new MatrixException(getErrorMessage(pContext,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		// We have to delete the effectivity.
		PLMxCfgEffectivityEntity pEffectivityEntity = new PLMxCfgEffectivityEntity(connEntity);
		modeler.deleteEffectivity(pSession,pEffectivityEntity, installationEntity);
		
	}
	

	/**
	 * Deletes a configuration product, unless a VPLM controlled instance links it.
     *
	 * @param pContext the ENOVIA <code>Context</code> for the operation.
	 * @param pSession
	 * @param iProductRefData The existing product ref entity on the VS.
	 * @param productId Id of the product business object.
	 * @param pSyncObjectList Table containing all synchronized objects (will be updated by this method).
	 * @throws MatrixException 
	 */
	public static void deletePublishedRoot(Context pContext,
			PLMCoreModelerSession pSession, PLMxReferenceEntity iProductRefData,
			String productId, Map<String,Object> pSyncObjectList) throws MatrixException {

		// We check if there are established connections to this product
		// and we have to prevent this as we won't be able to manage it.
		
		// find the name of the product
		String externalId = runMQLCommand(pContext, "print bus $1 select name dump;", productId);
		// We retrieve all the related objects.
		StringTokenizer refs = getInstancesIDsFromRefInDB(pContext, iProductRefData, true);
		// The true argument is passed to getInstancesIDsFromRefInDB. Each token here is read as a
		// connection id.
		while (refs.hasMoreTokens()) {
			// We analyse each connection.
			String connId = refs.nextToken();
			// "%" separates the three selected values so they can be split back in order:
			// controlled flag, from ID, to ID.
			String getData = runMQLCommand(pContext, "print connection $1 select $2 $3 $4 dump $5;", connId,
					"attribute[" + IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED + "]",
					"from.attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "]",
					"to.attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "]", "%");

			StringTokenizer relData = new StringTokenizer(getData,"%");
			// StringTokenizer drops empty fields. An empty attribute value leaves fewer than three
			// tokens and raises the MQL error, not a misaligned read.
			if (relData.countTokens() < 3) {
				throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
			}
			String isVplmControlled = relData.nextToken();
			String fromExternalID = relData.nextToken();
			String toExternalID = relData.nextToken();

			// We analyse if the connection is concerning the VPM (from or to).
			if (!"FALSE".equals(isVplmControlled)) {
				// The product name read above is compared with the external IDs at both ends. The
				// error message names the instance at the other end.
				if (externalId.equals(fromExternalID)) {
					// Strong link on the product => we can't delete it.
					String[] substituteStrings = new String[2];
					substituteStrings[0] = externalId;
					substituteStrings[1] = toExternalID;
					throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorUsr.ModifyVPMInstanceOwned", substituteStrings));
				} else if (externalId.equals(toExternalID)) {
					// Strong link on the product => we can't delete it.
					String[] substituteStrings = new String[2];
					substituteStrings[0] = externalId;
					substituteStrings[1] = fromExternalID;
					throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorUsr.ModifyVPMInstanceOwning", substituteStrings));
				}
				// else,  nothing to do, the weak link on VPM will be broken. 
			}
			// else, nothing to do, the weak link on VPM will be broken.
		}

		IConfigOperations configModeler = null; 
		try {
			configModeler = (IConfigOperations) pSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (configModeler == null) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)); 
		}
		// We can delete safely the product.
		configModeler.deleteProduct(iProductRefData);
		
		// The size is stored as a String.
		pSyncObjectList.put("prodSize", String.valueOf(1));
		// Report management.
		fillSynchReport(pContext,pSyncObjectList, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.ProductDeleted", (String) iProductRefData.getAttributes().get("PLM_ExternalID"));

	}


	/**
	 * Delete Published VS on reference root deletion
	 * 
	 * @param context Matrix user context
	 * @param plmSession VPLM session
	 * @param plmRef PLMxReference
	 * @param reference Reference / VPLM Product m1 objectId 
	 * @param root current root
	 * @param mapSyncReport hashmap for report
	 */
    public static void deletePublishedVS(Context context, PLMCoreModelerSession plmSession, PLMxReferenceEntity plmRef, String reference, String root, Map mapSyncReport) throws MatrixException
	{		
		PLMxCfgVariabilitySpaceEntity vs = null;
		PLMxCfgContextEntity context2 = null;
		
		//Load Config Modeler
		IConfigOperations cfgModeler = null;
		try {
			// Any exception from getModeler is treated like a missing modeler and reported with
			// the modeler error key.
			cfgModeler = (IConfigOperations)plmSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e) {}
		if(cfgModeler == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		IConfigLoadingServices coll = (IConfigLoadingServices)cfgModeler;
		PLMxCfgEnvironment cfgEnv = coll.getConfigEnvironment(plmRef, plmSession);
		// A reference with no configuration environment has no published VS, so nothing is deleted
		// and nothing is written to the report.
		if(cfgEnv != null)
		{
			vs = cfgEnv.getVS();
			if (vs == null)
				throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));
			context2 = cfgEnv.getContext();
			if (context2 == null)
				throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));
		}		
		else		
			return ;
		
		// Get the utility modeler
		PLMxIntegUtilityModeler utilModeler = null;
		try {
			utilModeler = (PLMxIntegUtilityModeler)(Object)plmSession.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		} catch (Exception e) {}
		if(utilModeler == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		
		// Null means the owner lookup failed and is reported as an MQL error; an empty list means
		// the VS has no owner to check.
		List listObjIds = coll.retrieveVsOwnersPLMID(vs.getPLMIdentifier());
		if (listObjIds == null) 
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
		Iterator itrObjIds = listObjIds.iterator();
		
		while (itrObjIds.hasNext()) 
		{
           java.lang.String strObjID = (java.lang.String) itrObjIds.next();
           if(strObjID == null)
        	   break;

           //Convert the PLMID in M1 objectID
           List listOwner = Arrays.asList(new String[]{strObjID});
           String[] convertedPLMID = null;
           try {
        	   convertedPLMID = utilModeler.PLMIDtoM1ID(listOwner);
        	   // An empty conversion result is turned into the same MQL error as a failed
        	   // conversion.
        	   if (convertedPLMID.length <= 0)
        		   throw new MatrixException();
           } catch (MatrixException e) {
        	   throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
           }

           // The reference being unpublished is itself an owner of the VS and must not block its
           // own deletion; any other owner not yet handled in this synchronization stops the
           // deletion with a user error.
           if(reference.equals(convertedPLMID[0]))
        	   continue;

           // Owners already handled in this synchronization do not block the deletion
           Map hashMap = (Map)mapSyncReport.get("StringHashMapKey");
           // Without a sync map in the report, no other owner is exempt, so the first foreign
           // owner blocks the deletion.
           if(hashMap == null)
        	   hashMap = new Hashtable();	   
           if(hashMap.containsKey(convertedPLMID[0]))
        	   continue;

           //Print call
           String vsOwnerName = runMQLCommand(context, "print bus $1 select name dump;", convertedPLMID[0]);
           String [] valArr = new String[] { vs.getName(), vsOwnerName};
           String message = getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.VSUsedByOtherProduct", valArr);
           throw new MatrixException(message);
        }
		
		// Get the converted PLM ID
        List vsPLMID = Arrays.asList(new String[]{vs.getPLMIdentifier()});
        String[] convertedID = null;
        try {
		   convertedID = utilModeler.PLMIDtoM1ID(vsPLMID);
		   if (convertedID.length <= 0)
			   throw new MatrixException();
		} catch (MatrixException eMatrix) {
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
		}
		
		// Check if some queries point on the VS
        String mqlCmd = "print bus $1 select $2 dump $3;";
		String relationQryVS = "relationship[VPLMrel/PLMConnection/V_Owner].to[" + IRPCNaming.TYPE_PLMCFG_QUERY + "].id";
		// Ids of query objects linked to the VS through V_Owner, separated by "%"; none means no
		// query can block the deletion.
		String querys = runMQLCommand(context, mqlCmd, convertedID[0], relationQryVS, "%");

        StringTokenizer st = new StringTokenizer(querys,"%");
        while (st.hasMoreElements()) 
        {
            java.lang.String str = st.nextToken();
            
            //Get the Query properties
            mqlCmd = "print bus $1 select $2 $3 dump $4";
            String attIsOwnedByVplm = "attribute[" + IRPCNaming.ATTRIB_PLMCONNECTION_V_ISVPLMCONTROLLED + "]"; 
            String attPLMExternalID = "attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "]";         
            String qryProperties = runMQLCommand(context, mqlCmd, str, attIsOwnedByVplm, attPLMExternalID, "%");

            //Check on the property: if the query is managed by the VPM, it blocks the deletion
            StringTokenizer stProp = new StringTokenizer(qryProperties, "%");
            // StringTokenizer drops empty fields, so an empty external ID leaves one token (for
            // example "TRUE%" gives only "TRUE") and the query is reported as an MQL error rather
            // than as a blocking query.
            if (stProp.countTokens() < 2)
            	throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
            String strAttIsOwnedByVplm = stProp.nextToken();
            String strAttPLMExternalID = stProp.nextToken();
			// Only queries whose VPLM-controlled attribute is TRUE, in any case, block; the
			// message names the root and the query's external ID.
			if (strAttIsOwnedByVplm.equalsIgnoreCase("TRUE"))
			{	
            	mqlCmd = "print bus $1 select name dump";
            	String rootName = runMQLCommand(context, mqlCmd, root);
				String [] valArr = new String[] { rootName, strAttPLMExternalID};
				String msgStr = getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.BlockingVPMQuery", valArr);
				throw new MatrixException(msgStr);
			}
		}
	    //	Delete the VS if no blocking publish elements were found
    
        //Delete VS on CfgModeler
        cfgModeler.deleteVariabilitySpace(plmSession, vs);
        cfgModeler.deleteContext(plmSession, context2, plmRef);
        fillSynchReport(context, mapSyncReport, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.VSDeleted",
        		(String)cfgEnv.getVS().getEntity().getAttributes().get("PLM_ExternalID"));
	}
	
	/**
	 * Delete Published data: Root and its VS
	 * 
	 * @param context Matrix user context
	 * @param plmSession VPLM session
	 * @param mapping Mapping from matrix
	 * @param m1ID Matrix data id
	 * @param mapSyncReport hashmap for report
	 */
	public static void deleteRootAndVS(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject mapping, String m1ID, Map mapSyncReport) throws MatrixException
	{
		// Open the Matrix object to get its type
		BusinessObject obj = new BusinessObject(m1ID);
		// The object must be opened before its type name is read to choose the mapping
		// relationship.
		obj.open(context);
		
		List reference = VPLMxIntegrationUtilities.getRelatedBusIds(context, m1ID, mapping.getMappingRelation(context, obj.getTypeName()), "from", IRPCNaming.TYPE_PLMCOREREFERENCE);
		// No related PLM core reference means the object was never published, reported with the
		// info key.
		if(reference.isEmpty())
		{
			throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.Info.NothingToUnpublish", null));
		}
		
		// Only the first related PLM core reference is unpublished.
		String reference_workaround = (String)reference.get(0);
		PLMxReferenceEntity plmRef = VPMUtil.loadVPLMReference(context, plmSession, new BusinessObject(reference_workaround));
		if( plmRef == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
		
		// The VS is handled first because deletePublishedVS throws on any blocking owner or query,
		// which keeps the published root from being deleted while its VS survives.
		deletePublishedVS(context, plmSession, plmRef, reference_workaround, m1ID, mapSyncReport);
		deletePublishedRoot(context, plmSession, plmRef, m1ID, mapSyncReport);	
	}
	
	/**
	 * Delete a Published Serial if serial is not bound
	 *
	 * @param context Matrix user context
	 * @param plmSession VPLM session
	 * @param boS B.Object of the Matrix Serial
	 * @param mapSyncReport hashmap for report
	 * @param plmCfgEnv configuration environment holding the VS
	 * @return boolean true if serial deleted
	 */
	public static boolean deleteVPMSerialAfterChecks(Context context, PLMCoreModelerSession plmSession, BusinessObject boS, Map mapSyncReport, PLMxCfgEnvironment plmCfgEnv) throws MatrixException
	{
		boolean success = false;
		
		//Load Config Modeler
		IConfigOperations cfgModeler = null;
		try {
			cfgModeler = (IConfigOperations)plmSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e) {}
		if(cfgModeler == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		
		PLMxReferenceEntity plmRef = VPMUtil.loadVPLMReference(context, plmSession, boS);
		if( plmRef == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));	
		
		// Then we should check if we can unlink the instance (serial usage)
		// To do so, we should check if the reference is used in an inclusion rule
        Map mapResultRetrieveConnections = retrieveConnectionsPointingOnCfgObj(context, plmSession, plmRef.getPLMIdentifier(),
				mapSyncReport); // Returns constructed map

		String strIsUsedInConnection = (String)mapResultRetrieveConnections.get("isUsedInConnection");
		String strIsDeleteRefAllowed = (String)mapResultRetrieveConnections.get("isDeleteRefAllowed");

		// Only the exact string "true" counts; a missing key is treated as not used in any
		// connection.
		if ("true".equals(strIsUsedInConnection)) 
		{		
			List queriesList = (List)mapResultRetrieveConnections.get("qryList");
			List effList = (List)mapResultRetrieveConnections.get("effList");
			List ruleList = (List)mapResultRetrieveConnections.get("ruleList");
			List namedEffList = (List)mapResultRetrieveConnections.get("namedEffList");
			
			throwPointingException(context, queriesList,effList,ruleList,namedEffList);
		}
	    PLMxCfgVariabilitySpaceEntity plmVSEntity = plmCfgEnv.getVS();
		if(plmVSEntity == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));
		String plmVSName = plmVSEntity.getName();
	    
		String relReferenceCommand = "print bus $1 select $2 dump $3;";
		String relReferenceSelectable = "relationship["+IRPCNaming.REL_PLMINSTANCE+"].from.id";

		String id = (String)boS.getObjectId();

		String fileQList = runMQLCommand(context, relReferenceCommand, id, relReferenceSelectable, "%");
		
		String filesRef[] = fileQList.split("%");
		// More than one PLMInstance parent means the serial is used elsewhere, so only the usage
		// owned by this environment's VS is removed and the serial itself is kept.
		if (filesRef.length > 1)
		{
			String mqlCmd_instance = null;
			String[] queryResults1 = null;

			mqlCmd_instance = runMQLCommand(context, relReferenceCommand, id, "relationship[VPLMrel/PLMInstance].id", "%");
			queryResults1 = mqlCmd_instance.split("%");
			
			String selectable_instance = "";
			String physicalId = "";
			int index = 0;
			while (index < queryResults1.length)
			{
				String instanceId = queryResults1[index];
				// The native PID/LID setting decides whether the physical id is read from the
				// basic physicalid selectable or from the VPM attribute.
				if(VPLMIntegrationEnvVariable.isNativePIDLIDActivate()){
					selectable_instance = "physicalid";
				}else{
					selectable_instance = VPLMIntegrationConstants.SEL_ATT_VPM_PHYSICALID;
				}
				mqlCmd_instance = "print connection $1 select $2 dump $3;";
				physicalId = runMQLCommand(context, mqlCmd_instance, instanceId, selectable_instance, "%");
				
				PLMxRefInstanceEntity plmInstance = VPMUtil.loadVPLMInstance(context, plmSession, instanceId, physicalId);
				if(plmInstance == null)
					throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
				// The first instance owned by the VS is deleted and ends the method; if none
				// matches, the method returns false without deleting anything.
				if(plmInstance.getOwnerPLMIdentifier().equals(plmCfgEnv.getVS().getPLMIdentifier()))
				{
					//Delete the serial usage if there is at least another serial
					cfgModeler.deleteProductInstance(plmInstance);
					fillSynchReport(context, mapSyncReport, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SerialDeleted",
						(String)plmRef.getAttributes().get("PLM_ExternalID"));
					
					return true;
				}
				
				index++;
			}
			
			// Reached only when no instance belongs to this VS, so the value is still false.
			return success;
		}

		// A single parent id is the case where the serial itself may be deleted.
		if (filesRef.length != 0)
		{
			String referenceId = filesRef[0];

			String refName = runMQLCommand(context, "print bus $1 select name dump $2", referenceId, "%");

			// A single parent that has the VS name blocks deletion when the connection check
			// disallowed it; a null or other value lets the whole serial be deleted.
			if(refName.equals(plmVSName) && Boolean.FALSE.toString().equalsIgnoreCase(strIsDeleteRefAllowed))
			{
				List queriesList = (List)mapResultRetrieveConnections.get("qryList");
				List effList = (List)mapResultRetrieveConnections.get("effList");
				List ruleList = (List)mapResultRetrieveConnections.get("ruleList");
				List namedEffList = (List)mapResultRetrieveConnections.get("namedEffList");
				
				throwPointingException(context, queriesList,effList,ruleList,namedEffList);
			}
			else  //delete Matrix serial
			{
				cfgModeler.deleteSerial(plmSession, new PLMxCfgSerialEntity(plmRef));
				
				fillSynchReport(context, mapSyncReport, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SerialDeleted",
						(String)plmRef.getAttributes().get("PLM_ExternalID"));	
				success = true;
			}
		}	
		
		return success;
	}
	
	/**
	* update evolution serial proc
	* 
	* @param context Matrix user context
	* @param plmSession VPLM session
	* @param boS B.Object of the Matrix serial
	* @param mapSyncReport hashmap for report
	* @param boCfg corresponding VPLM configuration object
	* @param mapping mapping from matrix
	* @param cfgModel config operations
	* @param plmCfgEnv PLMCfg simple object to create Serial usage
	* @return serial entity
	*/	
	public static PLMxCfgSerialEntity updateEvolutionSerial(Context context, PLMCoreModelerSession plmSession, BusinessObject boS, Map mapSyncReport,
		BusinessObject boCfg, VPLMIntegParamObject mapping, IConfigOperations cfgModel, PLMxCfgEnvironment plmCfgEnv) throws MatrixException
	{
		PLMxCfgSerialEntity plmSerialEntity = null;
		PLMxCfgSerialUsageEntity plmSerialUsageEntity = null;
		
		// Update evolution serial
		boCfg.open(context, true);
		boolean is_serialUsedInVS	= false;
		PLMxCfgVariabilitySpaceEntity vSpace	= plmCfgEnv.getVS();
		if(vSpace == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));
		String VSName = vSpace.getName();
		String  busType    = IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE;
		String  busName    = VSName;
		String  busRev    = "*";

			
		MQLCommand mqlCmd = new MQLCommand(); 
		// Any revision of the variability space with this name is queried; each record holds the
		// id after the last '%', and records are separated by "&&".
		boolean success = mqlCmd.executeCommand(context, "temp query bus $1 $2 $3 select id dump $4 recordsep $5",
			new String[] {busType, busName, busRev, "%", "&&" });
	    if ( success)
	    {
	    	String versionsResult=mqlCmd.getResult();
    	    // StringTokenizer treats "&&" as a set of delimiter characters, so each '&' separates
    	    // records and empty records are skipped.
    	    StringTokenizer stItem = new StringTokenizer(versionsResult,"&&");
        	while (stItem.hasMoreElements())
        	{
        		String stObjId = stItem.nextToken();
        		// Each record ends with the selected id after the last '%'; for a record
        		// "t%n%r%42" this keeps "42".
        		stObjId = stObjId.substring(stObjId.lastIndexOf('%')+1 );
        		success = mqlCmd.executeCommand(context, "expand bus $1 relationship $2 dump $3 terse recordsep $4;", new String[] { stObjId, IRPCNaming.REL_PLMINSTANCE,"%","&&" });
        		if ( success)
        		{
        			String instancesResult = mqlCmd.getResult();	
        			StringTokenizer stInst = new StringTokenizer(instancesResult,"&&");
		        	while (stInst.hasMoreElements())//pour chaque reference
		        	{
		        		String stInstId = stInst.nextToken();
		        		stInstId = stInstId.substring(stInstId.lastIndexOf('%')+1 );
		        		
		        		// Any revision of the VS whose PLMInstance expansion reaches boCfg marks
		        		// the serial as already instantiated.
		        		if(boCfg.getObjectId().equals(stInstId))
		        		{
		        			is_serialUsedInVS = true;
		        		}
		        	}
        		}	
	        }
				
	    } 

		// The serial usage is created only when none links the VS to boCfg, so repeating the
		// synchronization does not create a second usage.
		if(!is_serialUsedInVS)//if not already published in this VS
		{
			PLMxReferenceEntity serialRef = VPMUtil.loadVPLMReference(context, plmSession, boCfg);
		
			//	Nothing to do for the serial /context. The serial usage doesn't contain any attributes (for the moment)
			plmSerialEntity = new PLMxCfgSerialEntity(serialRef);
			
			plmSerialUsageEntity = cfgModel.createSerialUsage(plmSession, plmCfgEnv, plmSerialEntity, new Hashtable<>()); 
			if(plmSerialUsageEntity == null) 
				throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorSys.SynchSerialUsageFailed", null));

			// The new usage is recorded under its own string form so later steps of the
			// synchronization can find it.
			MatrixUtil.processSyncHashMapEntry(mapSyncReport, plmSerialUsageEntity.toString(), 
				new VPLMIntegSyncHashMapEntry("", plmSerialUsageEntity.getEntity(), false));
			fillSynchReport(context, mapSyncReport, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SerialInstantiated",
				(String)plmSerialEntity.getEntity().getAttributes().get("PLM_ExternalID"), 
				(String)plmCfgEnv.getVS().getEntity().getAttributes().get("PLM_ExternalID"));
		}
		 
		PLMxReferenceEntity plmRef = VPMUtil.loadVPLMReference(context, plmSession, boCfg);
		// Attributes are always pushed to the VPLM reference; the entity is rebuilt, recorded and
		// reported only when the copy returns true.
		if(copyAttributestoVPLMConfigRef(context, plmSession, mapping, boS, boCfg, plmRef, false))
		{
			plmSerialEntity	= new PLMxCfgSerialEntity(plmRef);
			MatrixUtil.processSyncHashMapEntry(mapSyncReport, boS.getObjectId(context),
						new VPLMIntegSyncHashMapEntry("", plmSerialEntity.getEntity(), false));
			fillSynchReport(context, mapSyncReport, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SerialUpdated",
						(String)plmSerialEntity.getEntity().getAttributes().get("PLM_ExternalID"));
		} 
		
		// Null when the usage already existed and no attribute changed.
		return plmSerialEntity;
	}
	
	/**
	 * Update Evolution rule 
	 * 
	 * @param context Matrix user context
	 * @param plmSession VPLM session
	 * @param boR Matrix rule object
	 * @param pConId PLMID of the inclusion rule
	 * @param sExternalIDRule external id of the rule
	 * @param mapSyncReport hashmap for report
	 * @param plmCfgEnv configuration environment
	 * @param exprValue rule expression
	 * @param ruleComment rule comment
	 * @return The inclusion rule updated
	 * @throws MatrixException
	 */
	public static PLMxCfgInclusionRuleEntity updateEvolutionRule(Context context, PLMCoreModelerSession plmSession, BusinessObject boR, String pConId,
		String sExternalIDRule, Map mapSyncReport, PLMxCfgEnvironment plmCfgEnv, String exprValue, String ruleComment) throws MatrixException
	{
		PLMxCfgInclusionRuleEntity plmRuleEntity = null;
		
		IConfigOperations cfgModeler = null;
		try {
			cfgModeler = (IConfigOperations)plmSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e) {}
		if(cfgModeler == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		
		PLMxConnectionEntity plmRuleEntityL = VPMUtil.loadVPLMConnection(context, plmSession, pConId);
		if(plmRuleEntityL == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
		plmRuleEntity = new PLMxCfgInclusionRuleEntity(plmRuleEntityL);
		
		//	Update the PLMID which might have changed
		Hashtable attExpRuleSynType = new Hashtable();
		// The external ID is written on every update so the VPLM rule follows a renamed Matrix
		// rule.
		attExpRuleSynType.put("PLM_ExternalID", sExternalIDRule);
		Map env = createExpressionContextMapping(context, plmSession, plmCfgEnv, mapSyncReport, true);
		plmRuleEntity = cfgModeler.updateInclusionRule(plmSession, plmRuleEntity, plmCfgEnv, attExpRuleSynType, env ,exprValue, ruleComment);
		if (plmRuleEntity == null)
			throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorSys.SynchRuleFailed", null));

		// The old projection to the rule connection is removed and the updated entity recorded
		// under the same projection relationship, so boR is linked again to the updated rule.
		VPLMxIntegrationUtilities.removeRelationship(context, "VPLM Projection", boR, pConId);
		MatrixUtil.processSyncHashMapEntry(mapSyncReport, boR.getObjectId(context),
			new VPLMIntegSyncHashMapEntry("VPLM Projection",plmRuleEntity.getEntity(),false));
	
		fillSynchReport(context, mapSyncReport, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.RuleUpdated",
			(String)plmRuleEntity.getEntity().getAttributes().get("PLM_ExternalID"));
		
		return plmRuleEntity;
	}
	
	/**
	 * Delete an inclusion rule in VPLM
	 * 
	 * @param context Matrix user context
	 * @param plmSession VPLM session
	 * @param pConId PLMID of the inclusion rule
	 * @param mapSyncReport hashmap for report
	 * @throws MatrixException
	 */
	public static void deleteVPMInclusionRule(Context context, PLMCoreModelerSession plmSession, String pConId, Map mapSyncReport)
		throws MatrixException
	{	
		IConfigOperations cfgModeler = null;
		try {
			cfgModeler = (IConfigOperations)plmSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e) {}
		if(cfgModeler == null)
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		
		PLMxConnectionEntity plmRuleEntityL = VPMUtil.loadVPLMConnection(context, plmSession, pConId);
		if (plmRuleEntityL == null)
		{
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
		}else {
			// The report entry is written before deleteInclusionRule is called, so it is already
			// present if that call throws.
			fillSynchReport(context, mapSyncReport, VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_RULE_DELETED, (String)plmRuleEntityL.getAttributes().get("PLM_ExternalID"));
			PLMxCfgInclusionRuleEntity plmRuleEntity = new PLMxCfgInclusionRuleEntity(plmRuleEntityL);
			cfgModeler.deleteInclusionRule(plmSession, plmRuleEntity);

			// Record a blank value for the deleted rule in the sync map
			MatrixUtil.syncBlankValueResultHash(pConId, "", mapSyncReport);
		}	
	}
	
	/**
	 * Gets the feature name for with the given feature list MQL id
	 * @param context client to access db information
	 * @param featureListId a valid feature list MQL id
	 * @return the feature name; throws if nothing is found
	 */
	public static String getFeatureNameFromFeatureList(Context context, String featureListId)
		throws MatrixException {
		//Get the Feature MQL id
		String mqlCmd = "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4";
		String relFeatureToFLName = "Feature List To";
		String sep = "%&&";
		String result = runMQLCommand(context, mqlCmd, featureListId, relFeatureToFLName, "%", "&&");
		// Removes a field separator that sits right before a record separator, so the text after
		// the last '%' of a record is the selected value and not an empty field.
		result = result.replaceAll(sep, "&&");
		StringTokenizer stRelTab = new StringTokenizer(result,"&&");
		
		String relFeatureToFeatureListMQLId = null;
		if(stRelTab.hasMoreElements()) {
			relFeatureToFeatureListMQLId = stRelTab.nextToken();
			// Only the first relationship record is used; further records are ignored.
			relFeatureToFeatureListMQLId = relFeatureToFeatureListMQLId.substring(relFeatureToFeatureListMQLId.lastIndexOf('%')+1 );
		} else {
			throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
		}
		
		mqlCmd = "print bus $1 select name dump;";
        return runMQLCommand(context, mqlCmd, relFeatureToFeatureListMQLId);
	}

	/**
	 * Gets the BO name for with the given BO MQL id
	 * @param context client to access db information
	 * @param boId a valid BO MQL id
	 * @return the name of the bo
	 */
	public static String getBOName(Context context, String boId)
		throws MatrixException {
		//Get the BO name
		String mqlCmd = "print bus $1 select $2 dump;";
        return runMQLCommand(context, mqlCmd, boId, "name");
	}



    /**
     * The object counts as published when at least one VPLM Projection leaves it, and only the
     * first related ID feeds the type and ID lists. astypes is cleared first. The name and ID
     * lists are only appended to, so callers can gather results over several calls.
     */
    public static boolean isBOPublished(Context context, String s, List<String> asPublishedNames, List<String> asPublishedIds, List<String> astypes) throws MatrixException 
    {
        if(astypes!=null)
            astypes.clear();
        boolean isBOPublished=false;
        List lstRelatedIds = null;
        try
        {
            lstRelatedIds=VPLMxIntegrationUtilities.getRelatedBusIds(context, s,
                "VPLM Projection", "from", null);
        }
        catch(Exception e)
        {
            // The underlying exception is not kept, only the message key.
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
        }

        if (!lstRelatedIds.isEmpty())
        {                       
            isBOPublished = true;
            // The name recorded is that of s itself, while the type and ID come from the first
            // projected object.
            if ((asPublishedNames != null))
                asPublishedNames.add(VPLMxIntegConfigUtilities.runMQLCommand(context,
                        "print bus $1 select name dump;", s));
            if(astypes!=null)
                astypes.add(VPLMxIntegConfigUtilities.runMQLCommand(context,
                        "print bus $1 select type dump;", (String)lstRelatedIds.get(0)));
            if(asPublishedIds!=null)
                asPublishedIds.add((String)lstRelatedIds.get(0));
        }
        return isBOPublished;
    }

    /**
     * Return a Map holding, under the keys "stateSerialID" and "buildSerialID", the IDs
     * of the State Serial and Build Serial objects projected from the given object.
     */
    private static Map<String, String> checkSerialPublishStatus(Context context, String s) throws MatrixException {
        // status of serials.
        // 0: none, 1:State serial, 2:Build serial.
        String sStateSerialID = "";
        String sBuildSerialID = "";
    
        // Get serial type and to id of administration objects
        String sAdminSerial = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 $3 dump $4;",
                s, "relationship[VPLM Projection].attribute[VPLMInteg-ProjectionRole]",
                "relationship[VPLM Projection].to.id", "%");
    
        List lstSerial = new ArrayList();
        // StringTokenizer drops empty fields, so the pairing below relies on every role and every
        // ID being non-empty.
        StringTokenizer stAdminSerial = new StringTokenizer(sAdminSerial, "%");
    
        while (stAdminSerial.hasMoreElements())
            lstSerial.add(stAdminSerial.nextToken());
    
        // The dump lists all roles first and then all target IDs, so role i pairs with ID i +
        // size/2. For example, "1%2%idA%idB" gives stateSerialID idA and buildSerialID idB. Roles
        // other than 1 and 2 are ignored, and if a role repeats, the last ID wins.
        for (int i = 0; i < lstSerial.size() / 2; i++) {
    
            // A non-numeric role raises NumberFormatException, which is not wrapped in
            // MatrixException.
            int iProjectionRole = Integer.parseInt((String) lstSerial.get(i));
    
            //If Serial Object
            if (iProjectionRole != 0) {
                if (iProjectionRole == 1) //If State Serial
                    sStateSerialID = (String) lstSerial.get(i + lstSerial.size() / 2);
                else if (iProjectionRole == 2) //If Build Serial
                    sBuildSerialID = (String) lstSerial.get(i + lstSerial.size() / 2);
            }
        }
    
        // A serial that is not found is stored as "", so both keys are always present. Hashtable
        // would reject null values.
        Map<String, String> mapSerialsID = new Hashtable<String, String>();
        mapSerialsID.put("stateSerialID", sStateSerialID);
        mapSerialsID.put("buildSerialID", sBuildSerialID);
    
        return mapSerialsID;
    }

    /**
     * Retrieve all Queries, Effectivities, Rules and Named Effectivities pointing on a Configuration Variable. 
     * @param context
     * @param plmSession
     * @param cfgVariablePLMID
     * @param syncTable
     * @return a Hashtable with:
     * - a String Key = "isUsedInConnection"; Value = can be "true" or "false". If true, it means that Variable is pointed by some Queries, Effectivities or Named Effectivities.
     * - a String Key = "isDeleteRefAllowed"; Value = can be "true" or "false". If false, it means that Variable is pointed by Some Rules. Thus it cannot be deleted.
     * - a List<String> Key = "effList"; Value = a List of "<instance> under <owner>" external IDs for the Effectivities pointing on the Variable.   
     * - a List<String> Key = "qryList"; Value = a List of the external ID of the Query pointing on the Variable.  
     * - a List<String[]> Key = "ruleList"; Value = a List holding, for each Rule pointing on the Variable, an array with  
     *     "relationship[VPLM Projection].from.type" and  
     *     "relationship[VPLM Projection].from.name".  
     * - a List<String> Key = "namedEffList"; Value = a List of the name of the Named Effectivities pointing on the Variable. 
     * @throws MatrixException
     */
    public static Map retrieveConnectionsPointingOnCfgObj(Context context, PLMCoreModelerSession plmSession, String cfgVariablePLMID, Map syncTable) 
        throws MatrixException {
        // The flags are the strings "true" and "false" because they are returned as values of the
        // table.
        String _isUsedInConnection = "false";
        String _isDeleteRefAllowed = "true";
        List effList = new ArrayList(0);
        List qryList = new ArrayList(0);
        List ruleList = new ArrayList(0);
        List namedEffList = new ArrayList(0);
        
        IConfigLoadingServices cfgModeler=null;
        try
        {
        	cfgModeler = (IConfigLoadingServices) plmSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
        }
        catch(Exception e)
        {
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
        }
    	// A null modeler is reported with the same key as a failed lookup.
    	if (cfgModeler==null)
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

        // syncTable must not be null whenever a query, effectivity or rule is found. Its
        // "StringHashMapKey" entry may be absent, which counts as "not in the table".
        PLMxCfgQueryEntity[] qEntity = cfgModeler.retrieveQueriesPointingOnCfgVariable(cfgVariablePLMID);
        PLMxCfgEffectivityEntity[] fEntity = cfgModeler.retrieveEffectivitiesPointingOnCfgVariable(cfgVariablePLMID);
        PLMxCfgInclusionRuleEntity[] rEntity = cfgModeler.retrieveRulesPointingOnCfgVariable(cfgVariablePLMID);
        PLMxCfgNamedEffectivityEntity[] nEntity = cfgModeler.retrieveNamedEffectivitiesPointingOnCfgVariable(cfgVariablePLMID);

        // First Query pointing on Variable are collected to be deleted
        if(qEntity != null && qEntity.length != 0){  
           for (int i = 0; i < qEntity.length; i++) {
              PLMxCfgQueryEntity elem = qEntity[i];
            
              //Before adding it to the "qryList" List, check if its RP exists in Sync Table.
              String [] m1Ids = null;
              try
              {
                 m1Ids = ((PLMxIntegUtilityModeler) plmSession.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler")).PLMIDtoM1ID(Arrays.asList(new String[]{elem.getPLMIdentifier()}));
                 if(m1Ids != null && m1Ids.length > 0){
                    String query = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump;", m1Ids[0], "relationship[VPLM Projection].from.id");
                    Map result = (Map)syncTable.get("StringHashMapKey");
                    //In case the Query is not written in the Sync Table, add to the "qryList" List its name.
                    if(query.isEmpty() || (!query.isEmpty() && (result == null || (result != null && !(result.containsKey(query)))))){
                       qryList.add((String)elem.getEntity().getAttributes().get("PLM_ExternalID"));
                       _isUsedInConnection = "true";
                    }
                 }else
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND)); 
               
              }   
              catch(Exception e)
              {
                 // Every exception in the block is rethrown as CFG_ERR_MQL_COMMAND, including the
                 // one thrown when no M1 ID is found.
                 throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
              }                 
           }
        }

        // Effectivities pointing on Variable are collected with their Instance and its owner
        if(fEntity != null && fEntity.length != 0){  
           for (int i = 0; i < fEntity.length; i++) {
              PLMxCfgEffectivityEntity elem = fEntity[i];
            
              //Before adding it to the "effList" List, check if its RP exists in Sync Table.
              String [] m1Ids = null;
              try
              {
                 m1Ids = ((PLMxIntegUtilityModeler) plmSession.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler")).PLMIDtoM1ID(Arrays.asList(new String[]{elem.getPLMIdentifier()}));
                 if(m1Ids != null && m1Ids.length > 0){     
                    String query = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump;", m1Ids[0], "relationship[VPLM Projection].from.id");
                    Map result = (Map)syncTable.get("StringHashMapKey");
                    //In case the Effectivity is not written in the Sync Table, add to the "effList" List its instance and owner.
                    if(query.isEmpty() || (!query.isEmpty() && (result == null || (result != null && !(result.containsKey(query)))))){
                       String instExtId="";
                       String parentExtId="";
                       PLMxRefInstanceEntity instancePLMEntity = null;
                       try
                       {
                          IConfigLoadingServices cfgService = null;
                          try
                          {
                              // The modeler is fetched again for each effectivity. Failure or null
                              // gives CFG_ERR_VPM_GET_MODELER here, and the catch below turns it
                              // into CFG_ERR_VPM_LOAD_INSTANCE.
                              cfgService = (IConfigLoadingServices) plmSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
                          }
                          catch(Exception e)
                          {
                              throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
                                      VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
                          }
                 
                          if(cfgService==null)
                              throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
                                      VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
                       
                          instancePLMEntity = cfgService.retrieveInstanceFromEffectivity(elem.getPLMIdentifier());
                          if(instancePLMEntity==null)
                              throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
                                      VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
                       }
                       catch(Exception e)
                       {
                            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
                                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
                       }
                       instExtId=(String) instancePLMEntity.getAttributes().get("PLM_ExternalID");
                       String cStrs[][] = {};
                       PLMxEntityDef parentEntity = VPMUtil.loadVPLMEntityFromPLMID(context, plmSession, instancePLMEntity.getOwnerPLMIdentifier(), cStrs);
                       if(parentEntity==null){
                          throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
                                  VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                       }
                       parentExtId=(String) parentEntity.getAttributes().get("PLM_ExternalID");
                       // Each entry reads "<instance external ID> under <owner external ID>".
                       effList.add(instExtId + " under " + parentExtId);
                       _isUsedInConnection = "true";
                    }
                 }
                 else
                 {
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
                 }                 
               
              }   
              catch(Exception e)
              {
                 // Every failure inside this try reaches the caller as CFG_ERR_MQL_COMMAND,
                 // including the instance and reference load errors raised above with their own
                 // keys.
                 throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
              }                 
           }
        }
        
        // List of rules pointing on Var are collected. 
        if(rEntity != null && rEntity.length != 0){
          for (int i = 0; i < rEntity.length; i++)
          {
              PLMxCfgInclusionRuleEntity elem = rEntity[i];
              
              //Before adding it to the "ruleList" List, check if its BO exists in Sync Table.
              String[] m1Ids = null;
              
              try
              {
                 m1Ids = ((PLMxIntegUtilityModeler)plmSession.getModeler(
                             "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler")).PLMIDtoM1ID(Arrays.asList(
                                     new String[]{elem.getPLMIdentifier()}));
                 if(m1Ids != null && m1Ids.length > 0)
                 {
                     Map result = (Map)syncTable.get("StringHashMapKey");
                     //In case the BO is not written in the Sync Table, add to the "ruleList" List its type and name.
                     if(m1Ids[0].isEmpty() || (!m1Ids[0].isEmpty() && (result == null || (result != null && !(result.containsKey(m1Ids[0]))))))
                     {
                        String rule = VPLMxIntegConfigUtilities.runMQLCommand(context,"print bus $1 select $2 $3 dump $4;",m1Ids[0],
                           "relationship[VPLM Projection].from.type","relationship[VPLM Projection].from.name", "%");
                        // There is one array per rule. With a single projection it is {type,
                        // name}; more projections add more elements.
                        String [] _ruleData = rule.split("%");
                        ruleList.add(_ruleData);
                        // Rules only block deletion. They do not set isUsedInConnection.
                        _isDeleteRefAllowed ="false";
                     }
                 }
                 else
                 {
                     throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, 
                               VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
                 }
              }  
             
              catch(Exception e)
              {
                 throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, 
                           VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
              }
           }
        }
        
        // List of Named Effectivity pointing on Var is collected
        if(nEntity != null && nEntity.length != 0){
           // Named effectivities skip the sync table check. Each one found is listed and marks the
           // variable as used.
           for (int i = 0; i < nEntity.length; i++) 
           {               
              PLMxCfgNamedEffectivityEntity nElem = nEntity[i];              
              namedEffList.add((String)nElem.getEntity().getAttributes().get("PLM_ExternalID"));
              _isUsedInConnection = "true";
          }
        }

        //All the outputs of the method are gathered.
        Hashtable table = new Hashtable();
        table.put("isUsedInConnection", _isUsedInConnection);
        table.put("isDeleteRefAllowed", _isDeleteRefAllowed);
        table.put("effList", effList);
        table.put("qryList", qryList);
        table.put("ruleList", ruleList);
        table.put("namedEffList", namedEffList);
        return table;
    }
    
    /**
     * Method that retrieves from the DB all VPM instances of the Reference PLMxReferenceEntity
     * @param	the current Context context
     * @param	the PLMxReferenceEntity corresponding to a Ref in DB
     * @param	includeSelf whether an instance connected from the Ref itself is kept
     * @return	A StringTokenizer which will contain all the Inst IDs pointing on the Ref
     * @throws  MatrixException
     */
	public static StringTokenizer getInstancesIDsFromRefInDB(Context context,
			PLMxReferenceEntity ref, boolean includeSelf) throws MatrixException {

		StringBuilder instancesIDs = new StringBuilder();

		String physicalID = VPMUtil.getUIDfromEntity(ref);

		// For PLM type "A/B", the query type is "VPLMtyp/B" without name mapping and "B" with it.
		// A type with no '/' becomes "VPLMtyp/" plus the whole type, or stays unchanged under
		// mapping.
		String type = "VPLMtyp/";
		if (!IRPCNaming.isNameMappingActive())
			type = type.concat(ref.getPLMType().substring(
					ref.getPLMType().indexOf('/') + 1));
		else
			type = (ref.getPLMType().indexOf("/") > -1) ? ref.getPLMType()
					.substring(ref.getPLMType().indexOf("/") + 1) : ref
					.getPLMType();

		// Create the where clause
		String where = "attribute[VPLMsys/PHYSICALID] == " + physicalID;
		// Both forms compare against the same physical ID. Only the selectable changes.
		if (VPLMIntegrationEnvVariable.isNativePIDLIDActivate()) {
			// Using native selectables instead of attribute
			VPLMIntegTraceUtil.trace(context,
					"INFO: NATIVE_PID_LID activated, using selectables!");
			where = "physicalid == " + physicalID;
		}

		// Find the object using the Physical ID
		String cquery = "temp query bus $1 $2 $3 where $4 select id dump $5";
		String resBO = VPLMxIntegConfigUtilities.runMQLCommand(context, cquery,
				type, "*", "*", where, "%");

		// Only keep the id portion of the output
		String id = resBO.substring(resBO.lastIndexOf('%') + 1);

		// resBO is empty when nothing matches, so id is empty and an empty tokenizer is returned.
		// Otherwise id is whatever follows the last '%'.
		if (!id.isEmpty()) {

			// There is at least one object!
			// Find the instances

			String sbId = IRPCNaming.REL_PLMINSTANCE;
			cquery = "print bus $1 select $2 $3 dump $4;";
			resBO = VPLMxIntegConfigUtilities.runMQLCommand(context, cquery,
					id, "relationship[" + sbId + "].from.id",
					"relationship[" + sbId + "].id", "%");

			// With no instances the output is empty, and split gives one empty element. ids.length
			// / 2 is then 0, so nothing is added. For example, "f1%f2%i1%i2" pairs f1 with i1 and
			// f2 with i2.
			String[] ids = resBO.split("%");
			// The first half holds the from ids, the second half the
			// instance ids
			for (int i = 0; i < (ids.length / 2); i++) {
				// When includeSelf is true every instance is kept. Otherwise an instance whose
				// from end is the reference itself is dropped.
				String entryID = ids[i];
				String instV = ids[i + (ids.length / 2)];

				// If instance is a root the id is the same having connected it
				// to
				// itself. Skip this instance
				if (includeSelf)
					instancesIDs.append(instV).append('%');
				else if (!entryID.equals(id))
					instancesIDs.append(instV).append('%');
			}
		}

		// The trailing '%' yields no empty token, since StringTokenizer skips empty tokens.
		return new StringTokenizer(
				instancesIDs.toString(), "%");
	}



    
    /**
     * 
     * Method that counts the whole number of Instances of the Reference PLMxReferenceEntity already in Sync table
     * @param	the current reference Entity
     * @param	the Sync Table
     * @return	An int = the whole number of Instances pointing on the Reference.
     * 
     */
    public static int countInstancesFromRefInTable(PLMxReferenceEntity rEntity, Map syncTable) 
    {
        int nbInstance = 0;
        
        // syncTable must hold a Map under "StringHashMapKey", or values() throws
        // NullPointerException.
        Map currentSyncMap = (Map)syncTable.get("StringHashMapKey");

        Collection values = currentSyncMap.values();
        Iterator iterator = values.iterator();
        
        while (iterator.hasNext()) 
        {
           Object elem = iterator.next();
           try
           {
              // Entries that are not VPLMIntegSyncHashMapEntry, or whose entity is not a
              // PLMxRefInstanceEntity, throw ClassCastException and are skipped by the catch.
              // Entries with a null reference identifier are skipped the same way.
              PLMxRefInstanceEntity instEntity = (PLMxRefInstanceEntity) ((VPLMIntegSyncHashMapEntry)elem).getEntity();
              if(instEntity != null)
              {
                 // Instances are matched to the reference by PLM identifier, not by object
                 // identity.
                 if(instEntity.getRefPLMIdentifier().equals(rEntity.getPLMIdentifier())) 
                    nbInstance = nbInstance + 1;
              }
                  
           }
           catch (Exception e) 
           {
              continue;
           }
        }
        return nbInstance;

    }    
    
    
    /**
     * Collects the IDs of the published root products reached from a feature.
     * @param context
     * @param s the feature ID
     * @param sRootProductIds the list of Root product's ID already published, completed by this method
     * @return true if the Variability Spaces were found through the owner of the projected object
     * @throws MatrixException
     */
    public static boolean getPublishedRootProductIDsFromFeature(Context context, String s, List<String> sRootProductIds)
    throws MatrixException
    {
        boolean bFromOwner = false;
        String sProjectedID = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump;",
            s, "relationship[VPLM Projection].to.id");
        
        if (!sProjectedID.isEmpty())
        {
            String sVarSpaceIDs = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump $3;",
                sProjectedID, "relationship[" + IRPCNaming.REL_PLMINSTANCE + "].from["
                + IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE + "].id", "%");
            
            // No Variability Space directly: look through the owner
            if (sVarSpaceIDs.isEmpty())
            {
                // bFromOwner becomes true as soon as the owner path is taken, even if the owner
                // yields no Variability Space.
                bFromOwner = true;
                String sOwnerID = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump;",
                    sProjectedID, "relationship[VPLMrel/PLMPort/V_Owner].from.id");
                // A projected object with neither a Variability Space nor a V_Owner is treated as
                // an error.
                if (sOwnerID.isEmpty())
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
                            VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
                sVarSpaceIDs = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump $3;",
                    sOwnerID, "relationship[" + IRPCNaming.REL_PLMINSTANCE + "].from["
                    + IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE + "].id", "%");
            }
            
            StringTokenizer stVarSpaceIDs = new StringTokenizer(sVarSpaceIDs, "%");
            while (stVarSpaceIDs.hasMoreElements())
            {
                String sVarSpaceID = stVarSpaceIDs.nextToken();
                String sRootProductID = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump;",
                    sVarSpaceID, "relationship[VPLM Projection].from.id");
                // Empty and duplicate root product IDs are skipped, so the list stays free of
                // repeats across calls as well.
                if (!sRootProductID.isEmpty() && !sRootProductIds.contains(sRootProductID))
                    sRootProductIds.add(sRootProductID);
            }
        }
        else
        {
            // Replacing "%&&" with "&&" drops the empty field left before each record separator.
            // The last '%' field of each record is then taken as the feature list ID.
            String sFeatureLists = VPLMxIntegConfigUtilities.runMQLCommand(context,
                "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;",
                s, "Feature List From", "%", "&&").replaceAll("%&&", "&&");
            // StringTokenizer treats "&&" as a set of delimiter characters, so a single '&' also
            // splits, and consecutive delimiters give no empty tokens.
            StringTokenizer stFL = new StringTokenizer(sFeatureLists, "&&");
            while (stFL.hasMoreElements())
            {
                String sFL = stFL.nextToken();
                VPLMxIntegConfigUtilities.getPublishedRootProductIDsFromFeatureList(context,
                    sFL.substring(sFL.lastIndexOf('%') + 1), sRootProductIds);
            }
        }
        
        return bFromOwner;
    }    
    
    /**
     * Method that returns the revision number of the object passed as parameter
     * @param context
     * @param BusinessObject 
     * @return String containing the revision number 
     * @throws MatrixException
     */
    public static String getRevisionNumber(Context context,
        BusinessObject busObjectMaster) throws MatrixException
    {
        // The result is the position in the revision chain counted from 1. A master with two
        // earlier revisions gives "3". The revision strings themselves are not read.
        int simulatedRevisionNumber = 1;
        
        BusinessObject currentRevision = busObjectMaster;
        currentRevision = currentRevision.getPreviousRevision(context);
        // The walk stops when getPreviousRevision returns an object with an empty ID, which marks
        // the first revision.
        while (!currentRevision.getObjectId().isEmpty())
        {
            // ** We assume that the matrix does not contain for exemple A A.1 B as revisions.
            simulatedRevisionNumber++;
            currentRevision = currentRevision.getPreviousRevision(context);
        }
        return Integer.toString(simulatedRevisionNumber);        
    }    

    /**
     * Method that is used to check the status of an object based on the Object
     *        id passed as parameter
     * @param context
     * @param objectId
     * @param asPublishedNames status name of the object.
     * @param asPublishedIds id of the leaf object .
     * @return boolean value depending on the status , true if object is published
     *         otherwise false.
     * @throws MatrixException
     */
    public static boolean checkFeaturePublishStatus(Context context, String s,
        List<String> asPublishedNames, List<String> asPublishedIds) throws MatrixException
    {
        // The feature is published if it is projected itself or if any of its feature lists is
        // published.
        boolean bFeaturePublished = false;

        if (VPLMxIntegConfigUtilities.isBOPublished(context, s, asPublishedNames,
                asPublishedIds, null))
            bFeaturePublished = true;

        String sReltype = "Feature List From";

        String result = VPLMxIntegConfigUtilities.runMQLCommand(context,
            "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;",
            s, sReltype, "%", "&&");

        result = result.replaceAll("%&&", "&&");
        // Every feature list is checked even after one is found published, so the lists gather
        // entries from all of them.
        if (result.length() > 0)
        {
            StringTokenizer stFL = new StringTokenizer(result, "&&");
            while (stFL.hasMoreElements())
            {
                String sFL = stFL.nextToken();
                // A record without '%' is used as it stands.
                if(sFL.lastIndexOf('%')>-1){
                	sFL = sFL.substring(sFL.lastIndexOf('%') + 1);
                }
                if (VPLMxIntegConfigUtilities.checkFeatureListPublishStatus(
                        context, sFL, asPublishedNames, asPublishedIds))
                    bFeaturePublished = true;
            }
        }
        return bFeaturePublished;
    }

    /**
     * Checks if feature is published up to the root product.
     * @param context The environment context.
     * @param s The Object ID which is to be checked for publish status.
     * @param sType A String flag which defines if we have to check up or down for leaf 
     * (can be "UpToRoot" or "DownToLeaf"). 
     * @param asPublishedIds id of the leaf object .
     * @return boolean value depending on the status , true if object is published otherwise false.
     * @throws MatrixException
     */

    public static boolean checkFeatureListPublishStatus(Context context, String s, String sType, List<String> asPublishedIds)
     throws MatrixException{

        boolean bFeatureListPublished=false;
        String returnWayUpDown = "relationship[Feature List wayUpDown].wayUpDown.id";
        String returnWayUpDownType = "relationship[Feature List wayUpDown].wayUpDown.type";

        if ("DownToLeaf".equals(sType))
        {
            // replaceAll changes both placeholders, so "relationship[Feature List
            // wayUpDown].wayUpDown.id" becomes "relationship[Feature List To].To.id". Any sType
            // other than the two flags leaves "wayUpDown" in the selectables.
            returnWayUpDown = returnWayUpDown.replaceAll("wayUpDown", "To");
            returnWayUpDownType = returnWayUpDownType.replaceAll("wayUpDown", "To");
        }
        if ("UpToRoot".equals(sType))
        {
            returnWayUpDown = returnWayUpDown.replaceAll("wayUpDown", "From");
            returnWayUpDownType = returnWayUpDownType.replaceAll("wayUpDown", "From");
        }

        String result = VPLMxIntegConfigUtilities.runMQLCommand(context, 
            "print bus $1 select $2 $3 dump $4 recordsep $5", 
            s, returnWayUpDown, returnWayUpDownType, "%", "&&").replaceAll("%&&", "&&");

        StringTokenizer stFL = new StringTokenizer(result, "&&");
        // Only the first record is considered. An empty result returns false.
        if(stFL.hasMoreElements()){
           String currentResult = stFL.nextToken();
           // A record is "id%type", so the ID comes before the first '%' and the type after the
           // last one. A record with no '%' throws StringIndexOutOfBoundsException.
           String objectID=currentResult.substring(0,currentResult.indexOf('%'));
           String objectType=currentResult.substring(currentResult.lastIndexOf('%')+1);

           // With several Model Template connections, the returned IDs come back joined by '%'.
           if(objectType.indexOf("Master Feature")>=0){
              // Root or leaf product is a product release, it is replace by the connected product ID
              objectID = VPLMxIntegConfigUtilities.runMQLCommand(context, 
              "print bus $1 select $2 dump $3;", 
                      objectID, 
                      "relationship[Model Template].from.id", "%");
           }

           //Check Hardware case
           if(objectType.indexOf("Hardware Product")>=0){
              // Going down, a Hardware Product ends the check with false, without looking at its
              // publish status.
              if("DownToLeaf".equals(sType)){
                 return bFeatureListPublished;
              }
           }

           if (VPLMxIntegConfigUtilities.checkFeaturePublishStatus(context, objectID, sType, asPublishedIds))
           {
               bFeatureListPublished = true;
           }
        }

        return bFeatureListPublished;
    }



    /**
     * Creates the evolution serial and its serial usage in the environment when no
     * evolution business object exists yet, otherwise updates the existing serial.
     * 
     * @param context
     * @param session
     * @param leConfigOperations
     * @param caDSide
     * @param cadType
     * @param MxSide synchronisation map
     * @param CfgEvolutionBO existing evolution business object, or null
     * @param cfgEnvironment
     * @param syncParam
     * @param configuration
     * @return the evolution serial entity
     * @throws MatrixException
     */
    public static PLMxCfgSerialEntity synchronizeEvolutionSerial( Context context,
                                                                  PLMCoreModelerSession session,
                                                                  IConfigOperations leConfigOperations,
                                                                  BusinessObject caDSide,
                                                                  String cadType,
                                                                  Map MxSide,
                                                                  BusinessObject CfgEvolutionBO,
                                                                  PLMxCfgEnvironment cfgEnvironment,
                                                                  VPLMIntegParamObject syncParam,
                                                                  String configuration) throws MatrixException
    {
        PLMxCfgSerialEntity evolutionSerialEntity = null;
        // A null evolution object, or one made of the empty id of a serial not yet published,
        // selects creation. The configuration argument is used only on this path, and syncParam
        // only on the update path.
        if ( null == CfgEvolutionBO || CfgEvolutionBO.getObjectId().isEmpty())
        {
            // Create the serial
            evolutionSerialEntity = createEvolutionSerial( context, session, caDSide, cadType, MxSide, configuration);
            
            PLMxCfgSerialUsageEntity nCfgSerialUsageEntity = leConfigOperations.createSerialUsage( session, cfgEnvironment, 
                                                                                                  evolutionSerialEntity, new Hashtable() );
            // A null usage aborts the call, but the serial created just above is not removed by
            // this method.
            if ( null == nCfgSerialUsageEntity)
            {
                throw new MatrixException( getErrorMessage( context, "emxVPLMSynchroCfg.ErrorSys.SynchSerialUsageFailed", null));
            }
            
            // Record the serial usage in the synchronisation map
            VPLMIntegSyncHashMapEntry elem = new VPLMIntegSyncHashMapEntry( "", nCfgSerialUsageEntity.getEntity(), false);
            // The usage is keyed in the synchronisation map by its toString() value. An existing
            // key is handled by processSyncHashMapEntry.
            MatrixUtil.processSyncHashMapEntry( MxSide, nCfgSerialUsageEntity.toString(), elem);

            // Add information in the synch report
            {
                String msg = (String)evolutionSerialEntity.getEntity().getAttributes().get("PLM_ExternalID");
                String args[] = { msg };
                fillSynchReport(context, MxSide, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SerialCreated", args);
            }
            {
                String serialName = (String)evolutionSerialEntity.getEntity().getAttributes().get("PLM_ExternalID");
                // The second report argument names the environment's VS, which the serial was
                // instantiated into.
                String vsName = (String)cfgEnvironment.getVS().getEntity().getAttributes().get("PLM_ExternalID");
                String args[] = { serialName, vsName };
                fillSynchReport(context, MxSide, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SerialInstantiated", args);
            }

        }
        else
        {
            // Update the existing serial
            evolutionSerialEntity = updateEvolutionSerial( context, 
            		                                      session, 
            		                                      caDSide,  
            		                                      MxSide,  
            		                                      CfgEvolutionBO,  
            		                                      syncParam,
            		                                      leConfigOperations, 
            		                                      cfgEnvironment);
        }
               
        // This holds whichever branch produced the serial: a freshly created one, or the result of
        // updating the existing evolution object.
        return evolutionSerialEntity;
    }


    /**
     * Fails when the query is still referenced by static mappings, by more than one
     * product context, or by any other connection.
     */
    public static void checkConnectionsPointingOnQuery(   Context context, 
                                                           PLMCoreModelerSession session,
                                                           PLMxConnectionEntity queryEntity) throws MatrixException
    {
        List errorListSM = new ArrayList(); 
        List errorListProds = new ArrayList(); 
        List errorListREs = new ArrayList(); 
        Object returnValue = null;
        IConfigLoadingServices loader = null;
        try
        {
             // Any exception from getModeler is replaced by the same modeler error as a null
             // loader, and the original cause is dropped.
             loader = (IConfigLoadingServices)(session.getModeler( "com.lanvebex.vplm.config.modelers.PLMxCfgModeler" ));
        }
        catch ( Exception ex)
        {
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
        }
        if ( null == loader )
        {
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
        }
             
        // A null result is an error, but an empty array passes. With no connections, all three
        // lists stay empty and the method returns without throwing.
        PLMxConnectionEntity[] connections = loader.retrieveConnectionsPointingOnQuery( queryEntity.getPLMIdentifier() );
        if ( null == connections )
        {
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
        }
        
        // Every connection is classified before anything is thrown, so the error message lists all
        // offenders of the reported category rather than only the first one found.
        for ( int i = 0; i < connections.length; i++)
        {
            PLMxConnectionEntity CurrentEntity = connections[i];
            String type = CurrentEntity.getPLMType();
            // A static mapping is reported through its instance and the product owning that
            // instance, because the connection itself does not carry a readable name here.
            if ( "PLMBRIDGE_CfgStaticMapping/PLMCfgStaticMapping".equals( type ) )
            {
                PLMxRefInstanceEntity instance = loader.retrieveInstanceFromStaticMapping( CurrentEntity.getPLMIdentifier() );
                if ( null == instance )
                {
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
                }
                String instanceName = (String)instance.getAttributes().get( "PLM_ExternalID" );
                PLMxEntityDef CfgContext = VPMUtil.loadVPLMEntityFromPLMID( context, session, instance.getOwnerPLMIdentifier(), new String[0][0]);
                if ( null == CfgContext )
                {
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                }
                String productName = (String)CfgContext.getAttributes().get( "PLM_ExternalID" );
                // Each entry reads as "instance under product owner", for example "Inst1 under
                // product Prod1".
                errorListSM.add(instanceName+" under product "+productName);
            }
            else if ( "PLMBRIDGE_CfgContext/PLMCfgContext".equals(type) )
            {
                // For product contexts, the owner of the connection is loaded to name the product.
                // A null load fails the whole check.
                PLMxEntityDef VS = VPMUtil.loadVPLMEntityFromPLMID( context, session, CurrentEntity.getOwner(), new String[0][0] );
                if ( null == VS )
                {
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                }
                String productName = (String)VS.getAttributes().get( "PLM_ExternalID" );
                errorListProds.add(productName);
            }
            else
            {
                PLMxEntityDef VS = VPMUtil.loadVPLMEntityFromPLMID( context, session, CurrentEntity.getOwner(), new String[0][0] );
                if ( null == VS )
                {
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                }
                String ownerName = (String)VS.getAttributes().get( "PLM_ExternalID" );
                errorListREs.add(ownerName);
            }
        }
        
        
        // Only the first non-empty category is reported. Static mappings take precedence over
        // products, and products over other connections, so one call never reports both a mapping
        // and a product conflict.
        if ( !errorListSM.isEmpty() )
        {
            StringBuilder msg = new StringBuilder();
            for ( int i =0; i < errorListSM.size(); i++)
            {
                // Each entry is prefixed with a break, so the text starts with one. Entries "A"
                // and "B" give "<br>A<br>B".
                msg.append( "<br>" );
                msg.append( (String)(errorListSM.get(i)) );
            }
            String[] args = { msg.toString() };
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, 
                                                                                 "emxVPLMSynchroCfg.ErrorUsr.ModifyStaticMappings",
                                                                                 args));
        }
        else if ( errorListProds.size() > 1)
        {
            StringBuilder msg = new StringBuilder();
            for ( int i =0; i < errorListProds.size(); i++)
            {
                msg.append( "<br>" );
                msg.append( (String)(errorListProds.get(i)) );
            }
            String[] args = { msg.toString() };
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, 
                                                                                    "emxVPLMSynchroCfg.ErrorUsr.ModifyProducts",
                                                                                    args));
        }
        else if ( !errorListREs.isEmpty() )
        {
            StringBuilder msg = new StringBuilder();
            for ( int i =0; i < errorListREs.size(); i++)
            {
                msg.append( "<br>" );
                msg.append( (String)(errorListREs.get(i)) );
            }
            String[] args = { msg.toString() };
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, 
                                                                                 "emxVPLMSynchroCfg.ErrorUsr.ModifyOthers",
                                                                                 args));
        }
    }



	

	/**
	 * Synchronizes a model: its serials, evolution rules, build rules,
	 * manufacturing plan rules, feature lists, configuration features and
	 * product configurations, depending on the given flags.
	 * @param context
	 * 	        the matrix context
	 * @param plmCoreSession
	 *            the PLMCoreModelerSession
	 * @param plmOpConfig
	 *            IOPeration object
	 * @param objectBusId
	 *            the business object id of the model to synchronize
	 * @param resultHash
	 *            The result of all synchronizations
	 * @param listKinds
	 *            the kinds passed to the configuration feature synchronization
	 * @param configurationHash
	 *            the configuration hash passed to the configuration feature synchronization
	 * @param plmxCfgEnv
	 *            the environment
	 * @param paramObj
	 *            VPLMIntegParamObject to have Custo parameters
	 * @param bSyncCfgEvo
	 *            synchronize the evolution serials and rules
	 * @param bSyncCfgBulid
	 *            synchronize the build serial and rules
	 * @param bSyncManPlan
	 *            synchronize the manufacturing plan serials and rules
	 * @param bSyncFL
	 *            synchronize the feature lists
	 * @param bSyncCfgFeature
	 *            synchronize the configuration features
	 * @param bSyncCfgConfig
	 *            synchronize the product configurations
	 * @return a map holding "curModelUpdated" and "_buildSynchro" ("true" or "false")
	 * @throws MatrixException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, String> synchronizeModel(Context context,
			PLMCoreModelerSession plmCoreSession,
			IConfigOperations plmOpConfig, String objectBusId, Map resultHash,List<String> listKinds,
			Map configurationHash, PLMxCfgEnvironment plmxCfgEnv,
			VPLMIntegParamObject paramObj,boolean bSyncCfgEvo, boolean bSyncCfgBulid,boolean bSyncManPlan,
			boolean bSyncFL,boolean bSyncCfgFeature,boolean bSyncCfgConfig)
			throws MatrixException {

		// Kept as the strings "true"/"false" because the result map carries string values.
		String curModelUpdated ="false";        // is this model synchronized ?
		String strSynchBuild ="false";          // is this model has a build
		// synchronized ?

		String strExternalID = "";				// current external ID

		PLMxCfgSerialEntity plmxCfgSerial = null;	// current VPM Serial
		BusinessObject boCurSerial = null;

		PLMxCfgSerialUsageEntity plmxCfgCatUsage = null;

		// The model must be opened before getName() is used for the serial names.
		BusinessObject boModel = new BusinessObject(objectBusId);
		boModel.open(context);

		// Supplies the ids of the model's existing state and build serials, read by the keys
		// "stateSerialID" and "buildSerialID".
		Map mapSerialStatus = checkSerialPublishStatus( context, objectBusId);
		String serialStateId = (String)mapSerialStatus.get("stateSerialID");
		String serialBuildId = (String)mapSerialStatus.get("buildSerialID");


		if ( bSyncCfgEvo )	{
			boCurSerial = new BusinessObject (serialStateId);
			// The last argument is "1" for evolution serials. The build serial passes "2" and
			// manufacturing plan series pass "3".
			if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
					boModel, boModel.getName(), resultHash, boCurSerial, plmxCfgEnv, paramObj, Integer.toString(1)) != null )
				curModelUpdated="true";

			//Create the Serials connectable with Evolution : Master Feature and Model templates
			// Get the model templates of the model.
			String strMQLResp = runMQLCommand(context, "print bus $1 select $2 dump $3;", objectBusId, "relationship[Model Template].to.id","%");
			// An empty response means the model has no templates, and the loop is skipped.
			if(!strMQLResp.isEmpty()){

				// Init di string tokenizer
				java.util.StringTokenizer tok = new java.util.StringTokenizer(strMQLResp,"%");

				while (tok.hasMoreElements()) {

					// Get the model or master feature to synch...
					String strModelTmplt = tok.nextToken();
					BusinessObject boModelTemplate = new BusinessObject(strModelTmplt);
					boModelTemplate.open(context, false);

					// Is this master feature or series already synchronized or not ?
					Map mapResult = (Map)resultHash.get("StringHashMapKey");
					// Templates already recorded under "StringHashMapKey" in this run are skipped,
					// so each one is synchronized only once.
					if(mapResult != null && mapResult.containsKey(boModelTemplate.getObjectId(context)))
						continue;
					
					String tempStrType = runMQLCommand(context, "print bus $1 select type dump $2;", strModelTmplt, "%");

					//check if the model template is a Master feature
					if(tempStrType.indexOf("Master Feature") >= 0){

						//check if the master feature has a serie.
						String strModelSerie = runMQLCommand(context, "print bus $1 select $2 dump $3;", strModelTmplt, "relationship[Managed Series].to.type","%");
						if(strModelSerie.indexOf("Feature") >= 0 ){
							strExternalID = runMQLCommand(context, "print bus $1 select $2 dump $3;", strModelTmplt, "relationship[VPLM Projection].to.id","%");

							//MasterFeature
							if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
									boModelTemplate, boModelTemplate.getName(), resultHash, new BusinessObject(strExternalID), plmxCfgEnv, paramObj, Integer.toString(1)) != null )
								curModelUpdated="true";
						}
					}
					
					if(tempStrType.indexOf("Model") >= 0){
						boolean bAlreadyConnect = false;
						plmxCfgSerial = null;
						boModelTemplate = new BusinessObject(strModelTmplt);
						boModelTemplate.open(context, false);

						// Init di string tokenizer
						StringTokenizer projectionTokens = null;
						String strMQLResp1 = runMQLCommand(context, "print bus $1 select $2 dump $3;", strModelTmplt, "relationship[VPLM Projection].to.id","%");

						// Only the first projection whose type contains "Serial" is updated; the
						// loop breaks after it.
						if(!strMQLResp1.isEmpty()){
							// a projection exists: only update the connected serial, never create a new one
							bAlreadyConnect = true;
							projectionTokens = new java.util.StringTokenizer(strMQLResp1,"%");
							while (projectionTokens.hasMoreElements())
							{
								String strRel = projectionTokens.nextToken();
								String strTypeRel = runMQLCommand(context, "print bus $1 select type dump $2;", strRel, "%");
								if(strTypeRel.indexOf("Serial") >= 0){
									if( updateEvolutionSerial(context, plmCoreSession, boModelTemplate,
											resultHash, new BusinessObject(strRel), paramObj, plmOpConfig, plmxCfgEnv) != null )
										curModelUpdated="true";
									break;
								}
							}
						}
						if(!bAlreadyConnect){
							// no serial connected yet: create it
							plmxCfgSerial = createEvolutionSerial(context, plmCoreSession, boModelTemplate, boModelTemplate.getName(), resultHash, Integer.toString(1));
							// Registers the VPLM Projection from the template to the new serial in
							// resultHash, keyed by the template's id.
							VPLMIntegSyncHashMapEntry entryToSync = new VPLMIntegSyncHashMapEntry("VPLM Projection", plmxCfgSerial.getEntity(), "VPLMInteg-ProjectionRole", Integer.toString(1));
							MatrixUtil.processSyncHashMapEntry(resultHash, boModelTemplate.getObjectId(context), entryToSync);
							String strSerialName = (String)(plmxCfgSerial.getEntity().getAttributes().get("PLM_ExternalID"));
							fillSynchReport(context, resultHash,"emxVPLMSynchroCfgStringResource","emxVPLMSynchroCfg.Info.SerialCreated",strSerialName);

							//create serial usage
							plmxCfgCatUsage = plmOpConfig.createSerialUsage(plmCoreSession, plmxCfgEnv, plmxCfgSerial, new Hashtable());

							// A null usage aborts the whole synchronization. The serial created
							// just above stays registered in resultHash.
							if (plmxCfgCatUsage == null){
								throw new MatrixException(getErrorMessage(context,"emxVPLMSynchroCfg.ErrorSys.SynchCategoryUsageFailed", null));
							}

							entryToSync = new VPLMIntegSyncHashMapEntry("",plmxCfgCatUsage.getEntity(), false);
							// The usage entry is keyed by the usage's toString(), not by a
							// business object id.
							MatrixUtil.processSyncHashMapEntry(resultHash, plmxCfgCatUsage.toString(), entryToSync);
							String serialName = (String)(plmxCfgSerial.getEntity().getAttributes().get("PLM_ExternalID"));
							String environmentName = (String)plmxCfgEnv.getVS().getEntity().getAttributes().get("PLM_ExternalID");
							fillSynchReport(context, resultHash,"emxVPLMSynchroCfgStringResource","emxVPLMSynchroCfg.Info.SerialInstantiated",serialName,environmentName);
							curModelUpdated="true";
						}


					}
				}// end while (getModels/master)
			}//end get model/masterfeatures

			// An empty response gives a tokenizer with no tokens, so the product loop does not
			// run.
			String strMQLRespProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", objectBusId, "relationship[Products].to.id","%");

			StringTokenizer tokproduct = new StringTokenizer(strMQLRespProduct,"%");

			while (tokproduct.hasMoreElements()){		
				String	 strRelProductId	= tokproduct.nextToken();

				String	 strProductChilds	= runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strRelProductId, "relationship[VPLM Projection].to.id","%");
				if(strProductChilds.isEmpty())
					{
				//if the product has no projected rule yet, extract rules
				//collect the standard features and products of this model to create an evolution rule.
				List alreadyAssociated = new ArrayList();
				// Maps a series or product name to the list of revision numbers allowed for it. As
				// a Hashtable, it rejects null keys and values.
				Map evolutionRuleHashTable = new Hashtable();

				String strMQLFeatures = runMQLCommand(context,"print bus $1 select $2 $3 dump $4 terse;",strRelProductId,"relationship[Product Feature List].to.relationship[Feature List To].to.id","relationship[Product Feature List].attribute[Feature Allocation Type]","%");
				String[] arrayFeatures = strMQLFeatures.split("%");
				// The dump holds every value of the first select, then every value of the second,
				// so the first half are feature ids and the second half their allocation types,
				// paired by index. For "f1%f2%Standard%Optional" (length 4), i=0 pairs f1 with
				// Standard and i=1 pairs f2 with Optional. The halves line up only when both
				// selects return the same number of values.
				for(int i=0;i<(arrayFeatures.length/2);i++){
					String strIdFeature = arrayFeatures[i];
					String strFeatureAllocType =  arrayFeatures[(arrayFeatures.length/2)+i];			
					// Only non-empty ids that are seen for the first time and have a "Standard"
					// allocation contribute to the rule.
					if(!strIdFeature.isEmpty() && !alreadyAssociated.contains(strIdFeature) && strFeatureAllocType.indexOf("Standard") >= 0){

						String strtype = runMQLCommand(context, "print bus $1 select type dump $2 terse",strIdFeature,"%");
						//check if the feature is managed by a Master Feature
						if(strtype.indexOf("Feature")>=0 ){
							String strManagedSeries = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strIdFeature, "relationship[Managed Series].from.type","%");
							if(strManagedSeries.indexOf("Master Feature")>=0){
					
							String strMSeriesID = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strIdFeature, "relationship[Managed Series].from.id","%");

							strMQLResp = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strMSeriesID, "relationship[Model Template].from.id","%");
							StringTokenizer tokModelTemplate = new StringTokenizer(strMQLResp,"%");

						
								//check if the model of the feature is equal to model(business) by iteration on model template.
								while(tokModelTemplate.hasMoreElements()){
								String strTokModel = tokModelTemplate.nextToken();
								if( strTokModel.equals(objectBusId)){
									if(strFeatureAllocType.indexOf("Standard") >= 0){
										String str = runMQLCommand(context, "print bus $1 select $2 dump $3;", strIdFeature, "relationship[Managed Series].from.name","%");
										BusinessObject boAlreadyAssoc = new BusinessObject(strIdFeature);
										boAlreadyAssoc.open(context);
										String strRef = VPLMxIntegrationUtilities.getRevisionNumber(context, boAlreadyAssoc);
										List revisionList =(List)evolutionRuleHashTable.get(str);
										if(revisionList==null){
											revisionList = new ArrayList();
										}
										revisionList.add(strRef);
										evolutionRuleHashTable.put(str,revisionList);
									}
								}
							
							}
						}
						}
						//check if the features are allowed by evolution rule elements.
						if(strtype.indexOf("Product") != -1 ){
							String strIdProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strRelProductId, "relationship[Feature List From].to.relationship[Feature List To].to.relationship[Products].from.id","%");
							StringTokenizer productIdTokens = new StringTokenizer(strIdProduct,"%");

							List removeDuplicateProducts = new ArrayList();
							//remove any duplicates occurrences of the products stirng
							while(productIdTokens.hasMoreElements()){
								String tok = productIdTokens.nextToken();
								if(!removeDuplicateProducts.contains(tok))
									removeDuplicateProducts.add(tok);
							}

							//check whethere model id and model ids from productID matches and this is used for creating evolution rule on product and model metrix.
							for(java.util.Iterator itr = removeDuplicateProducts.iterator(); itr.hasNext();){
								String Productid = (String)itr.next();
								strtype = runMQLCommand(context, "print bus $1 select type dump $2 terse;", Productid, "%");
								if(strtype.indexOf("Model") >= 0){
									String strModelTmplt = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", Productid, "relationship[Model Template].from.id","%");
									StringTokenizer tokModelTemplate = new StringTokenizer(strModelTmplt,"%");
							
									while(tokModelTemplate.hasMoreElements()){
										String strTokModel = tokModelTemplate.nextToken();
										if( strTokModel.equals(objectBusId)){
											if(strFeatureAllocType.indexOf("Standard") >= 0){
												String productSer = runMQLCommand(context, "print bus $1 select $2 dump $3;", strIdFeature, "relationship[Products].from.name","%");
												BusinessObject boAlreadyAssoc = new BusinessObject(strIdFeature);
												boAlreadyAssoc.open(context);
												String strRef = VPLMxIntegrationUtilities.getRevisionNumber(context, boAlreadyAssoc);
												List revisionList =(List)evolutionRuleHashTable.get(productSer);
												if(revisionList==null){
													revisionList = new ArrayList();
												}
												revisionList.add(strRef);
												evolutionRuleHashTable.put(productSer,revisionList);
										}
									}
								}//end iterator tokModelTemplate.
							}
						}
					}
						// Added after processing, so a feature id repeated in the dump is used
						// only once for this product.
						alreadyAssociated.add(strIdFeature);
					}
				}
				//calling create evolution rule api
				if(!evolutionRuleHashTable.isEmpty()){
					BusinessObject boproduct = new BusinessObject(strRelProductId);
					boproduct.open(context);
					// Rule name is "<name>_<revision>_Rule", e.g. product "P1" at revision "B"
					// gives "P1_B_Rule".
					String ruleFromContext = createRuleContextExpression(context,objectBusId,strRelProductId);
					String ruleToContext = createRuleConstraintExpression(evolutionRuleHashTable);
					createEvolutionRule(context,plmCoreSession,boproduct,boproduct.getName()+"_"+boproduct.getRevision()+"_Rule",resultHash,plmxCfgEnv,ruleFromContext,ruleToContext);

					// Run-wide rule counter kept in resultHash: missing gives 1, and 3 gives 4. It
					// is incremented whether or not the dump report is active.
					Integer incrementRuleSize = (Integer) resultHash.get("_incRuleSize");
					int _incRuleSize = 0;
					if(incrementRuleSize != null){
						_incRuleSize = incrementRuleSize.intValue() + 1;
					}else{
						_incRuleSize = 1;
					}
					// Dump Rule Activation
					if(ENV_VAR_DUMP_RULE_ACTIVE) {
						// Info CFG_NFO_VPM_DUMP_RULE_CREATED
						fillSynchReport(context, resultHash,"emxVPLMSynchroCfgStringResource","emxVPLMSynchroCfg.Info.DumpRuleCreated",ruleFromContext,ruleToContext);
					}
					resultHash.put("_incRuleSize", _incRuleSize);
					curModelUpdated="true";
				}	
			}else{
				// The product already has a projected rule: it is updated when the product or one of its
				// feature lists was modified after the last synchronization.
				SimpleDateFormat dateFormat = DateFormatUtil.initDateFormat(context);

				List alreadyAssociated = new ArrayList();

				String strPChilds = runMQLCommand(context,"print bus $1 select $2 $3 dump $4;",strRelProductId,"modified","relationship[VPLM Projection].modified","%");
				// An empty response means the query failed, and the synchronization is aborted.
				if(strPChilds.isEmpty()) {

					throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));

				} 	

				StringTokenizer dateTokens = new StringTokenizer(strPChilds, "%");

				// Two tokens are required: the product's own modified date and its VPLM
				// Projection's modified date. With no projection there is only one token, and
				// nextToken throws NoSuchElementException.
				String parentProductModifiedDate = dateTokens.nextToken(); 
				String parentProductProjectionModifiedDate1 = dateTokens.nextToken();
				Date ProductModifiedDate, parentProductProjectionModifiedDate;

				// An unparseable date aborts the synchronization with CFG_ERR_MQL_DATE_ERROR
				// instead of skipping the product.
				try {
					ProductModifiedDate = dateFormat.parse(parentProductModifiedDate);
					parentProductProjectionModifiedDate = dateFormat.parse(parentProductProjectionModifiedDate1);
				} catch (ParseException binExc) {
					throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_DATE_ERROR));
				}

				boolean blockA;
				// The rule is rebuilt when the product changed after its projection was last
				// modified. Otherwise the feature lists are checked below. If neither changed,
				// this product is left as it is.
				if(ProductModifiedDate.after(parentProductProjectionModifiedDate)){
					blockA = true;	
				}else{
					blockA = false;
					}
				if (blockA == false) {
				String pFeatureLists = runMQLCommand(context,"print bus $1 select $2 dump $3;",strRelProductId,"relationship[Product Feature List].modified" ,"%");

				if(pFeatureLists.isEmpty()) {
					throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
				}

				StringTokenizer featureListDateTokens = new StringTokenizer(pFeatureLists, "%");
				String pFeatureListModifiedDate ;
				Date pFeatureListmodifieddate = null;

				while(featureListDateTokens.hasMoreTokens() )
				{
					pFeatureListModifiedDate = featureListDateTokens.nextToken();
					try 
					{
						pFeatureListmodifieddate = dateFormat.parse(pFeatureListModifiedDate);
					}catch (ParseException pe)
					{
						throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_DATE_ERROR));
					}
					// One feature list modified after the projection is enough to rebuild the
					// rule, so the scan stops at the first one.
					if(pFeatureListmodifieddate.after(parentProductProjectionModifiedDate))
					{
						blockA = true; 
						break;
					}
				}
				}
				if(blockA==true){
				String strMQLFeatures = runMQLCommand(context,"print bus $1 select $2 $3 dump $4 terse;",strRelProductId,"relationship[Product Feature List].to.relationship[Feature List To].to.id","relationship[Product Feature List].attribute[Feature Allocation Type]","%");
				String[] arrayFeatures = strMQLFeatures.split("%");
				// Same half-and-half pairing of feature ids and allocation types as in the branch
				// for products without a projected rule.
				for(int i=0;i<(arrayFeatures.length/2);i++){
					String strIdFeature = arrayFeatures[i];
					String strFeatureAllocType =  arrayFeatures[(arrayFeatures.length/2)+i];			
			
						if(strFeatureAllocType.indexOf("Standard") >= 0 ){

						String featuretype = runMQLCommand(context, "print bus $1 select type dump $2 terse;",strIdFeature,"%");

							if(featuretype.indexOf("Feature") >= 0){
								String strCheckMasterFeat = runMQLCommand(context,"print bus $1 select $2 dump $3 terse;", strIdFeature, "relationship[Managed Series].from.type","%");

								if(strCheckMasterFeat.indexOf("Master Feature") >= 0 ){
				String strMSeriesID = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strIdFeature, "relationship[Managed Series].from.id","%");

						strMQLResp = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strMSeriesID, "relationship[Model Template].from.id","%");
						StringTokenizer tokModelTemplate = new StringTokenizer(strMQLResp,"%");

								while (tokModelTemplate.hasMoreElements()){
									// Collects, once each, the features whose Master Feature lists
									// this model among its model templates. The rule is then
									// rebuilt from this list below.
									if(tokModelTemplate.nextToken().equals(objectBusId) && !alreadyAssociated.contains(strIdFeature)){
										alreadyAssociated.add(strIdFeature);
									}
								}
							}
						}
						if(featuretype.indexOf("Product") != -1){
							String strIdProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strRelProductId, "relationship[Feature List From].to.relationship[Feature List To].to.relationship[Products].from.id","%");
							StringTokenizer productIdTokens = new StringTokenizer(strIdProduct,"%");

							List removeDuplicateProducts = new ArrayList();
							//remove any duplicates occurrences of the products stirng
							while(productIdTokens.hasMoreElements()){
								String tok = productIdTokens.nextToken();
								if(!removeDuplicateProducts.contains(tok))
									removeDuplicateProducts.add(tok);
							}

							for(java.util.Iterator itr = removeDuplicateProducts.iterator(); itr.hasNext();){
								String Productid = (String)itr.next();
								if(runMQLCommand(context, "print bus $1 select type dump $2 terse", Productid, "%").indexOf("Model") >= 0){
									String strModelTmplt = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", Productid, "relationship[Model Template].from.id","%");
									StringTokenizer tokModelTemplate = new StringTokenizer(strModelTmplt,"%");

									while(tokModelTemplate.hasMoreElements()){
										if(tokModelTemplate.nextToken().equals(objectBusId) && !alreadyAssociated.contains(strIdFeature)){
											alreadyAssociated.add(strIdFeature);
										}
									}
								}
							}
						}
					}
				}
				Map evolutionRuleHashTable = new Hashtable();
				// No Standard feature or product of this model is left for the product. Since
				// evolutionRuleHashTable stays empty, the update below is skipped and only the
				// deletion runs.
				if(alreadyAssociated.isEmpty()){
					// nothing left to constrain: delete the rule
					PLMxConnectionEntity plmLink =VPMUtil.loadVPLMConnection(context, plmCoreSession, strProductChilds);
					if(plmLink==null ) {
						throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
					}
					// The report reads PLM_ExternalID from the link before the rule is deleted.
					// Afterwards the connection id is blanked in resultHash.
					fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_RULE_DELETED,(String)plmLink.getAttributes().get("PLM_ExternalID"));
					curModelUpdated = "true";
					plmOpConfig.deleteInclusionRule(plmCoreSession, new PLMxCfgInclusionRuleEntity(plmLink));
					MatrixUtil.syncBlankValueResultHash(strProductChilds,"",resultHash);
				}else{
					for(java.util.Iterator itr = alreadyAssociated.iterator(); itr.hasNext();){
						String strIdFeature = (String)itr.next();
						String featuretype = runMQLCommand(context, "print bus $1 select type dump $2 terse;",strIdFeature,"%");
						if(featuretype.indexOf("Feature") >= 0){
							String str = runMQLCommand(context, "print bus $1 select $2 dump $3;", strIdFeature, "relationship[Managed Series].from.name","%");
							BusinessObject boCurFeaListObjFRM = new BusinessObject(strIdFeature);
							boCurFeaListObjFRM.open(context);
							String strFRMRef = VPLMxIntegrationUtilities.getRevisionNumber(context, boCurFeaListObjFRM);
							List revisionList = (List)evolutionRuleHashTable.get(str);
							if(revisionList == null){
								revisionList = new ArrayList();
							}
							revisionList.add(strFRMRef);
							evolutionRuleHashTable.put(str, revisionList);
						}
						if(featuretype.indexOf("Product") >= 0){
							String productSer = runMQLCommand(context, "print bus $1 select $2 dump $3;", strIdFeature, "relationship[Products].from.name","%");
							BusinessObject boCurFeaListObjFRM = new BusinessObject(strIdFeature);
							boCurFeaListObjFRM.open(context);
							String strFRMRef = VPLMxIntegrationUtilities.getRevisionNumber(context, boCurFeaListObjFRM);
							List revisionList = (List)evolutionRuleHashTable.get(productSer);
							if(revisionList == null){
								revisionList = new ArrayList();
							}
							revisionList.add(strFRMRef);
							evolutionRuleHashTable.put(productSer, revisionList);
						}
					}
					new BusinessObject(strRelProductId).open(context);
				}
				if(!evolutionRuleHashTable.isEmpty()){
				BusinessObject bo = new BusinessObject(strRelProductId);
				bo.open(context);
				String ruleFromContext = createRuleContextExpression(context,objectBusId,strRelProductId);
				String ruleToContext = createRuleConstraintExpression(evolutionRuleHashTable);
				updateEvolutionRule(context,plmCoreSession,bo,strProductChilds,bo.getName()+"_"+bo.getRevision()+"_Rule",resultHash,plmxCfgEnv,ruleFromContext,ruleToContext);

				Integer incrementRuleSize = (Integer) resultHash.get("_incRuleSize");
				int _incRuleSize = 0;
				if(incrementRuleSize != null){
					_incRuleSize = incrementRuleSize.intValue() + 1;
				}else{
					_incRuleSize = 1;
				}
				// Dump Rule Activation
				if(ENV_VAR_DUMP_RULE_ACTIVE) {
					// Info CFG_NFO_VPM_DUMP_RULE_CREATED
					fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_DUMP_RULE_CREATED,ruleFromContext,ruleToContext);
				}
				resultHash.put("_incRuleSize", _incRuleSize);
				curModelUpdated="true";
			}
			}
		}
	}

}
		if(bSyncCfgBulid){

			String strProduct = runMQLCommand(context, "print bus $1 select $2 dump $3;", objectBusId, "relationship[Products].to.relationship[Product Build].to.id","%");

			if(!strProduct.isEmpty()){
				// Create the Build serial
				if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
						boModel, boModel.getName()+"_Build", resultHash, new BusinessObject(serialBuildId), plmxCfgEnv, paramObj, Integer.toString(2)) != null )	{
					curModelUpdated="true";
					strSynchBuild = "true";			           	                
				}

				//Create evolution rule between model serie created and build serie.
				if( bSyncCfgEvo ){

					StringTokenizer tok = new StringTokenizer(strProduct, "%");
					while(tok.hasMoreElements()){
						strExternalID = tok.nextToken();
						BusinessObject boBuildProduct = new BusinessObject(strExternalID);
						boBuildProduct.open(context);

						List listRel = VPLMxIntegrationUtilities.getRelatedBusIds(context, strExternalID, paramObj.getMappingRelation(context, boBuildProduct.getTypeName()), "from", IRPCNaming.TYPE_PLMCFG_INCLUSION_RULE);
						// Only build products without an inclusion rule on the mapped relationship
						// get one, so a rerun does not create a second rule.
						if(listRel.isEmpty()){
							// The attribute is single-valued, so no separator is given to the
							// dump.
							String numberUnitCost = runMQLCommand(context,"print bus $1 select $2 dump;",strExternalID,"attribute[Build Unit Number]");

							// For model "M" and Build Unit Number "5", this gives "M_Build[5]".
							// The rule target becomes "M[<product revision>]", e.g. "M[3]", and
							// the rule name is "M_<build product name>_Rule".
							String strRuleFrom = boModel.getName()+"_Build"+"["+numberUnitCost+"]";
							String strProductFrom = runMQLCommand(context,"print bus $1 select $2 $3 dump $4;",strExternalID,"relationship[Product Build].from.id",
									"relationship[Product Build].from.name","%");

							StringTokenizer tokenize = new StringTokenizer(strProductFrom,"%");
							// The id is selected before the name, so the first token is the source
							// product's id.
							String strFromId = tokenize.nextToken();

							BusinessObject boProduct = new BusinessObject(strFromId);
							boProduct.open(context);
							String strRevProduct = VPLMxIntegrationUtilities.getRevisionNumber(context, boProduct);

							String strRuleTo = boModel.getName()+"["+strRevProduct+"]";
							if( createEvolutionRule(context,plmCoreSession,boBuildProduct,boModel.getName()+"_"+boBuildProduct.getName()+"_Rule",resultHash, plmxCfgEnv,strRuleFrom,strRuleTo) != null ){

								// Increment the rule counter
								Integer incrementRuleSize = (Integer) resultHash.get("_incRuleSize");
								int _incRuleSize = 0;
								if(incrementRuleSize != null){
									_incRuleSize = incrementRuleSize.intValue() + 1;
								}else{
									_incRuleSize = 1;
								}
								strSynchBuild = "true";
								String strBuildRule = "true";
								resultHash.put("_incRuleSize", _incRuleSize);
								curModelUpdated="true";
								strSynchBuild = "true";
							}
						}
					}
				}
			}
		}

		// Series masters of the model are synchronized first, then those of its other model
		// templates, then the manufacturing rules of their managed series.
		if(bSyncManPlan){
				
				// Get the series master of the model
			String strResp = runMQLCommand(context, "print bus $1 select $2 dump $3;",objectBusId, "relationship[Series Master].from.id","%");
			if( !strResp.isEmpty() ) {
				String	 strSep	= "%";
				java.util.StringTokenizer tokSeries = new java.util.StringTokenizer(strResp,strSep);

				while( tokSeries.hasMoreElements() ) {

					String strSeriesId	= tokSeries.nextToken();

					String strMQLProjectionID = runMQLCommand(context, "print bus $1 select $2 dump $3;", strSeriesId, "relationship[VPLM Projection].to.id","%");

					BusinessObject boSeries = new BusinessObject(strSeriesId);
					boSeries.open(context, false);

					if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
							boSeries, boSeries.getName(), resultHash, new BusinessObject(strMQLProjectionID), plmxCfgEnv, paramObj, Integer.toString(3)) != null ){
						Integer incrementManufPlanSize = (Integer) resultHash.get("_manufPlanSize");
						int _manufPlanSize = 0;
						if(incrementManufPlanSize != null) _manufPlanSize = incrementManufPlanSize.intValue() + 1;
						else 
							_manufPlanSize = 1;
						resultHash.put("_manufPlanSize", _manufPlanSize);	
					}
				}
			}

			String strRespModels = runMQLCommand(context, "print bus $1 select $2 dump $3;",objectBusId, "relationship[Model Template].to.id","%");

			if( !strRespModels.isEmpty() ) {
				StringTokenizer tokModelTmplt = new StringTokenizer(strRespModels,"%");
				while( tokModelTmplt.hasMoreElements() ) {
					String strModelTMPLTId	= tokModelTmplt.nextToken();

					// The model's own series master was already handled above, so it is skipped
					// when it appears among its templates.
					if(!strModelTMPLTId.equals(objectBusId)){
						String strRespSeries = runMQLCommand(context,"print bus $1 select $2 dump $3;",strModelTMPLTId,"relationship[Series Master].from.id","%");

						if( !strRespSeries.isEmpty() ) {
							StringTokenizer tokSeries = new java.util.StringTokenizer(strRespSeries,"%");

							while( tokSeries.hasMoreElements() ) {		    	

								String strSeriesId	= tokSeries.nextToken();
								String strMQLProjectionID = runMQLCommand(context, "print bus $1 select $2 dump $3;", strSeriesId, "relationship[VPLM Projection].to.id","%");

								BusinessObject boSeries = new BusinessObject(strSeriesId);
								boSeries.open(context, false);

								if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
										boSeries, boSeries.getName(), resultHash, new BusinessObject(strMQLProjectionID), plmxCfgEnv, paramObj, Integer.toString(3)) != null ){
									Integer incrementManufPlanSize = (Integer) resultHash.get("_manufPlanSize");
									int _manufPlanSize = 0;
									if(incrementManufPlanSize != null) _manufPlanSize = incrementManufPlanSize.intValue() + 1;
									else 
										_manufPlanSize = 1;
									resultHash.put("_manufPlanSize", _manufPlanSize);
								}
							}
						}
					}
				}
			}

			// Loop again on the series Master of the model
			StringTokenizer seriesID = new java.util.StringTokenizer(strResp,"%");
			while(seriesID.hasMoreElements()){
				String tokFeat = seriesID.nextToken();
				String strMQLResp = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", tokFeat, "relationship[Managed Series].to.id","%");

				//check for managed serie in the series Master
				StringTokenizer managedSerie = new java.util.StringTokenizer(strMQLResp,"%");
				//check for master feature and series 
				while(managedSerie.hasMoreElements()){
					String strRelId = managedSerie.nextToken();

					String strMQLProjectionID = "";
					strMQLProjectionID = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strRelId, "relationship[VPLM Projection].to.id","%");

					// A series without a VPLM Projection gets a new manufacturing rule. One that
					// has a projection is updated or deleted instead.
					if(strMQLProjectionID.isEmpty()){

						List listPreferred = new ArrayList();

						Map evolutionRuleHashTable = new Hashtable();
						String strMQLMfgRuleRel = runMQLCommand(context, "print bus $1 select $2 $3 dump $4 terse;", strRelId, "relationship[Manufacturing Plan Breakdown].to.id","relationship[Manufacturing Plan Breakdown].attribute[Manufacturing Plan Preferred]","%");
						String[] arrayMfgRel = strMQLMfgRuleRel.split("%");

						// Same pairing as for feature lists: the first half of the dump holds
						// breakdown target ids and the second half their Manufacturing Plan
						// Preferred values, matched by index.
						for(int i=0;i<(arrayMfgRel.length/2);i++){
							String targetId = arrayMfgRel[i];

							String preferred =  arrayMfgRel[(arrayMfgRel.length/2)+i];

							// Only breakdowns marked "Yes" count, each target id once.
							if(preferred.indexOf("Yes") >= 0){
								if(!listPreferred.contains(targetId)){	

									String str = runMQLCommand(context, "print bus $1 select $2 dump $3;", targetId, "relationship[Managed Series].from.name","%");
									BusinessObject boCurFeaListObjPreferred = new BusinessObject(targetId);
									boCurFeaListObjPreferred.open(context);
									String strRev = VPLMxIntegrationUtilities.getRevisionNumber(context, boCurFeaListObjPreferred);
									List revisionList =(List)evolutionRuleHashTable.get(str);
									if(revisionList==null) 
										revisionList = new ArrayList();
									revisionList.add(strRev);
									listPreferred.add(targetId);
									evolutionRuleHashTable.put(str, revisionList);
								}

							}
						}

						if(!evolutionRuleHashTable.isEmpty()){
							BusinessObject bo = new BusinessObject(strRelId);
							bo.open(context);

							String ruleFromContext = createRuleContextExpression(context,tokFeat,strRelId);
							String ruleToContext = createRuleConstraintExpression(evolutionRuleHashTable);

							// Rule name is "<name>_<revision>_MfgRule". The manufacturing rule
							// counter is kept apart from "_incRuleSize".
							if(createEvolutionRule(context,plmCoreSession,bo,bo.getName()+"_"+bo.getRevision()+"_MfgRule",resultHash,plmxCfgEnv,ruleFromContext,ruleToContext) != null ) {
								// Increment CFG_NFO_VPM_DUMP_RULE_CREATED
								Integer incrementManufRuleSize = (Integer) resultHash.get("_incManufRuleSize");
								int _incManufRuleSize = 0;
								if(incrementManufRuleSize != null) {
									_incManufRuleSize = incrementManufRuleSize.intValue() + 1;
								} else {
									_incManufRuleSize = 1;
								}
								if(ENV_VAR_DUMP_RULE_ACTIVE) {
									// Info CFG_NFO_VPM_DUMP_RULE_CREATED
									fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_DUMP_RULE_CREATED,ruleFromContext,ruleToContext);
								}
								resultHash.put("_incManufRuleSize", _incManufRuleSize);
								curModelUpdated="true";
							}
						}
					}else{
						// Set to true when the series, or one of its breakdowns, was modified
						// after its VPLM Projection. Only then is the manufacturing rule rebuilt
						// or deleted. When it stays false, nothing is done for this series.
						boolean serialUpToData = false;
						SimpleDateFormat dateFormat = DateFormatUtil.initDateFormat(context);

						String strMQLChild = runMQLCommand(context, "print bus $1 select $2 dump $3;", strRelId, "relationship[Manufacturing Plan Breakdown].id","%");
						Map evolutionRuleHashTable = new Hashtable();
						if(!strMQLChild.isEmpty()){
							String strMQLRespSeriesTime = runMQLCommand(context, "print bus $1 select $2 $3 dump $4;", strRelId, "modified","relationship[VPLM Projection].modified","%");

							if(strMQLRespSeriesTime.isEmpty()) {
								throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
							} 		
							StringTokenizer tokTimeStamp = new StringTokenizer(strMQLRespSeriesTime, "%");
							String strModSeriesTime = tokTimeStamp.nextToken();
							String strModProjectionTime = tokTimeStamp.nextToken();
							Date modSerie, modSerieSynchrodTime;
							try {
								modSerie = dateFormat.parse(strModSeriesTime);
								modSerieSynchrodTime = dateFormat.parse(strModProjectionTime);
							} catch (Exception binExc) {
								throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_DATE_ERROR));
							}

							// Equal timestamps do not count, because after() is strict.
							if(modSerie.after(modSerieSynchrodTime)) serialUpToData = true;

							if(!serialUpToData){

								strMQLRespSeriesTime = runMQLCommand(context, "print bus $1 select $2 dump $3;",strRelId, "relationship[Manufacturing Plan Breakdown].modified","%");		
								if(strMQLRespSeriesTime.isEmpty()) {
									throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
								} 

								tokTimeStamp = new StringTokenizer(strMQLRespSeriesTime, "%");
								while (tokTimeStamp.hasMoreElements()) {
									strModSeriesTime = tokTimeStamp.nextToken();

									try {
										modSerie = dateFormat.parse(strModSeriesTime);

									} catch (ParseException binExc) {
										throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_DATE_ERROR));
									}			
									// The first breakdown modified after the projection is enough,
									// so the loop stops there.
									if(modSerie.after(modSerieSynchrodTime)) {
										serialUpToData = true;
										break;
									}
								} 
							}			
							if (serialUpToData) {
								StringTokenizer tokBreakdown = new StringTokenizer(strMQLChild, "%");

								while (tokBreakdown.hasMoreTokens()) {
									String breakdownRelId = tokBreakdown.nextToken();
									// strMQLChild holds breakdown relationship ids. Each one is
									// read for its Preferred flag and then for its target's id.
									String strMQLRespPref = runMQLCommand(context, "print connection $1 select $2 dump $3;", breakdownRelId, "attribute[Manufacturing Plan Preferred]","%");
									if(strMQLRespPref.indexOf("Yes") >= 0){

										String str = runMQLCommand(context, "print connection $1 select $2 dump $3;", breakdownRelId, "to.id","%");
										String managedSeriesName = runMQLCommand(context, "print bus $1 select $2 dump $3;", str, "relationship[Managed Series].from.name","%");
										BusinessObject boCurFeaListObjPreferred = new BusinessObject(str);
										boCurFeaListObjPreferred.open(context);
										String strRev = VPLMxIntegrationUtilities.getRevisionNumber(context, boCurFeaListObjPreferred);
										List revisionList =(List)evolutionRuleHashTable.get(managedSeriesName);
										if(revisionList==null) 
											revisionList = new ArrayList();
										revisionList.add(strRev);
										evolutionRuleHashTable.put(managedSeriesName, revisionList);	
									}
								}
								if(!evolutionRuleHashTable.isEmpty()){

									BusinessObject bo = new BusinessObject(strRelId);
									bo.open(context);
									String ruleFromContext = createRuleContextExpression(context,tokFeat,strRelId);
									String ruleToContext = createRuleConstraintExpression(evolutionRuleHashTable);
									updateEvolutionRule(context,plmCoreSession,bo,strMQLProjectionID,bo.getName()+"_"+bo.getRevision()+"_MfgRule",resultHash,plmxCfgEnv,ruleFromContext,ruleToContext);

									// Increment CFG_NFO_VPM_DUMP_RULE_CREATED
									Integer incrementManufRuleSize = (Integer) resultHash.get("_incManufRuleSize");										
									int _incManufRuleSize = 0;
									if(incrementManufRuleSize != null) {
										_incManufRuleSize = incrementManufRuleSize.intValue() + 1;
									} else {
										_incManufRuleSize = 1;
									}
									if(ENV_VAR_DUMP_RULE_ACTIVE) {
										// Info CFG_NFO_VPM_DUMP_RULE_CREATED
										fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_DUMP_RULE_CREATED,ruleFromContext,ruleToContext);
									}
									resultHash.put("_incManufRuleSize", _incManufRuleSize);
									curModelUpdated="true";
								}else{
									PLMxConnectionEntity plmLink =VPMUtil.loadVPLMConnection(context, plmCoreSession, strMQLProjectionID);
									if(plmLink==null ) {
										throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
									}
									fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_RULE_DELETED,(String)plmLink.getAttributes().get("PLM_ExternalID"));
									curModelUpdated = "true";
									plmOpConfig.deleteInclusionRule(plmCoreSession, new PLMxCfgInclusionRuleEntity(plmLink));
									String objectVPMID = strMQLProjectionID;
									MatrixUtil.syncBlankValueResultHash(objectVPMID,"",resultHash);
								}
							}
						}else{
							// The series has no breakdown left: delete its rule.
							PLMxConnectionEntity plmLink =VPMUtil.loadVPLMConnection(context, plmCoreSession, strMQLProjectionID);
							if(plmLink==null ) {
								throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
							}

							fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_RULE_DELETED,(String)plmLink.getAttributes().get("PLM_ExternalID"));
							curModelUpdated = "true";

							plmOpConfig.deleteInclusionRule(plmCoreSession,
									new PLMxCfgInclusionRuleEntity(plmLink));
							String objectVPMID = strMQLProjectionID;
							MatrixUtil.syncBlankValueResultHash(objectVPMID,"",resultHash);
						}

					}
				}
			}
		}

		if(bSyncFL){

			String strMQLRespModels = runMQLCommand(context, "print bus $1 select $2 dump $3;",objectBusId, "relationship[Model Template].to.id","%");
			if( !strMQLRespModels.isEmpty() ) {
				StringTokenizer tokModels = new StringTokenizer(strMQLRespModels,"%");
				String strModelId = "";
				while( tokModels.hasMoreElements() ) {
					strModelId	= tokModels.nextToken();			
					  								
					// Initial state for the LIN tree check: nothing above or below, value false
					// and no feature name.
					Hashtable featureListHash = new Hashtable();
                     Map resultsParam = new Hashtable ();
                     resultsParam.put("hasAbove", Boolean.FALSE);
                     resultsParam.put("hasBelow", Boolean.FALSE);       
                     Hashtable globalParamHash = new Hashtable();
                     globalParamHash.put("value", Boolean.FALSE);
                     globalParamHash.put("featName", "");
                     String objectBusIdLst = strModelId;
                     /* Now check the FeatureLists connected to the node */
                     String strModelFeatureLst = runMQLCommand(context, "print bus $1 select $2 dump $3;",objectBusIdLst, "relationship[Feature List To].from.id","%");
              
                     // The check runs on the same feature list ids before they are synchronized.
                     VPLMxIntegConfigLINFeatureUtilities.checkFeatureListInLINTree (context,
                     		plmCoreSession, 
                     		strModelFeatureLst, 
                     		plmxCfgEnv,
                     		resultsParam,
                     		globalParamHash,
                     		resultHash);
                     
                     VPLMxIntegConfigLINFeatureUtilities.synchFeatureListInLINTree (context,
                    		 plmCoreSession,
                     		 strModelFeatureLst,
                     		 null,
                     		 plmxCfgEnv,
                     		 resultHash,
                     		 featureListHash,
                     		 paramObj,
                     		 new ArrayList());
                } 
            }
		}	

		if(bSyncCfgFeature){
		
            String strMQLRespProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", objectBusId, "relationship[Products].to.id","%");

            if( !strMQLRespProduct.isEmpty() ) {
                StringTokenizer tokCfgFeat = new  StringTokenizer(strMQLRespProduct ,"%");
                String strCfgFeatId = "";

                /* loop on the Rels */
                while (tokCfgFeat.hasMoreElements()) {

                   strCfgFeatId = tokCfgFeat.nextToken();

                 //scan on the feature lists
                String strMQLFeature = runMQLCommand(context, "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;", strCfgFeatId, "Feature List From", "%","&&");
                // Drops the trailing field separator before each record separator, so the last
                // field of each record is not followed by a '%'.
                strMQLFeature = strMQLFeature.replaceAll("%&&","&&"); 
                
                // StringTokenizer treats each character of "&&" as a delimiter, so records are
                // split on every '&', and the empty token between the two is skipped.
                java.util.StringTokenizer tokCfgFeat2 = new  java.util.StringTokenizer(strMQLFeature ,"&&");
  
                  while (tokCfgFeat2.hasMoreElements()) {

      				  // A fresh FeatureState for each feature list. The same object is passed to
      				  // the check and then to the synchronization, so no state carries over from
      				  // one list to the next.
      				  VPLMxIntegConfigCfgFeatureUtilities.FeatureState hasAbove = new VPLMxIntegConfigCfgFeatureUtilities.FeatureState();
      	        	String objectBusFeatureListFromId = tokCfgFeat2.nextToken();
      	            // Keeps only the text after the last '%' of the record: "a%b%c" gives "c".
      	            objectBusFeatureListFromId = objectBusFeatureListFromId.substring(objectBusFeatureListFromId.lastIndexOf('%')+1);	             

      	            VPLMxIntegConfigCfgFeatureUtilities.checkCfgFeatureListInProductLineModelTree(context, plmCoreSession, objectBusFeatureListFromId, "","",hasAbove,"");
      	            VPLMxIntegConfigCfgFeatureUtilities.synchCfgFeatureListInProductLineModelTree(context, plmCoreSession, objectBusFeatureListFromId, "","",plmxCfgEnv,hasAbove,"",resultHash,configurationHash,paramObj,listKinds);
      	  	
                }
            }
		}	}

		// case of Product Configuration
		if( bSyncCfgConfig )  
		{      

		    String strMQLRespProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", objectBusId, "relationship[Products].to.id","%");

		    if( !strMQLRespProduct.isEmpty() ) {
		        StringTokenizer tokprodConf = new StringTokenizer(strMQLRespProduct , "%");
		        String strProductID = "";

		        /* loop on the Rels */
		        while (tokprodConf.hasMoreElements()) {

		            strProductID = tokprodConf.nextToken();

		            //scan on the product configuration
		            String strMQLProdConf = runMQLCommand(context, "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;", strProductID, "Product Configuration", "%","&&");
		            strMQLProdConf = strMQLProdConf.replaceAll("%&&","&&");

		            java.util.StringTokenizer tokProdConfTo = new  java.util.StringTokenizer(strMQLProdConf ,"&&");

		            while (tokProdConfTo.hasMoreElements()) {

		                String objectBusProdConfId = tokProdConfTo.nextToken();
		                // Same record handling as for feature lists: only the last '%'-separated
		                // field of each record is kept as the id.
		                objectBusProdConfId = objectBusProdConfId.substring(objectBusProdConfId.lastIndexOf('%')+1);

		                VPLMxIntegConfigProductConfigurationUtilities.synchProductConfigurationInProductLineModelTree( context, plmCoreSession, objectBusProdConfId, plmxCfgEnv, resultHash);

		            }
		        }
		    }

		}




		// A new map is returned each call, holding "true"/"false" for "curModelUpdated" and
		// "_buildSynchro". Counters and reports go into resultHash instead.
		Map currentResultHash = new Hashtable();
		currentResultHash.put("curModelUpdated", curModelUpdated);
		currentResultHash.put("_buildSynchro", strSynchBuild);
		
		return currentResultHash;
	}



    /**
     * unpublish some elements of a Production Model
     * 
     * @param context
     * @param wsManager
     *            PLMCoreModelerSession
     * @param strCurModelId
     *            String
     * @param programMap
     *            Map
     * @param env
     *            PLMxCfgEnvironment
     * @param unpublishParam
     *            VPLMIntegParamObject
     * @param unpublishAll
     *            boolean
     * @param unpublishBuild
     *            boolean
     * @param unpublishSeries
     *            boolean
     * @param unpublishLin
     *            boolean
     * @param unpublishCfg
     *            boolean
     * @param unpublishProducts
     *            boolean
     * @return a Map with "curModelUpdated" and "_buildSynchro" set to "true" or "false"
     * @throws MatrixException
     */
    public static Map<String, String> unpublishModel(final Context context, final PLMCoreModelerSession wsManager, final String strCurModelId,
            final Map programMap, final PLMxCfgEnvironment env, final VPLMIntegParamObject unpublishParam, final boolean unpublishAll,
            final boolean unpublishBuild, final boolean unpublishSeries, final boolean unpublishLin, final boolean unpublishCfg,
            final boolean unpublishProducts) throws MatrixException {
        // The steps run in a fixed order: feature lists, product configurations, cfg features,
        // build rules and serial, state serial and templates, then series. The flags stay
        // "true"/"false" strings because they go straight into a map of String values.
        String strCurModelUpdated = "false";
        // set when build projections or the build serial were deleted
        String buildSerialExists = "false";
        // first, we get the LGP linked to the model
        if (unpublishLin && VPLMIntegrationEnvVariable.isLINUnderPlatform()) {
            // The arguments fill $1, $2 and $3 in order. With "%" as the dump separator, a
            // multi-valued select comes back as one "%"-joined string, empty when nothing is
            // related.
            final String mqlCommand = "print bus $1 select $2 dump $3;";

            String result = runMQLCommand(context, mqlCommand, strCurModelId, "relationship[Model Template].to.id", "%");
            if (!result.isEmpty()) {
                final StringTokenizer tok = new StringTokenizer(result, "%");
                while (tok.hasMoreElements()) {
                    // we get the id of the CAT Logical Product of the LGP
                    final String catlogproductid = tok.nextToken();
                    // check the features of the LGP, then unpublish its feature lists
                    result = runMQLCommand(context, mqlCommand, catlogproductid, "relationship[Feature List To].from.id", "%");
                    VPLMxIntegConfigLINFeatureUtilities.checkFeatureInLINTreeForUnpublish(context, wsManager, result);
                    VPLMxIntegConfigLINFeatureUtilities.unpublishFeatureListInLINTree(context, wsManager, result, programMap);
                }
            }
        }
        // Unpublish product configuration
        if (unpublishProducts) {
            String mqlCommand = "print bus $1 select $2 dump $3 terse;";

            // first we get the Products of the model
            String result = runMQLCommand(context, mqlCommand, strCurModelId, "relationship[Products].to.id", "%");
            if (!result.isEmpty()) {
                final StringTokenizer tok = new StringTokenizer(result, "%");
                while (tok.hasMoreElements()) {
                    String curProductId = tok.nextToken();
                    // for each product, we get the product configuration objects linked
                    mqlCommand = "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;";
                    // Records are separated by "&&" and fields by "%". Removing a "%" that
                    // directly precedes "&&" makes the product configuration id the last field of
                    // each record. For example, "1%x%to%P7%&&" becomes "1%x%to%P7&&".
                    result = runMQLCommand(context, mqlCommand, curProductId, "Product Configuration", "%", "&&")
                            .replaceAll("%&&", "&&");
                    // StringTokenizer treats "&&" as a set of delimiter characters, so every
                    // single '&' splits, and adjacent ones give no empty token. A field holding
                    // '&' is cut apart.
                    final StringTokenizer tokConf = new StringTokenizer(result, "&&");
                    while (tokConf.hasMoreElements()) {
                        // the product configuration id is the last field of the record
                        String tmp = tokConf.nextToken();
                        // From "1%x%to%P7" this keeps "P7". With no '%' in the record, lastIndexOf
                        // gives -1 and the whole record is kept.
                        String prodConfId = tmp.substring(tmp.lastIndexOf('%') + 1);
                        // unpublish the product configuration
                        VPLMxIntegConfigProductConfigurationUtilities.unpublishProductConfigurationInProductLineModelTree(context, wsManager, env,
                                prodConfId, programMap);
                    }
                }
            }
        }
        // Unpublish cfg feature
        if (unpublishCfg) {
            VPLMxIntegConfigCfgFeatureUtilities.unpublishCfgFeatureInProductLineModelTree(context, wsManager, strCurModelId, unpublishParam,
                    programMap);
        }
        // get Model serial and products build serials
        final Map<String, String> hmParams = checkSerialPublishStatus(context, strCurModelId);
        // Below, an empty id means that serial is not published. Both values are read as Strings
        // from the returned map.
        final String stateSerialID = hmParams.get("stateSerialID");
        final String buildSerialID = hmParams.get("buildSerialID");
        // unpublish build: delete mi rule instances for product and after instances for
        // serial
        if ((unpublishBuild && !buildSerialID.isEmpty()) || unpublishAll) {
            String mqlCommand = "print bus $1 select $2 dump $3;";
            // first we get the build products of the model
            String result = runMQLCommand(context, mqlCommand, strCurModelId,
                    "relationship[Products].to.relationship[Product Build].to.id",
                    "%");
            // No emptiness check is needed here, because a tokenizer over an empty string yields
            // no tokens.
            final StringTokenizer tok = new StringTokenizer(result, "%");
            while (tok.hasMoreElements()) {
                final String productprojectionid = tok.nextToken();
                mqlCommand = "print bus $1 select $2 dump $3;";
                // we get the id of the projection
                result = runMQLCommand(context, mqlCommand, productprojectionid,
                        "relationship[VPLM Projection].to.id", "%");
                if (result.isEmpty()) {
                    continue;
                } else {
                    // The whole dump is passed on, so several projection ids reach
                    // deleteVPMInclusionRule separated by "%".
                    deleteVPMInclusionRule(context, wsManager, result, programMap);
                    strCurModelUpdated = "true";
                    buildSerialExists = "true";
                }
            }

        }
        // delete build serial
        if ((unpublishBuild && !buildSerialID.isEmpty())
                && deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(buildSerialID), programMap, env)) {
            strCurModelUpdated = "true";
            buildSerialExists = "true";
        }
        // unpublish all
        // delete state serial
        if (unpublishAll && !stateSerialID.isEmpty()) {
            // delete mi rule instances for product
            String id = "print bus $1 select $2 dump $3 terse;";
            String result = runMQLCommand(context, id, strCurModelId, "relationship[Products].to.id", "%");
            final StringTokenizer tok = new StringTokenizer(result, "%");
            while (tok.hasMoreElements()) {
                String productid = tok.nextToken();
                // Unlike the other queries, no separator is given here. The result goes to
                // deleteVPMInclusionRule as one string.
                id = "print bus $1 select $2 dump;";
                // get the vpm projection ID to delete all the mi rules instances
                result = runMQLCommand(context, id, productid, "relationship[VPLM Projection].to.id");
                if (result.isEmpty()) {
                    continue;
                } else {
                    // get rule and delete
                    deleteVPMInclusionRule(context, wsManager, result, programMap);
                    strCurModelUpdated = "true";
                }
            }
            // The state serial is deleted only after the inclusion rules of the product
            // projections above.
            if (deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(stateSerialID), programMap, env)) {
                strCurModelUpdated = "true";
            }
            // templates
            id = "print bus $1 select $2 dump $3;";
            // get the templates from the model
            result = runMQLCommand(context, id, strCurModelId, "relationship[Model Template].to.id",
                    "%");
            if (!result.isEmpty()) {
                final StringTokenizer tokTemplate = new StringTokenizer(result, "%");
                while (tokTemplate.hasMoreElements()) {
                    // we get the ids then the types of the projections of the template
                    String template = tokTemplate.nextToken();
                    // The two selects come back as every projection id followed by every
                    // projection type, split on "%". For "p1%p2%T1%T2" the array has 4 entries,
                    // and id i pairs with the type at index 2 + i.
                    final String[] results = runMQLCommand(context, "print bus $1 select $2 $3 dump $4;", template,
                            "relationship[VPLM Projection].to.id",
                            "relationship[VPLM Projection].to.type", "%").split("%");
                    // With no projection the dump is empty and split yields one empty element, so
                    // results.length / 2 is 0 and the loop does not run. An odd trailing element
                    // is never read.
                    for (int i = 0; i < results.length / 2; i++) {
                        id = results[i];
                        // check if the id is not empty and if the projection is a serial
                        if (results[results.length / 2 + i].indexOf("PLMCfgSerial") != -1 && !id.isEmpty()
                                && deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(id), programMap, env)) {
                            strCurModelUpdated = "true";
                        }
                    }
                }
            }
        }
        // unpublish series and series master
        if (unpublishSeries) {
            String mqlCommand = "print bus $1 select $2 dump $3 terse;";
            // we get the series master linked to the model
            String result = runMQLCommand(context, mqlCommand, strCurModelId, "relationship[Series Master].from.id",
                    "%");
            if (!result.isEmpty()) {
                // The ids are kept because result is overwritten inside the loop. They are
                // tokenized a second time below, so a series master projection is deleted only
                // after the rules of all its series.
                final String seriesMasterIds = result;
                final StringTokenizer seriesMasterTokens = new StringTokenizer(seriesMasterIds, "%");
                while (seriesMasterTokens.hasMoreElements()) {
                    // for each series master, we get the instances of the series linked to them
                    final String seriesmasterid = seriesMasterTokens.nextToken();
                    mqlCommand = "print bus $1 select $2 dump $3 terse;";
                    result = runMQLCommand(context, mqlCommand, seriesmasterid, "relationship[Managed Series].to.id",
                            "%");
                    final StringTokenizer seriesTokens = new StringTokenizer(result, "%");
                    while (seriesTokens.hasMoreElements()) {
                        // for each serie, we check if it has a projection and delete it
                        final String serieid = seriesTokens.nextToken();
                        mqlCommand = "print bus $1 select $2 dump $3 terse;";
                        result = runMQLCommand(context, mqlCommand, serieid, "relationship[VPLM Projection].to.id",
                                "%");
                        if (result.isEmpty()) {
                            continue;
                        } else {
                            deleteVPMInclusionRule(context, wsManager, result, programMap);
                            strCurModelUpdated = "true";
                        }
                    }
                }
                // here we get the projection of each series master and delete it
                final StringTokenizer seriesMasterTokensAgain = new StringTokenizer(seriesMasterIds, "%");
                while (seriesMasterTokensAgain.hasMoreElements()) {
                    mqlCommand = "print bus $1 select $2 dump $3;";
                    final String seriesmasterid = seriesMasterTokensAgain.nextToken();
                    result = runMQLCommand(context, mqlCommand, seriesmasterid, "relationship[VPLM Projection].to.id",
                            "%");
                    if (!result.isEmpty()) {
                        // The whole dump is used as a single object id here.
                        if (deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(result), programMap, env)) {
                            // This counts the series master serials deleted during the call. A
                            // value already stored under this key must be an Integer, or the cast
                            // fails.
                            if (programMap.get("_manufPlanSize") != null) {
                                programMap.put("_manufPlanSize", (Integer) programMap.get("_manufPlanSize") + 1);
                            } else {
                                programMap.put("_manufPlanSize", 1);
                            }
                            strCurModelUpdated = "true";
                        }
                    }
                }
            }

            // alternate solution, get model linked to template, get serie / serie masters
            // linked to the template and check if there are projections on it
            mqlCommand = "print bus $1 select $2 dump $3;";
            // we get the templates linked to the model
            result = runMQLCommand(context, mqlCommand, strCurModelId, "relationship[Model Template].to.id", "%");
            // Series masters reached through the templates are treated too. One linked both to the
            // model and to a template is passed to deleteVPMSerialAfterChecks in both passes.
            if (!result.isEmpty()) {
                final StringTokenizer templateTokens = new StringTokenizer(result, "%");
                while (templateTokens.hasMoreElements()) {
                    // for each template we get the series masters linked
                    final String templateid = templateTokens.nextToken();
                    if (templateid.isEmpty()) {
                        continue;
                    }
                    mqlCommand = "print bus $1 select $2 dump $3;";
                    result = runMQLCommand(context, mqlCommand, templateid, "relationship[Series Master].from.id",
                            "%");
                    if (!result.isEmpty()) {
                        final StringTokenizer seriesMasterTokens = new StringTokenizer(result, "%");
                        while (seriesMasterTokens.hasMoreElements()) {
                            final String seriesmasterid = seriesMasterTokens.nextToken();
                            mqlCommand = "print bus $1 select $2 dump $3;";
                            result = runMQLCommand(context, mqlCommand, seriesmasterid,
                                    "relationship[VPLM Projection].to.id", "%");
                            if (!result.isEmpty()) {
                                if (deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(result), programMap, env)) {
                                    if (programMap.get("_manufPlanSize") != null) {
                                        programMap.put("_manufPlanSize", (Integer) programMap.get("_manufPlanSize") + 1);
                                    } else {
                                        programMap.put("_manufPlanSize", 1);
                                    }
                                    strCurModelUpdated = "true";
                                }
                            }
                        }
                    }
                }
            }
        }
        // The returned map holds "curModelUpdated" and "_buildSynchro". Hashtable rejects null
        // values, but both values here are always "true" or "false".
        final Map<String, String> returnMap = new Hashtable<String, String>();
        returnMap.put("curModelUpdated", String.valueOf(strCurModelUpdated));
        returnMap.put("_buildSynchro", String.valueOf(buildSerialExists));
        return returnMap;
    }

    /**
     * the models are unpublished from VPM
     * 
     * @param ctx
     *            Context
     * @param wsManager
     *            PLMCoreModelerSession
     * @param strModelType
     *            String
     * @param strAllModelIds
     *            String[]
     * @param programMap
     *            Map
     * @param env
     *            PLMxCfgEnvironment
     * @param unpublishParam
     *            VPLMIntegParamObject
     * @param unpublishAll
     *            boolean
     * @param unpublishBuild
     *            boolean
     * @param unpublishSeries
     *            boolean
     * @param unpublishLin
     *            boolean
     * @param unpublishCfg
     *            boolean
     * @param unpublishProducts
     *            boolean
     * @return a Map which contains the model id as key and as value the string true if something
     *         has been modified in VPM, and false if nothing has been modified; "_buildSynchro"
     *         is true if a build projection or serial has been deleted for one of the models
     * @throws MatrixException
     */
    public static Map<String, String> unpublishModels(final Context ctx, final PLMCoreModelerSession wsManager, final String strModelType,
            final String[] strAllModelIds, final Map programMap, final PLMxCfgEnvironment env,
            final VPLMIntegParamObject unpublishParam, final boolean unpublishAll, final boolean unpublishBuild, final boolean unpublishSeries,
            final boolean unpublishLin, final boolean unpublishCfg, final boolean unpublishProducts) throws MatrixException {

        // This is set once any build rule or build serial of any model is deleted and is never
        // reset. It becomes "_buildSynchro".
        String isModified = "false";
        // This is a per-model flag, reset to "false" at the end of each model's iteration in every
        // phase, so changes to one model never mark the next.
        String buildModified = "false";
        // Used to store the projections ids which have been treated
        final List<String> alreadyTreatedProjection = new ArrayList<String>();

        // The array is indexed like strAllModelIds. A model id given twice ends up as one key,
        // whose value comes from its last index.
        final String[] modelStatus = new String[strAllModelIds.length];
        for (int i = 0; i < strAllModelIds.length; i++) {
            modelStatus[i] = "false";
        }
        // first, we get the LGP linked to the model
        if (unpublishLin && VPLMIntegrationEnvVariable.isLINUnderPlatform()) {
            // Feature lists are unpublished for every model before any product configuration is
            // touched.
            for (int i = 0; i < strAllModelIds.length; i++) {
                final String mqlCommand = "print bus $1 select $2 dump $3;";

                String result = runMQLCommand(ctx, mqlCommand, strAllModelIds[i], "relationship[Model Template].to.id", "%");
                if (!result.isEmpty()) {
                    final StringTokenizer tok = new StringTokenizer(result, "%");
                    while (tok.hasMoreElements()) {
                        // we get the id of the CAT Logical Product of the LGP
                        final String catlogproductid = tok.nextToken();
                        String tid = "print bus $1 select $2 dump $3;";
                        result = runMQLCommand(ctx, tid, catlogproductid, "relationship[Feature List To].from.id", "%");
                        // unpublish the LGP
                        VPLMxIntegConfigLINFeatureUtilities.checkFeatureInLINTreeForUnpublish(ctx, wsManager, result);
                        VPLMxIntegConfigLINFeatureUtilities.unpublishFeatureListInLINTree(ctx, wsManager, result, programMap);
                    }
                }
            }
        }
        // Unpublish product configuration
        if (unpublishProducts) {
            for (int i = 0; i < strAllModelIds.length; i++) {
                String mqlCommand = "print bus $1 select $2 dump $3 terse;";

                // first we get the Products of the model
                String result = runMQLCommand(ctx, mqlCommand, strAllModelIds[i], "relationship[Products].to.id", "%");

                if (!result.isEmpty()) {
                    final StringTokenizer tok = new StringTokenizer(result, "%");
                    // for each product, we get the product configuration objects linked
                    while (tok.hasMoreElements()) {
                        String curProductId = tok.nextToken();
                        mqlCommand = "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4";
                        result = runMQLCommand(ctx, mqlCommand, curProductId, "Product Configuration", "%", "&&")
                                .replaceAll("%&&", "&&");
                        final StringTokenizer tokConf = new StringTokenizer(result, "&&");
                        while (tokConf.hasMoreElements()) {
                            // the product configuration id is the last field of the record
                            String tmp = tokConf.nextToken();
                            String prodConfId = tmp.substring(tmp.lastIndexOf('%') + 1);
                            // unpublish the product configuration
                            VPLMxIntegConfigProductConfigurationUtilities.unpublishProductConfigurationInProductLineModelTree(ctx, wsManager, env,
                                    prodConfId, programMap);

                        }
                    }
                }

            }
        }
        // Unpublish cfg feature
        if (unpublishCfg) {
            // This is called once with the model type, not once per model id.
            VPLMxIntegConfigCfgFeatureUtilities.unpublishCfgFeatureInProductLineModelTree(ctx, wsManager, strModelType, unpublishParam,
                    programMap);
        }
        // For each model, the build rules are deleted first and the build serial after them. The
        // status is fetched per model before either step.
        for (int i = 0; i < strAllModelIds.length; i++) {
            // get products build serials
            final String buildSerialID = checkSerialPublishStatus(ctx, strAllModelIds[i]).get("buildSerialID");
            // unpublish build
            if ((unpublishBuild && !buildSerialID.isEmpty()) || unpublishAll) {

                // unpublish build: delete mi rule instances for product

                String mqlCommand = "print bus $1 select $2 dump $3;";
                // first we get the products build linked to the model
                String result = runMQLCommand(ctx, mqlCommand, strAllModelIds[i],
                        "relationship[Products].to.relationship[Product Build].to.id",
                        "%");
                final StringTokenizer tok = new StringTokenizer(result, "%");
                while (tok.hasMoreElements()) {
                    final String productprojectionid = tok.nextToken();
                    mqlCommand = "print bus $1 select $2 dump $3;";
                    // we get the id of the projection
                    result = runMQLCommand(ctx, mqlCommand, productprojectionid, "relationship[VPLM Projection].to.id",
                            "%");
                    // if nothing is selected, we go to the next projection ID
                    if (!result.isEmpty()) {
                        deleteVPMInclusionRule(ctx, wsManager, result, programMap);
                        buildModified = "true";
                        isModified = "true";
                    }
                }

            }
            // A model is marked for the build phase only when a build serial id existed. Rule
            // deletions done under unpublishAll alone still count towards isModified.
            if ((unpublishBuild && !buildSerialID.isEmpty())) {
                // delete build serial
                if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(buildSerialID), programMap, env)) {
                    buildModified = "true";
                    isModified = "true";
                }
                // if one of the deletions has reported a modification on the VPM side ...
                if ("true".equals(buildModified)) {
                    // An entry in modelStatus only ever turns "true". No later phase sets it back
                    // to "false".
                    modelStatus[i] = "true";
                }
            }
            buildModified = "false";
        }
        // unpublish all
        // delete state serial
        if (unpublishAll) {
            for (int i = 0; i < strAllModelIds.length; i++) {
                // The status is read again here, after the build phase of all models has run.
                final String stateSerialID = checkSerialPublishStatus(ctx, strAllModelIds[i]).get("stateSerialID");
                if (!stateSerialID.isEmpty()) {
                    // delete mi rule instances for product

                    String mqlCommand = "print bus $1 select $2 dump $3 terse;";
                    String result = runMQLCommand(ctx, mqlCommand, strAllModelIds[i],
                            "relationship[Products].to.id", "%");
                    final StringTokenizer tok = new StringTokenizer(result, "%");
                    while (tok.hasMoreElements()) {
                        String productid = tok.nextToken();
                        mqlCommand = "print bus $1 select $2 dump;";
                        // get the vpm projection ID to delete all the mi rules instances
                        result = runMQLCommand(ctx, mqlCommand, productid, "relationship[VPLM Projection].to.id");
                        if (!result.isEmpty()) {
                            deleteVPMInclusionRule(ctx, wsManager, result, programMap);
                            buildModified = "true";
                        }

                    }
                }
                // if one of the deletions has reported a modification on the VPM side ...
                if ("true".equals(buildModified)) {
                    modelStatus[i] = "true";
                }
                buildModified = "false";
            }
        }
        // State serials and template projections are handled in a second pass, only after the
        // product inclusion rules of every model were deleted in the loop above.
        if (unpublishAll) {
            for (int i = 0; i < strAllModelIds.length; i++) {
                int count = 0;
                // The status is queried again per model instead of being reused, so it reflects
                // the deletions already done in this call.
                final String stateSerialID = checkSerialPublishStatus(ctx, strAllModelIds[i]).get("stateSerialID");
                if (!stateSerialID.isEmpty()) {
                    if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(stateSerialID), programMap, env)) {
                        buildModified = "true";
                    }
                }
                // templates
                String mqlCommand = "print bus $1 select $2 dump $3;";
                // get the templates from the model
                String result = runMQLCommand(ctx, mqlCommand, strAllModelIds[i], "relationship[Model Template].to.id",
                        "%");
                if (!result.isEmpty()) {
                    final StringTokenizer tokTemplate = new StringTokenizer(result, "%");

                    while (tokTemplate.hasMoreElements()) {
                        final String template = tokTemplate.nextToken();
                        // The template is opened by id before its projection is queried.
                        final BusinessObject templateObj = new BusinessObject(template);
                        templateObj.open(ctx);
                        mqlCommand = "print bus $1 select $2 dump $3;";
                        result = runMQLCommand(ctx, mqlCommand, template, "relationship[VPLM Projection].to.id", "%");
                        if (!result.isEmpty()) {
                            // a projection shared by several models is deleted only once
                            if (!alreadyTreatedProjection.contains(result)) {
                                // The projection is recorded before deletion is tried, so it is
                                // not retried for a later model even when the deletion returned
                                // false. Only the first model reaching it can be marked from it.
                                // The match is on the whole dump string, not on single ids.
                                alreadyTreatedProjection.add(result);
                                if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(result), programMap, env)) {
                                    buildModified = "true";
                                }
                            }
                        }
                    }
                }
                if ("true".equals(buildModified)) {
                    modelStatus[i] = "true";
                }
                buildModified = "false";
            }
        }

        if (unpublishSeries) {
            // The series phase runs per model, after the state serials and templates of all models
            // were handled.
            for (int i = 0; i < strAllModelIds.length; i++) {
                int count = 0;

                // get the series master ID
                String mqlCommand = "print bus $1 select $2 dump $3;";
                String result = runMQLCommand(ctx, mqlCommand, strAllModelIds[i], "relationship[Series Master].from.id",
                        "%");
                if (!result.isEmpty()) {
                    final String seriesMasterIds = result;
                    final StringTokenizer seriesMasterTokens = new StringTokenizer(seriesMasterIds, "%");
                    // For each series master, the rules of its series are deleted before the
                    // master's own projection in the loop below.
                    while (seriesMasterTokens.hasMoreElements()) {
                        // for each series master, we get the instances of the series linked to them
                        final String seriesmasterid = seriesMasterTokens.nextToken();
                        mqlCommand = "print bus $1 select $2 dump $3 terse;";
                        result = runMQLCommand(ctx, mqlCommand, seriesmasterid, "relationship[Managed Series].to.id",
                                "%");
                        final StringTokenizer seriesTokens = new StringTokenizer(result, "%");
                        while (seriesTokens.hasMoreElements()) {
                            // for each serie, we check if it has a projection and delete it
                            final String serieid = seriesTokens.nextToken();
                            mqlCommand = "print bus $1 select $2 dump $3 terse;";
                            result = runMQLCommand(ctx, mqlCommand, serieid, "relationship[VPLM Projection].to.id",
                                    "%");
                            // if nothing is selected, we go to the next projection ID
                            if (!result.isEmpty()) {
                                deleteVPMInclusionRule(ctx, wsManager, result, programMap);
                                buildModified = "true";
                            }
                        }
                    }
                    // here we get the projection of each series master and delete it
                    final StringTokenizer seriesMasterTokensAgain = new StringTokenizer(seriesMasterIds, "%");
                    while (seriesMasterTokensAgain.hasMoreElements()) {
                        mqlCommand = "print bus $1 select $2 dump $3;";
                        final String seriesmasterid = seriesMasterTokensAgain.nextToken();
                        result = runMQLCommand(ctx, mqlCommand, seriesmasterid, "relationship[VPLM Projection].to.id",
                                "%");
                        if (!result.isEmpty()) {
                            if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(result), programMap, env)) {
                                // if one deletion has a modification we set build modified to true
                                if (programMap.get("_manufPlanSize") != null) {
                                    // This is the same counter as in unpublishModel, and it keeps
                                    // adding across all models of the call.
                                    programMap.put("_manufPlanSize", (Integer) programMap.get("_manufPlanSize") + 1);
                                } else {
                                    programMap.put("_manufPlanSize", 1);
                                }
                                buildModified = "true";
                            }
                        }
                    }
                }

                // alternate solution, get model linked to template, get serie / serie masters
                // linked to the template and check if there are projections on it
                mqlCommand = "print bus $1 select $2 dump $3;";
                // we get the templates linked to the model
                result = runMQLCommand(ctx, mqlCommand, strAllModelIds[i], "relationship[Model Template].to.id", "%");
                if (!result.isEmpty()) {
                    // The templates linked to the model are checked for series masters as well. A
                    // projection already deleted through the model is passed to
                    // deleteVPMSerialAfterChecks again here.
                    final StringTokenizer templateTokens = new StringTokenizer(result, "%");
                    while (templateTokens.hasMoreElements()) {
                        // for each template we get the series masters linked
                        final String templateid = templateTokens.nextToken();
                        if (templateid.isEmpty()) {
                            continue;
                        }
                        mqlCommand = "print bus $1 select $2 dump $3;";
                        result = runMQLCommand(ctx, mqlCommand, templateid, "relationship[Series Master].from.id",
                                "%");
                        if (!result.isEmpty()) {
                            final StringTokenizer seriesMasterTokens = new StringTokenizer(result, "%");
                            while (seriesMasterTokens.hasMoreElements()) {
                                final String seriesmasterid = seriesMasterTokens.nextToken();
                                mqlCommand = "print bus $1 select $2 dump $3;";
                                result = runMQLCommand(ctx, mqlCommand, seriesmasterid,
                                        "relationship[VPLM Projection].to.id", "%");
                                if (!result.isEmpty()) {
                                    if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(result), programMap, env)) {
                                        // if one deletion has a modification we set build modified to true
                                        if (programMap.get("_manufPlanSize") != null) {
                                            programMap.put("_manufPlanSize", (Integer) programMap.get("_manufPlanSize") + 1);
                                        } else {
                                            programMap.put("_manufPlanSize", 1);
                                        }
                                        buildModified = "true";
                                    }
                                }
                            }
                        }
                    }
                }

                if ("true".equals(buildModified)) {
                    modelStatus[i] = "true";
                }
                // we reset the value
                buildModified = "false";

            }

        }

        // The map holds one entry per model id, with "true" when anything was deleted for it in
        // VPM, plus "_buildSynchro".
        final Map<String, String> returnMap = new Hashtable<String, String>();
        for (int i = 0; i < strAllModelIds.length; i++) {
            returnMap.put(strAllModelIds[i], String.valueOf(modelStatus[i]));
        }

        // true if a build projection or serial has been deleted for one of the models
        returnMap.put("_buildSynchro", String.valueOf(isModified));
        return returnMap;
    }


    
	/**
	 * Synchronizes the GBOM connected to gbTNRId with refEntity, then brings its inclusion rule
	 * effectivity in line. It returns quietly when no GBOM is connected.
	 */
	public static void synchGBOM(matrix.db.Context ctx, 
			PLMCoreModelerSession session, 
			String gbTNRId,           
			PLMxReferenceEntity refEntity,
			PLMxCfgEnvironment environment,
			Map loadedObjectTable,
			Map syncedObjectTable) throws MatrixException 
{
        String sGBOMId = runMQLCommand (ctx,
                "print bus $1 select $2 dump;",
                gbTNRId,
                "relationship[GBOM To].to.id");
        
        if (sGBOMId.isEmpty()) {
            return;
        }
        
        BusinessObject boGBOM = new BusinessObject(sGBOMId);  
        boGBOM.open(ctx);

        String sRelInfo = runMQLCommand (ctx,
                "print bus $1 select $2 dump $3;",
                sGBOMId,
                "relationship[Part Specification].modified",
                "%");
    
        if (sRelInfo.isEmpty()) {
        	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_COMMAND));
        }
        
        // firstModified is the first "%"-separated value and secondModified the second one, if
        // any. An empty secondModified means only one value came back.
        StringTokenizer st = new StringTokenizer(sRelInfo, "%");
        
        String firstModified = st.nextToken();
        String secondModified = "";
        
        if (st.hasMoreElements()) {
            secondModified = st.nextToken();
        }
                
        boolean oGBOMIsPbConnectable = MatrixUtil.isMatrixBOVPMVisible(ctx, boGBOM);
    
        // Work is done only when the GBOM is visible on the VPM side or a second date exists.
        if ( oGBOMIsPbConnectable || !secondModified.isEmpty()) {
            Hashtable oRefHT = new Hashtable();
            oRefHT.put("PLMxReferenceEntity", refEntity);
        
            VPLMIntegGBOMSynchronizer oGBOMSyncer = new VPLMIntegGBOMSynchronizer();
            oGBOMSyncer.initialize(ctx, session, oRefHT, loadedObjectTable, new SyncReporter());
        
            // The synchronizer is seeded with every key of loadedObjectTable, counter keys such as
            // "_partSize" included.
            oGBOMSyncer.processedIds.clear();
            for( Iterator it = loadedObjectTable.keySet().iterator(); it.hasNext(); ) {
                oGBOMSyncer.processedIds.add((String)it.next());
            }
        
            oGBOMSyncer.synchronize(gbTNRId);
        
            // The synced table receives the loaded table as it stands after synchronize. The
            // "_partSize" bump below happens afterwards, so the synced table keeps the earlier
            // count.
            syncedObjectTable.putAll(loadedObjectTable);
        
            // Counter rule used throughout: an absent key becomes 1, otherwise it grows by one.
            // For example, 3 becomes 4.
            if( secondModified.isEmpty()) {
                Integer partCount = (Integer)loadedObjectTable.get("_partSize");
                partCount = (partCount != null) ? partCount + 1 : 1;
                loadedObjectTable.put("_partSize", partCount);
            }
            else {
        
                Date firstDate = null;
                Date secondDate = null;
                // The date format comes from the context. If either value fails to parse, the
                // error is reported as a date error rather than the parse exception.
                SimpleDateFormat sdf =DateFormatUtil.initDateFormat(ctx);
                try {
                    firstDate = sdf.parse(firstModified);
                    secondDate = sdf.parse(secondModified);
                } catch (Exception ex) {
                	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_DATE_ERROR));
                }
                
                // The relationship timestamps are updated and the counter bumped only when the
                // first date is strictly later. Equal dates leave both untouched.
                if (firstDate.after(secondDate)) {
                    VPLMxIntegrationUtilities.updateRelationshipTimestamp(ctx, runMQLCommand (ctx,"print bus $1 select $2 dump $3;",sGBOMId,"relationship[Part Specification].id","%"), sGBOMId);

                    Integer partCount = (Integer)loadedObjectTable.get("_partSize");
                    partCount = (partCount != null) ? partCount + 1 : 1;
                    loadedObjectTable.put("_partSize", partCount);

                }
            }
        
            boolean bProjectionManuallyAdded = false;
            PLMxRefInstanceEntity vplmProj = null;

            VPLMIntegSyncHashMapEntry vplmProjHashMapEntry = MatrixUtil.getSyncHashMapEntryObjectFromTable(loadedObjectTable, gbTNRId);

            // When no entry exists for the GBOM, the projection instance is found through its
            // "VPLM Projection" connections.
            if (vplmProjHashMapEntry == null) {
                String sVPLMProjectionIds = runMQLCommand (ctx,
                    "print bus $1 select $2 dump $3;",
                    gbTNRId,
                    "relationship[VPLM Projection].torel.id",
                    "&&");
            
                // The GBOM must have at least one projection connection here, or loading fails.
                if (sVPLMProjectionIds.length() < 1) {
                    throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
                }
            
                // StringTokenizer treats every '&' as a delimiter, so the "&&" separator splits
                // ids and empty tokens are skipped. An id that itself contained '&' would be split
                // as well.
                StringTokenizer oTokenizer = new StringTokenizer(sVPLMProjectionIds, "&&");
                while (oTokenizer.hasMoreElements()) {
                    String vplmProjId = oTokenizer.nextToken();
                    
                    //Get selectables for VPM_PHYSICALID or NATIVEID (PID)
        			if(VPLMIntegrationEnvVariable.isNativePIDLIDActivate())
        				VPLMIntegTraceUtil.trace(ctx, "INFO: NATIVE_PID_LID activated, using selectables!");
                                
                    // The instance is loaded by connection id plus the physical id selected from
                    // that connection. Which selectable is read depends on the native PID/LID
                    // switch.
                    vplmProj = VPMUtil.loadVPLMInstance(ctx, 
                            session, 
                            vplmProjId, 
                            runMQLCommand (ctx,"print connection $1 select $2 dump $3;",vplmProjId,
                    			(VPLMIntegrationEnvVariable.isNativePIDLIDActivate()?"physicalid":VPLMIntegrationConstants.SEL_ATT_VPM_PHYSICALID)
                            ,"&&"));
                
                    if (vplmProj == null) {
                    			throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
                    }
                
                    // The first projection whose owner matches the reference wins. If none
                    // matches, vplmProj is left as the last instance loaded, and that one is
                    // passed on.
                    if (vplmProj.getOwnerPLMIdentifier().equals(refEntity.getPLMIdentifier())) {
                        break;
                    }
                }
                
            }
            else {
                try {
                    vplmProj = (PLMxRefInstanceEntity)vplmProjHashMapEntry.getEntity();
                } catch (Exception ex) {
                	throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.SynchPartInstanceFailed", null));
                }
                // Setting this flag makes synchroEffectivityOnInstance update the effectivity
                // whatever the two dates are.
                bProjectionManuallyAdded = true;
                
                // The entry already in the table is replaced, in both tables, by a "VPLM
                // Projection" entry wrapping the same instance.
                vplmProjHashMapEntry = new VPLMIntegSyncHashMapEntry("VPLM Projection", vplmProj, false);
            
                loadedObjectTable.remove(gbTNRId);
            
                syncedObjectTable.remove(gbTNRId);
            
                MatrixUtil.processSyncHashMapEntry(loadedObjectTable, gbTNRId, vplmProjHashMapEntry);
                
                MatrixUtil.processSyncHashMapEntry(syncedObjectTable, gbTNRId, vplmProjHashMapEntry);
    
              checkGBOMPublicationCoherency(ctx, gbTNRId, "LIN");
            }
            
            synchInclusionRule(ctx,
                session,
                gbTNRId,
                environment,
                vplmProj,
                refEntity,
                loadedObjectTable,
                syncedObjectTable,
                bProjectionManuallyAdded);
                    
        }

    }
    

    /**
     * Creates or updates the effectivity on vplmProj when the GBOM has a "Left Expression"
     * relationship. Otherwise it deletes any effectivity still on the instance.
     */
    public static void synchInclusionRule(Context ctx,
            PLMCoreModelerSession session, 
            String gbTNRId,           
            PLMxCfgEnvironment environment,
            PLMxRefInstanceEntity vplmProj,
            PLMxReferenceEntity refEntity,
            Map loadedObjectTable,
            Map syncedObjectTable,
            boolean bProjectionManuallyAdded) throws MatrixException 
	{

		
        String sInclusionRuleId = runMQLCommand (ctx,
            	"expand bus $1 relationship $2 dump $3 terse;",
            	gbTNRId,
            	"Left Expression",
            	"%");
    
        if (sInclusionRuleId.length() > 0) {

            IPLMxCoreAccess vplmAccess;
            try {
            	vplmAccess = session.getVPLMAccess();
            } catch (Exception ex) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
            }

            PLMxJResultSet oProperties = vplmAccess.getProperties(refEntity.getPLMIdentifier());
            PLMxReferenceEntity vplmRef;
            // Only the first property row is used. With no rows, the given reference stands in.
            if (oProperties != null && oProperties.next()) {
            	try {
            		vplmRef = (PLMxReferenceEntity)oProperties.extractEntityFromRow();
            	} catch (Exception ex) {
            		throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
            	}
            } else {
            	// no properties found: fall back to the given reference
            	vplmRef = refEntity;
            }
          
            synchroEffectivityOnInstance(ctx,
                                         session,
                                         environment,
                                         vplmProj,
                                         vplmRef,
                                         gbTNRId,
                                         loadedObjectTable,
                                         syncedObjectTable,
                                         bProjectionManuallyAdded);
        }
        else
        {
            IConfigOperations oConfig = null;
            try {
                oConfig = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
            } catch (Exception ex) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
            }
            
            if (oConfig == null) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
            }
        
            PLMxCfgEffectivityEntity oEffectivity = null;
            try {
                oEffectivity = ((IConfigLoadingServices)oConfig).retrieveEffectivityFromInstance(vplmProj.getPLMIdentifier());
            } catch (Exception ex) {
                throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.SynchEffectivityFailed", null));
            }
        
            // Without a rule there must be no effectivity left. Deleting one is reported and
            // counted in "_incRuleSize".
            if (oEffectivity != null) {
                oConfig.deleteEffectivity(session, oEffectivity, vplmProj);
                fillSynchReport(ctx, loadedObjectTable, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityDeleted", (String)vplmProj.getAttributes().get("PLM_ExternalID"));

                Integer incRuleCount = (Integer)loadedObjectTable.get("_incRuleSize");
                incRuleCount = (incRuleCount != null) ? incRuleCount + 1 : 1;
                loadedObjectTable.put("_incRuleSize", incRuleCount);
            }
        
        }
    }

    /**
     * Chooses between creating an effectivity (no projection date yet) and updating it (expression
     * newer, or projection added by hand).
     */
    public static void synchroEffectivityOnInstance(matrix.db.Context ctx, 
            PLMCoreModelerSession session, 
            PLMxCfgEnvironment environment,
            PLMxRefInstanceEntity vplmProj,
            PLMxReferenceEntity vplmRef,
            String gbTNRId,           
            Map loadedObjectTable,
            Map syncedObjectTable,
            boolean bProjectionManuallyAdded ) throws MatrixException {
	    
		String sRightExpressionId = runMQLCommand(ctx,
		"print bus $1 select $2 dump;",
		gbTNRId,
		"relationship[Left Expression].from.id");

		if (sRightExpressionId.isEmpty()) {
			throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_COMMAND));
		}

		String sExpressionId = runMQLCommand(ctx,
		"print bus $1 select $2 dump;",
		sRightExpressionId,
		"relationship[Right Expression].id");

		// With no "Right Expression" relationship there is nothing to project, and this is not an
		// error.
		if (sExpressionId.length() < 1) {
			return;
		}

		// sModifiedDate is the expression's own modified date and sProjectionDate the projection
		// relationship's. An empty sProjectionDate means no projection exists yet.
		String sRelInfo = runMQLCommand (ctx,
		"print bus $1 select $2 $3 dump $4;",
		sRightExpressionId,
		"modified",
		"relationship[VPLM Projection].modified",
		"%");
		IConfigOperations oConfig;

		if (sRelInfo.isEmpty()) {
			throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_COMMAND));
		}

		StringTokenizer st = new StringTokenizer(sRelInfo, "%");
		String sModifiedDate = st.nextToken();
		String sProjectionDate = "";
		if (st.hasMoreElements()) {
			sProjectionDate = st.nextToken();
		}
		if (sProjectionDate.isEmpty()) {
			Hashtable ht = new Hashtable();
			// A new effectivity is created with an empty PLM_ExternalID.
			ht.put("PLM_ExternalID", "");
			String sINRERExpr = createStringEffExpression(ctx, session, gbTNRId, loadedObjectTable);

			if (sINRERExpr.isEmpty()) {
			throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.InvalidInclusionRule", null));
			}

			Map varMap = createExpressionContextMapping(ctx, session, environment, loadedObjectTable, true);

			oConfig = null;
			try {
			oConfig = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
			} catch (Exception ex) {
				throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
			}
		
			if (oConfig == null) {
				throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
			}
		
			PLMxCfgEffectivityEntity oEffectivity = oConfig.createEffectivity(session, vplmProj, vplmRef, environment, ht, varMap, sINRERExpr);
		
			if (oEffectivity == null) {
				throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorUsr.IncorrectInclusionRule", null));
			}
		
			// Both tables key the new effectivity by the expression id, not by gbTNRId.
			MatrixUtil.processSyncHashMapEntry(loadedObjectTable, sRightExpressionId, new VPLMIntegSyncHashMapEntry("VPLM Projection", oEffectivity.getEntity(), false));
			MatrixUtil.processSyncHashMapEntry(syncedObjectTable, sRightExpressionId, new VPLMIntegSyncHashMapEntry("VPLM Projection", oEffectivity.getEntity(), false));
			fillSynchReport(ctx, loadedObjectTable, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityCreated", (String)vplmProj.getAttributes().get("PLM_ExternalID"));
			
			Integer incRuleCount = (Integer)loadedObjectTable.get("_incRuleSize");
			incRuleCount = (incRuleCount != null) ? incRuleCount + 1 : 1;
			loadedObjectTable.put("_incRuleSize", incRuleCount);
			
		}
		else{

        Date modifiedDate = null;
        Date projectionDate = null;
        SimpleDateFormat sdf =DateFormatUtil.initDateFormat(ctx);
        try {
            modifiedDate = sdf.parse(sModifiedDate);
            projectionDate = sdf.parse(sProjectionDate);
        } catch (Exception ex) {
        	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_DATE_ERROR));
        }
        //Date de l'expression > date struct => mis a jour de l'eff
        //Date de l'expression < date struct => on ne fait rien
        if (bProjectionManuallyAdded || modifiedDate.after(projectionDate)) {
        	oConfig = null;
            try {
                oConfig = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
            } catch (Exception ex) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
            }
            
            if (oConfig == null) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
            }

            // Only the first related id is used.
            String sVPLMProjectionId = VPLMxIntegrationUtilities.getRelatedBusIds(ctx, sRightExpressionId, "VPLM Projection", "from", null).get(0);

            // the connection id follows the last comma
            String sPLMConnectionID = sVPLMProjectionId.substring(sVPLMProjectionId.lastIndexOf(',') + 1);
            
            PLMxConnectionEntity connLoaded = VPMUtil.loadVPLMConnection(ctx, session, sPLMConnectionID);
            
            if (connLoaded == null) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
            }

            String sINRERExpr = createStringEffExpression(ctx, session, gbTNRId, loadedObjectTable);
            if (sINRERExpr.isEmpty()) {
                throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.InvalidInclusionRule", null));
            }
            
            Map varMap = createExpressionContextMapping(ctx, session, environment, loadedObjectTable, true);

            // The update wraps the loaded connection in a fresh effectivity entity and passes an
            // empty attribute table.
            PLMxCfgEffectivityEntity oEffectivity = oConfig.updateEffectivity(session,
                new PLMxCfgEffectivityEntity(connLoaded),
                vplmProj,
                environment,
                new Hashtable(),
                varMap,
                sINRERExpr);
            
            if (oEffectivity == null) {
                throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorUsr.IncorrectInclusionRule", null));            
            }
        
            BusinessObject boExpression = new BusinessObject(sRightExpressionId);        
            boExpression.open(ctx);            
            // The old projection relationship is removed only after the update returned an
            // effectivity. A failed update leaves it in place.
            VPLMxIntegrationUtilities.removeRelationship (ctx, "VPLM Projection",  boExpression,sPLMConnectionID);
            
            MatrixUtil.processSyncHashMapEntry(loadedObjectTable, sRightExpressionId, new VPLMIntegSyncHashMapEntry("VPLM Projection", oEffectivity.getEntity(), false));

            MatrixUtil.processSyncHashMapEntry(syncedObjectTable, sRightExpressionId, new VPLMIntegSyncHashMapEntry("VPLM Projection", oEffectivity.getEntity(), false));
            fillSynchReport(ctx, loadedObjectTable, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityUpdated", (String)vplmProj.getAttributes().get("PLM_ExternalID"));

			Integer incRuleCount = (Integer)loadedObjectTable.get("_incRuleSize");
			incRuleCount = (incRuleCount != null) ? incRuleCount + 1 : 1;
			loadedObjectTable.put("_incRuleSize", incRuleCount);

        }
		}
    }

	/**
	 * Deletes every projected instance under the reference that is not VPLM-controlled and no
	 * longer has a "VPLM Projection" connection pointing to it. It returns true if at least one
	 * was deleted.
	 */
	public static boolean checkForRemovedGBOMs(Context ctx, 
			PLMCoreModelerSession session,
			PLMxReferenceEntity refEntity,
			Map loadedObjectTable) throws MatrixException 
	{
	        boolean bObjectWasDeleted = false;

	        PLMxRefInstanceEntity removedPart = null;
	        
	        String sCurrentReferenceId = VPMUtil.getM1IDfromReference(ctx, refEntity);
	        
			//Get selectables for VPM_PHYSICALID or NATIVEID (PID)
			if(VPLMIntegrationEnvVariable.isNativePIDLIDActivate())
				VPLMIntegTraceUtil.trace(ctx, "INFO: NATIVE_PID_LID activated, using selectables!");
			
	        String sVPLMInstancesInfo = runMQLCommand(ctx,
	                "expand bus $1 terse from rel $2 select rel id $3 $4 dump $5 recordsep $6;",
	                sCurrentReferenceId,
	                IRPCNaming.REL_PLMINSTANCE,
	                (VPLMIntegrationEnvVariable.isNativePIDLIDActivate()?"physicalid":"attribute[VPLMsys/PHYSICALID]"),
	                 
	                "attribute[" + IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED + "]",
	                "|",
	                "$");
	        
	        StringTokenizer st = new StringTokenizer(sVPLMInstancesInfo, "$");
	        while (st.hasMoreTokens()) {
	            String[] sObjInfo = st.nextToken().split("\\|");
	            
	            // Each record must have exactly seven "|" fields. The last three are the selected
	            // relationship id, physical id and controlled flag, in select order.
	            if(sObjInfo.length!=7)
	            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_COMMAND));

	            // Instances flagged TRUE, in any case, are skipped.
	            String controlledFlag = sObjInfo[sObjInfo.length - 1];
	            if(controlledFlag!=null) 
	            	if (!controlledFlag.equalsIgnoreCase("TRUE")) {
		                //check if the connection still exists
		                String sVPLMProjectionId = runMQLCommand(ctx,
		                    "query connection type $1 where $2 select $3 $4 $5 dump $6;",
		                    "VPLM Projection",
		                    "torel.id==" + sObjInfo[4], 
		                    "id",
		                    "from.id",
		                    "from.type",
		                    "|");
		                
		                // An empty query result means the projection connection is gone, so the
		                // instance and then its effectivity are deleted.
		                if (sVPLMProjectionId.length() < 1) {
		                    bObjectWasDeleted = true;
		                    removedPart = VPMUtil.loadVPLMInstance(ctx, session, sObjInfo[4], sObjInfo[5]);
		                    
		                    if (removedPart == null) {
		        				throw new MatrixException(getErrorMessage(ctx, NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
		                    }

		    				Hashtable ht = new Hashtable();
		    				
		    				PLMxIntegUtilityModeler modeler = null;
		    				try {
		    					modeler = (PLMxIntegUtilityModeler)(Object)session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		    				} catch(Exception ex) {
		    					throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));

		    				}

		    				if (modeler == null) {
		    					throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
		    				}

		    				// The deletion is done through the integration modeler with an empty
		    				// option table.
		    				modeler.delete(ctx, removedPart, ht);
		                    fillSynchReport(
		                    		ctx, 
		                    		loadedObjectTable, 
		                    		"emxVPLMSynchroCfgStringResource",
		                    		"emxVPLMSynchro.Success.VPLMInstDelete", 
		                            (String)removedPart.getAttributes().get("PLM_ExternalID"));
		                    

		        			PLMxCfgEffectivityEntity oEffectivity = null;
		        			IConfigOperations lModeler = null;
		        	        try {
		        	        	lModeler = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		        	        } catch (Exception ex) {
		        	        	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
		        	        }

		        			if (lModeler == null) {
		        				throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
		        			}
		                    try {
		                    	oEffectivity = ((IConfigLoadingServices)lModeler).retrieveEffectivityFromInstance(removedPart.getPLMIdentifier());
		                    } catch (Exception ex) {
		                        throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.SynchEffectivityFailed", null));
		                    }

		                    // An instance without an effectivity is still deleted and reported,
		                    // but "_incRuleSize" is not bumped.
		                    if (oEffectivity != null) {
		                    	lModeler.deleteEffectivity(session, oEffectivity, removedPart);
		                    	fillSynchReport(ctx, loadedObjectTable, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityDeleted", (String)removedPart.getAttributes().get("PLM_ExternalID"));
		                        Integer incRuleCount = (Integer)loadedObjectTable.get("_incRuleSize");
		                        incRuleCount = (incRuleCount != null) ? incRuleCount + 1 : 1;
		                        loadedObjectTable.put("_incRuleSize", incRuleCount);
		                    }
		                }
	            	}
	        }

	        return bObjectWasDeleted;
	    }

	private static void getPublishedRootProductIDsFromFeatureList(	Context ctx, 
																	String sFunctionalObjectId, 
																	List<String> publishedRootProductIDs) throws MatrixException 
	{

        String sResult = runMQLCommand (ctx,
                "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;",
                sFunctionalObjectId,
                "Feature List To",
                "%",
                "&&");
        
        //replace "%&&" in "&&"
        sResult = sResult.replaceAll("%&&", "&&");
        
        // Each feature list record is followed. Unlike checkFeatureListPublishStatus, all records
        // are visited, not just the first.
        StringTokenizer st = new StringTokenizer(sResult, "&&");
        while (st.hasMoreElements()) {
            String sFLRelId = st.nextToken();
            getPublishedRootProductIDsFromFeature(ctx, sFLRelId.substring(sFLRelId.lastIndexOf('%') + 1), publishedRootProductIDs);
        }
    
    }
	
	/**
	 * Returns true when the first feature list relationship's feature is reported published by
	 * checkFeaturePublishStatus.
	 */
	private static boolean checkFeatureListPublishStatus(	Context ctx, 
															String sFunctionalObjectId, 
															List<String> rootProductIDs, 
															List<String> publishedRootProductIDs) throws MatrixException 
	{

    boolean bFLPublished = false;
    
        String sResult = runMQLCommand (ctx,
                "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;",
                sFunctionalObjectId,
                "Feature List To",
                "%",
                "&&");
        
        //replace "%&&" in "&&"
        sResult = sResult.replaceAll("%&&", "&&");
        
        StringTokenizer st = new StringTokenizer(sResult, "&&");
        // Only the first feature list record decides the result. No record at all gives false.
        if (st.hasMoreElements()) {
            String sFLRelId = st.nextToken();
            if (checkFeaturePublishStatus(ctx, sFLRelId.substring(sFLRelId.lastIndexOf('%') + 1), rootProductIDs, publishedRootProductIDs)) {
                bFLPublished = true;
            }
        }
        
        return bFLPublished;
    
    }



	/**
	 * Returns false at once for an empty direction and true if the object itself is published.
	 * Otherwise it walks the related objects and stops at the first one reported as published.
	 */
	private static boolean checkFeaturePublishStatus(Context context, String busId, String checkCompletDirection, List<String> booList) throws MatrixException {
		boolean localIsPublished = false;

		if (checkCompletDirection.isEmpty()) {
			return localIsPublished;
		}
		if (isBOPublished(context, busId, null, booList, null)) {
			localIsPublished = true;
			return localIsPublished;
		}

		//Check upward from the reference 
		String featureRel = "";
		String busType = runMQLCommand(context, "print bus $1 select $2 dump;", busId, "type");
		// Matches by substring, so any type whose name contains "Feature" walks Feature List To or
		// From. A type matching neither branch leaves featureRel empty.
		if (busType.indexOf("Feature") >= 0) { // Feature List relationship exist only
			// between features
			featureRel = "Feature List wayUpDown";
			if ("UpToRoot".equals(checkCompletDirection)) {
				featureRel = featureRel.replaceAll("wayUpDown", "To");
			}
			if ("DownToLeaf".equals(checkCompletDirection)) {
				featureRel = featureRel.replaceAll("wayUpDown", "From");
			}
		}
		// Checked after the Feature case, so a type name containing both words uses "Products".
		// The product is published if its product line or that line's model is.
		if (busType.indexOf("Hardware Product") >= 0) {
			featureRel = "Products";
			// first of all, get the product line
			String PLBusId = runMQLCommand(context, "print bus $1 select $2 dump $3;", busId, "relationship[Products].from.id", "%");

			// If there's a Product Line
			if (!PLBusId.isEmpty()) {
				if (isBOPublished(context, PLBusId, null, booList, null)) {
					localIsPublished = true;
					return localIsPublished;
				}

				// Get the model of the product line
				String productLine = runMQLCommand(context, "print bus $1 select $2 dump $3;", PLBusId, "relationship[Product Line Models].from.id", "%");
				if (!productLine.isEmpty()) {
					if (isBOPublished(context, productLine, null, booList, null)) {
						localIsPublished = true;
						return localIsPublished;
					}
				}
			}
		}
		localIsPublished = false;
		// Get the connected feature
		String nextAsmId = runMQLCommand(context, "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;", busId, featureRel, "%", "&&").replaceAll("%&&", "&&");

		if ((nextAsmId.length() > 0)) {
			StringTokenizer listChildAsmID = new StringTokenizer(nextAsmId, "&&");
			while (listChildAsmID.hasMoreElements()) {
				String childAsmID = listChildAsmID.nextToken();

				// The related object's id is the text after the last '%', which is the last dumped
				// field. A record with no '%' is kept whole, because lastIndexOf returns -1 and
				// the substring starts at 0.
				String childAsmPath = childAsmID.substring(childAsmID.lastIndexOf('%') + 1);
				if (checkFeatureListPublishStatus(context, childAsmPath, checkCompletDirection, booList)) {
					localIsPublished = true;
					break;
				}
			}
		}
		return localIsPublished;
	}

	/**
	 * Only mappings whose target type is among the target object's base types are applied. Only
	 * values that differ from the current attribute value are added to attribsToModify.
	 */
	private static void checkAttributesToModify(Context ctx, VPLMIntegParamObject theParams, BusinessObject theSource, BusinessObject theTarget, Map attribsToModify) throws MatrixException {
		List<VPLMIntegAttributeMapInfo> mappingInfo = (List<VPLMIntegAttributeMapInfo>) (List) theParams.getTypeAttributeMapping(ctx, theSource.getTypeName(), true);

		for (VPLMIntegAttributeMapInfo mapInfo : mappingInfo) {

			// check if target is a derived of the source mapped type
			List<String> targetBases = VPLMxIntegDictionaryUtilities.getBaseTypesList(ctx, theTarget.getTypeName());

			// Check if the current mapping targets the object type
			if (targetBases.contains(mapInfo.getToTypeName())) {

				String mapToAttribName = mapInfo.getToAttributeName();
				String calculatedMappingValue = mapInfo.getMappedValue(ctx, theSource);

				// compare old and new value
				String previousValue = theTarget.getAttributeValues(ctx, mapToAttribName, true).getValue();

				if (!calculatedMappingValue.equals(previousValue)) {
					if (!IRPCNaming.isNameMappingActive()) { // Using external names
						// Keys are short names. Example: "A/B" gives "B" here, "A.B" gives "B" in
						// the other branch, and a name without the separator is kept whole.
						attribsToModify.put(mapToAttribName.substring(mapToAttribName.lastIndexOf('/') + 1), calculatedMappingValue);
					} else { // Using internal names
						attribsToModify.put(mapToAttribName.substring(mapToAttribName.lastIndexOf('.') + 1), calculatedMappingValue);
					}
				}
			}

		}
	}

	private static void checkAttributesToModifyForVSContent(Context ctx, BusinessObject mainBO, BusinessObject theTarget, Map attribsToModify) throws MatrixException {
		Map map = null;
		// Get the attribute values of the main BO for the target type
		if (theTarget.getTypeName().indexOf("Serial") <= 0) {
			map = getAttributeValueMapForVSContent(ctx, mainBO, theTarget.getTypeName());
		} else {
			map = getAttributeValueSerialMapForVSContent(ctx, mainBO, theTarget.getTypeName());
		}
		map = expandSystemAttributes(map, true);

		// Add the List of attributes names to be updated in the main BO
		StringList attributesNamesList = new StringList();
		attributesNamesList.addAll(map.keySet());

		java.util.Iterator mainObjIte = theTarget.getAttributes(ctx, attributesNamesList, true).iterator();
		while (mainObjIte.hasNext()) {
			Attribute mainObjAttr = (Attribute) mainObjIte.next();
			String mainObjectAttribName = (String) map.get(mainObjAttr.getName());
			String name = mainObjAttr.getName();
			if (IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID.equals(name)) {
				if (theTarget.getTypeName().indexOf("Serial") <= 0) {
					// The external ID sent for a non-serial target is the value plus " - " plus
					// the main object's revision, e.g. "Opt1 - A". A serial target whose name
					// contains "_Build" after its first character gets "_Build" appended.
					mainObjectAttribName = mainObjectAttribName + " - " + mainBO.getRevision();
				}
				else if(theTarget.getName().indexOf("_Build") > 0) {
					mainObjectAttribName = mainObjectAttribName + "_Build";
				}
			}

			// Only changed values are queued. Unchanged attributes are removed from the fetched
			// list.
			if (!mainObjAttr.getValue().equals(mainObjectAttribName)) {
				// Set the new value if changed
				mainObjAttr.setValue(mainObjectAttribName);

				if (!IRPCNaming.isNameMappingActive()) { // Using external names
					attribsToModify.put(name.substring(name.lastIndexOf('/') + 1),
							mainObjectAttribName);
				} else { // Using internal names
					attribsToModify.put(name.substring(name.lastIndexOf('.') + 1),
							mainObjectAttribName);
				}
			} else {
				mainObjIte.remove();
			}

		}
	}

	/**
	 * The map must contain a "System Attributes" entry that is itself a Map, otherwise keySet
	 * fails on null. The given map is changed in place and also returned.
	 */
	private static Map expandSystemAttributes(Map attributesMap, boolean isInternalNameRequested) {
		Map systemAttrValue = (Map) attributesMap.get("System Attributes");
		attributesMap.remove("System Attributes");

		Set<String> keys = systemAttrValue.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();

			String oldkey = key;
			if (key.compareTo("$$Name$$") == 0) {
				if (isInternalNameRequested) { // Internal names
					key = "$$" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "$$";
				} else { // External names
					key = "$$PLM_ExternalID$$";
				}
			} else if (key.compareTo("$$Description$$") == 0) {
				if (isInternalNameRequested) { // Internal names
					key = "$$" + IRPCNaming.ATTRIB_V_DESCRIPTION + "$$";
				} else { // External names
					key = "$$V_description$$";
				}
			} else if (key.compareTo("$$Organization$$") == 0 || key.compareTo("$$Project$$") == 0) {
				key = null;
			}

			if (key != null) {
				// Every '$' becomes a space and the result is trimmed, so "$$CriterionStatus$$"
				// becomes "CriterionStatus". Organization and Project keys were set to null above
				// and are dropped.
				attributesMap.put(key.replace('$', ' ').trim(), systemAttrValue.get(oldkey));
			}
		}

		return attributesMap;
	}

	/**
	 * Returns internal attribute name to value. Names starting with "$$" are grouped under "System
	 * Attributes". The marketing-name flag selects which system value feeds the external ID.
	 * Criterion status is added only for specification value and option types, matched
	 * case-insensitively.
	 */
	private static Map getAttributeValueMapForVSContent(Context ctx, BusinessObject bo, String boTypeName) throws MatrixException {
		Map attribService = new Hashtable();
		Map attributeValue = new Hashtable();

		// create a map for the name/internal Name
		Map internalNameMap = new Hashtable();

		// check if activation flag for marketing name is positioned to active
		if (VPLMIntegrationEnvVariable.isMarketingNamePubActivate()) {
			internalNameMap.put("$$MarketingName$$", IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID);
		} else {
			internalNameMap.put("$$Name$$", IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID);
		}

		internalNameMap.put("$$Description$$", IRPCNaming.ATTRIB_V_DESCRIPTION);

		// criterion status for Specification Value and Option
		if (boTypeName.equalsIgnoreCase(IRPCNaming.TYPE_PLMCFG_SECIFICATION_VALUE)) {
			internalNameMap.put("$$CriterionStatus$$", IRPCNaming.ATTRIB_V_CRITERION_STATUS);
		}

		if (boTypeName.equalsIgnoreCase(IRPCNaming.TYPE_PLMCFG_OPTION)) {
			internalNameMap.put("$$CriterionStatus$$", IRPCNaming.ATTRIB_PLMCFG_OPTION_V_CRITERION_STATUS);
		}

		for (Iterator<Map.Entry<String, String>> it = internalNameMap.entrySet().iterator(); it.hasNext();) {

			Map.Entry<String, String> entry = it.next();
			String externalName = entry.getKey();
			String internalName = entry.getValue();
			String sCmdResult = "";
			try {
				// check if the name starts with the system attribute mark : $$
				if (externalName.startsWith("$$")) {
					// Retrieve the value of the system attributes among the sys version
					// of the Name, description
					sCmdResult = VPLMIntegAttributeMapInfo.getSystemAttributeValue(ctx, bo, externalName);
				} else {// Get the regular value
					sCmdResult = bo.getAttributeValues(ctx, externalName, true).getValue();
				}
			}

			catch (MatrixException e) {
				// Any read failure is replaced by one localized GetAttributeFailed message.
				throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.GetAttributeFailed", null));
			}

			if (internalName.startsWith("$$")) {// contain internal system attribute
				attribService.put(internalName, sCmdResult);
			} else {// attribute names
				attributeValue.put(internalName, sCmdResult);
			}
		}
		// This entry is added even when empty, which expandSystemAttributes requires.
		attributeValue.put("System Attributes", attribService);

		return attributeValue;
	}

	/**
	 * Same as the non-serial map, except the external ID always comes from $$Name$$ whatever the
	 * marketing-name flag says.
	 */
	private static Map getAttributeValueSerialMapForVSContent(Context ctx, BusinessObject bo, String boTypeName) throws MatrixException {
		Map attribService = new Hashtable();
		Map attributeValue = new Hashtable();

		// create a map for the name/internal Name
		Hashtable internalNameMap = new Hashtable();

		internalNameMap.put("$$Name$$", IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID);

		internalNameMap.put("$$Description$$", IRPCNaming.ATTRIB_V_DESCRIPTION);

		// criterion status for Specification Value and Option
		if (boTypeName.equalsIgnoreCase(IRPCNaming.TYPE_PLMCFG_SECIFICATION_VALUE)) {
			internalNameMap.put("$$CriterionStatus$$", IRPCNaming.ATTRIB_V_CRITERION_STATUS);
		}

		if (boTypeName.equalsIgnoreCase(IRPCNaming.TYPE_PLMCFG_OPTION)) {
			internalNameMap.put("$$CriterionStatus$$", IRPCNaming.ATTRIB_PLMCFG_OPTION_V_CRITERION_STATUS);
		}

		for (Enumeration<String> enumer = internalNameMap.keys(); enumer.hasMoreElements();) {

			String externalName = enumer.nextElement();
			String internalName = (String) internalNameMap.get(externalName);
			String sCmdResult = "";
			try {
				// check if the name starts with the system attribute mark : $$
				if (externalName.startsWith("$$")) {
					// Retrieve the value of the system attributes among the sys version
					// of the Name, description
					sCmdResult = VPLMIntegAttributeMapInfo.getSystemAttributeValue(ctx, bo, externalName);
				} else {// Get the regular value
					sCmdResult = bo.getAttributeValues(ctx, externalName, true).getValue();
				}
			}

			catch (MatrixException e) {
				throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.GetAttributeFailed", null));
			}

			if (internalName.startsWith("$$")) {// contain internal system attribute
				attribService.put(internalName, sCmdResult);
			} else {// attribute names
				attributeValue.put(internalName, sCmdResult);
			}
		}
		attributeValue.put("System Attributes", attribService);

		return attributeValue;
	}

	/**
	 * Builds one quoted operand of a rule expression. The source is chosen in this order: a port
	 * pending in publishedEntities, then an already projected port, then the pending or projected
	 * reference of the parent Master Feature. Otherwise it throws NonPublishedContent.
	 */
	private static String createStringOperand(Context context, PLMCoreModelerSession session, String refBOId, Map publishedEntities) throws MatrixException {
		String stringOperand = "";
		PLMxPortEntity loadPort = null;
		PLMxReferenceEntity loadPart = null;
		boolean isPort = false;

		VPLMIntegSyncHashMapEntry vHMEntry = MatrixUtil.getSyncHashMapEntryObjectFromTable(publishedEntities, refBOId);

		// Check first if the reference is part of the ones that are published at the
		// same time
		if (vHMEntry != null) {
			Object loadedObj;
			try {
				loadedObj = vHMEntry.getEntity();
				// A pending entity that is not a port fails this cast, and the failure is rethrown
				// as a reference load error.
				loadPort = (PLMxPortEntity) loadedObj;
				isPort = true;
			} catch (Exception e) {
				throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
			}

		} // The reference can already be published
		else {
			// Expand it against a VPMRef
			List<String> refPublished = VPLMxIntegrationUtilities.getRelatedBusIds(context, refBOId, "VPLM Projection", "from", null);

			// If reference is already published
			if (!refPublished.isEmpty()) {

				// Only the first projected object is used when several are returned.
				String refId = refPublished.get(0);
				// Load the existing VPMRef
				try {
					loadPort = VPMUtil.loadVPLMPort(context, session, new BusinessObject(refId));
					isPort = true;
				} catch (Exception e) {
					throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
				}
			} // The reference is not yet published, might be also true for master feature
			else {
				// Check if the BO is part of the master features list to be published.
				String featureRelName = "Feature List To";
				// The parent list is reached through the Feature List To relationship's from side,
				// then its Feature List From relationship. Only a Master Feature parent lets an
				// unpublished reference continue.
				String parentListId = runMQLCommand(context, "print bus $1 select $2 dump;", refBOId, "relationship[" + featureRelName + "].from.relationship[" + "Feature List From" + "].from.id");
				String typeName = runMQLCommand(context, "print bus $1 select $2 dump", parentListId, "type");
				if (typeName.indexOf("Master Feature") < 0) {
					String refBOName = getBOName(context, refBOId);
					String[] args = { "Inclusion Rule on " + refBOName };
					throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.NonPublishedContent", args));
				}

				// Check if the master feature is pending to be published
				vHMEntry = MatrixUtil.getSyncHashMapEntryObjectFromTable(publishedEntities, parentListId);

				if (vHMEntry != null) {
					Object loadedObj;
					try {
						loadedObj = vHMEntry.getEntity();
						loadPart = (PLMxReferenceEntity) loadedObj;
					} catch (Exception e) {
						throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
					}

				} // The master feature can already be published
				else {
					// Expand it against a VPMRef
					List<String> refPublished1 = VPLMxIntegrationUtilities.getRelatedBusIds(context, parentListId, "VPLM Projection", "from", null);

					// If reference is already published
					if (!refPublished1.isEmpty()) {
						String refId = refPublished1.get(0);
						// Load the existing VPMRef
						try {
							loadPart = VPMUtil.loadVPLMReference(context, session, new BusinessObject(refId));
						} catch (Exception e) {
							throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
						}
					} else {
						// reference not yet published
						String refBOName = getBOName(context, refBOId);
						String[] args = { "Inclusion Rule on " + refBOName };
						throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.NonPublishedContent", args));
					}
				}
			}
		}

		if (isPort) {
			if (loadPort == null) {
				throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_PORT));

			} else {
				String strVPMRef_externalID = "";

				java.util.Map attributes = loadPort.getAttributes();
				String portName = (String) attributes.get("PLM_ExternalID");
				// Get the owner and check if it's part of the pending objects to be published.
				// Or query it from the spec or category

				// Look for the owner plmid in publishedEntities
				boolean found = false;
				String ownerPLMID = loadPort.getOwner();
				String ownerUUID = VPMUtil.getUIDfromPLMID(ownerPLMID);			
				String typeName = VPMUtil.getTypefromPLMID(ownerPLMID);
				// publishedEntities must hold, under "StringHashMapKey", a Map whose values are
				// entries or lists of entries. The owner is found by a linear scan on the PLM
				// identifier.
				Map eHM = (Map) publishedEntities.get("StringHashMapKey");

				for (VPLMIntegSyncHashMapEntry element : getSyncEntries(eHM)) {
					PLMxEntityDef pLMEntity = element.getEntity();

					if (pLMEntity != null && pLMEntity.getPLMIdentifier().equals(ownerPLMID)) {
						attributes = pLMEntity.getAttributes();
						strVPMRef_externalID = (String) attributes.get("PLM_ExternalID");
						found = true;
						break;
					}
				}
				if (!found) {
					if ("PLMConfigOption/PLMCfgCategory".equals(typeName)) {
						typeName = IRPCNaming.TYPE_PLMCFG_CATEGORY;
					} else if ("PLMConfigSpecification/PLMCfgSpecification".equals(typeName)) {
						typeName = IRPCNaming.TYPE_PLMCFG_SPECIFICATION;
					}
					String strcondition = "attribute[VPLMsys/PHYSICALID]==" + ownerUUID;
					// By default the owner is matched on the PHYSICALID attribute. With native
					// PID/LID active, the physicalid selectable is used instead.
					if (VPLMIntegrationEnvVariable.isNativePIDLIDActivate()) {
						VPLMIntegTraceUtil.trace(context, "INFO: NATIVE_PID_LID activated, using selectables!");
						strcondition = "physicalid==" + ownerUUID;
					}
					String cmdResult = runMQLCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6;", typeName, "*", "*", strcondition, "attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "]", "%");

					if (cmdResult.isEmpty()) {
						throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
					} else {
						String[] tokens = cmdResult.split("%");
						// A dump with '%' prints type, name and revision before the selected
						// value, so tokens[3] is the PLM_ExternalID attribute. Example: "T%N%R%X"
						// gives "X". With several matches, this is the value from the first
						// record.
						strVPMRef_externalID = tokens[3];
					}
				}

				// typeName is either the PLMID type or the IRPCNaming constant set above, and it
				// is matched by substring. A category gives 'owner'.'port' and a specification
				// gives 'owner'{'port'}. Example: owner "Color" and port "Red" give 'Color'.'Red'.
				// Any other type leaves the operand empty.
				if (typeName.indexOf("PLMCfgCategory") >= 0) {
					stringOperand = "'" + strVPMRef_externalID + "'" + "." + "'" + portName + "'";
				}
				if (typeName.indexOf("PLMCfgSpecification") >= 0) {
					stringOperand = "'" + strVPMRef_externalID + "'" + "{" + "'" + portName + "'" + "}";
				}
			}
		} else {
			if (loadPart == null) {
				throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));

			} else {
				java.util.Map attributes = loadPart.getAttributes();
				String strVPMRef_externalID = (String) attributes.get("PLM_ExternalID");
				BusinessObject refVPMRelBO = new BusinessObject(refBOId);
				refVPMRelBO.open(context);
				// The revision is read from the configuration object refBOId, not from the loaded
				// VPLM reference. Example output: 'MF1'['A'].
				String revValue = VPLMxIntegrationUtilities.getRevisionNumber(context, refVPMRelBO);
				stringOperand = "'" + strVPMRef_externalID + "'" + "[" + "'" + revValue + "'" + "]";
			}
		}
		return stringOperand;
	}

	/**
	 * Maps AND to &, OR to | and NOT to !, and passes parentheses through. A missing or unknown
	 * token yields "".
	 */
	private static String createStringOperator(java.util.Map<String, String> refToken) {
		String stringOperator = "";
		String token = refToken.get("token");
		if ("AND".equals(token)) {
			stringOperator = "&";
		}
		if ("OR".equals(token)) {
			stringOperator = "|";
		}
		if ("NOT".equals(token)) {
			stringOperator = "!";
		}
		if ("(".equals(token)) {
			stringOperator = "(";
		}
		if (")".equals(token)) {
			stringOperator = ")";
		}
		return stringOperator;
	}

	/**
	 * Returns the attributes of the relationship reached through VPLM Projection torel, keyed by
	 * short name. System-managed names and empty values are left out. If the MQL command fails or
	 * finds no relationship, the map is empty.
	 */
	public static Map<String, String> getAttributesOnPublishedInstance(Context context, String aBusId) throws MatrixException {

		Map<String, String> mapInstanceAttributes = new Hashtable<>();
		MQLCommand mqlCmd = new MQLCommand();
		boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump $3;", new String[] { aBusId, "relationship[VPLM Projection].torel.id", "|" });

		if (ok) {
			// The trailing newline of the MQL output is removed before the id is tested for
			// emptiness.
			String relId = mqlCmd.getResult().replaceAll("\n", "");
			if (!relId.isEmpty()) {
				Relationship aRel = new Relationship(relId);
				aRel.open(context);

				for (Iterator ai = aRel.getAttributeValues(context, true).iterator(); ai.hasNext();) {
					Attribute anAtt = (Attribute) ai.next();
					String name = "";
					// Extract external name
					if (IRPCNaming.isNameMappingActive() && anAtt.getName().indexOf("/") <= -1) { // Using internal names
						// corresponding to objects
						name = anAtt.getName().contains(".") ? anAtt.getName().substring(anAtt.getName().lastIndexOf('.') + 1) : anAtt.getName();
					} else { // Using external names or internal names containing '/'
						name = anAtt.getName().substring(anAtt.getName().lastIndexOf('/') + 1);

					}

					if ("RepoPrivilege".equals(name) || "C_modified".equals(name) || "PHYSICALID".equals(name) || "LOGICALID".equals(name) || "V_EffectivityCompiledForm".equals(name) || "V_hasConfigEffectivity".equals(name) || "V_hasConfigStaticMapping".equals(name)
							|| "C_created".equals(name) || "V_hasPGPRep".equals(name) || "V_hasInstanciationValue".equals(name) || "V_usage".equals(name) || "V_discipline".equals(name) || "V_isUptodate".equals(name) || "C_updatestamp".equals(name) || "CESTAMP".equals(name)
							|| "V_nature".equals(name) || "StreamDescriptors".equals(name) || "V_Owner".equals(name) || "V_InstanceOf".equals(name)) {
						// these value managed internally by VPLM
						continue;
					}

					if (!anAtt.getValue().isEmpty()) {
						mapInstanceAttributes.put(name, anAtt.getValue());
					}
				}
				aRel.close(context);
			}
		}
		return mapInstanceAttributes;
	}

	/**
	 * For PreciseBOM, an existing VPLM Projection to a variability space is rejected. For any
	 * other level, including null, an existing Product Specification to a variability space is
	 * rejected. A failed MQL command skips the check.
	 */
	public static void checkProductPublicationCoherency(Context context, String aBusId, String aLevel) throws MatrixException {

		// Check if the product has former PLMConfigVariabilitySpace related
		// publication

		if ("PreciseBOM".equals(aLevel)) {

			// Look for a VPLM Projection related PLMConfigVariabilitySpace
			MQLCommand mqlCmd = new MQLCommand();
			boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump;", new String[] { aBusId, "relationship[VPLM Projection].to[" + IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE + "].id" });

			if (ok) {
				String vsId = mqlCmd.getResult().replaceAll("\n", "");
				if (!vsId.isEmpty()) {
					// Raise an exception: the product was already published in another mode
					String msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.ErrorUsr.PreviousProductDiversityPublication", new String[] {});

					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, msg, (BusinessObject) null));
				}
			}
		} else {

			// Look for a Product Specification related PLMConfigVariabilitySpace
			MQLCommand mqlCmd = new MQLCommand();
			boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump;", new String[] { aBusId, "relationship[Product Specification].to[" + IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE + "].id" });

			if (ok) {
				String vsId = mqlCmd.getResult().replaceAll("\n", "");
				if (!vsId.isEmpty()) {
					// Raise an exception: the product was already published in another mode
					String msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.ErrorUsr.PreviousProductPreciseBOMPublication", new String[] {});

					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, msg, (BusinessObject) null));
				}
			}
		}
	}

	/**
	 * LIN rejects a feature already linked by GBOM to VPLM, and PreciseBOM rejects one already
	 * linked by VPLM Projection. Other levels are not checked.
	 */
	public static void checkGBOMPublicationCoherency(Context context, String aBusId, String aLevel) throws MatrixException {
		// STEP 1 - Check if the feature is already published as GBOM and the publication mode is LIN
		if ("LIN".equals(aLevel)) {
			// Look for a GBOM to VPLM relationship 
			MQLCommand mqlCmd = new MQLCommand();
			boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump;", new String[] { aBusId, "relationship[GBOM to VPLM].id" });

			if (ok) {
				String aRelId = mqlCmd.getResult().replaceAll("\n", "");
				if (!aRelId.isEmpty()) {
					// Raise an exception: GBOM was already published
					String msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.ErrorUsr.PreviousGBOMPreciseBOMPublication", new String[] {});

					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, msg, (BusinessObject) null));
				}
			}
		}

		// STEP 2 - Check if the feature is already published as LIN and the publication
		// mode is PreciseBOM
		if ("PreciseBOM".equals(aLevel)) {
			// Look for a VPLM Projection relationship
			MQLCommand mqlCmd = new MQLCommand();
			boolean ok = mqlCmd.executeCommand(context, "print bus $1 select $2 dump", new String[] { aBusId, "relationship[VPLM Projection].id" });

			if (ok) {
				String aRelId = mqlCmd.getResult().replaceAll("\n", "");
				if (!aRelId.isEmpty()) {
					// Raise an exception : LIN was already published
					String msg = SyncReporter.getMessage(context, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.ErrorUsr.PreviousGBOMLINPublication", new String[] {});

					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, msg, (BusinessObject) null));
				}
			}
		}
	}
}
