package com.calnera.vplmintegration.util;
import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgInclusionRuleEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgNamedEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgQueryEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public final class VPLMxIntegConfigUtilities {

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
              String [] idm1 = null;
              try
              {
                 idm1 = ((PLMxIntegUtilityModeler) plmSession.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler")).PLMIDtoM1ID(Arrays.asList(new String[]{elem.getPLMIdentifier()}));
                 if(idm1 != null && idm1.length > 0){
                    String query = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump;", idm1[0], "relationship[VPLM Projection].from.id");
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
              String [] idm1 = null;
              try
              {
                 idm1 = ((PLMxIntegUtilityModeler) plmSession.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler")).PLMIDtoM1ID(Arrays.asList(new String[]{elem.getPLMIdentifier()}));
                 if(idm1 != null && idm1.length > 0){     
                    String query = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump;", idm1[0], "relationship[VPLM Projection].from.id");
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
              String[] idm1 = null;
              
              try
              {
                 idm1 = ((PLMxIntegUtilityModeler)plmSession.getModeler(
                             "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler")).PLMIDtoM1ID(Arrays.asList(
                                     new String[]{elem.getPLMIdentifier()}));
                 if(idm1 != null && idm1.length > 0)
                 {
                     Map result = (Map)syncTable.get("StringHashMapKey");
                     //In case the BO is not written in the Sync Table, add to the "ruleList" List its type and name.
                     if(idm1[0].isEmpty() || (!idm1[0].isEmpty() && (result == null || (result != null && !(result.containsKey(idm1[0]))))))
                     {
                        String rule = VPLMxIntegConfigUtilities.runMQLCommand(context,"print bus $1 select $2 $3 dump $4;",idm1[0],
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
		StringTokenizer instancesID = new StringTokenizer(
				instancesIDs.toString(), "%");
		return instancesID;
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
                s, "Feature List From ", "%", "&&").replaceAll("%&&", "&&");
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

        if (VPLMxIntegConfigUtilities.isBOPublished(context, s, asPublishedIds,
                null, null))
            bFeaturePublished = true;

        String sReltype = "Feature List From";

        String result = (String) VPLMxIntegConfigUtilities.runMQLCommand(context,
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
}
