package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.config.entities.PLMxCfgContextEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgInclusionRuleEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgVariabilitySpaceEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public final class VPLMxIntegConfigUtilities
{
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
        		String stObjId = (String) stItem.nextToken();
        		// Each record ends with the selected id after the last '%'; for a record
        		// "t%n%r%42" this keeps "42".
        		stObjId = stObjId.substring(stObjId.lastIndexOf('%')+1 );
        		success = mqlCmd.executeCommand(context, "expand bus $1 relationship $2 dump $3 terse recordsep $4;", new String[] { stObjId, IRPCNaming.REL_PLMINSTANCE,"%","&&" });
        		if ( success)
        		{
        			String instancesResult = mqlCmd.getResult();	
        			stItem = new StringTokenizer(instancesResult,"&&");
		        	while (stItem.hasMoreElements())//pour chaque reference
		        	{
		        		String stInstId = (String) stItem.nextToken();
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
			throw new MatrixException(getErrorMessage(context, "emxVPLMSynchroCfg.ErrorSys.SynchSerialFailed", null));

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
        String featureListName = runMQLCommand(context, mqlCmd, relFeatureToFeatureListMQLId);
        return featureListName;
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
        String boName = runMQLCommand(context, mqlCmd, boId, "name");
        return boName;
	}
}
